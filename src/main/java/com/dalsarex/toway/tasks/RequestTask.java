/*
 * Runs one HTTP request off the main thread and hands back the response text, or null on any
 * failure. onPreExecute shows an uncancellable progress dialog unless setNeedDialog(false) was
 * called first. doInBackground connects to the first URL, sends the JSON body and reads the whole
 * reply. onPostExecute then dismisses the dialog and calls the listener on the main thread. Bodies
 * of error replies are returned too, so the listener gets server text for 4xx and 5xx codes as
 * well.
 */
package com.dalsarex.toway.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalsarex.toway.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * HTTP-запрос к серверу: тело JSON, ответ строкой (null, если сервер недоступен)
 */
public class RequestTask extends AsyncTask<String, Void, String> {

	private static final String TAG = RequestTask.class.getSimpleName();

	public enum RequestType {
		GET, POST, PUT
	}

	public interface OnRequestObtainedListener {
		public void onRequestObtained(String response);
	}

	private Context context;
	private OnRequestObtainedListener listener;
	private JSONObject body;
	private RequestType type;
	private boolean needDialog = true;
	private ProgressDialog progressDialog;

	/**
	 * Without a type, the request is a POST.
	 */
	public RequestTask(Context context, OnRequestObtainedListener listener, JSONObject body) {
		this(context, listener, body, RequestType.POST);
	}

	public RequestTask(Context context, OnRequestObtainedListener listener, JSONObject body, RequestType type) {
		this.context = context;
		this.listener = listener;
		this.body = body;
		this.type = type;
	}

	public void setNeedDialog(boolean needDialog) {
		this.needDialog = needDialog;
	}

	@Override
	protected void onPreExecute() {
		if (needDialog) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			// Only urls[0] is read; any further URLs passed to execute are ignored.
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod(type.name());
			// A GET sends no body even when one was given, and a null body means no body for any
			// type.
			if (body != null && type != RequestType.GET) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// For codes of 400 and up, getInputStream would throw, so the error stream is read
			// instead; e.g. the text of a 404 reply is still returned.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				response.write(buffer, 0, count);
			}
			in.close();
			// The bytes are collected first and decoded once, so a multibyte UTF-8 character split
			// across two reads stays intact.
			return response.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			// Any failure, including a 15 s connect or read timeout, ends as a null response.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String response) {
		// The null check covers tasks run with needDialog false, which never create a dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Called for a null response too, so the listener must handle null.
		listener.onRequestObtained(response);
	}
}
