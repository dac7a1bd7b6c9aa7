/*
 * Uploads one file on a background thread to the URL given first to execute. The body is
 * multipart/form-data with a single part named "file", and the file is copied into it in 4 KB
 * chunks. doInBackground sets the uploaded flag, and onPostExecute reads it on the UI thread. The
 * listener is called only when the server answers 200. Any exception is logged and leaves the flag
 * false, so the listener stays silent.
 */
package com.dalsarex.toway.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Загрузка фотографии на сервер (multipart/form-data, поле "file")
 */
public class PostImageTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = PostImageTask.class.getSimpleName();
	private static final String BOUNDARY = "TowayPhotoBoundary";

	public interface OnRequestObtainedListener {
		public void onRequestObtained();
	}

	private OnRequestObtainedListener listener;
	private File file;
	private boolean uploaded;

	public PostImageTask(Context context, OnRequestObtainedListener listener, File file) {
		this.listener = listener;
		this.file = file;
	}

	@Override
	protected Void doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// The boundary named here must match the delimiters written before and after the file
			// bytes.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = connection.getOutputStream();
			// Part header: opening delimiter, disposition carrying the field name and the file's
			// name, the part's type, then the blank line that precedes the raw bytes.
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// A CRLF ends the file data, and the trailing "--" closes the whole body.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			Log.e(TAG, "photo upload: " + connection.getResponseCode());
			// Only 200 counts as success; any other code, 201 included, leaves uploaded false.
			uploaded = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (uploaded) {
			// The listener is dereferenced here, so it must be non-null whenever an upload
			// succeeds.
			listener.onRequestObtained();
		}
	}
}
