/*
 * Shows the about screen, where a text view gets a fixed resource text followed by the app's
 * package name, version name and version code from the package manager. Screen-view tracking runs
 * on resume through the application object, and only while the fragment is visible.
 */
package com.zenbenix.rainalerteu.android.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.R;

/**
 * This class contains the about dialog
 *
 */
public class AboutFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         View view = inflater.inflate(R.layout.fragment_about, null);

        TextView tv =(TextView)view.findViewById(R.id.aboutContent);
        // The resource text and the package details are joined with a blank line; getAppInfo
        // supplies the second part.
        tv.setText(getResources().getText(R.string.alert_about_detail_text) + "\n\n" + getAppInfo());

        return view;
    }

    private String getAppInfo() {

        String result = null;

        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);

            // For example, version name 2.1 with version code 21 gives the package name, a line
            // break, then "2.1 Version [21]".
            result = pi.packageName + "\n" + pi.versionName + " Version [" + pi.versionCode + "]\n";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        } catch (Throwable t) {
            if (t != null) {
                Log.e(getClass().getName(), (t.getMessage() != null ? t.getMessage() : "?"));
            }
        }
        // Stays null when either catch branch ran.
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure here, such as a missing activity or an application that is not GlobalState,
        // is caught and ignored so it cannot interrupt resuming.
        try {
            if (isVisible()) {
                ((GlobalState) getActivity().getApplication()).trackView(Constants.SCREEN_NAME_ABOUT_DIALOG);
            }
        } catch (Throwable t) {
        }
    }
}
