package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether all of them
 * are gone.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// No paths gives true.
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A failed delete counts only if the file is still there, so a path that is already
			// gone is a success.
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		this.callback.onDeleteResult(success);
	}
}
