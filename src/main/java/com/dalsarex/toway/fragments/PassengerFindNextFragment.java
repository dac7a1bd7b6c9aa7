package com.dalsarex.toway.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prinorix.supportlibrarybyleol.views.RatingBar;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.dialogs.YesNoDialogFragment;
import com.dalsarex.toway.tasks.RequestTask;
import com.dalsarex.toway.views.RoundedImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class PassengerFindNextFragment extends BaseFragment implements
		View.OnClickListener {
	private static String TAG = PassengerFindNextFragment.class
			.getSimpleName();
	SearchMapActivity activity;

	RoundedImageView ivAvatar;
	RatingBar rbDriver;
	TextView tvName;
	TextView tvCarMarkModel;
	TextView tvCarColor;
	TextView tvVerified;
	TextView tvMinPrice;
	ImageView ivBabySeat;
	ImageView ivDelivery;
	TextView tvCarNumber;
	TextView tvCarRegion;
	TextView tvNextDriverCount;
	TextView tvTitleFindNext;

	Timer orderTimer = new Timer();
	boolean isFin;
	/**
	 * Once set, the three driver-list listeners ignore every later response. This keeps a late
	 * poll from acting after the screen has gone back to order wait.
	 */
	boolean isCancel = false;
	/**
	 * Volatile because the Timer thread reads this flag while other code sets it. While true the
	 * timer keeps running but skips polling. updateDriverData clears it once a driver has been
	 * rendered.
	 */
	volatile boolean isTimerPause = false;

	boolean isOpen = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_passenger_find_next,
				container, false);
		setHasOptionsMenu(true);
		// Looked up in the activity by this fragment's id so onResume and onPause can resize it.
		this.container = (ViewGroup) getActivity().findViewById(getId());

		// Views must exist before initGlobal, which resizes the avatar and triggers a response
		// that fills these views.
		initUi(rootView);
		initGlobal();
		return rootView;
	}

	private void startTimer() {
		// A cancelled java.util.Timer cannot be scheduled again, so a fresh one is built each
		// time. Stopping first keeps only one poller alive: first run after 1 s, then every 3 s.
		stopTimer();
		orderTimer = new Timer();
		orderTimer.schedule(new TimerTask() {

			@Override
			public long scheduledExecutionTime() {
				return super.scheduledExecutionTime();
			}

			@Override
			public void run() {
				if (!isTimerPause) {
					activity.baseRequests.getOrderDrivers(
							activity.prefLoader.getOrderId(),
							updateCountDriversListener, false);
				}
			}
		}, 1000, 3000);
	}

	private void stopTimer() {
		if (orderTimer != null)
			orderTimer.cancel();
		orderTimer = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The container is the activity view with this fragment's id, and its parent must be a
		// RelativeLayout for the cast. It fills the parent only while this screen is resumed.
		activity.isPassengerFindNext = true;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
				.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		container.setLayoutParams(params);
		// Polling runs only between onResume and onPause.
		startTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Shrinks the container back to its content and stops polling while the fragment is not
		// visible.
		activity.isPassengerFindNext = false;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
				.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(params);

		stopTimer();
	}

	public void initUi(View v) {
		rbDriver = (RatingBar) v.findViewById(R.id.rbDriverShow);
		rbDriver.setClickable(false);
		ivAvatar = (RoundedImageView) v.findViewById(R.id.ivAvatar);
		tvName = (TextView) v.findViewById(R.id.tvName);
		tvCarMarkModel = (TextView) v.findViewById(R.id.tvCarMarkModel);
		tvCarColor = (TextView) v.findViewById(R.id.tvCarColor);
		tvVerified = (TextView) v.findViewById(R.id.tvVerified);
		tvMinPrice = (TextView) v.findViewById(R.id.tvMinPrice);
		ivBabySeat = (ImageView) v.findViewById(R.id.ivBabySeat);
		ivDelivery = (ImageView) v.findViewById(R.id.ivDelivery);
		tvCarNumber = (TextView) v.findViewById(R.id.tvCarNumber);
		tvCarRegion = (TextView) v.findViewById(R.id.tvCarRegion);
		tvNextDriverCount = (TextView) v.findViewById(R.id.tvNextDriverCount);
		tvTitleFindNext = (TextView) v.findViewById(R.id.tvTitleFindNext);

		Button buttonOrder = (Button) v.findViewById(R.id.buttonOrder);
		buttonOrder.setOnClickListener(PassengerFindNextFragment.this);

		FrameLayout buttonNext = (FrameLayout) v.findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(PassengerFindNextFragment.this);
	}

	public void initGlobal() {
		// Must run before setAvatarSize and any request, since both go through this field.
		activity = (SearchMapActivity) getActivity();
		// Clears any driver id left from an earlier order. The id stays -1 until the first list
		// response stores the shown driver.
		activity.prefLoader.setOrderDriverId(-1);
		activity.baseRequests.getOrderDrivers(activity.prefLoader.getOrderId(),
				orderDriversListener, true);
		setAvatarSize();
	}

	private RequestTask.OnRequestObtainedListener rejectDriversListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			if (!isCancel) {
				Log.e(TAG, "" + response);
				try {
					JSONObject jo = new JSONObject(response);
					String error_code = jo.optString("error_code");
					if (error_code.equalsIgnoreCase("OK")) {
						JSONArray ja = jo.optJSONArray("data");
						// Rejects every driver still offered on the order, so the wait screen
						// starts with no pending offers.
						for (int i = 0; i < ja.length(); i++) {
							JSONObject iObj = ja.getJSONObject(i);
							isFin = false;
							if (i == ja.length() - 1) {
								// Set before the final reject is sent, so any poll that answers
								// after this point is dropped.
								isCancel = true;
								activity.returnOrderWait();
							}
							activity.baseRequests.rejectDriver(
									iObj.optInt("id", -1),
									activity.prefLoader.getOrderId(),
									new RequestTask.OnRequestObtainedListener() {
										@Override
										public void onRequestObtained(
												String response) {
											Log.e(TAG, "" + response);
											try {
												JSONObject jo = new JSONObject(
														response);
												String error_code = jo
														.optString("error_code");
												if (error_code
														.equalsIgnoreCase("OK")) {
												}
											} catch (Exception ex) {
												Log.e(TAG,
														Log.getStackTraceString(ex));
												Toast.makeText(
														activity,
														activity.getString(R.string.toast_error_connection),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
						}
						// With no drivers left there is nothing to reject, so it returns to order
						// wait at once.
						if (ja.length() == 0) {
							isCancel = true;
							activity.returnOrderWait();
						}
					} else {
						Log.e(TAG, "" + jo.optString("error_text"));
					}
				} catch (Exception ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
					Toast.makeText(activity,
							activity.getString(R.string.toast_error_connection),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private RequestTask.OnRequestObtainedListener updateCountDriversListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            if (!isCancel) {
                Log.e(TAG, "" + response);
                try {
                    JSONObject jo = new JSONObject(response);
                    String error_code = jo.optString("error_code");
                    if (error_code.equalsIgnoreCase("OK")) {
                        // A response without "data" makes ja null. The length call then throws
                        // into the catch below, which shows the connection toast.
                        JSONArray ja = jo.optJSONArray("data");
                        // An empty list means no driver is left on the order, so the fragment
                        // returns to order wait.
                        if (ja.length() != 0) {
                            // the shown driver is no longer among the order's drivers
                            boolean isEmpty = true;
                            for (int i = 0; i < ja.length(); i++) {
                                // The shown driver counts as still present only if some entry has
                                // the id stored in orderDriversListener. No match pauses polling
                                // and asks the passenger whether to look further.
                                if (activity.prefLoader.getOrderDriverId() == ja.getJSONObject(i).optInt("id", -1)) {
                                    isEmpty = false;
                                }
                            }
                            if (isEmpty) {
                                isTimerPause = true;
                                orderDialog();
                            }
                            Log.e("FIND_NEXT", ja.length() + "");
                            if (ja.length() > 1) {
                                String nextCount = (ja.length() - 1) + "";
                                Log.e("FIND_NEXT", nextCount + " count");
                                tvNextDriverCount.setText("(" + nextCount + ")");
                            } else
                                tvNextDriverCount.setText("");
                        } else {
                            isCancel = true;
                            activity.returnOrderWait();
                        }
                    } else {
                        Log.e(TAG, "" + jo.optString("error_text"));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                    Toast.makeText(activity,
                            activity.getString(R.string.toast_error_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

	private RequestTask.OnRequestObtainedListener orderDriversListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            if (!isCancel) {
                Log.e(TAG, "" + response);
                try {
                    JSONObject jo = new JSONObject(response);
                    String error_code = jo.optString("error_code");
                    if (error_code.equalsIgnoreCase("OK")) {
                        JSONArray ja = jo.optJSONArray("data");
                        if (ja.length() == 0) {
                            isCancel = true;
                            activity.returnOrderWait();
                        } else {
                            String name = "";
                            String price = "";
                            String carName = "";
                            String carModel = "";
                            String carNum = "";
                            String carColor = "";
                            int carReg = 0;
                            int ratingSum = 0;
                            int carType = 0;
                            int ratingCount = 0;
                            boolean verified = false;
                            boolean babySeat = false;
                            boolean delivery = false;
                            int gender = 1;
                            JSONObject generalTemp = null;
                            JSONObject temp = null;

                            String phone = "";
                            int id = -1;

                            // Cleared first so a driver with no "photo" object does not keep the
                            // previous driver's picture.
                            activity.prefLoader.setDriverOrderPhoto("");

                            // The last entry in "data" becomes the shown driver. The count label
                            // covers the others, so 4 entries show "(3)".
                            temp = ja.optJSONObject(ja.length() - 1);

                            if (temp != null) {
                                id = temp.optInt("id", -1);
                                name = temp.optString("name", "");
                                phone = temp.optString("phone", "");
                                price = temp.optString("price", "");
                                carName = temp.optString("car_name", "");
                                carModel = temp.optString("car_model", "");
                                carNum = temp.optString("car_num", "");
                                carColor = temp.optString("car_color", "");
                                carReg = temp.optInt("car_reg", -1);
                                ratingSum = temp.optInt("rating_sum", 0);
                                carType = temp.optInt("car_type", 0);
                                ratingCount = temp.optInt("rating_count", 0);
                                verified = temp.optBoolean("verified", false);
                                babySeat = temp.optBoolean("baby_seat", false);
                                delivery = temp.optBoolean("delivery", false);
                                gender = temp.optInt("gender", 1);

                                activity.prefLoader.setOrderDriverId(id);
                                activity.prefLoader.setDriverOrderName(name);
                                activity.prefLoader.setDriverOrderPhone(phone);
                                activity.prefLoader.setDriverOrderPrice(price);
                                activity.prefLoader.setOrderCarMark(carName);
                                activity.prefLoader.setOrderCarModel(carModel);
                                activity.prefLoader.setOrderCarNumber(carNum);
                                activity.prefLoader.setOrderCarColor(carColor);
                                activity.prefLoader.setOrderCarRegion(carReg);
                                activity.prefLoader.setOrderRatingSum(ratingSum);
                                activity.prefLoader.setDriverOrderCarType(carType);
                                activity.prefLoader.setOrderRatingCount(ratingCount);
                                activity.prefLoader.setOrderVerified(verified);
                                activity.prefLoader.setDriverOrderBabySeat(babySeat);
                                activity.prefLoader.setDriverOrderDelivery(delivery);
                                activity.prefLoader.setOrderGenderMale(TowayApp.intToBool(gender));

                                generalTemp = temp.optJSONObject("photo");

                                if (generalTemp != null) {
                                    String imagePath = generalTemp.optString("path",
                                            "");
                                    activity.prefLoader
                                            .setDriverOrderPhoto(imagePath);
                                }

                                if (ja.length() > 1) {
                                    String nextCount = ja.length() - 1 + "";
                                    tvNextDriverCount.setText("(" + nextCount + ")");
                                } else
                                    tvNextDriverCount.setText("");

                                // Fields are read back from prefLoader, so the values stored above
                                // are what get displayed.
                                updateDriverData();
                            }
                        }
                    } else {
                        Log.e(TAG, "" + jo.optString("error_text"));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                    Toast.makeText(activity,
                            activity.getString(R.string.toast_error_connection),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

	private void updateDriverData() {
		// Image errors are swallowed so the text fields below still update.
		try {
			activity.imageLoader.displayImage(getString(R.string.server_name)
					+ activity.prefLoader.getDriverOrderPhoto(), ivAvatar,
					activity.imageOptions);
		} catch (Exception e) {
			e.printStackTrace();

		}

		if (activity.prefLoader.getOrderRatingCount() != 0)
			rbDriver.setRating(activity.prefLoader.getOrderRatingSum()
					/ activity.prefLoader.getOrderRatingCount());
		String title = activity.prefLoader.getDriverOrderName() + " ";
		// The format argument is empty for male drivers and a one-letter suffix otherwise.
		if (activity.prefLoader.isOrderGenderMale())
            title += String.format(getString(R.string.title_confirm_order), "");
		else
            title += String.format(getString(R.string.title_confirm_order), "а");

		tvTitleFindNext.setText(title);

		tvName.setText(activity.prefLoader.getDriverOrderName());
		tvCarMarkModel.setText(activity.prefLoader.getOrderCarMark() + " "
				+ activity.prefLoader.getOrderCarModel());
		tvCarColor.setText(setPrefixEditText(getString(R.string.color),
				activity.prefLoader.getOrderCarColor()));
		tvMinPrice.setText(setPrefixEditText(
				getString(R.string.min_price_short),
				activity.prefLoader.getDriverOrderPrice()));
		if (activity.prefLoader.isOrderVerified())
			tvVerified.setText(setPrefixEditText(getString(R.string.passport),
					getString(R.string.is_verified)));
		else
			tvVerified.setText(setPrefixEditText(getString(R.string.passport),
					getString(R.string.is_not_verified)));
		if (activity.prefLoader.isDriverOrderBabySeat())
			ivBabySeat.setVisibility(View.VISIBLE);
		else
			ivBabySeat.setVisibility(View.GONE);

		if (activity.prefLoader.isDriverOrderDelivery())
			ivDelivery.setVisibility(View.VISIBLE);
		else
			ivDelivery.setVisibility(View.GONE);

		// Placeholder used when no car number is stored, so the label is never set to empty text.
		String carNumber = "          ";
		if (activity.prefLoader.getOrderCarNumber().length() != 0)
			carNumber = activity.prefLoader.getOrderCarNumber();
		tvCarNumber.setText(carNumber);

		String carRegion = "";
		// -1 is the "no region" default from car_reg, and it shows as empty. A single digit is
		// zero-padded: 7 becomes "07". Longer values pass unchanged.
		if (activity.prefLoader.getOrderCarRegion() != -1)
			carRegion += activity.prefLoader.getOrderCarRegion();
		if (carRegion.length() == 1)
			carRegion = "0" + carRegion;
		tvCarRegion.setText(carRegion);
		isTimerPause = false;
	}

	public void setAvatarSize() {
		// Square avatar a third of the display width: 1080 px gives 360 x 360.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				activity.prefLoader.getDisplayWidth() / 3,
				activity.prefLoader.getDisplayWidth() / 3);
		llParams.gravity = Gravity.CENTER;
		ivAvatar.setLayoutParams(llParams);
	}

	private RequestTask.OnRequestObtainedListener onConfirmListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, "" + response);
			try {
				JSONObject jo = new JSONObject(response);
				String error_code = jo.optString("error_code");
				// Any other error code is ignored without a message. Only "OK" moves on to waiting
				// for the driver.
				if (error_code.equalsIgnoreCase("OK")) {
					activity.waitDriverDialog();
				}
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
				Toast.makeText(activity,
						activity.getString(R.string.toast_error_connection),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	private RequestTask.OnRequestObtainedListener onRejectListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, "" + response);
			try {
				JSONObject jo = new JSONObject(response);
				String error_code = jo.optString("error_code");
				// Only a successful reject restarts polling and loads the next driver.
				if (error_code.equalsIgnoreCase("OK")) {
					startTimer();
					activity.baseRequests.getOrderDrivers(
							activity.prefLoader.getOrderId(),
							orderDriversListener, true);
				}
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
				Toast.makeText(activity,
						activity.getString(R.string.toast_error_connection),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirms the driver currently shown, whose id was stored by orderDriversListener.
		case R.id.buttonOrder:
			activity.baseRequests.confirmDriver(
					activity.prefLoader.getOrderDriverId(),
					activity.prefLoader.getOrderId(), onConfirmListener);
			break;

		case R.id.buttonNext:
			// Pauses polling before the reject. The rejected driver will vanish from the list, and
			// that must not open the "find next" dialog. onRejectListener restarts polling and
			// reloads, and updateDriverData then resumes it.
			isTimerPause = true;
			activity.baseRequests.rejectDriver(
					activity.prefLoader.getOrderDriverId(),
					activity.prefLoader.getOrderId(), onRejectListener);
			break;

		default:
			break;
		}
	}

	public void orderDialog() {
		// commitAllowingStateLoss lets the dialog be added from a network callback even after the
		// activity state has been saved.
		fTrans = getChildFragmentManager().beginTransaction();

		YesNoDialogFragment yesNodialog = new YesNoDialogFragment();
		yesNodialog.setListener(new YesNoDialogFragment.OnClickListener() {
			@Override
			public void refuseClick() {
				// Polling stops before all drivers are rejected, so no poll can reopen this dialog
				// meanwhile.
				stopTimer();
				activity.baseRequests.getOrderDrivers(
						activity.prefLoader.getOrderId(),
						rejectDriversListener, true);
			}

			@Override
			public void confirmClick() {
				// Reloads to show the next remaining driver, then resumes polling.
				activity.baseRequests.getOrderDrivers(
						activity.prefLoader.getOrderId(),
						orderDriversListener, true);
				startTimer();
			}
		});
		Bundle args = new Bundle();
		args.putString("message",
				activity.getString(R.string.title_find_next_dialog));
		yesNodialog.setArguments(args);
		fTrans.add(yesNodialog, null);
		fTrans.commitAllowingStateLoss();
	}
	
	/**
	 * Backing out rejects every offered driver through rejectDriversListener, which then returns
	 * to order wait.
	 */
	public void onBackPressed(){
		activity.baseRequests.getOrderDrivers(
				activity.prefLoader.getOrderId(),
				rejectDriversListener, true);		
	}
}
