/*
 * Holds the app-wide services and shared helpers. One `WebSocketRequests` is created lazily, and
 * one analytics `Tracker` is created per `TrackerName`; both are kept for as long as the
 * application object lives. Static helpers cover elapsed-time text, int/boolean flags, JSON
 * strings, view backgrounds, folder paths and bitmaps. `decodeUri` reads the image in two passes:
 * it measures first, then decodes with a power-of-two sample size. `createCropBitmap` can then cut
 * a centred square from the result.
 */
package com.dalsarex.toway.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.dalsarex.toway.tasks.WebSocketRequests;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.holoeverywhere.app.Application;
import org.json.JSONObject;

public class TowayApp extends Application {

	private static final String PROPERTY_ID = "UA-XXXXX-Y";

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Filled on first request for each name; accessed only inside the synchronized getTracker.
	 */
	private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	private WebSocketRequests webRequests;

	/**
	 * Synchronized so that concurrent first calls build a single WebSocketRequests, which later
	 * calls reuse.
	 */
	public synchronized WebSocketRequests getWebRequests() {
		if (webRequests == null) {
			webRequests = new WebSocketRequests(this);
		}
		return webRequests;
	}

	/**
	 * Each name gets one tracker, built on its first request from the shared property id; later
	 * calls return that same instance.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return trackers.get(trackerId);
	}

	/**
	 * Время, прошедшее с момента millis, в виде ЧЧ:ММ:СС
	 */
	public String getTimeAgo(long millis) {
		// A future millis clamps to zero instead of going negative; 3725000 ms ago gives 3725 s,
		// which prints "01:02:05". Hours do not wrap, so 100 hours prints "100:00:00".
		long seconds = Math.max(0, System.currentTimeMillis() - millis) / 1000;
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static boolean intToBool(int value) {
		// Only exactly 1 is true; 2 or -1 give false.
		return value == 1;
	}

	public static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Строка по ключу, "" если ключа нет или он null
	 */
	public static String isNullJSONString(JSONObject object, String key) {
		// isNull is true both for an absent key and for a JSON null value, so both cases return ""
		// before optString is reached.
		return object.isNull(key) ? "" : object.optString(key);
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		// View.setBackground exists from API 16 on; older devices take the deprecated call, whose
		// warning the annotation silences.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	public static boolean createFolderPath(String path) {
		File folder = new File(path);
		// An existing path returns true without calling mkdirs; otherwise the result is whether
		// mkdirs created the folders.
		return folder.exists() || folder.mkdirs();
	}

	public static String getParentFolderPath(String path) {
		// The path must contain '/', or lastIndexOf returns -1 and substring throws; "/a/b.jpg"
		// gives "/a".
		return path.substring(0, path.lastIndexOf('/'));
	}

	/**
	 * Загружает картинку, уменьшенную не меньше чем до size по меньшей стороне
	 */
	public static Bitmap decodeUri(Context context, Uri uri, int size) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight, without pixels; the stream is then
		// closed and reopened, because it cannot be rewound.
		options.inJustDecodeBounds = true;
		InputStream input = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(input, null, options);
		input.close();

		int scale = 1;
		// Doubles the scale while one more halving still leaves both sides at least size;
		// 4000x3000 with size 700 tries 2 (2000x1500) and 4 (1000x750), stops before 8 (500x375),
		// and keeps 4.
		while (options.outWidth / (scale * 2) >= size && options.outHeight / (scale * 2) >= size) {
			scale *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		input = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
		input.close();
		return bitmap;
	}

	/**
	 * Вырезает из картинки квадрат по центру
	 */
	public static Bitmap createCropBitmap(Bitmap bitmap) {
		// A 400x300 bitmap gives side 300 and offsets (50, 0).
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}
}
