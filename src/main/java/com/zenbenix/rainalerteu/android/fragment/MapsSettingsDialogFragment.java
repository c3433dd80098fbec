/*
 * A dialog with a seek bar that sets the radar layer brightness of the parent maps fragment. The
 * bar and the label show 100 minus the stored brightness, so a brightness of 30 shows as 70%. Each
 * progress change writes 100 minus the progress to shared preferences, notifies the parent and
 * rebuilds the label from the parent's getBrightness. Default moves the bar to 81, which stores
 * 19. Cancel only closes the dialog, so changes already written are kept.
 */
package com.zenbenix.rainalerteu.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenbenix.rainalerteu.android.BrightnessChangedListener;
import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.R;
import com.zenbenix.rainalerteu.android.TrackerName;

/**
 * This class extends a DialogFragment to show and allow users to configure the brightness
 * of the radar layer.
 *
 */
public class MapsSettingsDialogFragment extends DialogFragment {

    private SeekBar seekBar;

    /**
     * The parent must be a MapsFragment that also implements BrightnessChangedListener, since both
     * casts below rely on it. It is kept as the target fragment, so a recreated dialog finds it too.
     */
    private Fragment parentFragment;

    private TextView textView;

    public MapsSettingsDialogFragment() {
    }

    public MapsSettingsDialogFragment(Fragment fragment) {
        super();
        this.parentFragment = fragment;
        setTargetFragment(fragment, 0);
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
        try {
            // Sends a screen-view hit to the app tracker; errors are ignored so the dialog still
            // opens when tracking fails.
            Tracker t = ((GlobalState) getActivity().getApplication()).getTracker(
                    TrackerName.APP_TRACKER);
            t.setScreenName(Constants.SCREEN_NAME_MAPS_SETTINGS_DIALOG);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Throwable t) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        parentFragment = getTargetFragment();
        View view = inflater.inflate(R.layout.layout_maps_settings_fragment, null);

        getDialog().setTitle(R.string.maps_settings_dialog_title);

        textView = (TextView) view.findViewById(R.id.textBrightness);
        // The percentage is 100 minus the parent's brightness, the same value the seek bar shows.
        textView.setText(new StringBuilder().append(getResources().getString(R.string.maps_settings_brightness_hint)).append(' ').append(100 - ((MapsFragment) parentFragment).getBrightness()).append('%').toString());

        seekBar = (SeekBar) view.findViewById(R.id.seekbarBrightness);
        // A range of 0 to 100 keeps 100 minus the progress within 0 to 100 as well.
        seekBar.setMax(100);

        // The progress is set before the listener is attached, so opening the dialog writes
        // nothing.
        seekBar.setProgress(100 - ((MapsFragment) parentFragment).getBrightness());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Runs for every change, including each step of a drag and each setProgress call,
                // and commits synchronously each time.
                SharedPreferences settings = getActivity().getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(Constants.SETTINGS_GMAPS_BRIGHTNESS, 100 - progress);
                editor.commit();

                ((BrightnessChangedListener) parentFragment).onBrightnessChanged();
                // The label is read back from the parent after it has been notified, not from the
                // progress value.
                textView.setText(new StringBuilder().append(getResources().getString(R.string.maps_settings_brightness_hint)).append(' ').append(100 - ((MapsFragment) parentFragment).getBrightness()).append('%').toString());
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.settingsButtonCancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapsSettingsDialogFragment.this.dismiss();
            }
        });

        Button defaultButton = (Button) view.findViewById(R.id.settingsButtonDefault);

        defaultButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // From progress 50, for example, this fires onProgressChanged with 81 and
                    // stores brightness 19; when the bar is already at 81 no change fires and
                    // nothing is written.
                    seekBar.setProgress(81);
                } catch (Throwable t) {
                }
            }
        });
        return view;
    }
}
