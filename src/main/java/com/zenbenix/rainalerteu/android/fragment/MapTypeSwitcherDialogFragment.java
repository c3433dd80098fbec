/*
 * A dialog that lets the user pick one of four map types with radio buttons. It checks the button
 * for the type passed in the "currentMapType" argument. Save maps the checked button to a
 * GoogleMap type constant, stores it in the app's shared preferences, calls the listener's
 * onRefresh, then closes the dialog.
 */
package com.zenbenix.rainalerteu.android.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;
import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.R;
import com.zenbenix.rainalerteu.android.RefreshCallBackListener;

@SuppressLint("ValidFragment")
public class MapTypeSwitcherDialogFragment extends DialogFragment {
	
	/**
	 * The callback is passed through the constructor; a framework-recreated instance takes it
	 * from its target fragment instead.
	 */
	RefreshCallBackListener callback;

	/**
	 * The framework uses this constructor when it recreates the dialog; the callback is then taken
	 * from the target fragment in onCreateView.
	 */
	public MapTypeSwitcherDialogFragment() {
	}

    public MapTypeSwitcherDialogFragment(RefreshCallBackListener callback) {
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		

		// The caller must set an arguments bundle; a missing key reads as 0, which matches no case
		// below and so checks Normal.
		int currentMapType = getArguments().getInt("currentMapType");
		if (callback == null) {
			// The target fragment must implement RefreshCallBackListener, or this cast throws.
			callback = (RefreshCallBackListener) getTargetFragment();
		}
		
		getDialog().setTitle(getActivity().getResources().getText(R.string.maptype_text));
		
		View view = inflater.inflate(R.layout.layout_maps_type, null, false);
		
		final RadioGroup radioGroupMapTypes = (RadioGroup) view.findViewById(R.id.mapTypes);
		
		Button saveButton = (Button) view.findViewById(R.id.buttonSaveMapType);
        
        saveButton.setOnClickListener(new View.OnClickListener() {

            private int mapType;

			@Override
            public void onClick( View v )
            {
            	// When no button is checked, or the id is not one of the four listed, the result
            	// is MAP_TYPE_NORMAL.
            	switch(radioGroupMapTypes.getCheckedRadioButtonId()) {
            		case R.id.radioMapHybrid:
            			mapType = GoogleMap.MAP_TYPE_HYBRID;
            			break;
            		case R.id.radioMapTerrain:
            			mapType = GoogleMap.MAP_TYPE_TERRAIN;
            			break;
            		case R.id.radioMapSatellite:
            			mapType = GoogleMap.MAP_TYPE_SATELLITE;
            			break;
            		case R.id.radioMapNormal:
            		default:
            			mapType = GoogleMap.MAP_TYPE_NORMAL;
            			break;	
            	}
            	
            	SharedPreferences settings = getActivity().getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(Constants.SETTINGS_GMAPS_MAPTYPE, mapType);
				// commit writes synchronously, so the new type is already stored when onRefresh
				// runs.
				editor.commit();

				callback.onRefresh();
            	
                // The dialog closes only after the listener has been told to refresh.
                MapTypeSwitcherDialogFragment.this.dismiss();


            }
        });
        
        
        if(radioGroupMapTypes!=null) {
        	// Any type other than hybrid, satellite or terrain checks the Normal button.
        	switch(currentMapType) {
        	case GoogleMap.MAP_TYPE_HYBRID:
        		RadioButton radioHybridButton = (RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapHybrid);
        		radioHybridButton.setChecked(true);
        		break;
        	case GoogleMap.MAP_TYPE_SATELLITE:
        		RadioButton radioSatelliteButton = (RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapSatellite);
        		radioSatelliteButton.setChecked(true);
        		break;
        	case GoogleMap.MAP_TYPE_TERRAIN:
        		RadioButton radioTerrainButton = (RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapTerrain);
        		
        		radioTerrainButton.setChecked(true);
        		
        		break;
        	case GoogleMap.MAP_TYPE_NORMAL:
        	default:
        		RadioButton radioNormalButton = (RadioButton) radioGroupMapTypes.findViewById(R.id.radioMapNormal);
        		radioNormalButton.setChecked(true);
        	}
        }
   		return view;
		
	}
		
}
