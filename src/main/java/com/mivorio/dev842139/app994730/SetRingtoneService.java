/*
 * Runs each request on the IntentService's worker thread. copy picks a public folder by sound type
 * and streams the track there from its asset, URL or file path. onHandleIntent then registers the
 * copy in the media store, with flags for the type, and sets the returned content URI as the
 * system default. An IOException or RuntimeException anywhere along the way becomes an ERROR
 * broadcast instead of RINGTONE_SET.
 */
package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (AUDIO_ITEM, an asset of AUDIO_FOLDER, a file or a URL) to the shared ringtone,
 * notification or alarm folder, adds it to the media store and makes it the default sound of
 * RINGTONE_TYPE (a RingtoneManager.TYPE_*). Answers with the local broadcast RINGTONE_SET (extra
 * RINGTONE_TYPE) or ERROR (extra ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev842139.app994730.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A request without RINGTONE_TYPE sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the copied file's extension, so tone_d.wav gives the type
            // registered for wav; an unknown extension yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // For the three standard types exactly one of these flags is true, and IS_MUSIC is
            // stored as false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Throwing here sends a refused insert into the catch below, so the sender gets ERROR
            // rather than no answer.
            if (sound == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = new Intent(RINGTONE_SET);
            answer.putExtra(RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            answer = new Intent(ERROR);
            // String.valueOf turns a missing exception message into the text "null" instead of a
            // null extra.
            answer.putExtra(AudioService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // LocalBroadcastManager matches an intent only when the receiver's filter lists all of its
        // categories, so receivers need CATEGORY_DEFAULT in their filters.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // ALARM goes to the alarms folder and NOTIFICATION to the notifications folder; every
        // other type, including the default, goes to ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        directory.mkdirs();
        // The copy keeps the track's last path segment as its name, so a uri of tones/chime.wav
        // becomes chime.wav; a file already there with that name is overwritten.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri))
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; try-with-resources
            // closes both streams even when copying fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
