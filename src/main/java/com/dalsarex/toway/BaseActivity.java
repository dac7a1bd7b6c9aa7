/*
 * Gives each activity built on it a shared setup. onCreate sets up preferences, an open
 * DatabaseHelper, a BaseRequests and the image loader with avatar display options, and onDestroy
 * closes the helper. A subclass that also implements LocationListener gets location updates
 * between onResume and onPause with no extra wiring. getLastLocation reads the newest cached fix
 * without waiting for updates. correctPhone keeps the public correctPhone flag in step with an
 * EditText as the user types.
 */
package com.dalsarex.toway;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalsarex.toway.app.DatabaseHelper;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.tasks.BaseRequests;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;

/**
 * Общая основа экранов: настройки, база, запросы, картинки, местоположение
 */
public class BaseActivity extends Activity {

	/**
	 * The name comes from the runtime class, so log lines from a subclass carry the subclass's
	 * name.
	 */
	protected String TAG = getClass().getSimpleName();

	protected Context context;
	public PreferencesLoader prefLoader;
	public DatabaseHelper dbHelper;
	public BaseRequests baseRequests;

	/**
	 * Result of the latest phone check; it stays false until correctPhone has been called on a
	 * field.
	 */
	public boolean correctPhone = false;

	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions imageOptions;

	private LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the helpers below, because each of them is built from this context.
		context = this;
		prefLoader = PreferencesLoader.setInstance(context);
		dbHelper = new DatabaseHelper(context);
		// Opened here and closed in onDestroy, so dbHelper can be used for the activity's whole
		// life.
		dbHelper.openDataBase();
		baseRequests = new BaseRequests(context);

		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The avatar placeholder is shown while loading, for an empty URI and on failure. RGB_565
		// stores two bytes per pixel instead of four.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_no_photo)
				.showImageForEmptyUri(R.drawable.avatar_no_photo)
				.showImageOnFail(R.drawable.avatar_no_photo)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this instanceof LocationListener) {
			for (String provider : locationManager.getProviders(true)) {
				// With a 3000 ms interval and a 0 m minimum distance, fixes may arrive every three
				// seconds even if the device has not moved. Only providers enabled at resume time
				// are asked.
				locationManager.requestLocationUpdates(provider, 3000, 0, (LocationListener) this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this instanceof LocationListener) {
			// One call removes this listener from every provider it was registered with in
			// onResume.
			locationManager.removeUpdates((LocationListener) this);
		}
	}

	@Override
	protected void onDestroy() {
		dbHelper.close();
		super.onDestroy();
	}

	/**
	 * Последнее известное местоположение, null если его нет
	 */
	public Location getLastLocation() {
		Location lastLocation = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			// The newest fix by time wins, whatever its provider or accuracy; e.g. a network fix
			// at time 2000 beats a GPS fix at time 1000.
			if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
				lastLocation = location;
			}
		}
		return lastLocation;
	}

	/**
	 * Проверяет телефон при вводе: +7 или 8 и десять цифр
	 */
	public void correctPhone(EditText et) {
		// The flag is set at once from the current text, and the watcher recomputes it after each
		// edit. Each call adds one more watcher.
		correctPhone = isPhone(et.getText().toString());
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				correctPhone = isPhone(s.toString());
			}
		});
	}

	private static boolean isPhone(String phone) {
		// Spaces, parentheses and hyphens are stripped first, so "+7 (912) 345-67-89" becomes
		// "+79123456789" and matches. "8 912 345 67 8" leaves only nine digits after the 8 and
		// fails.
		return phone.replaceAll("[\\s()-]", "").matches("(\\+7|8)\\d{10}");
	}

	protected void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(name + " is not set");
		}
	}

	public static void hideKeyboard(android.app.Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to pass, so the keyboard is left as it is.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
