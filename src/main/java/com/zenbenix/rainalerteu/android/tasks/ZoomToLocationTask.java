/*
 * Fetches the rain forecast for one location on a background thread and turns the JSON reply into
 * a list of forecast items. doInBackground builds the query URL from the stored Location and reads
 * the whole response into a string. It then parses each entry of the "ForecastResult" array, using
 * getHexString for the colour and convertUTCToLocaleDate for the timestamp. A fetch failure is
 * logged and gives an empty list; a JSON failure is logged and keeps the items parsed before it.
 */
package com.zenbenix.rainalerteu.android.tasks;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.zenbenix.rainalerteu.android.Util;
import com.zenbenix.rainalerteu.android.model.RainForecastItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoomToLocationTask extends AsyncTask<Void, Void, List<RainForecastItem>> {

	protected SimpleDateFormat utcDF;
	
	private Location location;
	
	/**
	 * DF has no time zone set, so it formats in the device's default zone; convertUTCToLocaleDate
	 * relies on this to move a UTC time into local time.
	 */
	protected static final SimpleDateFormat DF = new SimpleDateFormat( "yyyyMMddHHmm", Locale.GERMAN );
	protected static final SimpleDateFormat TF = new SimpleDateFormat( "HH:mm", Locale.GERMAN );
	
	public ZoomToLocationTask( Location location ) {
		super();
		this.location = location;
		// This parser is set to UTC so the service's UTC date strings are read as UTC instants.
		this.utcDF = new SimpleDateFormat( "yyyyMMddHHmm", Locale.getDefault() );
	    this.utcDF.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}

	@Override
	protected List<RainForecastItem> doInBackground( Void... params ) {
		InputStream stream = null;
		final String GET = "http://api.radar-service.example/precipitation/getforecastbylatlon/?lat=%f&lon=%f&radius=%d";
		String result = null;
		ArrayList<RainForecastItem> alResult = new ArrayList<RainForecastItem>();
		
		try {			
			// Locale.US makes %f write a decimal point, not a comma, whatever the device locale;
			// the radius is fixed at 1.
			String urlString = String.format( Locale.US, GET,
					getLocation().getLatitude(),
					getLocation().getLongitude(), 1 );
			Log.i( this.getClass().getName(), "API call: " + urlString );
			
			// Any fetch or read failure is logged. It leaves result null, and the task then
			// returns an empty list.
			stream = Util.fetch( urlString );
			result = Util.convertStreamToString( stream );
		} catch ( MalformedURLException e ) {
			Log.e( this.getClass().getName(), "Could not fetch the forecast: ", e );
		} catch ( UnsupportedEncodingException e ) {
			Log.e( this.getClass().getName(), "Could not fetch the forecast: ", e );
		} catch ( IOException e ) {
			Log.e( this.getClass().getName(), "Could not fetch the forecast: ", e );
		}catch ( Throwable e ) {
			Log.e( this.getClass().getName(), "Could not fetch the forecast: ", e );
		} finally {
			if ( stream != null ) {
				try {
					stream.close();
				} catch ( IOException e ) {
					Log.e( this.getClass().getName(), "Could not close the stream: ", e );
				}
			}
		}

		if ( result != null ) {
			try {
				JSONObject jObject = new JSONObject( result );
				JSONArray jArray = jObject.getJSONArray( "ForecastResult" );
				JSONObject c;
				JSONObject color;
				for ( int i=0; i < jArray.length(); i++ )
				{
					RainForecastItem item = new RainForecastItem();
					c = (JSONObject)jArray.get( i );
					color = c.getJSONObject( "MaxColor" );
					item.setAverageValue( (float)c.getDouble( "AverageValue" ) );
					item.setMaxValue( (float)c.getDouble( "MaxValue" ) );
					// For example, R=255, G=0, B=10 becomes "#FF000A".
					item.setCssColor( String.format( "#%s%s%s",
							getHexString( color.getInt( "R" ) ),
							getHexString( color.getInt( "G" ) ),
							getHexString( color.getInt( "B" ) ) ) );
					// The stored date is the local yyyyMMddHHmm string read as a number, not epoch
					// milliseconds. On a device one hour ahead of UTC, a string ending in 1200
					// becomes a number ending in 1300.
					item.setForecastDate( Long.parseLong( convertUTCToLocaleDate( c.getString( "UtcDateString" ) ) ) );
					item.setForecastDateFromUTC( item.getForecastDate() );
					
					alResult.add( item );
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return alResult;
	}
	
	private String convertUTCToLocaleDate( String utcString ) {
		Date date = null;
		
		try {
			date = utcDF.parse( utcString );
		} catch ( ParseException e ) {
			Log.e( e.getClass().getName(), e.getMessage() );
		}

		return DF.format( date );
	}
	
	private String getHexString( int input ) {
		// Masking keeps only the low byte, so each channel gives exactly two hex digits, such as
		// 10 giving "0A".
		return String.format("%02X", input & 0xFF);
	}

	public Location getLocation() {
		return location;
	}
	
	public void setLocation( Location location ) {
		this.location = location;
	}
}
