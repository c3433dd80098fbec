package com.zenbenix.rainalerteu.android.tasks;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.Util;
import com.zenbenix.rainalerteu.android.model.GmapImage;
import com.zenbenix.rainalerteu.android.model.IMapOverlayListener;
import com.zenbenix.rainalerteu.android.model.MapOverlay;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("NewApi")
public class MapFragmentTask extends AsyncTask<Void, Integer, ArrayList<GmapImage>> {

	/** The Constant UTC_DF. */
	protected static final SimpleDateFormat UTC_DF = new SimpleDateFormat( "yyyyMMddHHmm", Locale.ENGLISH );

	static {
		UTC_DF.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}

	/** The northeast bound. */
	private LatLng northEast;

	/** The southwest bound. */
	private LatLng southWest;
	
	/** The Weakreference to the fragment to be called back by this task*/
    private WeakReference<IMapOverlayListener> listener;

    /** The last time frame label */
	private String lastTime;
	
	/** The show animation */
	private boolean animate;

	private static int ANIMATION_SIZE = 6;

	/** The interval in minutes between the time frames */
	private static int FRAME_INTERVAL_IN_MINUTES = 15;

	/** The counter used to skip frames */
	private static int SKIPCOUNT = 0;

	private static int MAX_DECREMENT = 4;
	
    private static String URL_RADAR_MAPS = "http://images.radar-service.example/image?text=false&output=png&time=%s&type=radareuropa&regio=euwide&w=%d&h=%d&sw=%d|%d&ne=%d|%d&z=geobound";

    /**
     * Instantiates a new task with the default bounding box.
     *
     * @param listener 
     * 			The Callback class
     * @param animate
     * 			If true, the animation is turned on otherwise not
     */
    public MapFragmentTask( IMapOverlayListener listener, boolean animate ) {
    	// The default corners are stored in microdegrees and are divided by 1e6 to get degrees.
    	this( listener, animate, new LatLng( Constants.NORTHEAST.getLatitudeE6()/1e6, Constants.NORTHEAST.getLongitudeE6()/1e6 ), new LatLng( Constants.SOUTHWEST.getLatitudeE6()/1e6, Constants.SOUTHWEST.getLongitudeE6()/1e6 ) );
    }
    
	/**
	 * Instantiates a new map fragment task.
	 *
	 * @param listener
	 * 			The Callback class
	 * @param animate
	 * 			If true, the animation is turned on otherwise not
	 * @param northEast
	 * 			The north-east corner of the bounding box
	 * @param southWest
	 * 			The south-west corner of the bounding box
	 */
	public MapFragmentTask( IMapOverlayListener listener, boolean animate, LatLng northEast, LatLng southWest ) {
		super();

        this.listener = new WeakReference<>( listener );

        this.animate = animate;
        this.northEast = northEast;
        this.southWest = southWest;

        roundBounds();
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
    @Override
	protected ArrayList<GmapImage> doInBackground( Void... params ) {
		ArrayList<GmapImage> imageList = new ArrayList<GmapImage>();

        updateProgress( 0 );

		// When animating, the start offset grows with the skip count; with six frames and a skip
		// count of 0 it is -5, with a skip count of 1 it is -10.
		int startTime = ( animate? ( -ANIMATION_SIZE+1 ) * ( SKIPCOUNT + 1 ):0 );
        int pIndex = 0;
        int animationLength = ( animate? ANIMATION_SIZE:1 );
        int totalTasks = animationLength * Constants.NUMBER_OF_SLICES;
        InputStream stream = null;

        if ( isCancelled() || getNorthEast() == null || getSouthWest() == null ) {
            return null;
        }

        initTimeLabel();
        updateProgress( 2 );

        int width = 0, height = 0;
        if ( width == 0 ) {
            width = Constants.DEFAULT_IMAGE_WIDTH;
        }
        if ( height == 0 ) {
            height = Constants.DEFAULT_IMAGE_HEIGHT;
        }

        int startTimeDecrementCounter = 0;
        long startTimeInMillis = getStartTime();

        for ( int i = 0; i < animationLength; i++ ) {
            try {
                GmapImage image = new GmapImage( Constants.NUMBER_OF_SLICES );
                pIndex++;
                for ( int j = 0; j < Constants.NUMBER_OF_SLICES; j++ ) {
                    if ( isCancelled() ) {
                    	return null;
                    }
                    
                	String timeStamp = getTimeStamp( i, animationLength, startTimeInMillis );
                    
                    // The corners are cast to int for the URL. This is lossless only because
                    // roundBounds already made them whole degrees.
                    String url = String.format( URL_RADAR_MAPS, timeStamp, width, height, (int)southWest.latitude, (int)southWest.longitude, (int)northEast.latitude, (int)northEast.longitude );
                    
                    Log.d( this.getClass().getName(), "Fetching image from: [" + String.format( url, j + 1 ) + "]" );
                    
                    long start = System.currentTimeMillis();
                    
                    boolean fileNotFoundError = false;
                    try {
                    	stream = Util.fetch( String.format( url, j + 1 ) );
                    } catch ( FileNotFoundException e ) {
                    	// a missing image adds one more, older frame to the animation
                    	fileNotFoundError = true;
                    	
                    	// A missing image extends the loop by one more, older frame, at most
                    	// MAX_DECREMENT times. With six frames the loop can therefore run up to
                    	// ten times.
                    	if ( startTimeDecrementCounter < MAX_DECREMENT ) {
                    		startTimeDecrementCounter++;
                    		animationLength++;
                        }
                    }

                    if ( !fileNotFoundError ) {
	                    Log.d( this.getClass().getName(), "Image fetched in: [" + ( System.currentTimeMillis() - start ) + "] ms.");
	
	                    Bitmap block = BitmapFactory.decodeStream( stream );
	                    int size = sizeOf( block );
	
	                    // Bitmaps of MINIMUM_SIZE_BITMAP or less (in the units sizeOf returns) are treated like a
	                    // missing frame. They are not added to the image, and they can extend the
	                    // loop in the same way.
	                    if ( size > Constants.MINIMUM_SIZE_BITMAP ) {
	                        image.addSlice( block );
	                        image.setUtcTimeString( timeStamp );
	                    } else {
	                    	Log.d( this.getClass().getName(), String.format( "Size bitmap [%d Kb] is smaller than [%d Kb] url=[%s]", size, Constants.MINIMUM_SIZE_BITMAP, url ) );
	
	                    	if ( startTimeDecrementCounter < MAX_DECREMENT ) {
	                    		startTimeDecrementCounter++;
	                    		animationLength++;
	                        }
	                    }
	                    // Progress is measured against the original frame count, so extra
	                    // frames added by missing images can push this above 100. For example,
	                    // pIndex 7 over 6 tasks gives 117.
	                    double progress = (double)( ( ( pIndex - 1 ) * Constants.NUMBER_OF_SLICES ) + ( j + 1 ) ) / totalTasks;
	                    publishProgress( (int)Math.ceil( 100 * progress ) );
                    }
                }

                // Only frames that received a slice are kept, so the list can hold fewer frames
                // than animationLength and can be empty.
                if ( image.isComplete() && !image.getSliceList().isEmpty() ) {
                    imageList.add( image );
                }
            } catch ( MalformedURLException e ) {
            	Log.e( this.getClass().getName(), e.getMessage(), e );
            } catch ( IOException e ) {
                Log.e( this.getClass().getName(), e.getMessage(), e );
            } catch ( Throwable e ) {
            	Log.e(this.getClass().getName(), e.getMessage() == null ? "?" : e.getMessage() );
            } finally {
            	// The stream variable is shared across iterations. After a FileNotFoundException
            	// it still holds the previous frame's stream, which is closed again here.
            	if ( stream != null ) {
            		try {
            			stream.close();
            		} catch ( IOException e ) {
            			Log.e( this.getClass().getName(), e.getMessage(), e );
            		}
            	}
            }
        }

        return imageList;
    }


    /**
     * Returns kilobytes when the bitmap is larger than 1024 bytes, otherwise bytes. For example,
     * 550 x 550 ARGB_8888 is 1,210,000 bytes, which gives 1181. Before HONEYCOMB_MR1 the value is
     * always in bytes.
     */
    protected int sizeOf( Bitmap data ) {
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ) {
			return data.getRowBytes() * data.getHeight();
		} else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
			// 1 << 10 is 1024, and the right shift by 10 divides by 1024.
			return data.getByteCount() > 1 << 10 ? ( data.getByteCount() >> 10 ): data.getByteCount();
		} else {
			// From KITKAT on, the allocation size is used. It can exceed the byte count when a
			// bitmap buffer is reused.
			return data.getAllocationByteCount() > 1 << 10 ? ( data.getAllocationByteCount() >> 10 ): data.getAllocationByteCount();
		}
	}
    
    /**
	 * Gets the data start time.
	 *
	 * @return the data start time
	 */
	private long getStartTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis( System.currentTimeMillis() );

        int min = c.get( Calendar.MINUTE );

        // round down to a multiple of the frame interval
        if ( min >= FRAME_INTERVAL_IN_MINUTES ) {
            // Rounds the minute down to a multiple of FRAME_INTERVAL_IN_MINUTES. For example, 44
            // becomes 30 and 7 becomes 0. Seconds and milliseconds are left unchanged.
            while ( min % FRAME_INTERVAL_IN_MINUTES != 0 ) {
                min--;
            }
        } else {
            min = 0;
        }
        c.set( Calendar.MINUTE, min );
        return c.getTimeInMillis();
    }
    
    /**
     * Decrement start time by the given steps.
     *
     * @param startTime the start time
     * @param steps the steps
     * @return the long
     */
    private long decrementStartTime( long startTime, int steps ) {
    	Calendar c = Calendar.getInstance();
        c.setTimeInMillis( startTime );
        c.add( Calendar.MINUTE, -FRAME_INTERVAL_IN_MINUTES * steps );
        return c.getTimeInMillis();
    }
    
    /**
     * Gets the time stamp that is used to compose the radar image URLs.
     *
     * @param i
     * 			the frame index
     * @param animationLength
     * 			the number of frames
     * @param startTimeInMillis
     * 			The start time in milliseconds
     * @return the time stamp
     */
    private String getTimeStamp( int i, int animationLength, long startTimeInMillis ) {
    	Calendar c = Calendar.getInstance();
        c.setTimeInMillis( startTimeInMillis );

        // Frame i lies i intervals before the start time. For example, i = 3 with a 15-minute
        // interval is 45 minutes earlier.
        c.add( Calendar.MINUTE, -FRAME_INTERVAL_IN_MINUTES * i );
        
        // Formats in UTC through the shared static formatter. SimpleDateFormat is not thread-safe,
        // so concurrent tasks share its state.
        return UTC_DF.format( c.getTime() );
    }

    
    private void updateProgress( int i ) {
    	try {
    		// The listener is held weakly, so get() returns null once it is collected. The
    		// resulting exception is swallowed.
    		listener.get().onMapOverlayLoadingProgressUpdate( i );
    	} catch ( Exception e ){
    		// the listener may already be gone; keep the task running
    	}
	}

    /* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute( ArrayList<GmapImage> imageArray ) {
		try {
			Log.d( this.getClass().getName(), "Number of images fetched: " + imageArray.size() );
			
			// Frames are fetched newest first, so for an animation they are reversed into
			// oldest-to-newest order.
			if ( !isCancelled() && imageArray != null && imageArray.size() > 0 ) {
				if ( animate ) {
					Collections.reverse( imageArray );
				}
				MapOverlay overlay = null;
				int i = 0;
				// The loop runs once, so exactly one overlay is built and handed to the listener.
				while ( i < Constants.NUMBER_OF_SLICES ) {
					overlay = new MapOverlay( animate, i, Constants.NUMBER_OF_SLICES, getNorthEast(), getSouthWest() );
					
					overlay.setImageList( imageArray );
					i++;
				}
				
				listener.get().onMapOverlayLoaded( overlay );
			}
		} catch ( Throwable e ) {
			Log.e( this.getClass().getName(), ( e.getMessage() == null? "Error onPostExecute" : e.getMessage() ) );
		}
	}

	private void roundBounds() {
		// Boxes outside the supported area clear both corners, which makes doInBackground return
		// null before any fetch.
		if ( !isWithinBounds() ) {
			setNorthEast( null );
			setSouthWest( null );
		} else {
			// North-east is rounded outward up and south-west outward down, so the requested area
			// always covers the input box. For example, 52.3 becomes 53 and 4.7 becomes 4.
			setNorthEast( new LatLng( Math.ceil( getNorthEast().latitude ), Math.ceil( getNorthEast().longitude ) ) );
			setSouthWest( new LatLng( Math.floor( getSouthWest().latitude ), Math.floor( getSouthWest().longitude ) ) );
		}
	}

	private boolean isWithinBounds() {
		// A corner lying exactly on a limit counts as inside, so the default box (the limits themselves) is fetched.
		if ( getNorthEast().longitude <= Constants.LONGITUDE_MAX && getSouthWest().longitude >= Constants.LONGITUDE_MIN && getNorthEast().latitude <= Constants.LATITUDE_MAX && getSouthWest().latitude >= Constants.LATITUDE_MIN ) {
			return true;
		}
		return false;
	}
	
    private void initTimeLabel() {
        getLastTime();
    }
    
    private void getLastTime() {
    }
    
	@Override
	protected void onProgressUpdate( Integer... values ) {
		updateProgress( values[0] );
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// Reports 100 on cancel so the listener's progress display completes.
		updateProgress( 100 );
	}

	/**
	 * @return the northEast
	 */
	public LatLng getNorthEast() {
		return northEast;
	}

	/**
	 * @param northEast the northEast to set
	 */
	public void setNorthEast( LatLng northEast ) {
		this.northEast = northEast;
	}

	/**
	 * @return the southWest
	 */
	public LatLng getSouthWest() {
		return southWest;
	}

	/**
	 * @param southWest the southWest to set
	 */
	public void setSouthWest( LatLng southWest ) {
		this.southWest = southWest;
	}
}
