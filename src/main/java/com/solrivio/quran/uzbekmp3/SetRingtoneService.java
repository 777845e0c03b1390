/*
 * Handles each intent on the IntentService worker thread. It reads the track, folder and type
 * extras, copies the audio into the media store, and makes the returned uri the default sound for
 * that type. The outcome goes out as a local broadcast with action PREFIX plus RINGTONE_SET or
 * ERROR, carrying the request's extras.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's audio to where sounds of the given RingtoneManager type live, makes it that
 * type's default sound, and reports RINGTONE_SET, or ERROR when it cannot, by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * This prefix is used for both the extra keys and the result actions.
	 */
	private static final String PREFIX = "com.solrivio.quran.uzbekmp3.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means TYPE_RINGTONE.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		try {
			// Items whose source reports isLive are skipped and reported as ERROR.
			if (item != null && !item.source.isLive()) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The copied extras let receivers tell which track and type a result is for.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Copies the audio into the media store as a sound of the type, and returns its uri. */
	private Uri copy(AudioItem item, String folder, int type) throws IOException {
		// For example, TYPE_ALARM gives DIRECTORY_ALARMS, and any type other than notification or
		// alarm goes to DIRECTORY_RINGTONES.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = new File(Uri.parse(item.url).getPath()).getName();
		// The file name is the last segment of the URL path, so "audio/b.mp3" gives "b.mp3". Asset
		// paths are prefixed with folder when one is given.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
				: new URL(item.url).openStream();
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri;
		OutputStream out;
		// From API 29 the media store creates the file under RELATIVE_PATH. Earlier versions write
		// the file into the public directory and register it by its DATA path.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? resolver.openOutputStream(uri) : null;
		} else {
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// The null check sits inside the resource block so the input opened earlier is still
		// closed when no uri or stream was given. Null resources are allowed here.
		try (InputStream source = in; OutputStream target = out) {
			if (uri == null || target == null) {
				throw new IOException("The media store took no " + name);
			}
			byte[] buffer = new byte[16384];
			for (int n; (n = source.read(buffer)) > 0; ) {
				target.write(buffer, 0, n);
			}
		}
		return uri;
	}
}
