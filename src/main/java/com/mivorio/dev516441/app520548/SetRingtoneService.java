/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the item, the
 * asset folder and the sound type from extras named with PREFIX and calls setSound. It then
 * reports the outcome as a local broadcast whose action is PREFIX plus the result name. setSound
 * chooses the public folder, fills the media store columns, copies the bytes and makes the
 * resulting entry the default for the type.
 */
package com.mivorio.dev516441.app520548;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: copies it (from the app's assets
 * or its URL) into the device's public folder for that kind of sound through the media store and makes it
 * the default. Broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev516441.app520548.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays the error action unless setSound returns without an IOException; a missing item
        // also leaves it as the error.
        String result = PREFIX + "ERROR";
        if (item != null) {
            try {
                setSound(item, folder, type);
                result = PREFIX + "RINGTONE_SET";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category as
        // well as the action to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders, and every other value, including
        // TYPE_RINGTONE, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment of the item's URI, and the MIME type comes from
        // its extension. For example, "tones/bell.mp3" gives the name "bell.mp3" and the type
        // audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
        // For the three known types, exactly one of these flags is true; any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Assets are opened relative to the folder extra when it is non-empty, so folder "sounds"
        // and URI "bell.mp3" open "sounds/bell.mp3"; anything else is read from its URL.
        InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        Uri uri;
        OutputStream out;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store writes the file into the public folder
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row is inserted before any bytes are written, and the content goes through its
            // URI; a null URI leaves out null, which the try below turns into an IOException.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            // Before Android 10, the file is written straight into the public directory, and it is
            // registered with the media store only after the copy, using its absolute path in
            // DATA.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            uri = null;
            out = new FileOutputStream(file);
        }
        // The nested finally blocks close the output, then always the input, even when out is null
        // or a write fails.
        try {
            if (out == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream, or 0.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
        }
        // Both branches throw before reaching this line when the media store gives no URI, so uri
        // is non-null when it becomes the default for the chosen type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
