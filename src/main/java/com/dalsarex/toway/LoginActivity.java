/*
 * Runs phone-number sign-in in two fragment steps inside the container layout. sendPhone posts the
 * number held in phoneForSend and stores the returned user id and exists flag. The code step then
 * calls loginWithCheck, which sends that user id with the code, stores the token and registers the
 * push id with the server. After that, existing users get their profile copied into prefLoader and
 * go to the map screen, while new users get their phone saved and go to role choice. Each of these
 * navigations finishes this activity, and isNeedUpdate keeps a second login request from starting
 * while one is pending.
 */
package com.dalsarex.toway;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.fragments.EnterCodeFragment;
import com.dalsarex.toway.fragments.EnterPhoneFragment;
import com.dalsarex.toway.tasks.RequestTask;

import java.text.ParseException;

import org.holoeverywhere.widget.FrameLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	public static final String TAG=LoginActivity.class.getSimpleName();
	
	FrameLayout container;
	FrameLayout containerExtendedInfo;

	FragmentTransaction fTrans;
	public String phoneForSend;
	/**
	 * Cleared while a login request is in flight and set again when its response arrives;
	 * loginWithCheck ignores calls made while it is false.
	 */
	private boolean isNeedUpdate = true;

	/**
	 * On an OK reply, saves the role decoded from the integer data field, then opens the map
	 * screen for known users or profile setup for new ones, finishing this activity either way;
	 * other codes show the server's error text, and unparseable JSON shows the connection error.
	 */
	RequestTask.OnRequestObtainedListener roleListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String json) {
			Log.e(TAG, json + "");
			try {
				JSONObject response = new JSONObject(json);
				if (response.optString("error_code").equalsIgnoreCase(
						"OK")) {
					prefLoader.setRole(TowayApp.intToBool(response.optInt("data")));
					if (prefLoader.isUserExists()) {
						Intent intent = new Intent(context, SearchMapActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(context, StartProfileActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					Toast.makeText(context, response.optString("error_text"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		isNeedUpdate = true;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		initUi();
		initGlobal();
	}
	
	public void initUi() {
		container = (FrameLayout) findViewById(R.id.container);
		containerExtendedInfo = (FrameLayout) findViewById(R.id.containerExtendedInfo);
	}

	public void initGlobal() {
		enablePush();
		// The phone step is not put on the back stack, so back from it leaves the activity; the
		// code step opened below is, so back from it returns to phone entry.
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.container, new EnterPhoneFragment()).commit();
	}
	
	public void openCodeFragment(){
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.container, new EnterCodeFragment()).addToBackStack(null).commit();
	}
	public void chooseRole(){
		prefLoader.setPhone(phoneForSend);
		Intent intent = new Intent(context, ChooseRoleActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Sends whatever phoneForSend holds, so callers set it first. With goNext the code fragment
	 * opens at once without waiting for the check reply, so the user id is stored only when that
	 * reply arrives.
	 */
	public void sendPhone(boolean goNext){
		baseRequests.check(phoneForSend, new RequestTask.OnRequestObtainedListener() {
			@Override
			public void onRequestObtained(String json) {
				Log.e(TAG, "send phone!!!!");
				Log.e(TAG, json + "");
				try {
					JSONObject response = new JSONObject(json);
					if (response.optString("error_code").equalsIgnoreCase(
							"OK")) {
						prefLoader.setUserId(response.optInt("user_id"));
						// getBoolean throws when exists is missing, which lands in the catch and
						// shows the connection error after the user id has already been saved.
						prefLoader.setUserExists(response.getBoolean("exists"));
						
					} else {
						Toast.makeText(context, response.optString("error_text"), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		if(goNext){
		openCodeFragment();
		}
	}
	
	public void loginWithCheck(String code){
		if(isNeedUpdate){
			isNeedUpdate = false;
			// Read before the request starts, so regDevice gets whatever id enablePush had stored
			// by this point.
			final String regId = GCMRegistrar.getRegistrationId(this);
			baseRequests.login(prefLoader.getUserId(), code, new RequestTask.OnRequestObtainedListener() {
				@Override
				public void onRequestObtained(final String responseProfile) {
					// Re-enabled as soon as any response arrives, including error replies.
					isNeedUpdate = true;
					try {
						final JSONObject response = new JSONObject(responseProfile);
						if (response.optString("error_code").equalsIgnoreCase(
								"OK")) {
							prefLoader.setToken(response.optString("token"));
							baseRequests.regDevice(regId,new RequestTask.OnRequestObtainedListener() {
								
								@Override
								public void onRequestObtained(String json) {
									Log.e(TAG, json + " response");
									try {
										JSONObject response = new JSONObject(json);
						                if (response.optString("error_code").equalsIgnoreCase("OK")) {
						                	GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
						                }
									} catch (Exception e) {
										Log.e(TAG, Log.getStackTraceString(e));
									}
									// Runs whether or not device registration succeeded; only the
									// registered-on-server flag depends on that reply.
									try {
										if(prefLoader.isUserExists()){
											// The login reply itself carries the profile data, so
											// it is parsed here instead of being fetched again.
											parseProfileResponse(responseProfile);
										}else{
											chooseRole();
										}
									} catch (Exception e) {
										Log.e(TAG, Log.getStackTraceString(e));
									}
								}
							});
						} else {
							Toast.makeText(context, response.optString("error_text"), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(context, context.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Copies profile fields from the data object into prefLoader, then opens the map screen. A
	 * non-OK reply skips the copying but still opens the map screen, an OK reply with no data
	 * object returns without navigating, and invalid JSON is only logged.
	 */
	private void parseProfileResponse(String json) {
		if (json != null) { 
			try {
				JSONObject response = new JSONObject(json);

				if (response != null
						&& response.optString("error_code")
								.equalsIgnoreCase("OK")) {
					JSONObject objData = response.optJSONObject("data");
					if (objData == null)
						return;
					try {
						String bd = TowayApp.isNullJSONString(objData, "birthday");
						// An empty birthday string is skipped; a date the full format cannot parse
						// is only logged, and the remaining fields are still saved.
						if(bd.length()!=0){
							prefLoader.setDateOfBirth(PreferencesLoader.sdfFull.parse(bd));
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					prefLoader.setName(TowayApp.isNullJSONString(objData, "name"));
					prefLoader.setGenderMale(TowayApp.intToBool(objData.optInt("gender")));
					JSONObject objPhoto = objData.optJSONObject("photo");
					if(objPhoto!=null){
						prefLoader.setAvatar(objPhoto.optString("path"));
					}
					prefLoader.setPhone(TowayApp.isNullJSONString(objData, "phone"));
					prefLoader.setCity(TowayApp.isNullJSONString(objData, "city"));
					prefLoader.setRegion(objData.optInt("region"));
					
					// A JSON null role keeps the role already stored, and that stored role then
					// decides whether the driver fields below are read.
					if(!objData.isNull("role")){
						prefLoader.setRole(TowayApp.intToBool(objData.optInt("role")));
					}

					if (prefLoader.isRoleOfDriver()) {
						prefLoader.setCarType(objData.optInt("car_type"));
						prefLoader.setCarColor(TowayApp.isNullJSONString(objData, "car_color"));
						prefLoader.setCarMark(TowayApp.isNullJSONString(objData, "car_name"));
						prefLoader.setCarModel(TowayApp.isNullJSONString(objData, "car_model"));
						prefLoader.setCarRegion(objData.optInt("car_reg"));
						prefLoader.setCarNumber(TowayApp.isNullJSONString(objData, "car_num"));

						prefLoader.setBabySeat(objData.optBoolean("baby_seat"));
						prefLoader.setDelivery(objData.optBoolean("delivery"));

						prefLoader.setMinPrice(TowayApp.isNullJSONString(objData, "price"));
						prefLoader.setVerified(objData.optBoolean("verified"));
						prefLoader.setRatingCount(objData.optInt("rating_count"));
						prefLoader.setRatingSum(objData.optInt("rating_sum"));
						
						prefLoader.setUserLatitude(objData.optInt("lat"));
						prefLoader.setUserLongitude(objData.optInt("lon"));
						
						prefLoader.setBusy(objData.optBoolean("busy"));
						
						prefLoader.setOrderPushEnabled(objData.optBoolean("push"));
					}
				}
				
				Intent intent = new Intent(context, SearchMapActivity.class);
				startActivity(intent);
				finish();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks device and manifest support, then asks for a push registration only when no id is
	 * stored yet; any failure is logged so sign-in continues without push.
	 */
	private void enablePush(){
		final String SENDER_ID = "YOUR_GCM_SENDER_ID";
		Log.e(TAG, "enable push");
		checkNotNull(SENDER_ID, "SENDER_ID");
		// Make sure the device has the proper dependencies.
		try {
			GCMRegistrar.checkDevice(this);
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId == null || regId.equals("")) {
				Log.e(TAG, "registering gcm...");
				GCMRegistrar.register(this, SENDER_ID);
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));

		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
