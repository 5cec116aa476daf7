/*
 * Runs SetRingtoneService with an asset track and checks both outcomes. On success it answers
 * RINGTONE_SET after copying the track to the public notifications folder, inserting it into the
 * media store and setting the notification sound. For an asset that cannot be read it answers
 * ERROR. MediaStoreProvider is registered under the "media" authority so the service's insert
 * reaches it; it keeps the inserted values and returns row id 7. setSound starts the service and
 * waits for exactly one answer.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev842139.app994730.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stands in for the system's media store. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the values from the latest insert, which the test reads back.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Row id 7 ends the URI the service gets back, so the notification sound setting is
            // expected to end in "/7".
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Intent setSound(String file, Broadcasts broadcasts) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Tone A", file, null, AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio552227/playlist_0");
        // TYPE_NOTIFICATION leads to IS_NOTIFICATION true, IS_RINGTONE false, and the
        // NOTIFICATION_SOUND setting being written.
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Either answer, RINGTONE_SET or ERROR, counts as the single broadcast waited for.
        Broadcasts.waitFor(() -> broadcasts.received.size() == 1);
        return broadcasts.received.get(0);
    }

    @Test
    public void copiesTheTrackAndMakesItTheNotificationSound() throws Exception {
        // The "media" authority is the one in the media store URIs, so the service's insert is
        // routed to this provider.
        MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        Broadcasts broadcasts = new Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        Intent answer = setSound("tone_a.wav", broadcasts);
        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        try (InputStream asset = context.getAssets().open("Audio552227/playlist_0/tone_a.wav")) {
            // A single read is expected to return all 2444 bytes of the asset, and the copy must
            // match them byte for byte.
            byte[] original = new byte[2444];
            assertEquals(2444, asset.read(original));
            assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
        }
        assertEquals(copy.getAbsolutePath(), mediaStore.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The setting holds the external audio content URI with the inserted row id appended.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/7", Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aTrackThatCannotBeReadIsAnError() {
        Broadcasts broadcasts = new Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        // The asset does not exist, so the answer is ERROR with an error message extra.
        Intent answer = setSound("missing.wav", broadcasts);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        assertNotNull(answer.getStringExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE"));
    }
}
