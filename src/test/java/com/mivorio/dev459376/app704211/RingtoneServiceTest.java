package com.mivorio.dev459376.app704211;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneServiceTest {
	/**
	 * Extras and answer actions are this prefix plus a name, as in SERVICE + "ERROR"; the trailing
	 * dot is part of the prefix.
	 */
	private static final String SERVICE = "com.mivorio.dev459376.app704211.SetRingtoneService.";
	/**
	 * Every insert returns this one URI, so tests can register its stream and compare the default
	 * sound with it in advance.
	 */
	private static final Uri ROW = Uri.parse("content://media/external/audio/media/1");

	/** The media store: keeps the one inserted row; the copy goes to a registered stream. */
	public static class Media extends ContentProvider {
		/**
		 * The last values passed to insert; null until an insert happens, so getType would throw
		 * before one.
		 */
		static ContentValues row;
		public boolean onCreate() { return true; }
		/**
		 * No rows are ever read back through this provider.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		/**
		 * Answers with the inserted row's MIME type whatever URI is asked.
		 */
		public String getType(Uri u) { return row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		public Uri insert(Uri u, ContentValues v) { row = v; return ROW; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Starts the service as Podcast27557.setRingtone does and returns the action it answers with. */
	private String setRingtone(String path, int type) {
		AppHarness harness = new AppHarness();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(Media.class, "media");
		AudioItem.Builder b = new AudioItem.Builder();
		b.file = path;
		b.title = "Tone";
		b.kind = AudioItem.Kind.LOCAL;
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", b.build());
		// The cast selects the String overload of putExtra, which a bare null could not.
		intent.putExtra(SERVICE + "AUDIO_FOLDER", (String) null);
		intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
		app.startService(intent);
		// The first broadcast is taken as the answer; the wait gives up after 10000.
		harness.runUntil("answer", () -> !shadowOf(app).getBroadcastIntents().isEmpty(), 10000);
		return shadowOf(app).getBroadcastIntents().get(0).getAction();
	}

	@Test
	public void copiesTheItemAndMakesItTheDefaultSound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "tone.wav");
		// Seven bytes starting with RIFF; the copy must match them byte for byte.
		byte[] bytes = { 'R', 'I', 'F', 'F', 1, 2, 3 };
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Whatever the service writes to ROW through the content resolver lands in copy.
		shadowOf(app.getContentResolver()).registerOutputStream(ROW, copy);
		assertEquals(SERVICE + "RINGTONE_SET", setRingtone(file.getPath(), RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(ROW, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertArrayEquals(bytes, copy.toByteArray());
		// The inserted row must be flagged as a notification sound and filed under
		// "Notifications".
		assertEquals(Boolean.TRUE, Media.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals("Notifications", Media.row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
	}

	@Test
	public void answersErrorForAnUnreadableItem() {
		assertEquals(SERVICE + "ERROR", setRingtone("/no/such/tone.wav", RingtoneManager.TYPE_RINGTONE));
		// After an error, no default ringtone has been set.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
	}
}
