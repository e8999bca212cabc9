/*
 * Drives the set-as-sound feature end to end. A test picks a row menu entry on the Audio604913
 * screen and checks the SetRingtoneService start intent the screen produces. It then runs the
 * service by hand and reads the result back through RingtoneManager and the MediaStore. start()
 * connects services, opens the screen and registers a local receiver that collects the service's
 * success and error broadcasts. Permission flows are replayed by answering the permission
 * activities the screen starts, and refusals are checked through toasts and the absence of a
 * service start.
 */
package com.renremex.music.wahyudev;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone / notification / alarm sound, from Audio604913's row menu (groups 1, 2, 3).
 * Row 0 is the asset tone_a.wav, row 3 a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Application app;
    private Audio604913 activity;
    /**
     * Success and error broadcasts are collected in the order they arrive. The tests expect
     * exactly one per service run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Storage is mounted for every test unless a test removes it, as the refusals test does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartApp.connectServices(app);
        activity = Robolectric.buildActivity(Audio604913.class).setup().get();
        // Idling lets the screen's startup work finish before any row is used.
        shadowOf(Looper.getMainLooper()).idle();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void rowMenuSetsTheTrackAsRingtone() throws Exception {
        // With storage already granted, choosing the entry goes straight to starting the service
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 is the ringtone entry, and row 0 is the asset tone_a.wav.
        select(1, 0);
        Intent intent = startedRingtoneService();
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

        runService(intent);

        // The new default ringtone points at a MediaStore row that describes the copied file.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        // The copy is in a Ringtones directory and has the same length as the asset, so the whole
        // file was copied.
        assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
        assertEquals(app.getAssets().openFd("Audio604913/tone_a.wav").getLength(), copy.length());
        // The MediaStore title comes from the track's title, "Tone A", and IS_RINGTONE is set.
        assertEquals("Tone A", row.getString(1));
        assertEquals(1, row.getInt(2));
        row.close();
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());
    }

    @Test
    public void aRemoteTrackIsDownloadedFromItsServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 3000 zero bytes with an exact length.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 3000);
                exchange.getResponseBody().write(new byte[3000]);
                exchange.close();
            }
        });
        server.start();
        try {
            // Row 2's uri is pointed at the local server. The copy's name is expected to start
            // with the URL's last segment, "sample".
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(2).uri =
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/sample.mp3";
            // Group 2 sets the notification sound.
            select(2, 2);
            runService(startedRingtoneService());
        } finally {
            server.stop(0);
        }

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        assertTrue(copy.getName().startsWith("sample"));
        // All 3000 bytes were downloaded into the copy.
        assertEquals(3000, copy.length());
        assertEquals(1, row.getInt(1));
        row.close();
    }

    @Test
    public void aTrackThatCantBeReadEndsInError() {
        AudioItem item = ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(0);
        // A file name the asset folder doesn't hold, so reading the track fails.
        item.uri = "missing.wav";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio604913");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        runService(intent);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0).getAction());
        // The error message names the file that could not be read.
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        // No alarm sound was set after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void permissionFlows() {
        // Without the write-settings permission the user is asked first; yes opens its screen
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, so the screen asks first with a
        // dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        select(1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Request code 50 marks the write-settings screen, as distinct from the storage requests
        // that use codes 1 to 3.
        assertEquals(50, settings.requestCode);

        // Granted there: the storage permission is asked next, with the menu code as request code
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The settings result resumes the flow, which then asks for storage with request code 1,
        // the menu group.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerPermissionRequest(1, PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                startedRingtoneService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

        // Request codes 2 and 3 are the notification and alarm sounds; a denial sets nothing
        select(3, 0);
        // Group 3 is the alarm sound, asked with request code 3.
        answerPermissionRequest(3, PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_ALARM,
                startedRingtoneService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        select(2, 0);
        answerPermissionRequest(2, PackageManager.PERMISSION_DENIED);
        // A denial leaves no SetRingtoneService start.
        assertNull(startedRingtoneService());
    }

    /**
     * Answers the storage permission request the screen made, as the permission screen does.
     */
    private void answerPermissionRequest(int requestCode, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Runtime permission requests go out as an activity for result with the platform's
        // REQUEST_PERMISSIONS action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // Nothing may start before the user answers.
        assertNull(startedRingtoneService());
        // The result carries the names and results extras the platform uses, so the activity gets
        // its permission result callback with this answer.
        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusals() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream. The refusal toast names the sound type, here the ringtone.
        select(1, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the row menu offers no ringtone entry, and the guard behind it refuses
        assertNull(PlaylistScreenTest.rowMenuItem(activity, 0, 1));
        // A hand-made group 1 item reaches the handler directly, checking its own phone guard even
        // though the menu hides the entry.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
        // The notification sound is still offered without a phone.
        select(2, 0);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                startedRingtoneService().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

        // With storage removed the alarm entry is refused with a toast naming the alarm sound, and
        // no service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    private void runService(Intent intent) {
        // Only create runs, and onHandleIntent is called directly, so the work runs on the test
        // thread rather than a worker.
        ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create();
        service.get().onHandleIntent(intent);
        service.destroy();
        // Idling after destroy delivers the local broadcasts the service sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int group, int index) {
        PlaylistScreenTest.chooseRowEntry(activity, index, group);
    }

    /**
     * The next start of SetRingtoneService, skipping the other services' starts, or null.
     */
    private Intent startedRingtoneService() {
        Intent intent;
        // Every start taken from the queue is consumed, including skipped ones from other
        // services, so later calls won't see them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
