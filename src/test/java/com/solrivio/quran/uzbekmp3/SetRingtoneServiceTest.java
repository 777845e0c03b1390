/*
 * Tests SetRingtoneService by starting it with an audio item, its folder and a RingtoneManager
 * type, then waiting on the success or error broadcast recorded by Host. A success must leave a
 * media store entry that is the default sound for that type, sits in the matching folder, has the
 * matching flag set and holds the full audio. An item whose audio cannot be read must end in the
 * error broadcast instead.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.solrivio.quran.uzbekmp3.SetRingtoneService.";
	/**
	 * Records both result broadcasts so that await can wait on either one.
	 */
	private final Host host = new Host(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

	@After
	public void tearDown() {
		host.stop();
	}

	private void set(AudioItem item, int type) {
		// Every extra key is the service's prefix plus a name, and the folder passed is the
		// playlist's asset folder.
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", Playlist.ASSET_FOLDER)
				.putExtra(PREFIX + "RINGTONE_TYPE", type));
	}

	@Test
	public void aBundledTrackBecomesEachDefaultSound() throws Exception {
		AudioItem item = new AudioItem("track2.wav", "Sample track 2", "", AudioItem.Source.ASSET);
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// The three arrays line up by index: ringtone, notification and alarm each go to their own
		// folder and set their own flag column.
		for (int i = 0; i < types.length; i++) {
			set(item, types[i]);
			// Waiting for RINGTONE_SET before each check means one type's run is finished before
			// the next type is set.
			host.await(PREFIX + "RINGTONE_SET");
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
			assertTrue(uri.toString().startsWith("content://media/"));
			try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				assertEquals(folders[i], row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
				assertEquals(1, row.getInt(row.getColumnIndex(columns[i])));
			}
			try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
				// The stored copy must hold all 16044 bytes of audio.
				assertEquals(16044, in.readAllBytes().length);
			}
		}
	}

	@Test
	public void anItemWhoseAudioCannotBeReadIsAnError() {
		set(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
		host.await(PREFIX + "ERROR");
		set(new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Source.STREAM), RingtoneManager.TYPE_ALARM);
		host.await(PREFIX + "ERROR");
	}
}
