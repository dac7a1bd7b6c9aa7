/*
 * Shows one order to a driver inside SearchMapActivity: car type, baby seat and delivery icons,
 * price, note, grey-labelled from and to places, the passenger's name and server-loaded avatar,
 * and a once-a-second count of how long ago the order was made. setItem has to be called before
 * the view is created, because onCreateView runs initUi, initGlobal and updateInfo in turn, and
 * with no item nothing is filled. While the driver is not busy, the order's fields are copied into
 * the activity's preferences. Tapping the call icon asks the server to take the order, and on "OK"
 * the execution screen opens, a state service starts and the passenger's number is dialled. Server
 * replies are JSON, and each listener checks their error_code field.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.adapters.OrderItem;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.dialogs.InfoDialogFragment;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class DriverOrderFragment extends BaseFragment implements
		View.OnClickListener {

	public static final String TAG = DriverOrderFragment.class.getSimpleName();

	/**
	 * Set by casting getActivity() in initUi, so the host activity must be a SearchMapActivity.
	 */
	SearchMapActivity activity;
	Context context;
	TowayApp app;
	OrderItem item;

	BaseRequests baseRequests;

	ImageView ivTypeCar, ivBabySeat, ivDelivery, ivAvatar;
	TextView tvPrice, tvNote, tvTime, tvFrom, tvTo, tvName;
	Button buttonBack;
	LinearLayout llMain;
	ImageView ivCall, ivOnMap;

	/**
	 * Shared loader instance, initialised in initUi before updateInfo displays the avatar.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions imageOptions;

	/**
	 * A cancelled Timer cannot be rescheduled, so onResume creates a new one each time and onPause
	 * cancels it.
	 */
	Timer passTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_driver_order,
				container, false);
		context = getActivity();
		// initUi must run first: initGlobal reads activity and buttonBack, and updateInfo needs
		// the views and context that initUi and this method set.
		initUi(rootView);
		initGlobal();
		updateInfo(item);
		return rootView;
	}

	/**
	 * The item is held only in this field and not in the arguments, so it must be set again on
	 * each new instance.
	 */
	public void setItem(OrderItem item) {
		this.item = item;
	}

	/**
	 * Blocks repeated taps on the call icon from sending several callOrder requests;
	 * subscribeOrderListener clears it in its finally block.
	 */
	boolean isCall = false;

	@Override
	public void onResume() {
		super.onResume();
		activity.isShowWay = true;
		activity.displayDriverMoving(true);
		// If item is null or parsing fails, date keeps the current moment, so the counter starts
		// from the time of resume.
		final Calendar date = Calendar.getInstance();
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// a fragment Android recreated has no item (setItem is not kept)
			if (item != null) {
				date.setTime(PreferencesLoader.sdfFullSeconds.parse(item
						.getCreateAt()));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		passTimer = new Timer();
		// First tick at once, then every 1000 ms on the timer's own thread, so the text update is
		// posted to the UI thread.
		passTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tvTime.setText(app.getTimeAgo(date.getTimeInMillis()));
					}
				});
			}
		}, 0, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.isShowWay = false;
		// Stops the ticks so no UI updates are posted while the fragment is paused.
		passTimer.cancel();
	}

	public void initUi(View v) {
		baseRequests = new BaseRequests(context);
		activity = (SearchMapActivity) getActivity();

		ivTypeCar = (ImageView) v.findViewById(R.id.ivTypeCar);
		ivBabySeat = (ImageView) v.findViewById(R.id.ivBabySeat);
		ivDelivery = (ImageView) v.findViewById(R.id.ivDelivery);

		ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);

		tvPrice = (TextView) v.findViewById(R.id.tvPrice);
		tvNote = (TextView) v.findViewById(R.id.tvNote);
		tvTime = (TextView) v.findViewById(R.id.tvTime);
		tvFrom = (TextView) v.findViewById(R.id.tvFrom);
		tvTo = (TextView) v.findViewById(R.id.tvTo);
		tvName = (TextView) v.findViewById(R.id.tvName);

		buttonBack = (Button) v.findViewById(R.id.buttonBack);

		ivCall = (ImageView) v.findViewById(R.id.ivCallPassenger);
		ivOnMap = (ImageView) v.findViewById(R.id.ivShowOnMap);

		ivOnMap.setVisibility(View.GONE);

		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The no-photo avatar stands in while loading, for an empty URI and on failure; RGB_565
		// stores two bytes per pixel.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_no_photo)
				.showImageForEmptyUri(R.drawable.avatar_no_photo)
				.showImageOnFail(R.drawable.avatar_no_photo).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		llMain = (LinearLayout) v.findViewById(R.id.llMain);

		setAvatarSize();
	}

	public void setAvatarSize() {
		// Square avatar one sixth of the display width, by integer division: 720 px gives 120 px
		// and 1080 px gives 180 px.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				activity.prefLoader.getDisplayWidth() / 6,
				activity.prefLoader.getDisplayWidth() / 6);

		llParams.gravity = Gravity.CENTER;
		ivAvatar.setLayoutParams(llParams);
	}

	public void initGlobal() {
		app = (TowayApp) activity.getApplication();

		buttonBack.setOnClickListener(this);

		ivCall.setOnClickListener(this);

		// Only with an item, because selfRequestListener reads item.getId().
		if (item != null) {
			baseRequests.getSelfOrder(selfRequestListener);
		}
	}

	public void updateInfo(OrderItem item) {
		if (item != null) {

			// while the driver is not busy, store the order's information
			if (!activity.prefLoader.isBusy()) {
				activity.prefLoader.setOrderIdForDriver(item.getId());
				activity.prefLoader.setOrderCarType(item.getCarType());
				activity.prefLoader.setOrderBabySeat(item.isBabySeat());
				activity.prefLoader.setOrderPrice(item.getPrice());
				activity.prefLoader.setOrderPhone(item.getPhone());
				activity.prefLoader.setOrderDelivery(item.isDelivery());
				activity.prefLoader.setOrderFrom(item.getFromPlace());
				activity.prefLoader.setOrderDescription(item.getDescription());
				activity.prefLoader.setOrderTo(item.getToPlace());
				activity.prefLoader.setDriverOrderName(item.getName());
				activity.prefLoader.setDriverOrderPhoto(item.getPhoto());

			}

			// Car types 1 to 3 pick their own icon, and any other value falls back to the type 1
			// icon.
			switch (item.getCarType()) {
			case 1:
				ivTypeCar.setImageResource(R.drawable.type_car_1_small);
				break;
			case 2:
				ivTypeCar.setImageResource(R.drawable.type_car_2_small);
				break;
			case 3:
				ivTypeCar.setImageResource(R.drawable.type_car_3_small);
				break;
			default:
				ivTypeCar.setImageResource(R.drawable.type_car_1_small);
				break;
			}

			if (item.isBabySeat()) {
				ivBabySeat.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so the other icons do not
				// shift.
				ivBabySeat.setVisibility(View.INVISIBLE);
			}

			if (item.isDelivery()) {
				ivDelivery.setVisibility(View.VISIBLE);
			} else {
				ivDelivery.setVisibility(View.INVISIBLE);
			}

			tvPrice.setText(item.getPrice());
			tvNote.setText(item.getDescription());

			int color = context.getResources().getColor(R.color.light_gray);

			Spannable fromText = new SpannableString(context
					.getString(R.string.from) + " " + item.getFromPlace());
			// The grey span covers only the label: with a label "From" the span runs over
			// characters 0 to 4, and the space and the place keep the default colour.
			fromText.setSpan(new ForegroundColorSpan(color), 0, context
					.getString(R.string.from).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvFrom.setText(fromText);

			Spannable toText = new SpannableString(context
					.getString(R.string.to) + " " + item.getToPlace());
			toText.setSpan(new ForegroundColorSpan(color), 0, context
					.getString(R.string.to).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvTo.setText(toText);

			tvName.setText(item.getName());

			// The avatar URL is the server_name string followed directly by the photo path.
			imageLoader.displayImage(
					activity.getString(R.string.server_name) + item.getPhoto(),
					ivAvatar, imageOptions);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			// The static flag is set before onBackPressed so the activity's back handling can read
			// it.
			SearchMapActivity.isNeedBackPressed = true;
			activity.onBackPressed();
			break;
		case R.id.buttonConfirm:
			// A negative stored order id means no order is held, so the busy flag is cleared
			// before the request.
			if (activity.prefLoader.getOrderId() < 0) {
				activity.prefLoader.setBusy(false);
			}
			// Uses item, so this needs setItem to have been called.
			baseRequests.callOrder(item.getId(), subscribeOrderListener);
			break;
		case R.id.buttonRefuse:
			baseRequests.cancelOrder(item.getId(), cancelListener);
			break;
		case R.id.ivCallPassenger:

			// Sends only one request at a time; the flag stays set until the reply arrives.
			if (!isCall) {
				isCall = true;
				if (activity.prefLoader.getOrderId() < 0) {
					activity.prefLoader.setBusy(false);
				}
				baseRequests.callOrder(item.getId(), subscribeOrderListener);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Shows the passenger's name in the label_order_call format. commitAllowingStateLoss lets the
	 * dialog be added even after the state is saved, at the cost of it being lost on restore.
	 */
	public void openWarning() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		InfoDialogFragment infoDialog = new InfoDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", String.format(
				context.getString(R.string.label_order_call), item.getName()));

		infoDialog.setArguments(args);
		ft.add(infoDialog, null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Handles the reply to callOrder, which both click paths send.
	 */
	private RequestTask.OnRequestObtainedListener subscribeOrderListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + "");
			try {
				JSONObject jo = new JSONObject(response);

				String errorCode = jo.optString("error_code");

				if (errorCode.equalsIgnoreCase("OK")) {
					activity.openOrderExecutionFragment();

					// Order ids and the check flag are written only when not busy, so an order
					// already in progress is left as it is.
					if (!activity.prefLoader.isBusy()) {
						activity.prefLoader.setCheckValues(true);
						activity.prefLoader.setOrderIdForDriver(item.getId());
						activity.prefLoader.setOrderId(item.getId());

					}

					activity.startStateService();

					// Strips parentheses and hyphens: "(050)123-4567" becomes "0501234567"; spaces
					// are kept. ACTION_CALL dials at once and needs the CALL_PHONE permission.
					String phone = item.getPhone().replaceAll("\\(", "")
							.replaceAll("\\)", "").replaceAll("\\-", "");
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + phone));
					startActivity(callIntent);
				} else {
					// On a non-OK code the server's error_text is shown to the user as well as
					// logged.
					Log.e(TAG, jo.optString("error_text") + "");
					Toast.makeText(context, jo.optString("error_text") + "",
							Toast.LENGTH_LONG).show();
				}

			} catch (Exception ex) {
				// Any exception, including a reply that is not JSON, shows the generic connection
				// error toast.
				Log.e(TAG, Log.getStackTraceString(ex));
				Toast.makeText(context,
						getString(R.string.toast_error_connection),
						Toast.LENGTH_SHORT).show();
			} finally {

				// Runs on every outcome, so the call icon works again after success, a server
				// error or a failure.
				isCall = false;

			}
		}

	};

	/**
	 * Handles the getSelfOrder reply by reading data.id and data.state, each -1 when absent, and
	 * comparing the id with the shown order's.
	 */
	private RequestTask.OnRequestObtainedListener selfRequestListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, item.getId() + " id");
			Log.e(TAG, response + "");
			try {
				JSONObject jo = new JSONObject(response);

				String errorCode = jo.optString("error_code");

				if (errorCode.equalsIgnoreCase("OK")) {

					JSONObject data = jo.optJSONObject("data");

					if (data != null) {
						int id = data.optInt("id", -1);
						int state = data.optInt("state", -1);

						Log.e(TAG, id + " " + state);
						if (id == item.getId()) {
						}

					}

				} else {

					Log.e(TAG, jo.optString("error_text") + "");

				}
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
				Toast.makeText(context,
						getString(R.string.toast_error_connection),
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * On an "OK" reply to cancelOrder the screen is left through the activity's back handling;
	 * other codes are only logged.
	 */
	private RequestTask.OnRequestObtainedListener cancelListener = new RequestTask.OnRequestObtainedListener() {

		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + " response");
			try {
				JSONObject jo = new JSONObject(response);

				String errorCode = jo.optString("error_code");

				if (errorCode.equalsIgnoreCase("OK")) {
					activity.onBackPressed();
				} else {

					Log.e(TAG, jo.optString("error_text") + "");

				}
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
				Toast.makeText(context,
						getString(R.string.toast_error_connection),
						Toast.LENGTH_SHORT).show();
			}
		}

	};

}
