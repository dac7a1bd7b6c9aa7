/*
 * Shows the passenger's current order as read-only fields and lets the passenger cancel it, with a
 * seek bar that loops as a waiting indicator. onCreateView inflates the layout, then initUi binds
 * and disables the widgets, and then initGlobal fills them from activity.prefLoader through
 * setOrderInfo and starts the handler loop. onResume and onPause stretch or shrink the hosting
 * container and set activity.isPassengerProgressOrder. The cancel button sends passengerErrorOrder
 * with orderId, and an "OK" reply switches the activity back to passenger mode. onDestroyView
 * stops the loop.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.SeekBar;
import org.json.JSONObject;

public class PassengerProgressOrderFragment extends BaseFragment implements View.OnClickListener{
	
	public static final String TAG = PassengerProgressOrderFragment.class.getSimpleName();
	
	private Intent			mIntentService;
	
	Context 				context;
	SearchMapActivity 		activity;
	BaseRequests 			baseRequests;
	
	Button 					buttonCancelOrder;
	
	EditText 				etCarType;
	EditText 				etFrom;
	EditText 				etTo;
	EditText 				etPrice;
	EditText 				etNote;
	EditText 				etPhone;
	
	CheckBox 				cbBabySeat;
	CheckBox 				cbDeliveryOfProducts;
	
	/**
	 * Static, so the value is shared by every instance and outlives the fragment. It stays -1
	 * until setOrderInfo reads it, and the cancel request sends whatever value it holds.
	 */
	private static int 		orderId = -1;
	/**
	 * Blocks a second cancel request while one is pending. It is reset only when a request fails,
	 * so after a success it stays true.
	 */
	boolean 				isClick = false;
	
	SeekBar 				seekBar;
    /**
     * The bar moves 2 out of 100 every 2000 ms. That is 50 ticks, so one full sweep takes 100
     * seconds before it wraps to 0.
     */
    private static final int SEEKBAR_STEP = 2;
    private static final int SEEKBAR_MAX_VALUE = 100;
    private static final long UPDATE_DELAY = 2000;
    private static final int UPDATE_SEEKBAR = 0;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_passenger_progress_order, container, false);
		
		context = getActivity();
		// Finds the view in the activity layout whose id equals this fragment's container id.
		// onResume and onPause resize it, so it must be set before those run.
		this.container = (ViewGroup) getActivity().findViewById(getId());
		
		initUi(rootView);
		// Must run after initUi, because setOrderInfo writes into the views that initUi binds.
		initGlobal();
		
		return rootView;
	}
	
	public void initUi(View v){
		baseRequests = new BaseRequests(context);
		etCarType = (EditText) v.findViewById(R.id.etCarType);
		etFrom = (EditText) v.findViewById(R.id.etFrom);
		etTo = (EditText) v.findViewById(R.id.etTo);
		etPrice = (EditText) v.findViewById(R.id.etPrice);
		etNote = (EditText) v.findViewById(R.id.etNote);
		etPhone = (EditText) v.findViewById(R.id.etPhone);
		cbBabySeat = (CheckBox) v.findViewById(R.id.cbBabySeat);
		cbDeliveryOfProducts = (CheckBox) v.findViewById(R.id.cbDeliveryOfProducts);
		buttonCancelOrder = (Button) v.findViewById(R.id.buttonCancelOrder);
		buttonCancelOrder.setOnClickListener(this);
		
		seekBar = (SeekBar) v.findViewById(R.id.seekBar);
		seekBar.setProgress(0);
		seekBar.setMax(SEEKBAR_MAX_VALUE);
		
		cbBabySeat.setEnabled(false);
		cbDeliveryOfProducts.setEnabled(false);
		
		etCarType.setEnabled(false);
		etFrom.setEnabled(false);
		etTo.setEnabled(false);
		etPrice.setEnabled(false);
		etNote.setEnabled(false);
		etPhone.setEnabled(false);
	}

	public void initGlobal(){
		activity = (SearchMapActivity) getActivity();
		setOrderInfo();
		// The first tick fires 2 seconds after the view is created, and each tick schedules the
		// next one.
		handler.sendEmptyMessageDelayed(UPDATE_SEEKBAR, UPDATE_DELAY);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cast assumes the container sits in a RelativeLayout. Any other parent type throws a
		// ClassCastException here.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		container.setLayoutParams(params);
		activity.isPassengerProgressOrder = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(params);
		activity.isPassengerProgressOrder = false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCancelOrder:
			if(!isClick){
				isClick = true;
				baseRequests.passengerErrorOrder(orderId, cancelListener);
			}
			break;

		default:
			break;
		}
	}
	
	private RequestTask.OnRequestObtainedListener cancelListener = new RequestTask.OnRequestObtainedListener() {
		
		@Override
		public void onRequestObtained(String response) {
			// Runs for every response, before parsing, so it is set even when the cancel fails or
			// the JSON is invalid.
			activity.prefLoader.setCloseManual(true);
			Log.e(TAG, response + " response");
			try {
				JSONObject jsonObject = new JSONObject(response);
				// optString returns an empty string for a missing key, so a reply without
				// error_code falls into the failure branch.
				if(jsonObject.optString("error_code").equalsIgnoreCase("OK")){
					activity.isPassengerProgressOrder = false;
					activity.prefLoader.setCheckValues(false);
					activity.initAsPassenger();
				}else {
					// Clears the guard so the passenger can press cancel again.
					isClick = false;
					Log.e(TAG, jsonObject.optString("error_text") + "");
				}
			} catch (Exception e) {
				isClick = false;
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
	};
	
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UPDATE_SEEKBAR:
                    // Advances while the next step still fits within the max. For example, at 98
                    // the sum 98+2=100 is at most 100, so the bar moves to 100. At 100 the sum 102
                    // exceeds 100, so the bar resets to 0.
                    if (seekBar.getProgress() + SEEKBAR_STEP <= seekBar.getMax()) {
                        seekBar.setProgress(seekBar.getProgress() + SEEKBAR_STEP);
                    } else {
                        seekBar.setProgress(0);
                    }
                    // Re-posts itself on every tick, so the loop runs until onDestroyView removes
                    // the pending message.
                    handler.sendEmptyMessageDelayed(UPDATE_SEEKBAR, UPDATE_DELAY);
                    break;
            }
            super.handleMessage(msg);
        }

    };
	
	private void setOrderInfo(){
		orderId = activity.prefLoader.getOrderId();
		String from = activity.prefLoader.getOrderFrom();
		String to = activity.prefLoader.getOrderTo();
		String note = activity.prefLoader.getOrderDescription();
		String price = activity.prefLoader.getOrderPrice();
		boolean babySeat = activity.prefLoader.isOrderBabySeat();
		boolean delivery = activity.prefLoader.isOrderDelivery();
		int carType = activity.prefLoader.getOrderCarType();
		
		int color = context.getResources().getColor(R.color.light_gray);
		
		// Colours only the label prefix, from index 0 to the label length, in light gray. The
		// space and the value keep the default colour. SPAN_EXCLUSIVE_EXCLUSIVE stops text typed
		// at either edge from taking the colour.
		Spannable formattedFromText = new SpannableString(context.getString(R.string.from) + " " + from);
		formattedFromText.setSpan(new ForegroundColorSpan(color), 0, context.getString(R.string.from).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		etFrom.setText(formattedFromText);
		
		Spannable formattedToText = new SpannableString(context.getString(R.string.to) + " " + to);
		formattedToText.setSpan(new ForegroundColorSpan(color), 0, context.getString(R.string.to).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		etTo.setText(formattedToText);
		
		String temp = context.getString(R.string.car_type) + " ";
		// Maps the stored car type to a label. Any value other than 1, 2 or 3, including 0 or a
		// negative number, shows the type 1 label.
		switch (carType) {
		case 1:
			temp += context.getString(R.string.car_type1);
			break;
		case 2:
			temp += context.getString(R.string.car_type2);
			break;
		case 3:
			temp += context.getString(R.string.car_type3);
			break;
		default:
			temp += context.getString(R.string.car_type1);
			break;
		}
		Spannable formattedCarTypeText = new SpannableString(temp);
		// Only the car_type label is coloured, because temp also contains the appended type name.
		formattedCarTypeText.setSpan(new ForegroundColorSpan(color), 0, context.getString(R.string.car_type).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		etCarType.setText(formattedCarTypeText);
		
		Spannable formattedPriceText = new SpannableString(context.getString(R.string.price) + " " + price);
		formattedPriceText.setSpan(new ForegroundColorSpan(color), 0, context.getString(R.string.price).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		etPrice.setText(formattedPriceText);
		
		Spannable formattedNoteText = new SpannableString(context.getString(R.string.note) + " " + note);
		formattedNoteText.setSpan(new ForegroundColorSpan(color), 0, context.getString(R.string.note).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		etNote.setText(formattedNoteText);
		
		String phone = "";
		// Shows the order phone only when it does not contain the user's own phone. Otherwise the
		// field holds just the label and a space. If the user's phone is an empty string, contains
		// is always true, so the field stays blank.
		if(!activity.prefLoader.getOrderPhone().contains(activity.prefLoader.getPhone())){
			phone = activity.prefLoader.getOrderPhone();
		}
		
		Spannable formattedPhoneText = new SpannableString(context.getString(R.string.tel) + " " + phone);
		formattedPhoneText.setSpan(new ForegroundColorSpan(color), 0, context.getString(R.string.tel).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		etPhone.setText(formattedPhoneText);
		
		cbBabySeat.setChecked(babySeat);
		cbDeliveryOfProducts.setChecked(delivery);
		
		// Writes back the id that was just read, and then copies it into the passenger-specific
		// slot.
		activity.prefLoader.setOrderId(orderId);
		
		activity.prefLoader.setOrderIdForPassenger(activity.prefLoader.getOrderId());
		
		// Started last, after both order-id preferences are written.
		activity.startStateService();
	}
	
	@Override
	public void onDestroyView() {
		// Removes the pending tick so the handler stops touching seekBar once the view is gone.
		handler.removeMessages(UPDATE_SEEKBAR);
		super.onDestroyView();
	}
	
}
