package com.solrivio.quran.uzbekmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		// With no paths, or only missing files, the result is true; only an existing file that
		// fails to delete makes it false.
		for (String path : paths) {
			File file = new File(path);
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback is allowed and is simply not told the result.
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
