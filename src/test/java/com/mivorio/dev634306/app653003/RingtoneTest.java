/*
 * Tests SetRingtoneService and the ringtone items in the screens' context menus. Requests reach
 * the service only when Host's run hands them over, so a false runRingtoneService shows that a
 * screen refused before starting any service. Results are read back through RingtoneManager and
 * the media store row of the chosen sound. Storage state, the storage permission and
 * write-settings access are set per test to reach each refusal.
 */
package com.mivorio.dev634306.app653003;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.provider.MediaStore;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** SetRingtoneService, and the screens' ringtone menu items with their permission and storage checks. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of SetRingtoneService's extras, actions and broadcasts.
     */
    private static final String P = "com.mivorio.dev634306.app653003.SetRingtoneService.";
    private final Host host = new Host();
    private final Application app = host.app;

    /** Storage mounted and both permissions granted (Robolectric lets the app write settings). */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens the screen, runs what it asks of its services (its PlaylistManager), and picks the row's context menu item. */
    private <T extends Activity> T select(Class<T> screen, int group, int row) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.runAll();
        // The item id is the row and the group id the sound kind: tests use group 2 for the
        // notification sound and group 3 for the alarm sound.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        return activity;
    }

    /** Runs the SetRingtoneService request the app sent, if any; false if none. */
    private boolean runRingtoneService() {
        return host.run(".SetRingtoneService") != null;
    }

    /** The file of the type's default sound and its media store flag column. */
    private String[] defaultSound(int type, String flag) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // DATA gives the file path of the sound and flag the column that marks it as that kind of
        // sound.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return new String[]{row.getString(0), row.getString(1)};
        }
    }

    @Test
    public void assetTrackBecomesDefaultNotificationAndAlarmSound() throws Exception {
        AudioItem item = new AudioItem("Tone A", null, "tone_a.wav", AudioItem.TrackType.ASSET);
        // 2 and 4 are RingtoneManager's notification and alarm types; each pairs with its external
        // folder and media store flag.
        String[][] cases = {{"2", Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {"4", Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (String[] c : cases) {
            int type = Integer.parseInt(c[0]);
            app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                    .putExtra(P + "AUDIO_FOLDER", "Audio178604").putExtra(P + "RINGTONE_TYPE", type));
            assertTrue(runRingtoneService());
            String[] sound = defaultSound(type, c[2]);
            File copy = new File(sound[0]);
            assertEquals(new File(Environment.getExternalStorageDirectory(), c[1]), copy.getParentFile());
            // The copy must have as many bytes as the asset stream reports available.
            assertEquals(app.getAssets().open("Audio178604/tone_a.wav").available(), copy.length());
            assertEquals("1", sound[1]);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // RINGTONE_SET is the last broadcast after each request.
            assertEquals(P + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        }
    }

    @Test
    public void aTrackThatCannotBeReadSetsNothingAndReportsAnError() {
        // none.wav is not among the assets, so the copy cannot be made.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", new AudioItem("None", null, "none.wav", AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", "Audio178604").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertTrue(runRingtoneService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // ERROR is the first broadcast the app sent, and no default alarm sound was set.
        assertEquals(P + "ERROR", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void eachScreenSetsAnAssetAsNotificationSoundAndRefusesALiveStream() throws Exception {
        // Each row is the screen, the row of a live stream in it and the name its notification
        // sound copy starts with. Audio178701's live row comes from the served .m3u.
        Object[][] screens = {{Audio178604.class, 3, "tone_a"}, {Audio178691.class, 3, "tone_c"}, {Audio178701.class, 1, "tone_e"}};
        host.serve("/radio.m3u", () -> "http://localhost:18080/live\n");
        String refused = app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound));
        for (Object[] screen : screens) {
            Class<? extends Activity> screenClass = ((Class<?>) screen[0]).asSubclass(Activity.class);
            select(screenClass, 2, 0);
            assertTrue(runRingtoneService());
            // The media store may add a number to a name already in the folder.
            assertTrue(new File(defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION)[0]).getName().startsWith((String) screen[2]));
            select(screenClass, 2, (Integer) screen[1]);
            // A live stream is refused with a toast before any request is started.
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertFalse(runRingtoneService());
        }
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio178691 screen = select(Audio178691.class, 3, 0);
        // Request code 3 is the one the screen asked the permission with; the test answers with
        // that code.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(runRingtoneService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noExternalStorageShowsItsMessage() throws Exception {
        // Only the storage state changes, so the alarm item's refusal comes from the missing
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(Audio178701.class, 3, 0);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(runRingtoneService());
    }

    @Test
    public void withoutWriteSettingsAccessTheScreenAsksForItAndSetsNothing() throws Exception {
        // Marking the write-settings op as errored makes the screen ask for access with a dialog
        // instead of starting the service.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio178604 screen = select(Audio178604.class, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // Cancelling the settings screen leaves the ringtone unset.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(runRingtoneService());
    }
}
