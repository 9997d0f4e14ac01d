/*
 * Tests the track context menu's entries that make a track the ringtone, notification or alarm
 * sound. Setup mounts external storage, opens the soundboard and records SetRingtoneService's
 * RINGTONE_SET and ERROR local broadcasts as short strings. Tests set the storage permission, the
 * write-settings app-op, the phone type and the storage state through Robolectric shadows, then
 * long-press a row and choose an entry. Permission answers are delivered through answer().
 * assertDefault checks the result by reading the new default's MediaStore row and comparing the
 * copied file with the app's asset.
 */
package com.mivorio.dev230101.app308797;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set a track as ringtone, notification or alarm sound from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class SystemSoundTest {
    /**
     * Prefix of the service's action and extra names; it is cut off each received action.
     */
    private static final String SERVICE = "com.mivorio.dev230101.app308797.SetRingtoneService.";
    /**
     * Received broadcasts in order, as "RINGTONE_SET" or "ERROR: message".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    /**
     * The last permission request answer() handled, so each answer must meet a fresh request.
     */
    private PermissionsRequest answered;

    @Before
    public void openSoundboard() throws Exception {
        // Mounted storage is needed for a copy; one test switches it to removed to see the
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        host.launch();
        host.tap("Soundboard");
        // The actions Audio34621's SetRingtoneReceiver listens for, filtered the same way.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE");
                // An ERROR carrying "Unable to set the ringtone" is stored as "ERROR: Unable to
                // set the ringtone".
                broadcasts.add(intent.getAction().substring(SERVICE.length()) + (message != null ? ": " + message : ""));
            }
        }, filter);
    }

    @Test
    public void menuOffersTheSoundsUnderTheTrackTitle() throws Exception {
        // The heading is the track title; once the phone type is NONE the ringtone entry is left
        // out.
        assertEquals(asList("Middle Beep", "Set as ringtone", "Set as notification sound", "Set as alarm sound"),
                longPress("Middle Beep"));
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(asList("High Beep", "Set as notification sound", "Set as alarm sound"), longPress("High Beep"));
    }

    @Test
    public void chosenSoundIsCopiedRecordedAndMadeTheDefault() throws Exception {
        // Granted up front, so no permission request interrupts the choices.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        longPress("Middle Beep");
        choose("Set as alarm sound");
        longPress("Low Beep");
        choose("Set as notification sound");
        assertDefault(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track_2.ogg", "Middle Beep");
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track_1.ogg", "Low Beep");
        // Each successful choice sends exactly one RINGTONE_SET.
        assertEquals(asList("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aSoundThatCannotBeCopiedIsReportedAsAnError() throws Exception {
        // Starts the service directly with an item whose asset does not exist, so the copy fails.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("missing.ogg", "Missing", null, null));
        intent.putExtra(SERVICE + "RINGTONE_TYPE", TYPE_RINGTONE);
        host.app.startService(intent);
        host.settle();
        assertEquals(asList("ERROR: Unable to set the ringtone"), broadcasts);
        // A failed copy leaves the default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsPageIsAskedFor() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED denies write-settings access, so the screen explains and then opens the
        // settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        longPress("High Beep");
        choose("Set as ringtone");
        assertTrue(host.screen().contains(host.app.getString(R.string.write_settings_permission_request)));
        host.tap("OK");
        // The first intent aimed at another app is the settings page the screen opened.
        Intent page = host.foreignIntents.get(0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), page.getData());
        // Access is granted before the page returns; the track is still set after RESULT_CANCELED,
        // so the screen acts on the access itself, not on the result code.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        host.settle();
        assertDefault(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track_3.ogg", "High Beep");

        writeSettings(AppOpsManager.MODE_ERRORED);
        longPress("Low Beep");
        choose("Set as alarm sound");
        // Cancelling the explanation opens no second page and sets nothing.
        host.tap("Cancel");
        assertEquals(1, host.foreignIntents.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void withoutStoragePermissionItIsRequestedAndOnlyAGrantSetsTheTrack() throws Exception {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With a rationale due, the screen shows its explanation before requesting; the request
        // only follows OK.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        longPress("Low Beep");
        choose("Set as notification sound");
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
        assertTrue(host.screen().contains(host.app.getString(R.string.file_save_permission_request)));
        host.tap("OK");
        answer(PackageManager.PERMISSION_GRANTED);
        assertDefault(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track_1.ogg", "Low Beep");

        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Without a rationale the request is made at once, so answer() finds it with no dialog
        // tapped.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        longPress("Middle Beep");
        choose("Set as alarm sound");
        answer(PackageManager.PERMISSION_DENIED);
        // A denial leaves the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }

    @Test
    public void theChecksShowTheirMessages() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress("Low Beep");
        choose("Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress("Low Beep");
        // The phone type is changed after the menu is built, so the ringtone entry is there and
        // the check happens on choosing.
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose("Set as ringtone");
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // A grant that reaches a recreated activity finds no stored track.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        longPress("Middle Beep");
        choose("Set as notification sound");
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        host.activity = host.controller.recreate().get();
        host.settle();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The request made by the old activity is delivered to the recreated one.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());

        // A live stream, from a playlist file that the screen loads when it comes back.
        host.controller.pause().stop();
        host.settle();
        // One live_stream track at a local address, saved as the playlist file while the screen is
        // stopped, so the restart loads it.
        new Playlist.PlaylistFile(new Playlist.PlaylistExpander("Audio34621/playlist_0", "Soundboard").addTracks(
                new String[]{"http://127.0.0.1:9/live"}, new String[]{"Live"}, null, new String[]{"live_stream"}).build())
                .save(host.app, "Audio34621_playlist.json");
        host.controller.restart().resume();
        host.settle();
        longPress("Live");
        choose("Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // Each check stopped its choice before the service, so no broadcast came at all.
        assertTrue(broadcasts.isEmpty());
    }

    /** Long-presses the track's row; returns the context menu's heading and entries. */
    private List<String> longPress(String title) throws Exception {
        RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
        // Only rows currently laid out are searched; with no match nothing is pressed and
        // entries() reads whatever dialog came last.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText().toString())) {
                list.getChildAt(i).performLongClick();
            }
        }
        host.settle();
        return entries();
    }

    private List<String> entries() {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The heading comes first, so each menu entry sits one place later in the list than in the
        // dialog.
        List<String> texts = new ArrayList<>(asList(String.valueOf(shadowOf(menu).getTitle())));
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            texts.add(String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
        }
        return texts;
    }

    private void choose(String entry) throws Exception {
        // One is subtracted for the heading: in the four-entry list "Set as alarm sound" is at 3,
        // so dialog item 2 is clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries().indexOf(entry) - 1);
        host.settle();
    }

    /** The user's answer to a new storage permission request, delivered as the system does. */
    private void answer(int result) throws Exception {
        PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Fails when the screen made no new request since the last answer.
        assertNotSame(answered, request);
        answered = request;
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before the callback, as the system does, so the screen's own permission
            // check passes.
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        host.settle();
    }

    /** Write-settings access as the system's settings page leaves it (an app-op). */
    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Set for this app's uid and package, which is what the screen's check looks up.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The type's default is the MediaStore row of a copy of the asset, in the shared folder of that kind. */
    private void assertDefault(int type, String folder, String asset, String title) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Reads the default's path, title and three sound flags from the row its URI names.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{AudioColumns.DATA, AudioColumns.TITLE,
                AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM}, null, null, null);
             InputStream in = host.app.getAssets().open(asset)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // The copy lies in the shared folder of that kind under external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
            // Exactly the flag that matches the type is set, with the track title as the row
            // title.
            assertEquals(asList(title, type == TYPE_RINGTONE, type == TYPE_NOTIFICATION, type == TYPE_ALARM),
                    asList(row.getString(1), row.getInt(2) == 1, row.getInt(3) == 1, row.getInt(4) == 1));
        }
    }
}
