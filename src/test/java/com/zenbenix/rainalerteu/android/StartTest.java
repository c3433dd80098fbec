/*
 * Covers the start activity's first-run flow and how a later launch skips it. Both launches share
 * one application within the test, so whatever the first click stores is what sends the second
 * Start straight to Main.
 */
package com.zenbenix.rainalerteu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchWaitsForStartAndLaterLaunchesGoStraightToMain() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        Button button = (Button) start.findViewById(R.id.buttonStart);
        // Before the click the checkbox is disabled and no activity has been started.
        assertFalse(((CheckBox) start.findViewById(R.id.checkboxAlertActive)).isEnabled());
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        button.performClick();

        // One click disables the button, shows the start toast and starts Main.
        assertFalse(button.isEnabled());
        assertEquals(start.getString(R.string.toast_start), ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());

        // A second Start in the same test starts Main during setup and finishes itself.
        ActivityController<Start> second = Robolectric.buildActivity(Start.class).setup();
        assertEquals(Main.class.getName(), shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.get().isFinishing());
    }
}
