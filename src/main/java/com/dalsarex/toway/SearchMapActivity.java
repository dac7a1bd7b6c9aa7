/*
 * This activity is the single map screen for both roles. A driver sees an order list and, during a
 * job, a live pair of car and passenger markers. A passenger sees nearby drivers as filtered
 * markers and then moves through order placement, waiting, carriage and rating panels in the
 * bottom container. Control enters through lifecycle callbacks, a receiver for BROADCAST_ACTION
 * that maps order-transition codes to fragment swaps and preference resets, a Handler that runs
 * delayed map updates, and server listeners that accept a JSON reply only when "error_code" is
 * "OK". Shared state lives in prefLoader (order ids, status, coordinates) and in fields such as
 * isShowWay, isNeedBackPressed and the marker map read by the balloon adapter.
 */
package com.dalsarex.toway;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalsarex.toway.adapters.BalloonAdapter;
import com.dalsarex.toway.adapters.MarkerItem;
import com.dalsarex.toway.adapters.OrderItem;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.dialogs.InfoDialogFragment;
import com.dalsarex.toway.dialogs.WaitDialogFragment;
import com.dalsarex.toway.dialogs.YesNoDialogFragment;
import com.dalsarex.toway.fragments.DriverCarriageFragment;
import com.dalsarex.toway.fragments.DriverOrderFragment;
import com.dalsarex.toway.fragments.DriverOrderListFragment;
import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.PassengerCallingDriversFragment;
import com.dalsarex.toway.fragments.PassengerCarriageFragment;
import com.dalsarex.toway.fragments.PassengerDriverRatingFragment;
import com.dalsarex.toway.fragments.PassengerFindNextFragment;
import com.dalsarex.toway.fragments.PassengerNewPriceFragment;
import com.dalsarex.toway.fragments.PassengerPlaceOrderFragment;
import com.dalsarex.toway.fragments.PassengerProgressOrderFragment;
import com.dalsarex.toway.fragments.PersonalCabinetFragment;
import com.dalsarex.toway.tasks.RequestTask;
import com.dalsarex.toway.tasks.WebSocketRequests;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the info-window and location callbacks, so the map and a location source can call
 * back into this screen.
 */
public class SearchMapActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener, LocationListener {

	private static final String TAG = SearchMapActivity.class.getSimpleName();

	/**
	 * The receiver registered in onResume listens only for this action. PARAM_TASK carries one of
	 * the ORDER_TRANS_* codes or INIT, and PARAM_NAME carries text kept in nameString for the
	 * start-order dialog.
	 */
	public static final String BROADCAST_ACTION = "com.dalsarex.toway.servicebackbroadcast";
	public static final String PARAM_TASK = "param_task";
	public static final String PARAM_NAME = "param_name";
	public static final String PARAM_PROGRESS = "param_progress";

	/**
	 * These are transition codes matched in the receiver's switch, and one code can be handled
	 * differently per role. For example, ORDER_TRANS_CARRIAGE_COMPLETED (59) returns a driver to
	 * the order list but opens the rating panel for a passenger.
	 */
	public static final int ORDER_TRANS_CREATE = 11;
	public static final int ORDER_TRANS_DRIVER_RESPONSE = 12;
	public static final int ORDER_TRANS_TIMEOUT_NOBODY_RESPONDED = 18;
	public static final int ORDER_TRANS_NO_MORE_DRIVERS = 21;
	public static final int ORDER_TRANS_DRIVER_CONFIRMED = 25;
	public static final int ORDER_TRANS_TIMEOUT_PASSENGER_CONFIRM_DRIVER = 28;
	public static final int ORDER_TRANS_DRIVER_CLOSE_ORDER_CARRIAGE = 51;
	public static final int ORDER_TRANS_CARRIAGE_COMPLETED = 59;
	public static final int ORDER_TRANS_PASSENGER_CANCEL_ORDER_IN_START = 100;
	public static final int ORDER_TRANS_PASSENGER_CLOSE_ORDER_CARRIAGE = 500;
	/**
	 * INIT asks the receiver to rebuild the current role's start screen without touching any order
	 * preferences.
	 */
	public static final int INIT = 777;

	/**
	 * This is static, so it outlives any single instance. While it is false, onBackPressed ignores
	 * back once the side panels are closed; openOrderExecutionFragment sets it false for the
	 * length of a driver's job.
	 */
	public static boolean isNeedBackPressed = true;

	public TextView tvTitleBar;
	FrameLayout container;
	/**
	 * Every method that changes fragments overwrites this with a fresh transaction before
	 * committing, so it carries no meaning between calls.
	 */
	public FragmentTransaction fTrans;
	BalloonAdapter balloonAdapter;
	
	Intent mIntentStateService;

	private GoogleMap mMap;
	MarkerOptions userIndicator;
	Marker lastOpenned = null;

	public SoundPool sp;
	final int MAX_STREAMS = 5;

	/**
	 * This is the delay in milliseconds for every message posted to handler below. The three
	 * "what" codes select a redraw, a recentre on the current location, or a Play Services and
	 * location check.
	 */
	private static final long UPDATE_DELAY = 500;
	private static final int UPDATE_MAP = 100;
	private static final int REDRAW_MAP = 101;
	private static final int CHANGED_LOCATION = 102;

	/**
	 * Rebuilt from scratch on each driver response in resultListener.
	 */
	ArrayList<MarkerItem> items = new ArrayList<MarkerItem>();
	/**
	 * Maps each drawn driver marker to its item. The same instance is handed to BalloonAdapter,
	 * which is why resultListener clears it in place instead of replacing it.
	 */
	private HashMap<Marker, MarkerItem> mMarkersMap = new HashMap<Marker, MarkerItem>();
	// boxes that control which car types (1, 2, 3) are displayed on the map
	public boolean[] carTypeFilter = new boolean[3];
	/**
	 * Only the first location passed to onLocationChanged moves the camera; this flag is cleared
	 * on that first call.
	 */
	boolean isStart = true;

	public TowayApp app;
	
	/**
	 * Holds the last PARAM_NAME received. startDriverListener reuses it to ask again when starting
	 * an order fails.
	 */
	private String nameString = "";

	/**
	 * These two flags choose which cancel dialog onBackPressed shows while the passenger has a
	 * back stack.
	 */
	public boolean isPassengerProgressOrder = false;
	public boolean isPassengerFindNext = false;
	BroadcastReceiver br;
	public int status = 0;
	/**
	 * While isRatingOn is true, a second completion broadcast does not open the rating panel
	 * again, and back does nothing. While isShowWay is true, only the order's own parties are
	 * drawn, camera moves stop querying drivers, and updateDriverMoving runs its timer.
	 */
	public boolean isRatingOn = false;
	public boolean isShowWay = false;

	FrameLayout containerPersonalCabinet;
	FrameLayout containerExtendedInfo;
	PersonalCabinetFragment cabinetFragment;
	ImageView ivRightArrow;
	View viewTitle;
	/**
	 * The arrow click opens the cabinet only while this is true; the show/hide methods below keep
	 * it in step with the arrow's visibility.
	 */
	boolean isProfileOpen = true;
	public boolean isProfileCreated = true;
	/**
	 * Holds the order id taken from the launching intent. When it is not -1, onResume reloads the
	 * driver's order list.
	 */
	public int itemId = -1;
	
	BroadcastReceiver broadcastReceiver;

	PassengerCallingDriversFragment callingDriversfragment;
	CameraPosition defaultCameraPosition;
	PassengerFindNextFragment findNextFragment;
	WaitDialogFragment waitDialog;
	
	public void showProfileButton() {
		isProfileOpen = true;
		ivRightArrow.setVisibility(View.VISIBLE);
	}
	public void hideProfileButton() {
		isProfileOpen = false;
		ivRightArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * The order of these steps matters. initUi obtains mMap, which every later step uses.
	 * initProfile finds ivRightArrow, which openOrdersListFragment and initGlobal reach through
	 * showProfileButton.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);


		app = (TowayApp) getApplication();
		initSoundPool();
		initUi();
		initProfile();
		// A driver starts on the order list. A passenger starts on the nearest-cars panel, and
		// markers get their balloon handling.
		if (prefLoader.isRoleOfDriver()) {
			itemId = getIntent().getIntExtra("orderId", -1);
			openOrdersListFragment();
		} else {
			initGlobal();
			prepareBalloonAdapter();
		}
		// An intent flagged isNeedConfirm opens the confirm dialog in mode 0 at once, so
		// confirming starts the stored order and refusing cancels it.
		boolean isNeedConfirm = getIntent().getBooleanExtra("isNeedConfirm", false);
		if (isNeedConfirm) {
			showConfirmFragment(String.valueOf(getIntent().getStringExtra(PARAM_NAME)), 0);	
		}
		getIntent().getBooleanExtra("isNeedSaveOrder", false);
		
		
		// Get tracker.
		Tracker mTracker = ((TowayApp) getApplication()).getTracker(
			    TowayApp.TrackerName.APP_TRACKER);

		// Set screen name.
		mTracker.setScreenName("SearchMapActivity");

		// Send a screen view.
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();


		// ExceptionReporter sends uncaught exceptions to the tracker and then hands them to the
		// handler that was the default before, so crashes still reach the earlier handler.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
			    mTracker, // Currently used Tracker.
			    Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
			    this); // Context of the application.

			// Make myHandler the new default uncaught exception handler.
			Thread.setDefaultUncaughtExceptionHandler(myHandler);
			
	}

	
	@Override
	  public void onStart() {
	    super.onStart();
	    // Start the analytics tracking
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	  }

	@Override
	  public void onStop() {
	    super.onStop();
	    // Stop the analytics tracking
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);

	  }
	
	/**
	 * Runs from the CHANGED_LOCATION message posted in onResume. If Play Services are missing,
	 * their own error dialog is shown with request code 10. Otherwise the last known location goes
	 * through onLocationChanged, so the first fix can centre the camera.
	 */
	private void initLocation() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		if (status != ConnectionResult.SUCCESS) { // Google Play Services are not available
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil
					.getErrorDialog(status, this, requestCode);
			dialog.show();

		} else {
			Location location = getLastLocation();
			if (location != null) {
				onLocationChanged(location);
			}
			
		}

	}

	/**
	 * Sets up a pool of up to 5 streams on the music stream. The id returned by load is kept in
	 * soundIdNewOrder because a later play call needs it.
	 */
	public void initSoundPool() {
		sp = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

			}
		});
		soundIdNewOrder = sp.load(this, R.raw.push_new_order, 1);
	}

	public int  soundIdNewOrder;

	/**
	 * Gets the map synchronously from the layout's SupportMapFragment, hides the zoom buttons,
	 * zooms to level 14, and then starts push registration.
	 */
	public void initUi() {
		container = (FrameLayout) findViewById(R.id.bottomContainer);
		tvTitleBar = (TextView) findViewById(R.id.tvTitleBar);
		tvTitleBar.setText(R.string.order_auto);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.animateCamera(CameraUpdateFactory.zoomTo(14));
		enablePush();
	}
	/**
	 * Dismisses the wait dialog if one was shown, clears the whole back stack, and shows the
	 * progress panel. These are the same steps the passenger receiver takes for
	 * ORDER_TRANS_DRIVER_CLOSE_ORDER_CARRIAGE, without the warning.
	 */
	public void returnOrderWait() {
		if (waitDialog != null) {
			waitDialog.dismiss();	
		}
		isNeedBackPressed = true;
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		openPassengerProgressOrder();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int orderId = intent.getIntExtra("orderId", -1);
		if (orderId != -1) {
			setIntent(intent);
			itemId = getIntent().getIntExtra("orderId", -1);
		}


	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "activity itemID=" + itemId);
		// Before the list is rebuilt for a driver opened with an order, an open cabinet panel is
		// slid away.
		if (prefLoader.isRoleOfDriver() && itemId != -1) {
			if (containerPersonalCabinet != null && containerPersonalCabinet.getVisibility() == View.VISIBLE) {
				cabinetListener.onCloseCabinet();
			}
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			openOrdersListFragment();

		}

		// A new receiver is built on every resume and unregistered in onPause, so exactly one is
		// active while the screen is in the foreground.
		IntentFilter intFilt = new IntentFilter(BROADCAST_ACTION);
		broadcastReceiver = new BroadcastReceiver() {
			// обработка события приёма сообщения
			@Override
			public void onReceive(Context context, Intent intent) {
				// A null intent leaves task at -1, which falls to the default branches and does
				// nothing.
				int task = -1;
				if (intent != null) {
					task = intent.getIntExtra(PARAM_TASK, -1);
					nameString = intent.getStringExtra(PARAM_NAME);
				}
				Log.e(TAG, "onReceive: task = "  + task);
				FragmentManager fm = getSupportFragmentManager();
	            if (prefLoader.isRoleOfDriver()) {
					switch (task) {
					/*
					 * Нет больше водителей, пассажир отказался или заказ закрыт
					 */
					case ORDER_TRANS_NO_MORE_DRIVERS:
					case ORDER_TRANS_TIMEOUT_PASSENGER_CONFIRM_DRIVER:
					case ORDER_TRANS_DRIVER_CLOSE_ORDER_CARRIAGE:
					case ORDER_TRANS_PASSENGER_CLOSE_ORDER_CARRIAGE:
						isNeedBackPressed = true;
						openWarning(context.getString(R.string.order_canceled_by_passenger));
						prefLoader.setOrderId(-1);
						prefLoader.setOrderIdForDriver(-1);
						prefLoader.setStatus(-1);
						prefLoader.setSocketStatus(-1);
						prefLoader.setBusy(false);
						initAsDriver();
						break;
						
						/*
						 * the passenger is already in the car, the driver has finished the order, 
						 */
						/**
						 * Снова список заказов
						 */
					case ORDER_TRANS_CARRIAGE_COMPLETED:
						tvTitleBar.setText(R.string.order_list);
						isNeedBackPressed = true;
						
						// save to sqlite the order
						saveOrder(prefLoader.getOrderPhone());
						openWarning(context.getString(R.string.order_executed));
						prefLoader.setOrderId(-1);
						prefLoader.setOrderIdForDriver(-1);
						prefLoader.setStatus(-1);
						prefLoader.setSocketStatus(-1);
						isNeedBackPressed = true;
						// Show driver's order's list
						prefLoader.setBusy(false);
						initAsDriver();
						break;
					// Resets the same values as the cases above, but shows no warning.
					case ORDER_TRANS_PASSENGER_CANCEL_ORDER_IN_START:
						prefLoader.setOrderId(-1);
						prefLoader.setOrderIdForDriver(-1);
						prefLoader.setStatus(-1);
						prefLoader.setSocketStatus(-1);
						isNeedBackPressed = true;
						prefLoader.setBusy(false);
						initAsDriver();
						break;
					/**
					 * init as driver from service
					 */
					case INIT:
						initAsDriver();
						break;
					default:
						break;
				}	
				} else {
					/**
					 * смотрим принятие заказа
					 */
					switch (task) {
					/*
					 * Водитель подтвердил заказ
					 */
					case ORDER_TRANS_DRIVER_CONFIRMED:
						if (isShowWay) {
							break;
						}
						openPassengerCarriageFragment();
						break;
					/*
					 * Водитель закрыл заказ, находясь в карете
					 */
					case ORDER_TRANS_CARRIAGE_COMPLETED:
						// This branch also saves the order to history before the ids are reset. It
						// opens rating only once, guarded by isRatingOn.
						tvTitleBar.setText(R.string.your_order);
						isNeedBackPressed = true;
						// save to sqlite the order
						saveOrder(prefLoader.getDriverOrderPhone());
						if (!isRatingOn) {
							openPassengerDriverRatingFragment();
						}
						prefLoader.setOrderId(-1);
						prefLoader.setOrderIdForPassenger(-1);
						prefLoader.setStatus(-1);
						prefLoader.setSocketStatus(-1);
						break;
						/**
						 * new price
						 */
					case ORDER_TRANS_TIMEOUT_NOBODY_RESPONDED:
						prefLoader.setOrderId(-1);
						prefLoader.setOrderIdForPassenger(-1);
						prefLoader.setStatus(-1);
						prefLoader.setSocketStatus(-1);
						isNeedBackPressed = true;
						initAsPassenger();
	                	showConfirmFragment(context.getString(R.string.title_new_price_dialog), 1);
						break;
					// The passenger returns to the progress panel through the same steps as
					// returnOrderWait, and then sees a warning that the driver cancelled.
					case ORDER_TRANS_DRIVER_CLOSE_ORDER_CARRIAGE:
						if (waitDialog != null) {
							waitDialog.dismiss();	
						}
						isNeedBackPressed = true;
						fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						openPassengerProgressOrder();
						openWarning(context.getString(R.string.order_canceled_by_driver));
						break;
					case ORDER_TRANS_TIMEOUT_PASSENGER_CONFIRM_DRIVER:
					case ORDER_TRANS_PASSENGER_CLOSE_ORDER_CARRIAGE:
						isNeedBackPressed = true;
						initAsPassenger();
						openWarning(context.getString(R.string.order_canceled));
						prefLoader.setOrderId(-1);
						prefLoader.setOrderIdForPassenger(-1);
						prefLoader.setStatus(-1);
						prefLoader.setSocketStatus(-1);
						break;
					case ORDER_TRANS_PASSENGER_CANCEL_ORDER_IN_START:
						prefLoader.setOrderId(-1);
						prefLoader.setOrderIdForPassenger(-1);
						prefLoader.setStatus(-1);
						prefLoader.setSocketStatus(-1);
						isNeedBackPressed = true;
						initAsPassenger();
						break;
						/**
						 * инициализация пассажира из сервиса
						 */
					case INIT:
						initAsPassenger();
						break;

						/**
						 * Водители откликнулись, открываем фрагмент с водителями
						 */
					case ORDER_TRANS_DRIVER_RESPONSE: {
						openPassengerCallingDriversFragment();
					} break;
					// A newly created order clears any panels and shows its progress panel.
					case ORDER_TRANS_CREATE: {
						isNeedBackPressed = true;
						fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						openPassengerProgressOrder();
					} break;
					default:
						break;

					}
	            }

			}
		};

		// регистрируем (включаем) BroadcastReceiver
		registerReceiver(broadcastReceiver, intFilt);

		
		// The CHANGED_LOCATION message is posted 500 ms later, so initLocation runs after this
		// resume has finished.
		prefLoader.setProgCollapse(false);
		prefLoader.setUpdateLocation(true);
		handler.sendEmptyMessageDelayed(CHANGED_LOCATION, UPDATE_DELAY);
		// When a location is known, the camera is centred on it at zoom 12.
		final Location loc = getLastLocation();
		if (loc != null && mMap != null) {
			LatLng latLng = new LatLng(loc.getLatitude(),loc.getLongitude());
			defaultCameraPosition =
		            new CameraPosition.Builder()
		            .zoom(12) // установка уровня масштабирования
		            .target(latLng) // установка местоположения камеры
		            .build(); // создание позиции

		    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition)); // установка позиции камеры
		    
		}
		
		getSupportFragmentManager();
		startStateService();
	}

	@Override
	public void onPause() {
		super.onPause();
		prefLoader.setProgCollapse(false);
		stopService(mIntentStateService);
		if (balloonAdapter != null) {
			balloonAdapter.destroyAdapter();	
		}

		// останавливаем/отключаем BroadcastReceiver
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		prefLoader.setUpdateLocation(false);
	}
	
	/**
	 * Any running instance is stopped first. The service receives the currently stored order id as
	 * "order_id", so a restart after a reset passes -1.
	 */
	public void startStateService() {
		if (mIntentStateService != null) {
			stopService(mIntentStateService);	
		}
		mIntentStateService = new Intent(context,
				OrderStateService.class);
		mIntentStateService.putExtra("order_id", prefLoader.getOrderId());
		startService(mIntentStateService);
	}

	Timer movingDriverTimer;
	AsyncTask<Void, Void, Void> registerTask;

	/**
	 * Redraw the map
	 */
	public void redrawMap() {
		// Queries drivers around the user's last location or, when none is known, around the
		// camera target. The result arrives in resultListener.
		Location loc = getLastLocation();
		if (loc != null) {
			if (userIndicator != null) {
				userIndicator.position(new LatLng(loc.getLatitude(),loc.getLongitude()));
			}
			app.getWebRequests().getDrivers((float) loc.getLatitude(), (float) loc.getLongitude(),
					prefLoader.getSearchRadius(), resultListener);
		} else {
			LatLng mapPosition = mMap.getCameraPosition().target;
			app.getWebRequests().getDrivers((float) mapPosition.latitude, (float) mapPosition.longitude,
					prefLoader.getSearchRadius(), resultListener);
		}
	}
	
	/**
	 * Redraws all driver markers from a server reply. The map and the marker map are cleared first
	 * so that stale markers don't remain. The reply map is read as a JSON object whose "data"
	 * entry is a JSON string holding the array of drivers.
	 */
	public WebSocketRequests.OnRequestObtainedListenerMap resultListener = new WebSocketRequests.OnRequestObtainedListenerMap() {

		@Override
		public void onRequestObtained(HashMap<String, Object> response) {
			// items is reset before parsing. An exception halfway through is caught below, and the
			// drivers parsed up to that point are still drawn.
			items = new ArrayList<MarkerItem>();

			mMap.clear();
			mMarkersMap.clear();
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(response);
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					JSONArray dataArray = new JSONArray((String)response.get("data"));
					if (dataArray != null) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject markerObject = dataArray.optJSONObject(i);
							if (markerObject != null) {
								MarkerItem item = new MarkerItem();
								// getInt and getBoolean throw when a key is missing, which ends
								// parsing of the rest of the list. The opt calls fall back to 0,
								// -1 or false instead.
								item.setId(markerObject.getInt("id"));
								item.setLatitude(markerObject.optDouble("lat", 0));
								item.setLongitude(markerObject.optDouble("lon",0));
								item.setName(TowayApp.isNullJSONString(markerObject, "name"));
								try {
									// An empty birthday leaves the age unset. A birthday that
									// can't be parsed only skips the age; the rest of the item is
									// still filled.
									String date = TowayApp.isNullJSONString(markerObject, "birthday");
									if (date.length() != 0) {
										item.setYearsOld(prefLoader.getAge(PreferencesLoader.sdfFull.parse(date)));
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
								item.setCarMark(TowayApp.isNullJSONString(markerObject, "car_name"));
								item.setCarModel(TowayApp.isNullJSONString(markerObject, "car_model"));
								item.setVerified(markerObject.getBoolean("verified"));
								item.setMinPrice(TowayApp.isNullJSONString(markerObject, "price"));
								item.setCarColor(TowayApp.isNullJSONString(markerObject, "car_color"));
								item.setCarNumber(TowayApp.isNullJSONString(markerObject, "car_num"));
								item.setCarRegion(markerObject.optInt("car_reg", -1));
								JSONObject jsonPhoto = markerObject.optJSONObject("photo");
								if (jsonPhoto != null) {						
									item.setPhoto(TowayApp.isNullJSONString(jsonPhoto,"path"));
								}
								item.setCarType(markerObject.optInt("car_type", -1));
								item.setDelivery(markerObject.getBoolean("delivery"));
								item.setBabySeat(markerObject.getBoolean("baby_seat"));
								item.setRatingCount(markerObject.optInt("rating_count", 0));
								item.setRatingSum(markerObject.optInt("rating_sum", 0));
								item.setPhone(TowayApp.isNullJSONString(markerObject, "phone"));
								// While a route is shown, only the order's driver or the current
								// user is kept, matched by id against the stored values.
								if (isShowWay) {
									long id = markerObject.optLong("id", -1);
									if (id == prefLoader.getOrderDriverId() || id == prefLoader.getUserId()) {
										items.add(item);
									}
								} else {
									items.add(item);									
								}

							}
						}
					}
				} else {
					Log.e(TAG, jsonObject.optString("error_text"));
				}


			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					MarkerItem item = items.get(i);
					// Drivers are dropped according to the car-type boxes. Any type other than 2
					// or 3 is drawn with the type-1 icon.
					if (isAddMarker(item.getCarType())) {
					BitmapDescriptor icon = null;
					switch (item.getCarType()) {
					case 1:
						icon = BitmapDescriptorFactory.fromResource(R.drawable.car_1_on_map);
						break;
					case 2:
						icon = BitmapDescriptorFactory.fromResource(R.drawable.car_2_on_map);
						break;
					case 3:
						icon = BitmapDescriptorFactory.fromResource(R.drawable.car_3_on_map);
						break;
					default:
						icon = BitmapDescriptorFactory.fromResource(R.drawable.car_1_on_map);
						break;
					}
					MarkerOptions markerOptions = new MarkerOptions()
					.position(new LatLng(item.getLatitude(), item.getLongitude()))
					.title(item.getName())
					.icon(icon);

					Marker marker = mMap.addMarker(markerOptions);
					mMarkersMap.put(marker, item);
					}

				}
			}

			// The user's own point is added again because mMap.clear() above removed it.
			final Location loc = getLastLocation();
			if (loc != null) {
				
				MarkerOptions userIndicator = new MarkerOptions()
				.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_personal_point));
				mMap.addMarker(userIndicator);
			}
		}
	};
	/**
	 * Handles the reply to startOrder from the mode-0 confirm dialog. "OK" opens the execution
	 * panel; any other code asks again using nameString.
	 */
	public RequestTask.OnRequestObtainedListener startDriverListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, String.valueOf(response));
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(response);
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					openOrderExecutionFragment();
				} else {
					showConfirmFragment(nameString + " " + context.getString(R.string.label_confirmed_question), 0);
					Log.e(TAG, jsonObject.optString("error_text"));
				}


			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}

		}
	};


	/**
	 * Re-enables the map, opens the nearest cars fragment and
	 * reloads drivers whenever the camera moves
	 */
	public void initGlobal() {
		handler.sendEmptyMessageDelayed(UPDATE_MAP, UPDATE_DELAY);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_bot_hide);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// map again interactive
				mMap.getUiSettings().setAllGesturesEnabled(true);

				tvTitleBar.setText(R.string.order_auto);
				fTrans  = getSupportFragmentManager().beginTransaction();
				fTrans.setCustomAnimations(R.anim.translate_bot_show, R.anim.translate_bot_hide);
				fTrans.replace(R.id.bottomContainer, 
						new FindNearestCarFragment()).commitAllowingStateLoss();

				showProfileButton();
				redrawMap();
				// From this point each camera move sends a new driver query for its target, except
				// while a route is shown.
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						LatLng mapPosition = cameraPosition.target;

						if (!isShowWay) {
							app.getWebRequests().getDrivers((float) mapPosition.latitude, 
									(float) mapPosition.longitude, prefLoader.getSearchRadius(), 
									resultListener);
						}

					}});

				mMap.animateCamera(CameraUpdateFactory.zoomTo(14));

			}
		});

		container.startAnimation(animation);

	}

	/**
	 * Uses the same slide-out as initGlobal, but map gestures are turned off and the
	 * order-placement panel is committed with a plain commit.
	 */
	public void openOrderFragment() {
		if (balloonAdapter != null) {
			balloonAdapter.hideBalloon();
		}
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_bot_hide);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mMap.getUiSettings().setAllGesturesEnabled(false);

				// set header text "Auto"
				tvTitleBar.setText(R.string.order_auto);
				fTrans  = getSupportFragmentManager().beginTransaction();
				fTrans.setCustomAnimations(R.anim.translate_bot_show, R.anim.translate_bot_hide);
				fTrans.replace(R.id.bottomContainer, 
						new PassengerPlaceOrderFragment()).commit();
				showProfileButton();


			}
		});

		container.startAnimation(animation);
		
		
	}

	/**
	 * This switch has no animation. UPDATE_MAP, posted 500 ms later, stores the current location
	 * as the driver coordinates and recentres the camera.
	 */
	public void openOrdersListFragment() {
		if (balloonAdapter != null) {
			balloonAdapter.hideBalloon();
		}
		mMap.getUiSettings().setAllGesturesEnabled(false);
		tvTitleBar.setText(R.string.order_list);
		DriverOrderListFragment fragment = new DriverOrderListFragment();
		fTrans = getSupportFragmentManager().beginTransaction();	
		fTrans.replace(R.id.bottomContainer, fragment).commit();
		showProfileButton();
		handler.sendEmptyMessageDelayed(UPDATE_MAP, UPDATE_DELAY);
	}

	/**
	 * The new-price entry and everything above it are popped before the progress panel is pushed,
	 * so back from progress never returns to new price.
	 */
	public void openPassengerProgressOrder() {
		mMap.getUiSettings().setAllGesturesEnabled(false);
		tvTitleBar.setText(R.string.your_order);
		FragmentManager fm = getSupportFragmentManager();
		PassengerProgressOrderFragment fragment = new PassengerProgressOrderFragment();
		fTrans = getSupportFragmentManager().beginTransaction();
		fm.popBackStackImmediate(context.getString(R.string.fragment_new_price), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fTrans.replace(R.id.bottomContainer, fragment).addToBackStack(null).commit();
		hideProfileButton();
	}

	/**
	 * open driver's call fragment
	 */
	public void openPassengerCallingDriversFragment() {
		mMap.getUiSettings().setAllGesturesEnabled(false);
		tvTitleBar.setText(R.string.your_order);
		callingDriversfragment = new PassengerCallingDriversFragment();
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.bottomContainer, callingDriversfragment)
		.addToBackStack(context.getString(R.string.fragment_calling_drivers)).commit();
		hideProfileButton();
	}

	/**
	 * open new price fragment if no driver for order
	 */
	public void openPassengerNewPriceFragment() {
		mMap.getUiSettings().setAllGesturesEnabled(false);
		tvTitleBar.setText(R.string.order_auto);
		PassengerNewPriceFragment fragment = new PassengerNewPriceFragment();
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.bottomContainer, fragment).addToBackStack(context.getString(R.string.fragment_new_price)).commit();
		hideProfileButton();
	}

	public void openPassengerFindNextFragment() {
		mMap.getUiSettings().setAllGesturesEnabled(false);
		tvTitleBar.setText(R.string.your_order);
		findNextFragment = new PassengerFindNextFragment();
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.bottomContainer, findNextFragment)
		.addToBackStack(null).commit();
		hideProfileButton();
	}

	/**
	 * The carriage start time is stored here, and map gestures are turned back on while riding.
	 */
	public void openPassengerCarriageFragment() {
		mMap.getUiSettings().setAllGesturesEnabled(true);
		tvTitleBar.setText(R.string.your_order);
		prefLoader.setOrderStartTime(System.currentTimeMillis());
		PassengerCarriageFragment fragment = new PassengerCarriageFragment();
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.bottomContainer, fragment).addToBackStack(null).commit();
		hideProfileButton();
	}
	public void openPassengerDriverRatingFragment() {
		mMap.getUiSettings().setAllGesturesEnabled(false);
		tvTitleBar.setText(R.string.your_order);
		PassengerDriverRatingFragment fragment = new PassengerDriverRatingFragment();
		fTrans = getSupportFragmentManager().beginTransaction();
		getSupportFragmentManager().popBackStackImmediate(context.getString(R.string.fragment_new_price), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fTrans.replace(R.id.bottomContainer, fragment).addToBackStack(null).commit();
		hideProfileButton();
	}
	/**
	 * open Driver  fragment
	 */
	public void openDriverOrderFragment(OrderItem item) {
		mMap.getUiSettings().setAllGesturesEnabled(true);
		tvTitleBar.setText(R.string.order);
		final Location loc = getLastLocation();
		if (loc != null) {
			prefLoader.setDriverLatitude((float) loc.getLatitude());
			prefLoader.setDriverLongitude((float) loc.getLongitude());
		}
		// ему нужна точка владельца для построения пути
		prefLoader.setOwnerLatitude((float) item.getLatitude());
		prefLoader.setOwnerLongitude((float) item.getLongitude());
		DriverOrderFragment fragment = new DriverOrderFragment();
		fragment.setItem(item);
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.bottomContainer, fragment).addToBackStack(null).commit();
		hideProfileButton();
	}
	
	/**
	 * In mode 0, confirm calls startOrder, and refuse calls cancelOrder with
	 * cancelPassengerListener, which returns to the driver list. Any other mode, such as the 1
	 * used after ORDER_TRANS_TIMEOUT_NOBODY_RESPONDED, opens the new-price panel on confirm and
	 * does nothing on refuse.
	 */
	public void showConfirmFragment(String message, final int param) {

    	YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
    	yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {
			
			@Override
			public void refuseClick() {
				if (param == 0) {
					baseRequests.cancelOrder(prefLoader.getOrderId(), cancelPassengerListener);
				}
			}
			
			@Override
			public void confirmClick() {
				if (param == 0) {
					baseRequests.startOrder(prefLoader.getOrderId(), startDriverListener);	
				} else {
					openPassengerNewPriceFragment();
				}
			}
		});
    	
		Bundle args = new Bundle();
		args.putString("message", message);
		yesNoDialog.setArguments(args);
    	fTrans = getSupportFragmentManager().beginTransaction();
    	fTrans.add(yesNoDialog, null);
    	fTrans.commitAllowingStateLoss();
    }

		/**
		 * Clearing isNeedBackPressed makes back do nothing during the job; the receiver sets it
		 * true again when the order ends. The entry is named fragment_order_execution, and the
		 * user's point is drawn on the map.
		 */
		public void openOrderExecutionFragment() {
			mMap.getUiSettings().setAllGesturesEnabled(true);
			tvTitleBar.setText(R.string.order_execution);
			isNeedBackPressed = false;
			DriverCarriageFragment fragment = new DriverCarriageFragment();
			fTrans = getSupportFragmentManager().beginTransaction();
			fTrans.replace(R.id.bottomContainer, fragment)
					.addToBackStack(context.getString(R.string.fragment_order_execution)).commit();
			final Location loc = getLastLocation();
			hideProfileButton();
			if (loc != null) {
				userIndicator = new MarkerOptions()
				.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_personal_point));
				mMap.addMarker(userIndicator);
			}

		}

	/**
	 * For example, with boxes {true, false, false}, type 1 is drawn and type 2 is not. A type
	 * outside 1–3 keeps add = true and is always drawn. When all three boxes are clear, every type
	 * is drawn.
	 */
	public boolean isAddMarker(int carType) {
		// check whether the box for this car type is checked
		boolean add = true;	
		// if no box is checked (the situation is not correct, but let), show all
		if ((carTypeFilter[0] == false && carTypeFilter[1] == false && carTypeFilter[2] == false)) {
			add = true;
		} else {
			switch (carType) {
				case 1:
					add = carTypeFilter[0];
					break;			
				case 2:
					add = carTypeFilter[1];
					break;			
				case 3:
					add = carTypeFilter[2];
					break;
			}		}
		return add;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {

	}

	/**
	 * The cabinet fragment lives in its own container. Tapping the arrow slides that container in
	 * and calls openCabinet only after the animation ends.
	 */
	public void initProfile() {
		cabinetFragment = new PersonalCabinetFragment();
		cabinetFragment.setListener(cabinetListener);
		fTrans = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.containerPersonalCabinet, cabinetFragment).commit();
		containerPersonalCabinet = (FrameLayout) findViewById(R.id.containerPersonalCabinet);
		containerExtendedInfo = (FrameLayout) findViewById(R.id.containerExtendedInfo);
		ivRightArrow = (ImageView) findViewById(R.id.ivRightArrow);
		viewTitle = findViewById(R.id.includeTitleBar);

		ivRightArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)  {
				if (isProfileOpen) {
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_right_show);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							cabinetFragment.openCabinet();
						}
					});

					containerPersonalCabinet.startAnimation(animation);
					containerPersonalCabinet.setVisibility(View.VISIBLE);
				}

			}
		});
	}
	/**
	 * Visibility is set to GONE immediately after the slide-out starts, and onBackPressed checks
	 * visibility to decide whether the cabinet is open.
	 */
	PersonalCabinetFragment.PersonalCabinetListener cabinetListener = new PersonalCabinetFragment.PersonalCabinetListener() {
		
		@Override
		public void onCloseCabinet() {
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_right_hide);
			containerPersonalCabinet.startAnimation(animation);
			containerPersonalCabinet.setVisibility(View.GONE);
		}
	};


	/**
	 * Clears every back-stack entry before rebuilding, so no panel from the previous order stays
	 * reachable with back, and then restarts the state service.
	 */
	public void initAsDriver() {
		// Show driver's order's list
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		openOrdersListFragment();
		startStateService();
	}
	
	/**
	 * This is the passenger counterpart of initAsDriver. It also recreates the balloon adapter,
	 * since onPause destroys the old one.
	 */
	public void initAsPassenger() {
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		initGlobal();
		prepareBalloonAdapter();
		startStateService();
	}
	/**
	 * Reports the current order through passengerErrorOrder and switches to the driver screen
	 * whatever the reply says.
	 */
	public void switchAsDriver() {
		baseRequests.passengerErrorOrder(prefLoader.getOrderId(),  new RequestTask.OnRequestObtainedListener() {

			@Override
			public void onRequestObtained(String response) {
				try {
					// Show driver's order's list
					initAsDriver();
					
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				}
			}
		});
	}
	public void switchAsPassenger() {
		baseRequests.passengerErrorOrder(prefLoader.getOrderId(),  new RequestTask.OnRequestObtainedListener() {

			@Override
			public void onRequestObtained(String response) {
				try {
					initAsPassenger();
					
					
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				}
			}
		});
	}
	
	
	/**
	 * Back is handled in priority order: the extended-info panel, then the cabinet, and only while
	 * isNeedBackPressed is true the back stack. An empty stack asks to quit. A progress order asks
	 * to cancel through passengerErrorOrder. Find-next delegates to the calling-drivers panel.
	 * Otherwise, unless rating is on, the camera recentres at zoom 12 and the default pop runs.
	 * While isRatingOn is true, nothing happens.
	 */
	@Override
	public void onBackPressed() {
		if (containerExtendedInfo.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(context, 
					R.anim.translate_right_hide);
			containerExtendedInfo.startAnimation(animation);
			containerExtendedInfo.setVisibility(View.GONE);
		} else {
			if (containerPersonalCabinet.getVisibility() == View.VISIBLE) {
				cabinetListener.onCloseCabinet();
			} else {
				if (isNeedBackPressed) {
					if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

						quitDialog();
					} else if (isPassengerProgressOrder) {
						cancelDialog(context.getString(R.string.title_cancel_order), 
								new YesNoDialogFragment.OnClickListener() {
							@Override
							public void refuseClick() {
							}
							@Override
							public void confirmClick() {
								baseRequests.passengerErrorOrder(prefLoader.getOrderId(), cancelListener);
							}
						});
					} else if (isPassengerFindNext) {
						cancelDialog(context.getString(R.string.title_cancel_driver), 
								new YesNoDialogFragment.OnClickListener() {
							@Override
							public void refuseClick() {
							}
							@Override
							public void confirmClick() {
								callingDriversfragment.onBackPressed();
							}
						});
					} else if (!isRatingOn) {
						final Location loc = getLastLocation();
						if (loc != null && mMap != null) {
							LatLng latLng = new LatLng(loc.getLatitude(),loc.getLongitude());
							defaultCameraPosition =
									new CameraPosition.Builder()
							.zoom(12) // установка уровня масштабирования
							.target(latLng) // установка местоположения камеры
							.build(); // создание позиции
							mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition)); // установка позиции камеры
						}
						super.onBackPressed();
					}
				}
			}

		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * Slides the right-hand info panel in with the given fragment; back slides it out again.
	 */
	public void setExtendedFragment(Fragment fragment) {
		fTrans  = getSupportFragmentManager().beginTransaction();
		fTrans.replace(R.id.containerExtendedInfo, fragment).commit();
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.translate_right_show);
		containerExtendedInfo.startAnimation(animation);
		containerExtendedInfo.setVisibility(View.VISIBLE);
	}
	/**
	 * Closes the shared web-request connection and frees the sound pool before the activity is
	 * torn down.
	 */
	@Override
	public void onDestroy() {
		app.getWebRequests().disconnect();
		sp.release();
		super.onDestroy();
	}

	/**
	 * The adapter receives mMarkersMap itself, so it sees markers that resultListener adds later.
	 * Map taps and marker taps are routed to it.
	 */
	public void prepareBalloonAdapter() {
		balloonAdapter = new BalloonAdapter(context, mMarkersMap, mMap, findViewById(R.id.includeBalloon));
		mMap.setOnMapClickListener(balloonAdapter.mapClickListener);
		mMap.setOnMarkerClickListener(balloonAdapter.markerClickListener);
	}

	/**
	 * Uses commitAllowingStateLoss because it is called from the broadcast receiver, which may run
	 * when the state is already saved.
	 */
	public void openWarning(String message) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		InfoDialogFragment infoDialog = new InfoDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		infoDialog.setArguments(args);
		ft.add(infoDialog, null);
		ft.commitAllowingStateLoss();
	}


	/**
	 * If no GCM id exists yet, registration with GCM starts. If an id exists but the server has
	 * not confirmed it, the id is sent to the app's server through regDevice, and
	 * gcmRegisterListener marks it registered on "OK". Exceptions from the device or manifest
	 * checks are only logged.
	 */
	private void enablePush() {
		Log.e(TAG, "enable push");
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String regId = GCMRegistrar.getRegistrationId(this);
			if (regId == null || regId.equals("")) {
				Log.e(TAG, "registering gcm...");
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					Log.e(TAG, "Alredy registered on gcm server");
				} else {
					Log.e(TAG, "Try to register again...");

					baseRequests.regDevice(regId ,gcmRegisterListener);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		}
	}


	private RequestTask.OnRequestObtainedListener gcmRegisterListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + " response");
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(response);
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
				} else {
					Log.e(TAG, jsonObject.optString("error_text"));
				}


			} catch (Exception ex) {
				Log.e(TAG,Log.getStackTraceString(ex));	
			}
		};
	};
	
	/**
	 * The stored profile is cleared after the login screen is started, and then this activity
	 * finishes.
	 */
	public void logout() {
		Intent intent = new Intent(context, LoginActivity.class);
		startActivity(intent);
		prefLoader.cleanProfile();
		finish();
	}
	
	/**
	 * Handles the reply to a passenger cancel. On "OK" it clears both back-handling flags, resets
	 * check values and rebuilds the passenger screen. Otherwise, or on a parse failure, it shows a
	 * toast.
	 */
	private RequestTask.OnRequestObtainedListener cancelListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + " response");
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(response);
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					isPassengerProgressOrder = false;
					isPassengerFindNext = false;
					prefLoader.setCheckValues(false);
					initAsPassenger();
				} else {
					Toast.makeText(context, jsonObject.optString("error_text"),  Toast.LENGTH_LONG).show();
					Log.e(TAG, jsonObject.optString("error_text"));
				}


			} catch (Exception ex) {
				Toast.makeText(context, R.string.error_connection, Toast.LENGTH_LONG).show();
				Log.e(TAG,Log.getStackTraceString(ex));	
			}
		};
	};
	
	/**
	 * Handles the reply to the driver's refusal in the confirm dialog. On "OK" the driver returns
	 * to the order list.
	 */
	private RequestTask.OnRequestObtainedListener cancelPassengerListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + " response");
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(response);
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					isNeedBackPressed = true;
					initAsDriver();
					prefLoader.setCheckValues(false);
				} else {
					Log.e(TAG, jsonObject.optString("error_text"));
					Toast.makeText(context, jsonObject.optString("error_text"),  Toast.LENGTH_LONG).show();
				}


			} catch (Exception ex) {
				Log.e(TAG,Log.getStackTraceString(ex));	
			}
		};
	};
	
	/**
	 * Reads every field from the preferences, including the order id, so it must be called before
	 * those values are reset.
	 */
	public void saveOrder(String phone) {
		dbHelper.addOrderToHistory(prefLoader.getDriverOrderName(), phone, 
				prefLoader.getOrderFrom(), prefLoader.getOrderTo(), prefLoader.getOrderPrice(), 
				prefLoader.getOrderDescription(), String.valueOf(prefLoader.getOrderId()), System.currentTimeMillis());
	}

	/**
	 * Adds the quit dialog through a transaction that allows state loss; confirming finishes the
	 * activity.
	 */
	public void quitDialog() {
		fTrans = getSupportFragmentManager().beginTransaction();
		YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
		yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {
			
			@Override
			public void refuseClick() {
			}
			
			@Override
			public void confirmClick() {
				finish();
			}
		});
		Bundle args = new Bundle();
		args.putString("message", context.getString(R.string.title_exit));
		yesNoDialog.setArguments(args);
		fTrans.add(yesNoDialog, null);
		fTrans.commitAllowingStateLoss();
	}
	/**
	 * A generic yes/no dialog whose buttons are handled entirely by the caller's listener.
	 */
	public void cancelDialog(String message, YesNoDialogFragment.OnClickListener listener) {
		fTrans = getSupportFragmentManager().beginTransaction();
		YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
		yesNoDialog.setListener(listener);
		Bundle args = new Bundle();
		args.putString("message", message);
		yesNoDialog.setArguments(args);
		fTrans.add(yesNoDialog, null);
		fTrans.commitAllowingStateLoss();
	}

	public void logoutDialog() {
		fTrans = getSupportFragmentManager().beginTransaction();
		YesNoDialogFragment yesNoDialog = new YesNoDialogFragment();
		yesNoDialog.setListener(new YesNoDialogFragment.OnClickListener() {
			@Override
			public void refuseClick() {
			}
			
			@Override
			public void confirmClick() {
				logout();
			}
		});
		Bundle args = new Bundle();
		args.putString("message", context.getString(R.string.title_logout));
		yesNoDialog.setArguments(args);
		fTrans.add(yesNoDialog, null);
		fTrans.commitAllowingStateLoss();
	}


	/**
	 * The dialog is kept in waitDialog so that returnOrderWait and the receiver can dismiss it
	 * later. Cancelling marks the close as manual and reports the order through
	 * passengerErrorOrder. An "OK" reply turns back handling on again and resets the title.
	 */
	public void waitDriverDialog() {
		fTrans = getSupportFragmentManager().beginTransaction();
		waitDialog = new WaitDialogFragment();
		waitDialog.setListener(new WaitDialogFragment.OnClickListener() {
			@Override
			public void onCancel() {
				prefLoader.setCloseManual(true);
				baseRequests.passengerErrorOrder(prefLoader.getOrderId(), new RequestTask.OnRequestObtainedListener() {

					@Override
					public void onRequestObtained(String response) {
						Log.e(TAG, response + " response");
						JSONObject jsonObject = null;

						try {
							jsonObject = new JSONObject(response);
							if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
								isNeedBackPressed = true;
								tvTitleBar.setText(R.string.order);
							} else {
								Log.e(TAG, jsonObject.optString("error_text"));
								Toast.makeText(context, jsonObject.optString("error_text"),  Toast.LENGTH_LONG).show();
							}


						} catch (Exception ex) {
							Log.e(TAG,Log.getStackTraceString(ex));	
						}
					};
				});
			}
		});
		Bundle args = new Bundle();
		args.putString("message", context.getString(R.string.title_dialog_wait_driver));
		waitDialog.setArguments(args);
		fTrans.add(waitDialog, null);
		fTrans.commitAllowingStateLoss();
	}
	
	/**
	 * ПРИ СМЕНЕ ЛОКАЦИИ
	 */

	@Override
	public void onLocationChanged(Location location) {
		final double currentLatitude = location.getLatitude();
		final double currentLongitude = location.getLongitude();
		currentLocation = location;
		LatLng latLng = new LatLng(currentLatitude, currentLongitude);
		if (isStart) {
			isStart = false;
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			mMap.animateCamera(CameraUpdateFactory.zoomTo(14));
		}


	}

	Location currentLocation;

	@Override
	public void onProviderDisabled(String provider) {


	}

	@Override
	public void onProviderEnabled(String provider) {

	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {


	}
	boolean firstDriverPosition = false;
	
	/**
	 * While a route is shown, at most one timer runs. It ticks every second and posts to the UI
	 * thread, because map calls cannot run on the timer's thread. Once route display stops, the
	 * flag is reset, the timer is cancelled, and the ordinary driver markers are redrawn.
	 */
	public void updateDriverMoving() {
		// draw Drivers
		if (isShowWay) {
			if (movingDriverTimer == null) {
				movingDriverTimer = new Timer();
				movingDriverTimer.schedule(new TimerTask() {

					@Override
					public void run() {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (prefLoader.isRoleOfDriver()) {
									// A coordinate of 0 counts as not yet known. The driver waits
									// for the order's point and the passenger for the driver's
									// point. Only the first tick that has them fits the camera; on
									// that tick the pair is drawn twice, first with positioning
									// and then without.
									if (prefLoader.getOwnerLatitude() != 0 && prefLoader.getOwnerLongitude() != 0 && !firstDriverPosition) {
										firstDriverPosition = true;
										displayDriverMoving(true);	
									}
								} else {
									if (prefLoader.getDriverLatitude() != 0 && prefLoader.getDriverLongitude() != 0 && !firstDriverPosition) {
										firstDriverPosition = true;
										displayDriverMoving(true);	
									}
								}
								
								displayDriverMoving(false);
							}

						});
					}}, 0, 1000);
			}
		} else {
			firstDriverPosition = false;
			if (movingDriverTimer != null) {
				movingDriverTimer.cancel();
				movingDriverTimer = null;
				redrawMap();
			}
		}
	}

	/**
	 * Clears the map and draws the two parties: the order's point, and the car with its type icon.
	 * The mirrored point widens the bounds so one party sits at the centre. For a driver, latInv =
	 * 2·driver − owner, so a driver at 10 and an owner at 11 give 9, and the bounds 9..11 centre
	 * on 10. A passenger's bounds centre on the owner instead.
	 */
	public void displayDriverMoving(boolean isNeedPosition) {
		mMap.clear();
		BitmapDescriptor icon = null;
		float latInv;
		float lonInv;
		if (prefLoader.isRoleOfDriver()) {
			switch (prefLoader.getCarType()) {
			case 1:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_1_on_map);
				break;
			case 2:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_2_on_map);
				break;
			case 3:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_3_on_map);
				break;
			default:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_1_on_map);
				break;
			}
			// passenger
			mMap.addMarker(new MarkerOptions()
			.position(new LatLng(prefLoader.getOwnerLatitude(), prefLoader.getOwnerLongitude()))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_on_map_no_photo)));
			
			latInv = prefLoader.getDriverLatitude() * 2 - prefLoader.getOwnerLatitude();
			lonInv = prefLoader.getDriverLongitude() * 2 - prefLoader.getOwnerLongitude();
		} else {
			switch (prefLoader.getDriverOrderCarType()) {
			case 1:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_1_on_map);
				break;
			case 2:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_2_on_map);
				break;
			case 3:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_3_on_map);
				break;
			default:
				icon = BitmapDescriptorFactory.fromResource(R.drawable.car_1_on_map);
				break;
			}
			mMap.addMarker(new MarkerOptions()
			.position(new LatLng(prefLoader.getOwnerLatitude(), prefLoader.getOwnerLongitude()))
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_personal_point)));
			latInv = prefLoader.getOwnerLatitude() * 2 - prefLoader.getDriverLatitude();
			lonInv = prefLoader.getOwnerLongitude() * 2 - prefLoader.getDriverLongitude();
		}
		
		
		
		MarkerOptions markerOptions = new MarkerOptions()
		.position(new LatLng(prefLoader.getDriverLatitude(), prefLoader.getDriverLongitude()))
		.icon(icon);
		mMap.addMarker(markerOptions);

		if (isNeedPosition) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(new LatLng(latInv, lonInv));
			builder.include(new LatLng(prefLoader.getDriverLatitude(), prefLoader.getDriverLongitude()));
			builder.include(new LatLng(prefLoader.getOwnerLatitude(), prefLoader.getOwnerLongitude()));
			LatLngBounds bounds = builder.build();
			// Without the padding, markers on the bounds' edges would sit flush against the map
			// border.
			int padding = 50; // offset from edges of the map in pixels
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			mMap.moveCamera(cu);

		}
	}

	/**
	 * Schedules a REDRAW_MAP, which clears all markers and centres on the user after 500 ms.
	 */
	public void updateDriverMap() {
		handler.sendEmptyMessageDelayed(REDRAW_MAP, UPDATE_DELAY);
	}

	/**
	 * This handler is created with the activity on the main thread, so every case may touch the
	 * map. REDRAW_MAP clears the map and shows only the user's point. UPDATE_MAP does not clear
	 * the map; it also writes the location into the driver coordinate preferences that
	 * displayDriverMoving and openDriverOrderFragment use. Both recentre at zoom 12 when a
	 * location is known.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Location loc = getLastLocation();
			switch (msg.what) {

			case REDRAW_MAP:
				mMap.clear();
				if (loc != null) {
					userIndicator = new MarkerOptions()
					.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_personal_point));
					mMap.addMarker(userIndicator);
					LatLng latLng = new LatLng(loc.getLatitude(),loc.getLongitude());

					defaultCameraPosition =
							new CameraPosition.Builder()
					.zoom(12) // установка уровня масштабирования
					.target(latLng) // установка местоположения камеры
					.build(); // создание позиции

					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition)); // установка позиции камеры
				}
				break;

			case UPDATE_MAP:
				if (loc != null) {
					prefLoader.setDriverLatitude((float)loc.getLatitude());
					prefLoader.setDriverLongitude((float)loc.getLongitude());
					userIndicator = new MarkerOptions()
					.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.passenger_personal_point));
					mMap.addMarker(userIndicator);

					LatLng latLng = new LatLng(loc.getLatitude(),loc.getLongitude());

					defaultCameraPosition =
							new CameraPosition.Builder()
					.zoom(12) // установка уровня масштабирования
					.target(latLng) // установка местоположения камеры
					.build(); // создание позиции

					mMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition)); // установка позиции камеры
				}


				break;
			// Runs the Play Services check and the first-location step.
			case CHANGED_LOCATION:
				initLocation();
				break;

			default:
				break;

			}

			super.handleMessage(msg);
		};
	};

}
