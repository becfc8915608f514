/*
 * Opens the track info dialog from a row's context menu on the audio screens and checks what it
 * shows for bundled assets and for a live stream. Stream status comes from a page the Host serves
 * at /7.html. The page field supplies its body, hits counts requests, and the reply waits on the
 * release latch while hold is set. Asset tags come from Robolectric's metadata retriever shadow,
 * keyed through a DataSource transform. Results arrive from another thread, so waitFor polls with
 * the main looper idled in between until the dialog is posted.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row position of the live stream entry in the screens' lists, passed as the menu item id.
     */
    private static final int LIVE = 3;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Counted down in tearDown so a held page reply or a held asset read does not keep a thread
     * waiting after the test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the serving thread reads these fields while the test thread sets them.
     */
    private volatile boolean hold;
    private volatile String page = "";
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.serve("/7.html", () -> {
            hits.incrementAndGet();
            if (hold) release.await(10, TimeUnit.SECONDS);
            return page;
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        host.stop();
        DataSource.reset();
    }

    /**
     * Tries up to 300 times with a 10 ms sleep, about three seconds in all, idling the main looper
     * each time so posted results run. It returns the final check instead of throwing, so each
     * caller decides whether a timeout is a failure.
     */
    private boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    /** Picks "track info" in the context menu of the given row; returns dialog 2 once shown. */
    private Dialog info(Activity screen, int position) throws InterruptedException {
        screen.removeDialog(2); // Robolectric prepares a shown-before dialog only when it creates it
        // The row travels as the item id, and group 6 is the group the screen's
        // onContextItemSelected handles as track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        waitFor(() -> infoDialog() != null);
        return infoDialog();
    }

    /**
     * Counts the latest dialog only if it is showing and has a title_text view, which tells the
     * info dialog apart from the progress dialog shown while loading.
     */
    private static Dialog infoDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
    }

    /**
     * Hidden views read as empty, so a field the dialog hides compares equal to "".
     */
    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    /**
     * Every file-descriptor data source maps to the key asset, so all bundled tracks share the
     * artist and year set here and have no album.
     */
    private static void tagAssets() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void assetTrackShowsTitleDescriptionAndTags() throws Exception {
        tagAssets();
        // Row 1 on both screens is a bundled tone. Its title and description prefixes come from
        // the track, its artist and year from the tags above, and the unset album reads empty.
        for (Class<? extends Activity> screen : new Class[]{Audio178604.class, Audio178691.class}) {
            Dialog d = info(Robolectric.buildActivity(screen).setup().get(), 1);
            assertTrue(text(d, R.id.title_text).startsWith("Tone "));
            assertTrue(text(d, R.id.description_text).startsWith("A second of "));
            assertEquals("The Band", text(d, R.id.artist_text));
            assertEquals("", text(d, R.id.album_text));
            assertEquals("1999", text(d, R.id.year_text));
        }
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        // Per the assertions below, the first, third, fourth, fifth and sixth comma fields give 12
        // listeners, a peak of 30, a maximum of 100, 9 unique listeners and 128 kbps. The last
        // field becomes the song line under the title.
        page = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>";
        Dialog d = info(Robolectric.buildActivity(Audio178691.class).setup().get(), LIVE);
        assertEquals("Live radio\n\nArtist - Song", text(d, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(d, R.id.shoutcast_text));
    }

    @Test
    public void expandedScreenShowsAssetTagsAndStreamStatus() throws Exception {
        tagAssets();
        // Unlike the page in the previous test, this body has no HTML around the fields and must
        // still parse.
        page = "5,1,5,50,4,64,News";
        // A one-entry playlist holding a live stream, so the expanded list shows an asset at row 0
        // and the stream at row 1.
        host.serve("/radio.m3u", () -> "#EXTM3U\n#EXTINF:-1,Live\nhttp://localhost:18080/live\n");
        Audio178701 screen = Robolectric.buildActivity(Audio178701.class).setup().get();
        host.runAll(); // the manager's LOAD (no file yet), then EXPAND
        assertEquals("The Band", text(info(screen, 0), R.id.artist_text));
        assertTrue(text(info(screen, 1), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 unique)"));
    }

    @Test
    public void expandedScreenRecreatedWhileReadingAnAssetsTagsShowsItsTitle() throws Exception {
        // Counted down once the tag read starts, so the screen is recreated only while that read
        // is blocked on release.
        CountDownLatch reading = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            reading.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return "asset";
        });
        host.serve("/radio.m3u", () -> "#EXTM3U\n#EXTINF:-1,Live\nhttp://localhost:18080/live\n");
        ActivityController<Audio178701> c = Robolectric.buildActivity(Audio178701.class).setup();
        host.runAll();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        c.get().onContextItemSelected(item);
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        c.recreate(); // the recreated screen asks for its list again and has none yet
        c.get().showDialog(3); // Android brings back the progress dialog, which Robolectric doesn't
        assertTrue(waitFor(() -> infoDialog() != null));
        // The recreated screen must still receive the result and show the asset's title.
        assertEquals("Tone E", text(infoDialog(), R.id.title_text));
    }

    /**
     * A page without the status fields brings a toast and an empty status line. After
     * ShadowToast.reset, the second request must show the toast again while hits stays at 1, so
     * the failed result is reused and the page is not fetched again.
     */
    @Test
    public void unreadableStatusPageIsReportedAndNotFetchedAgain() throws Exception {
        page = "<html><body>Server busy</body></html>";
        Audio178604 screen = Robolectric.buildActivity(Audio178604.class).setup().get();
        Dialog d = info(screen, LIVE);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(d, R.id.shoutcast_text));
        ShadowToast.reset();
        assertTrue(info(screen, LIVE) != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(1, hits.get());
    }

    /**
     * hold makes the server wait on release, so the request is still pending when the progress
     * dialog is cancelled. The cancel must cancel the screen's trackInfoTask, and after the reply
     * is released no info dialog may appear within waitFor's time.
     */
    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        hold = true;
        page = "1,1,1,1,1,1,Song";
        Audio178604 screen = Robolectric.buildActivity(Audio178604.class).setup().get();
        RoboMenuItem item = new RoboMenuItem(LIVE);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        waitFor(() -> hits.get() == 1);
        TrackInfoTask task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // Idling lets the dialog's cancel callback, delivered through the main looper, run before
        // the task is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        release.countDown();
        assertFalse(waitFor(() -> infoDialog() != null));
    }
}
