/*
 * Tests the alert screen against the alert server. Alerts are registered and stored through
 * AppTestSupport, the screen is opened from the drawer, and results are read back from the server
 * as JSON. openAlertScreen waits until the fragment holds an alert and its loading bar is no
 * longer visible, so every assertion reads a finished form. The GlobalState app is shared by the
 * helpers and the screen; saveOnServer empties its alert list, so the screen must load the alerts
 * from the server.
 */
package com.zenbenix.rainalerteu.android.fragment;

import static com.zenbenix.rainalerteu.android.AppTestSupport.alert;
import static com.zenbenix.rainalerteu.android.AppTestSupport.await;
import static com.zenbenix.rainalerteu.android.AppTestSupport.register;
import static com.zenbenix.rainalerteu.android.AppTestSupport.saveOnServer;
import static com.zenbenix.rainalerteu.android.AppTestSupport.selectSection;
import static com.zenbenix.rainalerteu.android.AppTestSupport.serverAlerts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.Main;
import com.zenbenix.rainalerteu.android.R;
import com.zenbenix.rainalerteu.android.gcm.GoogleCloudMessagingManager;
import com.zenbenix.rainalerteu.android.model.AlertConfigItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsFragmentTest {

    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();

    private AlertSettingsFragment openAlertScreen() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertSettingsFragment fragment = (AlertSettingsFragment) selectSection(main, 1);
        await(() -> fragment.getAlert() != null && view(fragment, R.id.progressBarLoading).getVisibility() != View.VISIBLE);
        return fragment;
    }

    private static View view(AlertSettingsFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    @Test
    public void showsTheServersAlertAndSavesAChange() throws Exception {
        GoogleCloudMessagingManager gcm = register(app);
        AlertConfigItem stored = alert("Utrecht", 52.09, 5.12);
        // Stores one alert with an alert time of 60 and a duration of 2. The form shows these as
        // position 2 in both spinners.
        saveOnServer(app, gcm, stored);

        AlertSettingsFragment fragment = openAlertScreen();
        assertEquals(stored.getId(), fragment.getAlert().getId());
        assertEquals("Location: Utrecht (NL)", ((TextView) view(fragment, R.id.textCurrentLocation)).getText().toString());
        assertEquals(2, ((Spinner) view(fragment, R.id.alertTimes)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) view(fragment, R.id.alertDurations)).getSelectedItemPosition());
        assertTrue(((CheckBox) view(fragment, R.id.alertDetailActive)).isChecked());
        CheckBox skipOvernight = (CheckBox) view(fragment, R.id.alertDetailCheckSkipOvernight);
        assertFalse(skipOvernight.isChecked());
        View save = view(fragment, R.id.alertDetailButtonSave);
        // Save starts disabled because the form matches the loaded alert.
        assertFalse(save.isEnabled());

        // Ticking and then unticking the checkbox shows that Save follows whether the form differs
        // from the loaded alert, not merely whether anything was clicked.
        skipOvernight.performClick();
        assertTrue(save.isEnabled());
        skipOvernight.performClick();
        assertFalse("an unchanged form keeps Save disabled", save.isEnabled());

        // The form that gets saved has skip-overnight ticked and the first alert time, which the
        // server stores as 15. The await keys on skipovernight because the save completes in the
        // background.
        skipOvernight.performClick();
        ((Spinner) view(fragment, R.id.alertTimes)).setSelection(0);
        save.performClick();
        // Save is disabled again right after the click.
        assertFalse(save.isEnabled());
        await(() -> serverAlerts(gcm.getRegid()).getJSONObject(0).getBoolean("skipovernight"));
        JSONObject saved = serverAlerts(gcm.getRegid()).getJSONObject(0);
        // The server keeps the same id, so the save updated the stored alert rather than adding a
        // new one.
        assertEquals(stored.getId(), saved.getInt("id"));
        assertEquals(15, saved.getInt("alerttime"));
        assertEquals("Utrecht", saved.getString("location"));
    }

    @Test
    public void withNoAlertOnTheServerADefaultAlertIsShownReadyToSave() throws Exception {
        // Nothing is registered beforehand. The await waits until a registration id is stored and
        // the app's list holds exactly one alert, the default one.
        AlertSettingsFragment fragment = openAlertScreen();
        GoogleCloudMessagingManager gcm = new GoogleCloudMessagingManager(app);
        await(() -> !gcm.getRegistrationId(app).isEmpty() && app.getAlertConfigItemList().size() == 1);

        // The default shows alert-time position 1 and duration position 0 and is active. Save is
        // enabled for it straight away, unlike a loaded alert.
        assertEquals(1, ((Spinner) view(fragment, R.id.alertTimes)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) view(fragment, R.id.alertDurations)).getSelectedItemPosition());
        assertTrue(((CheckBox) view(fragment, R.id.alertDetailActive)).isChecked());
        View save = view(fragment, R.id.alertDetailButtonSave);
        assertTrue(save.isEnabled());

        save.performClick();
        String userId = gcm.getRegistrationId(app);
        await(() -> serverAlerts(userId).length() == 1);
        JSONObject saved = serverAlerts(userId).getJSONObject(0);
        // The default alert time is stored as 30, with the send type and active flag checked as
        // stored.
        assertEquals(30, saved.getInt("alerttime"));
        assertEquals(31, saved.getInt("alertsendtype"));
        assertTrue(saved.getBoolean("active"));
    }

    @Test
    public void ofTwoAlertsOnTheServerTheFirstIsDeleted() throws Exception {
        GoogleCloudMessagingManager gcm = register(app);
        AlertConfigItem first = alert("Utrecht", 52.09, 5.12);
        AlertConfigItem last = alert("Delft", 52.01, 4.36);
        saveOnServer(app, gcm, first, last);

        AlertSettingsFragment fragment = openAlertScreen();
        // With two stored alerts the screen shows the last one. The await polls until the server
        // holds one alert only, and that alert must be the last.
        assertEquals(last.getId(), fragment.getAlert().getId());
        await(() -> serverAlerts(gcm.getRegid()).length() == 1);
        assertEquals(last.getId(), serverAlerts(gcm.getRegid()).getJSONObject(0).getInt("id"));
    }

    @Test
    public void aRefusedRequestLeavesTheAlertsAsTheyWere() throws Exception {
        // The list is set before the request so the test can check that a refused answer neither
        // replaces nor empties it. assertSame confirms the very same list object is still held.
        ArrayList<AlertConfigItem> alerts = new ArrayList<AlertConfigItem>(Arrays.asList(alert("Utrecht", 52.09, 5.12)));
        app.setAlertConfigItemList(alerts);
        final boolean[] calledBack = {false};
        // not registered: the server refuses the empty user id and its auth code
        new GoogleCloudMessagingManager(app).getAlertSubscriptionsAsync("", () -> calledBack[0] = true);
        await(() -> calledBack[0]);
        assertSame(alerts, app.getAlertConfigItemList());
        assertEquals(1, alerts.size());
    }
}
