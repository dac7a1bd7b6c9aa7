/*
 * Shows the driver assigned to the passenger's current order and lets the passenger call the
 * driver, cancel the order or mark it done. Driver and car data are read from the host activity's
 * PreferencesLoader. onCreateView builds the views, then initGlobal wires clicks, keeps the done
 * button disabled for ten seconds through unblockHandler, and fills in the driver data. While
 * resumed, a Timer refreshes the elapsed order time every second and the activity shows the driver
 * moving; onPause cancels the timer and turns that display off. Server replies go to
 * resultListener, which opens the rating screen whatever the error code, or to cancelListener,
 * which returns the activity to passenger mode only on "OK".
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.dialogs.YesNoDialogFragment;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class PassengerCarriageFragment extends BaseFragment implements View.OnClickListener{
	public static final String TAG = PassengerCarriageFragment.class.getSimpleName();
	
	SearchMapActivity activity;
	Context context;
	TextView tvName, tvCarMarkModel, tvCarColor, tvPrice;
	TextView tvTime, tvCarNumber, tvCarRegion;
	TextView tvButtonWithPhoneTitle;
	ImageView ivAvatar;
	DisplayImageOptions imageOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	PreferencesLoader prefLoader;
	BaseRequests baseRequests;
	TowayApp app;
	
	ImageView ivCall;
	
	Button buttonExecutedOrder, buttonRefuseOrder;
	
	private String phoneString = "";
	
	Timer passTimer;
	SimpleDateFormat timerFormat = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * Ten seconds in milliseconds: how long the done button stays disabled after initGlobal runs.
	 */
	private static final int BLOCK_DELAY = 10 * 1000;
	/**
	 * Any message re-enables the done button and restores its normal colour and background.
	 * initGlobal sends message 0 after BLOCK_DELAY, and onDestroyView removes it if it is still
	 * pending.
	 */
	Handler unblockHandler = new Handler(){
		public void handleMessage(Message msg) {
			buttonExecutedOrder.setEnabled(true);
			buttonExecutedOrder.setTextColor(getResources().getColor(R.color.gray));
			TowayApp.setBackground(buttonExecutedOrder, getResources().getDrawable(R.drawable.bg_button_empty));
			super.handleMessage(msg);
		};
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_passenger_carriage, container, false);
		
		context = getActivity();
		prefLoader = PreferencesLoader.setInstance(context);
		
		// initUi must run first because it sets activity and every view that initGlobal uses.
		initUi(rootView);
		initGlobal();
		
		return rootView;
	}

	public void initUi(View v){
		// Needs context, which onCreateView sets before calling initUi.
		baseRequests = new BaseRequests(context);
		// The cast throws ClassCastException if the host is not a SearchMapActivity.
		activity = (SearchMapActivity)getActivity();
		
		ivAvatar = (ImageView)v.findViewById(R.id.ivAvatar);
		
		tvName = (TextView)v.findViewById(R.id.tvName);
		tvCarMarkModel = (TextView)v.findViewById(R.id.tvCarMarkModel);
		tvCarColor = (TextView)v.findViewById(R.id.tvCarColor);
		tvPrice = (TextView)v.findViewById(R.id.tvPrice);
		tvCarNumber = (TextView)v.findViewById(R.id.tvCarNumber);
		tvCarRegion = (TextView)v.findViewById(R.id.tvCarRegion);
		tvButtonWithPhoneTitle = (TextView)v.findViewById(R.id.tvButtonWithPhoneTitle);
		tvButtonWithPhoneTitle.setText(R.string.call_to_driver);
		tvTime = (TextView)v.findViewById(R.id.tvTime);
		
		ivCall = (ImageView)v.findViewById(R.id.ivCallDriver);
		
		buttonExecutedOrder = (Button)v.findViewById(R.id.buttonExecutedOrder);
		buttonRefuseOrder = (Button)v.findViewById(R.id.buttonRefuseOrder);
		
		// Initializes the shared ImageLoader singleton with the library's default configuration.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The no-photo avatar is shown while loading, for an empty URI and on failure. RGB_565
		// uses two bytes per pixel and has no alpha.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_no_photo)
		.showImageForEmptyUri(R.drawable.avatar_no_photo)
		.showImageOnFail(R.drawable.avatar_no_photo)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		setAvatarSize();
	}
	
	/**
	 * Makes the avatar a square one sixth of the display width, for example 720 / 6 = 120 px
	 * (integer division).
	 */
	public void setAvatarSize(){
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(activity.prefLoader.getDisplayWidth() / 6, activity.prefLoader.getDisplayWidth() / 6);
		llParams.gravity = Gravity.CENTER;
		ivAvatar.setLayoutParams(llParams);
	}
	
	/**
	 * Static, so it is shared by every instance of this fragment.
	 */
	private static long currentTime = 0;
	
	@Override
	public void onResume() {
		super.onResume();
		
		Calendar calCurrTime = Calendar.getInstance();
		calCurrTime.setTimeInMillis(activity.prefLoader.getOrderStartTime());
		// Changing the calendar's time zone leaves its millisecond value unchanged, so currentTime
		// equals the stored order start time.
		calCurrTime.setTimeZone(TimeZone.getDefault());
		currentTime = calCurrTime.getTimeInMillis();
		
		// Tells the activity to draw the route and driver position while this screen is visible;
		// onPause clears the flag.
		activity.isShowWay = true;
		activity.displayDriverMoving(true);
		activity.updateDriverMoving();
		// A new Timer is created on each resume because onPause cancels the previous one, and a
		// cancelled Timer cannot schedule again.
		passTimer = new Timer();
		// The first tick runs immediately and then every 1000 ms on the timer's background thread,
		// so the text change is posted through runOnUiThread.
		passTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// app was set in initGlobal during onCreateView, which runs before
						// onResume.
						tvTime.setText(app.getTimeAgo(activity.prefLoader.getOrderStartTime()));
					}
				});

			}
		}, 0, 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops the ticks so the paused fragment's text view is no longer updated.
		passTimer.cancel();
		activity.isShowWay = false;
		activity.updateDriverMoving();
	}
	
	@Override
	public void onDestroyView() {
		// Drops a pending unblock message so the handler cannot touch the button after its view is
		// gone.
		unblockHandler.removeMessages(0);
		super.onDestroyView();
	}
	
	public void initGlobal(){
		app = (TowayApp)activity.getApplication();

		ivCall.setOnClickListener(this);
		buttonExecutedOrder.setOnClickListener(this);
		buttonRefuseOrder.setOnClickListener(this);
		
		// Static flag, false while this order screen is active; both response listeners set it
		// back to true.
		SearchMapActivity.isNeedBackPressed = false;
		
		// Disabled look and state until unblockHandler fires after BLOCK_DELAY.
		buttonExecutedOrder.setEnabled(false);
		buttonExecutedOrder.setTextColor(getResources().getColor(android.R.color.darker_gray));
		TowayApp.setBackground(buttonExecutedOrder, getResources().getDrawable(R.drawable.bg_disabled_button_empty));
		unblockHandler.sendEmptyMessageDelayed(0, BLOCK_DELAY);
		
		updateDriverData();
	}
	
	public void updateDriverData(){
		try {
			// Avatar URL is the server_name string followed by the stored photo path. Errors are
			// only printed, so the text fields below are still filled.
			activity.imageLoader.displayImage(getString(R.string.server_name) + activity.prefLoader.getDriverOrderPhoto(), ivAvatar, activity.imageOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		tvName.setText(activity.prefLoader.getDriverOrderName());
		tvCarMarkModel.setText(activity.prefLoader.getOrderCarMark() + " " + activity.prefLoader.getOrderCarModel());
		tvCarColor.setText(activity.prefLoader.getOrderCarColor());
		
		// Ten spaces are shown instead of an empty plate number.
		String carNumber = "          ";
		if(activity.prefLoader.getOrderCarNumber().length() != 0){
			carNumber = activity.prefLoader.getOrderCarNumber();
		}
		tvCarNumber.setText(carNumber);
		
		// A region of -1 gives an empty string. A one-digit region is zero-padded, for example 7
		// becomes "07", while 77 stays "77".
		String carRegion = "";
		if(activity.prefLoader.getOrderCarRegion() != -1){
			carRegion += activity.prefLoader.getOrderCarRegion();
		}
		if(carRegion.length() == 1){
			carRegion = "0" + carRegion;
		}
		tvCarRegion.setText(carRegion);
		
		// Stores the current order id as the passenger's order id before startStateService runs.
		activity.prefLoader.setOrderIdForPassenger(activity.prefLoader.getOrderId());
		activity.startStateService();
		
		tvPrice.setText(activity.prefLoader.getOrderPrice());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonExecutedOrder:
			// The rating flag is set before the close request; resultListener sets it again on
			// every parsed reply.
			activity.isRatingOn = true;
        	baseRequests.closeOrder(activity.prefLoader.getOrderId(), resultListener);
			break;
		case R.id.buttonRefuseOrder:
			// Asks for confirmation first. Refusing does nothing, and only confirming sends
			// passengerErrorOrder.
			activity.cancelDialog(context.getString(R.string.title_cancel_order),
                    new YesNoDialogFragment.OnClickListener() {

                        @Override
                        public void refuseClick() {

                        }

                        @Override
                        public void confirmClick() {
                        	baseRequests.passengerErrorOrder(activity.prefLoader.getOrderId(), cancelListener);
                        }
                    });
			break;
		case R.id.ivCallDriver:
			// Removes parentheses and hyphens, for example "(123)45-67" becomes "1234567". Spaces
			// and "+" are kept.
			phoneString = activity.prefLoader.getDriverOrderPhone();
			phoneString = phoneString.replaceAll("\\(", "");
			phoneString = phoneString.replaceAll("\\)", "");
			phoneString = phoneString.replaceAll("\\-", "");
			if (phoneString != null) {
                    // ACTION_CALL places the call directly instead of opening the dialer, which
                    // requires the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneString));
                    startActivity(intent);
            }
			break;
		}
	}
	
	/**
	 * Handles the closeOrder reply. Both branches open the rating screen; a non-OK code also shows
	 * error_text. Only an unparseable reply shows the connection toast and keeps this screen.
	 */
	private RequestTask.OnRequestObtainedListener resultListener = new RequestTask.OnRequestObtainedListener() {
		
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + "");
			try {
				JSONObject jsonObject = new JSONObject(response);
				// optString returns an empty string for a missing key, so the comparison never
				// sees null.
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					SearchMapActivity.isNeedBackPressed = true;
					activity.isRatingOn = true;
					activity.openPassengerDriverRatingFragment();
				} else {
					Log.e(TAG, jsonObject.optString("error_text") + "");
					Toast.makeText(context, jsonObject.optString("error_text") + "", Toast.LENGTH_LONG).show();
					SearchMapActivity.isNeedBackPressed = true;
					activity.isRatingOn = true;
					activity.openPassengerDriverRatingFragment();
				}
			} catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            	Toast.makeText(context,getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();
            }
		}
	};
	
	/**
	 * Handles the passengerErrorOrder reply. Only "OK" resets the activity to passenger mode and
	 * the order title; otherwise error_text is shown and this screen stays.
	 */
	private RequestTask.OnRequestObtainedListener cancelListener = new RequestTask.OnRequestObtainedListener() {
		
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + " response");

			try {
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					SearchMapActivity.isNeedBackPressed = true;
					activity.initAsPassenger();
					activity.tvTitleBar.setText(R.string.order);
				} else {
					Log.e(TAG, jsonObject.optString("error_text") + "");
					Toast.makeText(context, jsonObject.optString("error_text") + "", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            	Toast.makeText(context,getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();
            }

		}
	};
}
