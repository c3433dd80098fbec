/*
 * Lets the user view and edit one push alert: its alert time in minutes, its duration, its active
 * flag and its overnight-skip flag. On start it shows a progress bar and asks the messaging
 * manager for the stored subscriptions; when there is no registration id yet, it also starts
 * registration. Both calls pass this fragment as the listener, so onCallBack runs when they
 * finish. onCallBack picks the alert from the application's list or builds a default one.
 * initializeForm then copies that alert into the spinners and checkboxes and adds listeners that
 * enable Save only while the controls differ from the alert. Save writes the controls back into
 * the same alert object and asks the manager to store the configuration.
 */
package com.zenbenix.rainalerteu.android.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.ICallBackListener;
import com.zenbenix.rainalerteu.android.R;
import com.zenbenix.rainalerteu.android.gcm.GoogleCloudMessagingManager;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;

/**
 * This class extends Fragment to show and allow users to configure push notification parameters
 *
 */
public class AlertSettingsFragment extends Fragment implements ICallBackListener {

    private ArrayAdapter<String> adapterAlertTimes;

    private ArrayAdapter<String> adapterAlertDurations;

    private Spinner spinnerAlertTimes;

    private Spinner spinnerAlertDurations;

    private GoogleCloudMessagingManager gcmManager;

    /**
     * The alert being edited; it is null until onCallBack sets it, and the form is only filled
     * after that.
     */
    private AlertConfigItem alert;

    private CheckBox cbActive;

    private CheckBox cbSkipOverNight;

    private ProgressBar pb;

    private RelativeLayout relativeLayout;

    /**
     * Root view from onCreateView; getView is overridden to return this field, so the lookups in
     * initializeForm go through it.
     */
    private View view;

    /**
     * True when the manager returned no alerts and a default one was created; it makes
     * formHasChanged return true and lets Save start enabled so the default can be stored.
     */
    private boolean isAlertNotFound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the array adapters for each of the spinners
        adapterAlertTimes = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.alterTimes));
        adapterAlertTimes.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        adapterAlertDurations = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.alertDurations));
        adapterAlertDurations.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // The manager is created in onCreate or onCreateView, whichever runs first, so
        // loadAlertConfig in onStart finds it set.
        if (gcmManager == null) {
            gcmManager = new GoogleCloudMessagingManager(getActivity());
        }
    }

    private void registerWhenNeeded() {
        // Register with google cloud messaging
        if (gcmManager != null) {
            String regid = gcmManager.getRegid();
            // A missing or empty registration id starts background registration; the progress bar
            // stays up until onCallBack hides it.
            if (regid == null || regid.isEmpty()) {
                showProgressBarLoading(true);
                gcmManager.registerInBackground(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_alert_detail, null);
        relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutAlert);
        pb = (ProgressBar) view.findViewById(R.id.progressBarLoading);
        if (gcmManager == null) {
            gcmManager = new GoogleCloudMessagingManager(getActivity());
        }

        spinnerAlertTimes = (Spinner) view.findViewById(R.id.alertTimes);
        spinnerAlertTimes.setAdapter(adapterAlertTimes);

        spinnerAlertDurations = (Spinner) view.findViewById(R.id.alertDurations);
        spinnerAlertDurations.setAdapter(adapterAlertDurations);

        return view;
    }

    private void showProgressBarLoading(boolean show) {
        try {
            // Both views exist only after onCreateView, so earlier calls do nothing; any error is
            // ignored.
            if (pb != null && relativeLayout != null) {
                if (show) {
                    pb.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the bar's space in the layout, so the form does not shift
                    // when it hides.
                    pb.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Throwable t) {

        }

    }


    private void initializeForm() {

        if (alert != null) {
            spinnerAlertTimes.setSelection(getSpinnerPositionAlertTime());
            // The stored duration is used directly as the spinner index, and Save stores the index
            // back, so stored values and the alertDurations array must stay in step.
            spinnerAlertDurations.setSelection(alert.getDuration());
        }
        cbActive = (CheckBox) view.findViewById(R.id.alertDetailActive);
        if (alert != null) {
            cbActive.setChecked(alert.isActive());
        } else {
            // With no alert, the form defaults to active and to not skipping overnight.
            cbActive.setChecked(true);
        }

        cbSkipOverNight=(CheckBox) view.findViewById(R.id.alertDetailCheckSkipOvernight);

        if(alert!=null){
            cbSkipOverNight.setChecked(alert.isAlertSkipOvernight());
        }else{
            cbSkipOverNight.setChecked(false);
        }

        // Current location
        if (getView() != null) {
            TextView location = (TextView) getView().findViewById(R.id.textCurrentLocation);
            // The label is filled only when both location and country are known; otherwise it
            // keeps the layout's text.
            if (alert != null && alert.getLocation() != null && alert.getCountry() != null) {
                location.setText(String.format(getResources().getString(R.string.alert_current_location_text), alert.getLocation(), alert.getCountry()));
            }

        }

        final Button save = (Button) view.findViewById(R.id.alertDetailButtonSave);
        // Save starts enabled only for a newly created default alert; for a loaded alert it stays
        // disabled until a control changes.
        enableSaveButton(save, isAlertNotFound);
        if (alert != null) {
            // On the first fill, listeners are attached only after the controls are set, so
            // setting them does not run change checks.
            addChangeListeners(save);
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Disabling Save at once blocks repeated taps, and clearing isAlertNotFound makes
                // later change checks compare against the values written just below.
                enableSaveButton(save, false);
                isAlertNotFound = false;
                alert.setActive(cbActive.isChecked());
                alert.setAlertSkipOvernight(cbSkipOverNight.isChecked());
                // The spinner position becomes minutes, e.g. position 2 becomes 60.
                alert.setAlertTime(spinnerPositionToAlertTime(spinnerAlertTimes.getSelectedItemPosition()));
                alert.setDuration(spinnerAlertDurations.getSelectedItemPosition());
                // Only the activity is passed; the alert object was updated in place above.
                gcmManager.saveAlertConfiguration(AlertSettingsFragment.this.getActivity());
            }
        });
    }

    private void addChangeListeners(final Button save) {

        // A spinner listener is set only when none exists, so later form fills keep the first one;
        // the checkbox listeners below are cleared and replaced on every fill instead.
        if (spinnerAlertTimes.getOnItemSelectedListener() == null) {
            spinnerAlertTimes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Every selection rechecks the whole form rather than only this spinner.
                    enableSaveButton(save, formHasChanged());
                }


                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        if (spinnerAlertDurations.getOnItemSelectedListener() == null) {
            spinnerAlertDurations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    enableSaveButton(save, formHasChanged());
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        cbActive.setOnCheckedChangeListener(null);
        cbActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                enableSaveButton(save, formHasChanged());
            }
        });

        cbSkipOverNight.setOnCheckedChangeListener(null);
        cbSkipOverNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                enableSaveButton(save, formHasChanged());
            }
        });
    }

    /**
     * This method detects if some value on the form has changed.
     *
     * @return true if a changed is detected
     */
    protected boolean formHasChanged() {
        // Returns false while no alert is loaded, so listeners that fire early keep Save disabled.
        boolean formHasChanged = false;
        if (alert != null) {
            if (isAlertNotFound) {
                formHasChanged = true;
            } else {
                // The temporary item goes through the same position-to-minutes mapping as Save;
                // for example, spinner position 2 compares as 60 against the stored alert time.
                AlertConfigItem alertFromForm = new AlertConfigItem();
                alertFromForm.setActive(cbActive.isChecked());
                alertFromForm.setAlertTime(spinnerPositionToAlertTime(spinnerAlertTimes.getSelectedItemPosition()));
                alertFromForm.setAlertSkipOvernight(cbSkipOverNight.isChecked());
                alertFromForm.setDuration(spinnerAlertDurations.getSelectedItemPosition());
                // A change in any one of the four fields counts; changing a value and then
                // changing it back gives false again.
                if (alert.getAlertTime() != alertFromForm.getAlertTime() ||
                        alert.getDuration() != alertFromForm.getDuration() ||
                        alert.isActive() != alertFromForm.isActive() ||
                        alert.isAlertSkipOvernight() != alertFromForm.isAlertSkipOvernight()
                        ) {
                    formHasChanged = true;
                }
            }
        }
        return formHasChanged;
    }

    /**
     * Enable or disable the save button
     */
    @SuppressLint("NewApi")
    private void enableSaveButton(Button button, boolean enable) {
        if (enable) {
            button.setEnabled(true);
            // Alpha is set only on HONEYCOMB_MR1 or later; older devices show only the enabled
            // state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                button.setAlpha(1f);
            }
        } else {
            button.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // A disabled Save button is drawn at 40% opacity.
                button.setAlpha(0.4f);
            }
        }


    }

    /**
     * Method to transform the configured alert time to a spinner position.
     *
     * @return spinner position
     */
    private int getSpinnerPositionAlertTime() {
        // Alert times other than 15, 30 or 60 select position 1, so a stored 45 shows as the
        // 30-minute entry, and saving would store 30.
        int position = 1;
        switch (alert.getAlertTime()) {
            case 15:
                position = 0;
                break;
            case 30:
                position = 1;
                break;
            case 60:
                position = 2;
                break;

        }
        return position;
    }

    /**
     * Method to transform spinner positions to configuration data
     *
     * @param position spinner position
     * @return configuration data value
     */
    private int spinnerPositionToAlertTime(int position) {
        // Positions other than the spinner's three give 1.
        int result = 1;
        switch (position) {
            case 0:
                result = 15;
                break;
            case 1:
                result = 30;
                break;
            case 2:
                result = 60;
                break;
        }
        return result;
    }

    public AlertConfigItem getAlert() {
        return alert;
    }

    /**
     * onCallBack replaces any alert set here once loading finishes.
     */
    public void setAlert(AlertConfigItem alert) {
        this.alert = alert;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again reloads the alert configuration and refills the form.
        if (!hidden) {
            loadAlertConfig();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading and the registration check run on every start, and each one shows the progress
        // bar.
        loadAlertConfig();
        registerWhenNeeded();
    }

    private void loadAlertConfig() {
        showProgressBarLoading(true);
        // The result arrives in onCallBack, which fills the form and hides the progress bar.
        gcmManager.getAlertSubscriptionsAsync(gcmManager.getRegid(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (isVisible()) {
                ((GlobalState) getActivity().getApplication()).trackView(Constants.SCREEN_NAME_ALERT_DIALOG);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public View getView() {
        // Returns the field rather than the framework's stored view, so setView changes the view
        // that initializeForm searches.
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public void onCallBack() {
        try {
            GlobalState appContext = ((GlobalState) getActivity().getApplicationContext());
            if (appContext.getAlertConfigItemList() != null && appContext.getAlertConfigItemList().size() > 0) {

                // The last item in the application's list is the one edited.
                alert = appContext.getAlertConfigItemList().get(appContext.getAlertConfigItemList().size() - 1);
                isAlertNotFound = false;
                if (appContext.getAlertConfigItemList().size() > 1) {
                    // More than one alert is stored: keep the last one and delete the first.
                    gcmManager.deleteAlert(appContext.getAlertConfigItemList().get(0));
                }
            } else {
                isAlertNotFound = true;
                // With no stored alerts, a default is created and flagged, so Save is enabled for
                // it right away.
                alert = gcmManager.createDefaultAlertConfiguration();
            }
            // Runs on every callback, so the controls are refilled each time a load or a
            // registration finishes.
            initializeForm();
        } catch (Throwable t) {
            Log.e(getClass().getName(), t != null && t.getMessage() != null ? t.getMessage() : "");
        } finally {
            // Hiding in finally removes the bar even when loading or filling the form throws.
            showProgressBarLoading(false);
        }
    }
}
