/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, an optional
 * asset folder and the ringtone type from the extras, and maps the type to a shared directory and
 * a label string. It then streams the bundled asset into a new MediaStore audio row and makes that
 * row's uri the default for the type. Success is announced by a local RINGTONE_SET broadcast. A
 * refused insert, or any IOException or RuntimeException during the work, sends a local ERROR
 * broadcast whose message names the kind of sound.
 */
package com.mivorio.dev230101.app308797;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's asset to the shared folder for its kind of sound, records it in MediaStore and
 * makes it the system's default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app308797.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app308797.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app308797.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app308797.extra.ERROR_MESSAGE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev230101.app308797.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev230101.app308797.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeNameId = R.string.alarm_sound;
                break;
            // Any other type value also goes to the ringtones folder with the ringtone label. Only
            // the folder and label fall back; the flags and the default setting below still use
            // the raw value.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                typeNameId = R.string.ringtone;
                break;
        }
        String assetPath = item.uri;
        // An empty or absent folder leaves the asset path as the item uri. Folder "sounds" with
        // uri "bells/ding.ogg" gives "sounds/bells/ding.ogg".
        if (folder != null && folder.length() > 0) {
            assetPath = folder + "/" + assetPath;
        }
        // The asset is opened first, so a missing one leaves no row behind.
        try (InputStream in = getAssets().open(assetPath)) {
            // Only the last path segment becomes the file name ("ding.ogg" in that example), so
            // assets with the same name in different folders share a file name.
            String name = new File(item.uri).getName();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore places the file in the folder and refuses a given path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. It also returns false when the folder already
                // exists.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                // A row left by an earlier copy of the same file is replaced.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                values.put(MediaStore.MediaColumns.DATA, path);
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type is looked up from the name's extension, so "ding.ogg" looks up "ogg".
            // An unknown extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null uri means the provider refused the row. No bytes have been written yet, so
            // only the error is sent.
            if (uri == null) {
                sendError(getString(R.string.unable_to_set_sound, getString(typeNameId)));
                return;
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                // Copies in 8 KB chunks until read returns -1. The outer try closes the asset
                // stream and this try closes the row's stream.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // Runs only after the whole copy has finished, so the default is set to a row whose
            // bytes are complete.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        catch (IOException | RuntimeException e) {
            // A row inserted before the failure is not removed here; only the error broadcast is
            // sent.
            sendError(getString(R.string.unable_to_set_sound, getString(typeNameId)));
        }
    }

    /**
     * An error broadcast carries its message as an extra, while the success broadcast carries no
     * extras.
     */
    private void sendError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
