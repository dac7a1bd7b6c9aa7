/*
 * Shows an order already stored in the activity's prefLoader and lets the passenger send it again
 * with a new price typed into one field. onCreateView inflates the layout, binds the views in
 * initUi and then fills them through initGlobal and setOrderInfo, so the views exist before the
 * stored order is read. The order button sends the stored fields plus the new price through
 * BaseRequests.createOrder, whose reply arrives in resultListener. The isClick flag is shared by
 * the click handler and that listener and blocks a second request until a failed reply clears it.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class PassengerNewPriceFragment extends BaseFragment implements View.OnClickListener {	
	public static final String TAG = PassengerNewPriceFragment.class.getSimpleName();
	/**
	 * Set in initGlobal; every stored order value is read and written through its prefLoader.
	 */
	SearchMapActivity activity;

	BaseRequests baseRequests;	
	Context context;	
	private static int orderId = -1;
	
	EditText etPrice;
	
	TextView tvBabySeat, tvDelivery;
	TextView tvCarType, tvFrom, tvTo, tvNote, tvPhone;
	ImageView ivCarType;
	
	Button buttonCancelOrder;
	Button buttonOrder;
	
	/**
	 * Guards against sending the order twice; a successful reply leaves it true, so the button
	 * stays locked after the order is created.
	 */
	boolean isClick = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_passenger_new_price, container, false);
		
		context = getActivity();
		// The view whose id equals this fragment's id; onResume and onPause change its height.
		this.container = (ViewGroup) getActivity().findViewById(getId());		
		
		initUi(rootView);
		// Must run after initUi, because setOrderInfo writes into the views that initUi binds.
		initGlobal();
		
		return rootView;
	}
	
	public void initUi(View v) {
		baseRequests = new BaseRequests(context);
		
		buttonCancelOrder = (Button) v.findViewById(R.id.buttonCancelOrder);
		buttonCancelOrder.setOnClickListener(this);
		
		tvBabySeat = (TextView) v.findViewById(R.id.tvBabySeat);
		tvDelivery = (TextView) v.findViewById(R.id.tvDelivery);
		
		tvCarType = (TextView) v.findViewById(R.id.tvCarType);
		
		ivCarType = (ImageView) v.findViewById(R.id.ivCarType);
		
		tvFrom = (TextView) v.findViewById(R.id.tvFrom);
		tvTo = (TextView) v.findViewById(R.id.tvTo);
		tvNote = (TextView) v.findViewById(R.id.tvNote);
		tvPhone = (TextView) v.findViewById(R.id.tvPhone);
		
		etPrice = (EditText) v.findViewById(R.id.etNewPrice);
		
		buttonOrder = (Button) v.findViewById(R.id.buttonOrder);
		buttonOrder.setOnClickListener(this);
	}
	
	public void initGlobal() {
		activity = (SearchMapActivity) getActivity();
		
		setOrderInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// Stretches the host to full height while this screen is active; onPause sets it back to
		// WRAP_CONTENT. The cast needs the host to sit inside a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;				
		container.setLayoutParams(params);
	}
	
	@Override
	public void onPause() {
		super.onPause();			
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;				
		container.setLayoutParams(params);
	}
	
	@Override
	public void onClick(View v) {
		String fromPlace;
		String toPlace;
		String description;
		boolean checkBabySeat;
		boolean checkDelivery;
		int carType;
		String price;
		String phone;
		
		switch (v.getId()) {
		case R.id.buttonCancelOrder:
			// Returns control to the activity's passenger setup; the flag is set and cleared
			// around the call.
			if (!isClick) {
				isClick = true;
				activity.initAsPassenger();
				isClick = false;				
			}
			break;

		case R.id.buttonOrder:
			// Every order field except the price comes from the values saved in prefLoader, not
			// from the screen.
			fromPlace = activity.prefLoader.getOrderFrom();
			toPlace = activity.prefLoader.getOrderTo();
			description = activity.prefLoader.getOrderDescription();
			carType = activity.prefLoader.getOrderCarType();
			
			price = etPrice.getText().toString().trim();	
			
			phone = activity.prefLoader.getOrderPhone();
			
			checkBabySeat = activity.prefLoader.isOrderBabySeat();
			// createOrder takes ints, so each stored boolean becomes 1 when set and 0 otherwise.
			int babySeat = 0;
			if(checkBabySeat) {
				babySeat = 1;
			}
			
			checkDelivery = activity.prefLoader.isOrderDelivery();
			int delivery = 0;
			if(checkDelivery) {
				delivery = 1;
			}			
	
			// Only the price is checked; after trim, input made only of spaces counts as empty and
			// shows the empty-fields toast.
			if (price.length() > 0) {
				if (!isClick) {
					isClick = true;
					baseRequests.createOrder(fromPlace, toPlace, price, description, babySeat, delivery, carType, phone, resultListener);
				}
				
				// Runs even when a request is already pending and the click sent nothing.
				SearchMapActivity.hideKeyboard(activity);
			}
			else {
				Toast.makeText(context, R.string.error_empty_fields, Toast.LENGTH_LONG).show();				
			}
			break;
		}		
	}
	
	private RequestTask.OnRequestObtainedListener resultListener = new RequestTask.OnRequestObtainedListener() {		
		@Override
		public void onRequestObtained(String result) {
			Log.e(TAG, result + " response");
			
			try {				
				JSONObject jsonObject = new JSONObject(result);
				JSONObject dataObject;
				
				// Success means error_code equals "OK" in any letter case; when error_code is
				// absent, optString gives an empty string and the error branch runs.
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					dataObject = jsonObject.optJSONObject("data");
					// The same id is stored both as the order id and as the passenger's order id.
					// If "data" is absent, optJSONObject returns null and the call throws into the
					// catch block below.
					activity.prefLoader.setOrderId(dataObject.optInt("id"));
					activity.prefLoader.setOrderIdForPassenger(dataObject.optInt("id"));
					
					// The price is read from the field again when the reply arrives, so an edit
					// made while waiting is the value that gets stored.
					activity.prefLoader.setOrderPrice(etPrice.getText().toString().trim());
					
					activity.openPassengerProgressOrder();									
				} 
				else {
					isClick = false;
					Toast.makeText(context, jsonObject.optString("error_text") + "", Toast.LENGTH_LONG).show();
					Log.e(TAG, jsonObject.optString("error_text") + "");
				}
			}
			catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				isClick = false;
				Toast.makeText(context, R.string.toast_error_connection, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private void setOrderInfo() {		
		orderId = activity.prefLoader.getOrderId();
		
		String fromPlace = activity.prefLoader.getOrderFrom();
		String toPlace = activity.prefLoader.getOrderTo();
		String description = activity.prefLoader.getOrderDescription();
		boolean checkBabySeat = activity.prefLoader.isOrderBabySeat();
		boolean checkDelivery = activity.prefLoader.isOrderDelivery();
		int carType = activity.prefLoader.getOrderCarType();
		
		int colorFrom = context.getResources().getColor(R.color.light_gray);
		
		// Only the label part is greyed. For a 4-character label the span covers indices 0 to 3,
		// and the space and the place keep the default color.
		Spannable spannable = new SpannableString(context.getString(R.string.from) + " " + fromPlace);
		spannable.setSpan(new ForegroundColorSpan(colorFrom), 0, context.getString(R.string.from).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvFrom.setText(spannable);
		
		spannable = new SpannableString(context.getString(R.string.to) + " " + toPlace);
		spannable.setSpan(new ForegroundColorSpan(colorFrom), 0, context.getString(R.string.to).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvTo.setText(spannable);	
		
		// The text shows only the label; the car type itself is shown by the image.
		String carTypeStr = context.getString(R.string.car_type) + " ";		
		// Types 1 to 3 each pick their own image, and any other value shows the type 1 image.
		switch (carType) {
		case 1:
			ivCarType.setImageResource(R.drawable.type_car_1_small);
			break;
			
		case 2:
			ivCarType.setImageResource(R.drawable.type_car_2_small);
			break;
			
		case 3:
			ivCarType.setImageResource(R.drawable.type_car_3_small);
			break;

		default:
			ivCarType.setImageResource(R.drawable.type_car_1_small);
			break;
		}
		spannable = new SpannableString(carTypeStr);
		spannable.setSpan(new ForegroundColorSpan(colorFrom), 0, context.getString(R.string.car_type).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvCarType.setText(spannable);
		
		spannable = new SpannableString(context.getString(R.string.note) + " " + description);
		spannable.setSpan(new ForegroundColorSpan(colorFrom), 0, context.getString(R.string.note).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvNote.setText(spannable);
		
		String phone = activity.prefLoader.getOrderPhone();
		spannable = new SpannableString(context.getString(R.string.tel) + " " + phone);
		spannable.setSpan(new ForegroundColorSpan(colorFrom), 0, context.getString(R.string.tel).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvPhone.setText(spannable);	
		
		// INVISIBLE keeps the view's space in the layout, so the rows around it do not shift.
		if (checkBabySeat) {
			tvBabySeat.setVisibility(View.VISIBLE);
		}
		else {
			tvBabySeat.setVisibility(View.INVISIBLE);
		} 

		if (checkDelivery) { 
			tvDelivery.setVisibility(View.VISIBLE);
		} 
		else {
			tvDelivery.setVisibility(View.INVISIBLE);
		}
	}
}
