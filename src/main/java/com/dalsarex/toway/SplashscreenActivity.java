/*
 * Shows a splash screen, and one second later refreshes cities, regions and car regions through
 * dbHelper and requests the user profile. The profile callback decides where to go next. A null
 * response shows a connection error. A response without an OK code or without a role opens
 * LoginActivity. An authorised profile is copied into prefLoader before SearchMapActivity opens.
 * The splash is finished on every path of the callback, and each window focus change stores the
 * screen width.
 */
package com.dalsarex.toway;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.tasks.RequestTask;

import java.text.ParseException;

import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Заставка
 */
public class SplashscreenActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);

		// The message's contents are ignored; the delay only postpones the data loading in
		// handleMessage by one second.
		handler.sendEmptyMessageDelayed(0, 1000);
		// Resets the stored status on every launch, before any profile data is loaded.
		prefLoader.setStatus(-1);
	}

	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			dbHelper.pullCities();
			dbHelper.pullRegions();
			dbHelper.pullCarRegions();

			baseRequests.getProfile(profileListener); // подгружает данные с сайта
		}
	};

	RequestTask.OnRequestObtainedListener profileListener = new RequestTask.OnRequestObtainedListener()
	{
		public void onRequestObtained(String response)
		{
			try
			{
				Log.e(TAG, response + "");

				if (response == null)
				{
					Toast.makeText(context, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				// If "data" is missing or is not an object, getJSONObject in the check below
				// throws and the catch shows the connection error.
				JSONObject jsonObject = new JSONObject(response);

				// если пользователь авторизован
				if (jsonObject != null && jsonObject.optString("error_code").equalsIgnoreCase("OK") && !jsonObject.getJSONObject("data").isNull("role"))
				{
					parseProfileResponse(response);
				}
				// если пользователь не авторизован
				else
				{
					Intent intent = new Intent(context, LoginActivity.class);
					startActivity(intent);
				}
			}
			catch (Exception e)
			{
				// Catches parse failures as well as failures inside parseProfileResponse, and
				// reports them all as a connection error.
				Toast.makeText(context, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
			}
			finally
			{
				// Runs after every branch, including the early return above, so the splash
				// activity is always closed.
				finish();
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// получение ширины экрана
		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// This runs on both gaining and losing focus, so the stored width is rewritten each time.
		prefLoader.setDisplayWidth(displaymetrics.widthPixels);
	}

	private void parseProfileResponse(String response)
	{
		if (response == null)
		{
			return;
		}

		try
		{
			JSONObject jsonObject = new JSONObject(response);

			// The response is parsed a second time here; when called from the listener, error_code
			// has already been checked as OK.
			if (jsonObject != null && jsonObject.optString("error_code").equalsIgnoreCase("OK"))
			{
				JSONObject jsonData = jsonObject.optJSONObject("data");
				if (jsonData == null)
				{
					return;
				}

				try
				{
					String date = TowayApp.isNullJSONString(jsonData, "birthday");
					// An empty birthday leaves the stored date unchanged; a ParseException is only
					// printed and the remaining fields are still stored.
					if (date.length() != 0)
					{
						prefLoader.setDateOfBirth(PreferencesLoader.sdfFull.parse(date));
					}
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				prefLoader.setName(TowayApp.isNullJSONString(jsonData, "name"));
				prefLoader.setGenderMale(TowayApp.intToBool(jsonData.optInt("gender")));

				// параметры аватарки
				JSONObject jsonPhoto = jsonData.optJSONObject("photo");

				if (jsonPhoto != null)
				{
					prefLoader.setAvatar(jsonPhoto.optString("path"));
				}

				prefLoader.setPhone(TowayApp.isNullJSONString(jsonData, "phone"));
				prefLoader.setCity(TowayApp.isNullJSONString(jsonData, "city"));
				prefLoader.setRegion(jsonData.optInt("region"));

				// When role is absent, the previously stored role decides the driver branch below.
				if (!jsonData.isNull("role")) // если роль с сервера пришла
				{
					prefLoader.setRole(TowayApp.intToBool(jsonData.optInt("role")));
				}

				// Car fields are only written for drivers, so a passenger keeps whatever car
				// values were stored before.
				if (prefLoader.isRoleOfDriver())
				{
					prefLoader.setCarType(jsonData.optInt("car_type"));
					prefLoader.setCarColor(TowayApp.isNullJSONString(jsonData, "car_color"));
					prefLoader.setCarMark(TowayApp.isNullJSONString(jsonData, "car_name"));
					prefLoader.setCarModel(TowayApp.isNullJSONString(jsonData, "car_model"));
					prefLoader.setCarRegion(jsonData.optInt("car_reg"));
					prefLoader.setCarNumber(TowayApp.isNullJSONString(jsonData, "car_num"));
					prefLoader.setBabySeat(jsonData.optBoolean("baby_seat"));
					prefLoader.setDelivery(jsonData.optBoolean("delivery"));
					prefLoader.setMinPrice(TowayApp.isNullJSONString(jsonData, "price"));
					prefLoader.setVerified(jsonData.optBoolean("verified"));
					prefLoader.setRatingCount(jsonData.optInt("rating_count"));
					prefLoader.setRatingSum(jsonData.optInt("rating_sum"));
					prefLoader.setUserLatitude(jsonData.optInt("lat"));
					prefLoader.setUserLongitude(jsonData.optInt("lon"));
					prefLoader.setBusy(jsonData.optBoolean("busy"));
				}
			}

			// Reached when error_code is not OK, but skipped by the early return when data is
			// missing.
			Intent intent = new Intent(context, SearchMapActivity.class);
			startActivity(intent);
		}
		catch (JSONException e)
		{
			// On a JSON error no activity is started; the caller's finally block still closes the
			// splash.
			e.printStackTrace();
		}
	}
}
