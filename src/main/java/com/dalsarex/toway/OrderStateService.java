/*
 * Runs as a started background service that polls the server every three seconds for the current
 * order and reports each result to the app by broadcast. A shared location starts from coordinates
 * saved in preferences and is replaced by fixes from the Play services location client. Each timer
 * tick sends that location to the server, then asks for the order saved in preferences. The
 * response listener compares the new order state with the one saved on the previous tick, picks a
 * transition code, stores the new state and coordinates, and broadcasts them.
 */
package com.dalsarex.toway;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.WebSocketRequests;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class OrderStateService extends Service implements
GooglePlayServicesClient.ConnectionCallbacks,
GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Built from the runtime class's simple name, so it is fixed when the instance is created.
	 */
	private String TAG = getClass().getSimpleName();

	Context context;
	PreferencesLoader prefLoader;
	Intent intent;

	TowayApp app;

	BaseRequests baseRequests;

	/**
	 * Static, so one schedule is shared by every instance; onStartCommand replaces it and
	 * onDestroy cancels it and sets it to null.
	 */
	private static Timer timer = new Timer();

	ExecutorService es;

	/**
	 * Read by the timer thread and written by location callbacks; it holds the last position
	 * known, starting from saved coordinates.
	 */
	Location location;

	private int responseGoogleServices;

	/**
	 * Stays null when Play services are unavailable, so onDestroy must check it before
	 * disconnecting.
	 */
	private LocationClient locationClient;
	private LocationRequest locationrequest;

	/**
	 * Returns null, so clients cannot bind and the service runs only through startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		// Seeded from the preferences of the current role so the first tick has coordinates before
		// any fix arrives.
		location = new Location("default location");
		
		prefLoader = PreferencesLoader.setInstance(context);
		if(prefLoader.isRoleOfDriver()){
			location.setLatitude(prefLoader.getDriverLatitude());
			location.setLongitude(prefLoader.getDriverLongitude());
		}else{
			location.setLatitude(prefLoader.getOwnerLatitude());
			location.setLongitude(prefLoader.getOwnerLongitude());
		}

		app = (TowayApp) getApplication();

		baseRequests = new BaseRequests(context);

		responseGoogleServices = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);

		// Only on success is a location client made; any other result code is shown in a toast and
		// the service keeps running with saved coordinates.
		if (responseGoogleServices == ConnectionResult.SUCCESS) {
			// The service acts as the connection, failure and location listener, so onConnected
			// asks for updates once the connection is up.
			locationClient = new LocationClient(this, this, this);
			locationClient.connect();
		} else {
			Toast.makeText(context, "Google Play Service Error "
					+ responseGoogleServices, Toast.LENGTH_LONG).show();
		}
	}

	int orderId = -1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the process is killed can pass a null intent; the order id then keeps
		// its previous value.
		if (intent != null) {
			orderId = intent.getIntExtra("order_id", -1);
		}
		this.intent = intent;
		// A cancelled Timer cannot take new tasks, so each start cancels the old schedule and
		// creates a fresh one with a single polling task.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		// Runs at once, then every 3000 ms on the timer thread.
		timer.schedule(new mainTask(),0, 3000);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Updates can only be removed while connected, but disconnect is called in either case.
		if (locationClient != null) {
			if (locationClient.isConnected())
				locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
		super.onDestroy();
	}

	private class mainTask extends TimerTask {
		@Override
		public void run() {
			// Preferences are fetched again on each tick so that the order id and role are
			// current.
			prefLoader = PreferencesLoader.setInstance(context);
			
			if(location == null){
				location = new Location("default location");
				if(prefLoader.isRoleOfDriver()){
					location.setLatitude(prefLoader.getDriverLatitude());
					location.setLongitude(prefLoader.getDriverLongitude());
				}else{
					location.setLatitude(prefLoader.getOwnerLatitude());
					location.setLongitude(prefLoader.getOwnerLongitude());
				}
			}
			
			// The place update reply is ignored; the coordinates are narrowed to float, so
			// precision below about a metre can be lost.
			app.getWebRequests().setPlace((float)location.getLatitude(),(float)location.getLongitude(), new WebSocketRequests.OnRequestObtainedListenerMap() {
				
				@Override
				public void onRequestObtained(HashMap<String, Object> map) {
					
				}
			});
			// With no saved order id greater than zero, no state request is sent, and a driver is
			// marked not busy.
			if (prefLoader.getOrderId() > 0)
				app.getWebRequests().getOrderById(prefLoader.getOrderId(),
						resultListener);
			else{
				if(prefLoader.isRoleOfDriver()){
					prefLoader.setBusy(false);
				}
			}
		}
	}

	/**
	 * Runs with each order response; previousStatus is read before the new state is saved at the
	 * end, so each comparison is against the state from the previous response.
	 */
	private WebSocketRequests.OnRequestObtainedListenerMap resultListener = new WebSocketRequests.OnRequestObtainedListenerMap() {
		@Override
		public void onRequestObtained(HashMap<String, Object> map) {
			Log.e(TAG, "SET_STATE=" + map);

			int task = -1;
			String nameString = "";
			boolean isCheckValues = true;

			// Sent in the finally block even when parsing throws, so receivers get a broadcast for
			// every response, with only param_name or no extras at all.
			Intent intent = new Intent("com.dalsarex.toway.servicebackbroadcast");
			try {
				JSONObject response = new JSONObject(map);
				// A missing or non-numeric state gives -1.
				int status = response.optInt("state", -1);
				String createAt = TowayApp.isNullJSONString(response, "create_at");
				if (createAt.length() > 0)
					prefLoader.setOrderStartTime(PreferencesLoader.sdfFull.parse(createAt).getTime());
				int previousStatus = prefLoader.getStatus();
				
				if(prefLoader.isRoleOfDriver()){
					// A driver's busy flag is updated only if the response has one; otherwise the
					// saved value stays.
					prefLoader.setBusy(response.optBoolean("busy", prefLoader.isBusy()));
					Log.e("STATE_BUSY", "busy="+prefLoader.isBusy());
				}
				
				boolean isClosed = response.optBoolean("close", false);
				// An OK reply with no state after a known one means the order has ended; a
				// non-driver whose previous state was 5 gets the completed code, anyone else is
				// reset to -1 and gets INIT.
				if (response.optString("error_code").equalsIgnoreCase("OK") && previousStatus != -1 && status == -1) {
					if (!prefLoader.isRoleOfDriver() && previousStatus == 5) {
						task = SearchMapActivity.ORDER_TRANS_CARRIAGE_COMPLETED;
						serviceStopItself();
					} else{
						prefLoader.setStatus(-1);
						task = SearchMapActivity.INIT;
					}
				}

				// A numeric 404 error code chooses the code from the state in the same reply;
				// states not listed leave task at -1.
				if (response.optInt("error_code") == 404) {
					switch (status) {
					case -1:
						task = SearchMapActivity.ORDER_TRANS_CREATE;
						break;
					case 1:
						if (isClosed) {
							task = SearchMapActivity.ORDER_TRANS_TIMEOUT_NOBODY_RESPONDED;
							serviceStopItself();
						} else {
							task = SearchMapActivity.ORDER_TRANS_NO_MORE_DRIVERS;
						}
						break;
					case 2:
						task = SearchMapActivity.ORDER_TRANS_NO_MORE_DRIVERS;
						break;
					case 5:
						task = SearchMapActivity.ORDER_TRANS_DRIVER_CLOSE_ORDER_CARRIAGE;
						serviceStopItself();
						break;
					case 9:
						task = SearchMapActivity.ORDER_TRANS_CARRIAGE_COMPLETED;
						break;
					}
					serviceStopItself();
				} else if (response.optString("error_code").equalsIgnoreCase(
						"OK")
						&& isCheckValues
						&& TowayApp.isNullJSONString(response, "state").length() > 0) {

					prefLoader.setCloseManual(false);
					// A driver saves its own position as driver coordinates and the reply's lat
					// and lon as the owner's; the owner side does the reverse, and missing values
					// are stored as 0.
					if (prefLoader.isRoleOfDriver()) {
						if (location != null) {
							prefLoader.setDriverLatitude((float) location.getLatitude());
							prefLoader.setDriverLongitude((float) location
									.getLongitude());
						}
						if (TowayApp.isNullJSONString(response, "lat").length() > 0
								&& TowayApp.isNullJSONString(response, "lon").length() > 0) {
							prefLoader.setOwnerLatitude(Float.parseFloat(response
									.getString("lat")));
							prefLoader.setOwnerLongitude(Float.parseFloat(response
									.getString("lon")));
						} else {
							prefLoader.setOwnerLatitude(0);
							prefLoader.setOwnerLongitude(0);
						}
					} else {
						if (location != null) {
							prefLoader.setOwnerLatitude((float)location.getLatitude());
							prefLoader.setOwnerLongitude((float)location
									.getLongitude());
						}
						if (TowayApp.isNullJSONString(response, "lat").length() > 0
								&& TowayApp.isNullJSONString(response, "lon").length() > 0) {
							prefLoader.setDriverLatitude(Float.parseFloat(response
									.getString("lat")));
							prefLoader.setDriverLongitude(Float.parseFloat(response
									.getString("lon")));
						} else {
							prefLoader.setDriverLatitude(0);
							prefLoader.setDriverLongitude(0);
						}
					}

					// The owner name is added to the broadcast whatever the state.
					nameString = TowayApp.isNullJSONString(response, "owner_name");
					intent.putExtra("param_name", nameString);

					// Example: previous state 1 and new state 2 with close false gives
					// ORDER_TRANS_DRIVER_RESPONSE; the same state 2 with close true gives the
					// passenger confirm timeout instead.
					switch (status) {
					case 0:
						switch (previousStatus) {
						case 1:
						case 2:
							task = SearchMapActivity.ORDER_TRANS_PASSENGER_CANCEL_ORDER_IN_START;
							break;
						case 5:
							task = SearchMapActivity.ORDER_TRANS_PASSENGER_CLOSE_ORDER_CARRIAGE;
							break;
						}
						serviceStopItself();
						break;
					case 1:
						switch (previousStatus) {
						case -1:
							if (!isClosed) {
								task = SearchMapActivity.ORDER_TRANS_CREATE;
							}
							break;
						case 2:
							if (!isClosed) {
								task = SearchMapActivity.ORDER_TRANS_NO_MORE_DRIVERS;
							}
							break;
						case 5:
							if (!isClosed) {
								task = SearchMapActivity.ORDER_TRANS_DRIVER_CLOSE_ORDER_CARRIAGE;
								serviceStopItself();
							}
							break;
						}
						// The same state seen again with close set means the wait timed out, and
						// this overrides any code chosen above.
						if(previousStatus==status&&isClosed){
							task = SearchMapActivity.ORDER_TRANS_TIMEOUT_NOBODY_RESPONDED;
							serviceStopItself();
						}
						break;
					case 2:
						if (previousStatus != status && !isClosed) {
							task = SearchMapActivity.ORDER_TRANS_DRIVER_RESPONSE;
						}
						if (isClosed) {
							task = SearchMapActivity.ORDER_TRANS_TIMEOUT_PASSENGER_CONFIRM_DRIVER;
							serviceStopItself();
						}
						break;
					case 5:
						// On entering state 5, a driver_id equal to this user's id gives
						// DRIVER_CONFIRMED and any other id gives NO_MORE_DRIVERS; with no
						// driver_id, task stays unset.
						if (previousStatus != status) {
							if (!isClosed && TowayApp.isNullJSONString(response, "driver_id").length() > 0) {
								
								if (response.getLong("driver_id") == prefLoader
										.getUserId()) {
									task = SearchMapActivity.ORDER_TRANS_DRIVER_CONFIRMED;
								} else {
									task = SearchMapActivity.ORDER_TRANS_NO_MORE_DRIVERS;
								}
							}
						} else if (isClosed) {
							task = SearchMapActivity.ORDER_TRANS_DRIVER_CLOSE_ORDER_CARRIAGE;
							serviceStopItself();
						} else {
							task = SearchMapActivity.ORDER_TRANS_DRIVER_CONFIRMED;
						}
						break;
					case 9:
						if (previousStatus != status) {
							task = SearchMapActivity.ORDER_TRANS_CARRIAGE_COMPLETED;
							serviceStopItself();
						}
						break;
					default:
						break;
					}
				} else {
					// Any other reply, such as a non-OK code or an empty state, ends the order; a
					// timeout code is given only when it was not already closed manually and the
					// previous state was 1 or 2, and closeManual is then set so that later replies
					// of this kind give no code.
					if (!prefLoader.isCloseManual()) {
						switch (previousStatus) {
						case 1:
						case 2:
							task = SearchMapActivity.ORDER_TRANS_TIMEOUT_NOBODY_RESPONDED;
							serviceStopItself();
							break;
						default:
							break;
						}
					}
					prefLoader.setCloseManual(true);
					serviceStopItself();
				}
				// Saved on every path that parses without error, so the next response is compared
				// against this state.
				prefLoader.setStatus(status);

			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} finally {
				// The task extra is only attached when a state transition set one.
				if (task != -1) {
					intent.putExtra("param_task", task);
				}
				sendBroadcast(intent);
			}
		}

	};

	// Stopping the service is currently a no-op.
	private void serviceStopItself() {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates every 3 seconds, at most once a second, to match the polling rate.
		locationrequest = LocationRequest.create();
		locationrequest.setInterval(3000);
		locationrequest.setFastestInterval(1000);
		// getProviders(true) lists only enabled providers, so high accuracy is asked for only when
		// the GPS provider is enabled.
		if (isGpsOnBoard())
			locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		else
			locationrequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		Log.e(TAG, "onConnected");

		locationClient.requestLocationUpdates(locationrequest, this);
	}

	@Override
	public void onDisconnected() {
		Log.e(TAG, "onDisconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "onConnectionFailed");
	}

	private boolean isGpsOnBoard() {
		LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> locProvs = locMan.getProviders(true);
		if (locProvs != null) {
			for (String data : locProvs) {
				if (data.equals(LocationManager.GPS_PROVIDER)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Keeps a location present even if the field was cleared; a null fix leaves the last known
		// position in place.
		if(location == null){
			location = new Location("default location");
			location.setLatitude(0);
			location.setLongitude(0);
		}
		
		if (loc != null)
			location = loc;
	}
	
}
