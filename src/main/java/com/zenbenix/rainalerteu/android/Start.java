/*
 * Launcher activity that starts the follow-me service and GCM registration on every launch, then
 * either shows a one-time start screen or goes straight to `Main`. Whether the start screen was
 * already seen is stored in the `SETTINGS` preferences under a key built from the package name and
 * first install time. A reinstall therefore gives a new key and shows the screen again. Both paths
 * open `Main` and then finish this activity, so Back from `Main` does not return here.
 */
package com.zenbenix.rainalerteu.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zenbenix.rainalerteu.android.gcm.GoogleCloudMessagingManager;
import com.zenbenix.rainalerteu.android.service.FollowMeService;

public class Start extends ActionBarActivity {
	
	/**
	 * The install-specific suffix is inserted in place of `%s`.
	 */
	private static final String STARTUP_SHOWN = "splashScreenIsShown%s";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // With package `p` and first install time 1000, the key is "splashScreenIsShownp1000". If
	    // the package info lookup fails, the key becomes "splashScreenIsShown??".
	    final String splashKey = String.format(STARTUP_SHOWN, getAppVersionInfo());
	    SharedPreferences prefs = getSharedPreferences(Constants.SETTINGS, MODE_PRIVATE);
	    boolean splashIsShown = prefs.getBoolean(splashKey,false);

        // Start follow-me service
	    startFollowMeService();

        // Registration for the google cloud messaging in the background
        registerForGCM();

        // On the first launch for an install, the start screen waits for a button tap before
        // moving on.
        if (!splashIsShown){
	        setContentView(R.layout.activity_start);

            final Button buttonStart = (Button) findViewById(R.id.buttonStart);
            final CheckBox cb = (CheckBox) findViewById(R.id.checkboxAlertActive);

            // The checkbox is shown but cannot be changed by the user.
            cb.setEnabled(false);
	        
	        buttonStart.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

                    // Disabled at once so repeated taps cannot launch Main more than once. It is
                    // never re-enabled because this activity is finished.
                    enableButton(buttonStart, false);
                    Toast.makeText(Start.this,R.string.toast_start, Toast.LENGTH_LONG).show();
	            	SharedPreferences prefs = getSharedPreferences(Constants.SETTINGS, MODE_PRIVATE);
	            	SharedPreferences.Editor editor = prefs.edit();
	                editor.putBoolean(splashKey,true);
	                // `commit()` writes to storage synchronously, so the flag is saved before this
	                // activity finishes.
	                editor.commit();
	            	startMainActivity();
	            	finish();
	            }
	        });
	    }
	    else
	    {
	    	startMainActivity();
	    	// Returning users skip the layout and are passed straight to `Main`.
	    	finish();
	    }
	}
	
	
	/****************************************************************************************
	 * Disables or enables the button and changes its alpha (transparency)
	 ****************************************************************************************/
	@SuppressLint("NewApi")
	private void enableButton(Button button, boolean enable)
	{
	    // The alpha change gives visual feedback only on API levels from `HONEYCOMB_MR1` up; older
	    // devices get only the enabled state.
	    if (enable)
	    {
	        button.setEnabled(true);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
	            button.setAlpha(1.0f);
	    }
	    else
	    {
	        button.setEnabled(false);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
	            button.setAlpha(0.4f);
	    }
	}

    /****************************************************************************************
     * Registers this client to the google cloud messaging service
     ****************************************************************************************/
    private void registerForGCM() {

        // Without Play Services, only a toast and a log entry result, and neither registration nor
        // the subscription fetch happens.
        GoogleCloudMessagingManager gcm = new GoogleCloudMessagingManager(this);

		// Check device for Play Services APK.
		if (!gcm.checkPlayServices(this)) {
	        Log.i("Google Play services", "GPS not available");
	        Toast.makeText(this, "Google Play Services not found", Toast.LENGTH_SHORT).show();
		}
		else
        {
            String regid = gcm.getRegistrationId(this);

            // A missing or empty registration id triggers a new background registration. A stored
            // id is used to fetch the existing alert subscriptions.
            if (regid == null || regid.isEmpty())
            {
                gcm.registerInBackground();
            }
            else
            {
                gcm.getAlertSubscriptionsAsync(regid);
            }
        }
    }

    /****************************************************************************************
     * Starts up the follow me service
     ****************************************************************************************/
    private void startFollowMeService() {
        Intent intent = new Intent(this, FollowMeService.class);
        startService(intent);
    }

    private void startMainActivity()
	{
		Intent myIntent = new Intent(this, Main.class);
		startActivity(myIntent);
	}

    /****************************************************************************************
     * Get the package name and first install time
     ****************************************************************************************/
	private String getAppVersionInfo()
	{
		// `pInfo` stays null if the lookup throws, which selects the "??" fallback below.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getName(), e.getMessage());
		}
		
		String result = "??";
		if (pInfo != null)
		{
			// Concatenates the package name with the first install time in milliseconds, with no
			// separator between them.
			result = pInfo.packageName + pInfo.firstInstallTime;
		}
		return result;
	}
}
