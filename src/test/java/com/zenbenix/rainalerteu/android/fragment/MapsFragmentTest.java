/*
 * Tests the map screen that Main shows first: its radar overlays, their frame animation, and the
 * brightness and map type dialogs. showRadar runs before each test and sets controller, main and
 * map, then waits until the map has ground overlays. rotate recreates the activity and resets main
 * and map the same way, so every test reads the current map after it.
 */
package com.zenbenix.rainalerteu.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.zenbenix.rainalerteu.android.AppTestSupport;
import com.zenbenix.rainalerteu.android.Constants;
import com.zenbenix.rainalerteu.android.GlobalState;
import com.zenbenix.rainalerteu.android.Main;
import com.zenbenix.rainalerteu.android.R;
import com.zenbenix.rainalerteu.android.tasks.MapFragmentTask;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapsFragmentTest {

    /**
     * Kept so that rotate can recreate the same activity; main and map are replaced after each
     * recreation.
     */
    private ActivityController<Main> controller;
    private Main main;
    private GoogleMap map;

    /** Starts Main, whose first screen is the map, and waits for the radar frames of the stand-in server. */
    @Before
    public void showRadar() throws Exception {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        map = AppTestSupport.map(main);
        // The overlays arrive after setup returns, so the test polls for them instead of reading
        // the map at once.
        AppTestSupport.await(() -> !map.getGroundOverlays().isEmpty());
    }

    /** Turns the screen while a dialog is shown: Main and its fragments are made anew. */
    private void rotate() throws Exception {
        // recreate runs the activity through a configuration change. Dialogs shown before it are
        // found again afterwards under their tags.
        main = controller.recreate().get();
        map = AppTestSupport.map(main);
        AppTestSupport.await(() -> !map.getGroundOverlays().isEmpty());
    }

    /**
     * Returns -1 when no overlay is visible. The assertion inside the loop fails as soon as a
     * second visible overlay is found.
     */
    private int visibleFrame() {
        int visible = -1;
        List<GroundOverlay> overlays = map.getGroundOverlays();
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).isVisible()) {
                assertEquals("one frame at a time", -1, visible);
                visible = i;
            }
        }
        return visible;
    }

    @Test
    public void theMapShowsTheRadarFramesInTurn() {
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        List<GroundOverlay> overlays = map.getGroundOverlays();
        // Six frames share a width of 550 pixels, bounds reaching 72 north and 20 west, and a
        // transparency of 0.19. The brightness test shows that 0.19 corresponds to a brightness of
        // 81.
        assertEquals(6, overlays.size());
        for (GroundOverlay overlay : overlays) {
            assertEquals(550, overlay.getImage().getWidth());
            assertEquals(72, overlay.getBounds().northeast.latitude, 0);
            assertEquals(-20, overlay.getBounds().southwest.longitude, 0);
            assertEquals(0.19f, overlay.getTransparency(), 1e-6);
        }

        Looper looper = Looper.getMainLooper();
        // Each cycle shows frames 0 to 4 for ANIMATION_FRAME_DURATION each, then holds frame 5 for
        // ANIMATION_LASTFRAME_DURATION. Frame 5 is still shown 1 ms before that hold ends, and
        // frame 0 follows after the last millisecond. After FREEZE_LAST_FRAME_CYCLES cycles, frame
        // 5 stays visible through a further ten seconds.
        for (int cycle = 0; cycle < Constants.FREEZE_LAST_FRAME_CYCLES; cycle++) {
            for (int frame = 0; frame < 5; frame++) {
                assertEquals(frame, visibleFrame());
                shadowOf(looper).idleFor(Duration.ofMillis(Constants.ANIMATION_FRAME_DURATION));
            }
            assertEquals(5, visibleFrame());
            shadowOf(looper).idleFor(Duration.ofMillis(Constants.ANIMATION_LASTFRAME_DURATION - 1));
            assertEquals(5, visibleFrame());
            shadowOf(looper).idleFor(Duration.ofMillis(1));
        }
        // frozen on the last frame
        shadowOf(looper).idleFor(Duration.ofSeconds(10));
        assertEquals(5, visibleFrame());

        // shown again within the cache time, the map keeps its overlay
        MapFragmentTask task = ((GlobalState) main.getApplication()).getMapFragmentTask();
        AppTestSupport.selectSection(main, 2);
        AppTestSupport.selectSection(main, 0);
        assertSame(task, ((GlobalState) main.getApplication()).getMapFragmentTask());
        assertEquals(6, map.getGroundOverlays().size());
    }

    @Test
    public void theBrightnessBarSetsTheOverlaysTransparencyAndDefaultSets81() throws Exception {
        // The dialog is opened and then the activity is recreated, so the values checked below
        // come from the restored dialog and the reloaded map.
        shadowOf(main).clickMenuItem(R.id.action_map_brightness);
        shadowOf(Looper.getMainLooper()).idle();
        rotate();
        MapsSettingsDialogFragment dialog = (MapsSettingsDialogFragment) main.getSupportFragmentManager().findFragmentByTag("mapBrightness");
        SeekBar bar = (SeekBar) dialog.getView().findViewById(R.id.seekbarBrightness);
        TextView text = (TextView) dialog.getView().findViewById(R.id.textBrightness);
        assertEquals(81, bar.getProgress());

        // Brightness and transparency add up to 100. A brightness of 30 gives 0.7 on every
        // overlay, and the preference stores 70, the transparency in percent rather than the
        // brightness.
        bar.setProgress(30);
        for (GroundOverlay overlay : map.getGroundOverlays()) {
            assertEquals(0.7f, overlay.getTransparency(), 1e-6);
        }
        assertEquals("Brightness 30%", text.getText().toString());
        assertEquals(70, main.getSharedPreferences(Constants.SETTINGS, 0).getInt(Constants.SETTINGS_GMAPS_BRIGHTNESS, 0));

        ((Button) dialog.getView().findViewById(R.id.settingsButtonDefault)).performClick();
        assertEquals(81, bar.getProgress());
        assertEquals(0.19f, map.getGroundOverlays().get(0).getTransparency(), 1e-6);

        ((Button) dialog.getView().findViewById(R.id.settingsButtonCancel)).performClick();
        // Cancel removes the dialog once the looper runs the pending transaction.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void savingAMapTypeGivesTheMapThatType() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_map_type);
        shadowOf(Looper.getMainLooper()).idle();
        rotate();
        MapTypeSwitcherDialogFragment dialog = (MapTypeSwitcherDialogFragment) main.getSupportFragmentManager().findFragmentByTag("mapType");
        // Hybrid is checked on opening, matching the map type that the map shows when no type has
        // been saved.
        assertTrue(((RadioButton) dialog.getView().findViewById(R.id.radioMapHybrid)).isChecked());

        ((RadioButton) dialog.getView().findViewById(R.id.radioMapTerrain)).setChecked(true);
        ((Button) dialog.getView().findViewById(R.id.buttonSaveMapType)).performClick();

        // Saving applies the type to the current map at once and stores the GoogleMap type
        // constant in the settings preferences.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, main.getSharedPreferences(Constants.SETTINGS, 0).getInt(Constants.SETTINGS_GMAPS_MAPTYPE, 0));
    }
}
