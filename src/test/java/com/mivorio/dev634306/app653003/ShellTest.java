/*
 * Checks the home screen and the parts around it: its six sections and the intents their taps
 * start, and the store link chosen from installed apps and preferences. It also covers up
 * navigation on an audio screen, custom view attributes and the interstitial helper's loading
 * state. Each test gets a fresh HomeActivity through the home field. tap() clicks a list row and
 * returns whichever activity that click started.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * JUnit creates a new test instance for each test, so every test starts with its own home
     * screen.
     */
    private final Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    /**
     * Returns null when the click started no activity; performItemClick receives the row as both
     * position and id.
     */
    private Intent tap(int row) {
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, row, row);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Rows are read back as the adapter's strings in order, and tapping row 1 must start the
     * activity class named by that row.
     */
    @Test
    public void homeShowsSixSectionsAndOpensAudioScreens() {
        ListView list = home.findViewById(R.id.list);
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (String) list.getItemAtPosition(i);
        }
        assertArrayEquals(new String[] {"Audio178604", "Audio178691", "Audio178701", "Email23632", "Market125891", "Market125892"}, rows);
        assertEquals("com.mivorio.dev634306.app653003.Audio178691", tap(1).getComponent().getClassName());
    }

    /**
     * Row 3 builds a SENDTO intent whose data is a mailto URI for the configured address, with the
     * same address, the subject and the body also carried as extras.
     */
    @Test
    public void emailSectionSendsEmail() {
        Intent intent = tap(3);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:" + home.getString(R.string.Email23632_address), intent.getDataString());
        assertArrayEquals(new String[] {home.getString(R.string.Email23632_address)}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.Email23632_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email23632_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With no app resolving the store intent, row 4 falls back to a web address for the app's
     * details page.
     */
    @Test
    public void marketLinkFallsBackToWebWhenNoStoreApp() {
        Intent intent = tap(4);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev634306.app653003", intent.getDataString());
    }

    /**
     * Registering an activity for the market developer intent makes it resolvable, so row 5 sends
     * that market URI itself.
     */
    @Test
    public void marketLinkOpensStoreApp() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Mivorio")), store);
        assertEquals("market://developer?id=Mivorio", tap(5).getDataString());
    }

    /**
     * Turning on use_amazon_store switches row 5 to that store's web address, even though no app
     * resolves it.
     */
    @Test
    public void amazonStoreSettingUsesAmazonLink() {
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("use_amazon_store", true).commit();
        assertEquals("http://www.amazon.com/gp/mas/dl/android?s=Mivorio", tap(5).getDataString());
    }

    /**
     * With use_alternate_store on and an empty alternate_store_url, nothing is started. Once an
     * address is set, row 5 opens that address with the developer query appended.
     */
    @Test
    public void alternateStoreSendsNothingWithoutAnAddress() {
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("use_alternate_store", true).putString("alternate_store_url", "").commit();
        assertNull(tap(5));
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("alternate_store_url", "http://localhost:18080/store/").commit();
        assertEquals("http://localhost:18080/store/developer?id=Mivorio", tap(5).getDataString());
    }

    @Test
    public void audioScreenHasUpToHomeScreen() {
        Host host = new Host(); // binds the screen's services
        Audio178701 screen = Robolectric.buildActivity(Audio178701.class).setup().get();
        // Masking the display options with DISPLAY_HOME_AS_UP checks that the up arrow is on, and
        // the parent intent must name HomeActivity.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(HomeActivity.class.getName(), screen.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void slidingPanelReadsDuration() {
        // The slideDuration attribute is read at construction into the private duration field,
        // which is read back here by reflection.
        SlidingPanel panel = new SlidingPanel(home, Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "500").build());
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
    }

    @Test
    public void tintableImageViewTintsItsImage() {
        // An imageTint of red must become a SRC_IN color filter in that color.
        TintableImageView view = new TintableImageView(home, Robolectric.buildAttributeSet().addAttribute(R.attr.imageTint, "#ff0000").build());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * The ancestor with id list is 400 wide and aspectWidthRatio is 0.5, so the view may take 200.
     * The 100 by 50 image keeps its 2:1 ratio, giving 200 by 100 even though the measure spec
     * offers exactly 300.
     */
    @Test
    public void aspectRatioImageViewKeepsRatioWithinAncestorShare() {
        FrameLayout ancestor = new FrameLayout(home);
        ancestor.setId(R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(home, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height").addAttribute(R.attr.aspectAncestor, "@id/list")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        ancestor.addView(view);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // An ancestor id that none of its ancestors has, up to the window's root, leaves the space as it is.
        ancestor.removeView(view);
        // Making the view the content replaces the home layout, which takes its ListView with id
        // list out of the view's ancestors. The full 300 is then used, and the height follows as
        // 300 / 2 = 150.
        home.setContentView(view);
        view.measure(spec, spec);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void interstitialStillLoadingRunsTheActionOnceAndShowsNoAd() {
        // runs[0] counts calls of the action and runs[1] counts calls of showAd.
        int[] runs = {0, 0};
        // This helper reports a LOADING state, with an ad available but not loaded.
        InterstitialHelperBase helper = new InterstitialHelperBase() {
            protected int getState() {
                return State.LOADING;
            }

            protected boolean isAdLoaded(Activity activity) {
                return false;
            }

            protected boolean isAdAvailable() {
                return true;
            }

            protected boolean showAd(Activity activity) {
                runs[1]++;
                return true;
            }
        };
        // show must return false, run the action once and not reach showAd.
        assertFalse(helper.show(home, () -> runs[0]++));
        assertArrayEquals(new int[] {1, 0}, runs);
    }
}
