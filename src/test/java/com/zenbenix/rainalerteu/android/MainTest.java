/*
 * Checks Main's navigation drawer and the screens it switches between, using selectSection to open
 * the drawer and tap an entry. Fragments are found by the tag the drawer gives them, which is the
 * entry position as a string, so the map's tag is "0". Choosing an entry shows its fragment and
 * hides the one shown before, which is why the earlier fragment objects are checked with isHidden
 * afterwards.
 */
package com.zenbenix.rainalerteu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenbenix.rainalerteu.android.AppTestSupport.selectSection;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zenbenix.rainalerteu.android.fragment.AboutFragment;
import com.zenbenix.rainalerteu.android.fragment.AlertSettingsFragment;
import com.zenbenix.rainalerteu.android.fragment.MapsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void drawerEntryShowsItsScreenHidesTheOthersAndSetsTheTitle() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Idling lets pending fragment transactions commit before the map fragment is looked up by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment map = main.getSupportFragmentManager().findFragmentByTag("0");
        assertTrue(map instanceof MapsFragment && map.isVisible());
        // The drawer holds three entries: map, alert and about, at positions 0, 1 and 2.
        assertEquals(3, ((ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).getCount());

        Fragment alert = selectSection(main, 1);
        assertTrue(alert instanceof AlertSettingsFragment && alert.isVisible());
        assertTrue(map.isHidden());
        assertEquals("Alert", main.getSupportActionBar().getTitle());

        assertTrue(selectSection(main, 0).isVisible());
        assertTrue(alert.isHidden());
        assertEquals("Map", main.getSupportActionBar().getTitle());
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        FrameLayout banner = (FrameLayout) main.findViewById(R.id.adView);
        // The banner container's first child must be the very AdView that the activity exposes,
        // and no TextView inside it may hold any text.
        assertTrue(banner.getChildAt(0) instanceof AdView && banner.getChildAt(0) == main.getAdView());
        assertEquals("", shownText(banner.getChildAt(0)));
    }

    /**
     * Joins the text of every TextView under the view, depth first. A view that is neither a
     * TextView nor a ViewGroup adds nothing, so "" means no TextView under it holds text.
     */
    private static String shownText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += shownText(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    @Test
    public void aboutShowsTheTextWithPackageAndVersion() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Fragment about = selectSection(main, 2);
        assertTrue(about instanceof AboutFragment);
        String text = ((TextView) about.getView().findViewById(R.id.aboutContent)).getText().toString();
        // The expected text is the string resource, then a blank line, the package name and a
        // version line, each ending in a newline.
        assertEquals(main.getString(R.string.alert_about_detail_text) + "\n\ncom.zenbenix.rainalerteu.android\n1.0 Version [1]\n", text);
    }

    @Test
    public void aScreenReportsItsViewToTheTracker() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectSection(main, 2);
        GlobalState state = (GlobalState) main.getApplication();
        // Showing the about entry sets the app tracker's screen name field, &cd, to the about
        // screen's constant.
        assertEquals(Constants.SCREEN_NAME_ABOUT_DIALOG, state.getTracker(TrackerName.APP_TRACKER).get("&cd"));
    }
}
