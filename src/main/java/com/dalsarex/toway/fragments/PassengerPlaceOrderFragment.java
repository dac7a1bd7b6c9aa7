/*
 * Collects a new order from the passenger's form, saves it in the activity's prefLoader and sends
 * it through BaseRequests.createOrder. onCreateView binds the views in initUi and then calls
 * initGlobal, which sets field prefixes and resets the car type, so initUi must run first. Clicks
 * on the radio buttons set the static carType that the order click later reads. isClick is set by
 * the order click and cleared only when validation fails or resultListener sees a failed reply,
 * which stops duplicate requests. While the screen is resumed, the host container fills its parent
 * and llMain is visible.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;
import com.dalsarex.toway.views.ExtendedEditText;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.RadioButton;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class PassengerPlaceOrderFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = PassengerPlaceOrderFragment.class.getSimpleName();
	SearchMapActivity activity;

	BaseRequests baseRequests;
	Context context;
	
	/**
	 * 1, 2 and 3 match rbPassenger, rbMinibus and rbTruck. The field is static, so every instance
	 * shares it, and initGlobal resets it to 1.
	 */
	private static int carType = 1;

	LinearLayout llMain;
	
	ExtendedEditText etFrom, etTo, etNote, etPhone;	
	ExtendedEditText etPrice;
	
	CheckBox cbBabySeat, cbDeliveryOfProducts;
	
	RadioButton rbPassenger;
	RadioButton rbMinibus;
	RadioButton rbTruck;
	
	Button buttonOrder;
	Button buttonFindNearestCar;
	
	boolean isClick = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_passenger_place_order, container, false);
		
		context = getActivity();		
		this.container = (ViewGroup) getActivity().findViewById(getId());	
		
		initUi(rootView);
		initGlobal();
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reverses the hiding done in onPause.
		llMain.setVisibility(View.VISIBLE);
		// a recreated form shows the car type it had: send that one
		carType = rbMinibus.isChecked() ? 2 : rbTruck.isChecked() ? 3 : 1;
		
		// Full height while active, WRAP_CONTENT after onPause. The cast needs the host to sit
		// inside a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;				
		container.setLayoutParams(params);
	}
	
	@Override
	public void onPause() {
		super.onPause();	
		
		llMain.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;				
		container.setLayoutParams(params);
	}
	
	public void initUi(View v) {
		baseRequests = new BaseRequests(context);
		
		buttonFindNearestCar = (Button) v.findViewById(R.id.buttonFindNearestCar);
		buttonFindNearestCar.setOnClickListener(this);
		
		buttonOrder = (Button) v.findViewById(R.id.buttonOrder);
		buttonOrder.setOnClickListener(this);
		
		etFrom = (ExtendedEditText) v.findViewById(R.id.etFrom);
		etTo = (ExtendedEditText) v.findViewById(R.id.etTo);
		etPrice = (ExtendedEditText) v.findViewById(R.id.etPrice);
		etNote = (ExtendedEditText) v.findViewById(R.id.etNote);
		etPhone = (ExtendedEditText) v.findViewById(R.id.etPhone);
		
		cbBabySeat = (CheckBox) v.findViewById(R.id.cbBabySeat);
		cbDeliveryOfProducts = (CheckBox) v.findViewById(R.id.cbDeliveryOfProducts);
		
		rbPassenger = (RadioButton) v.findViewById(R.id.rbPassenger);
		rbPassenger.setOnClickListener(this);
		rbMinibus = (RadioButton) v.findViewById(R.id.rbMinibus);
		rbMinibus.setOnClickListener(this);
		rbTruck = (RadioButton) v.findViewById(R.id.rbTruck);
		rbTruck.setOnClickListener(this);
		
		llMain = (LinearLayout) v.findViewById(R.id.llMain);
	}
	
	public void initGlobal() {
		activity = (SearchMapActivity) getActivity();
		
		activity.correctPhone(etPhone);
		
		carType = 1;
		
		etFrom.setPrefix(activity.getString(R.string.from));
		etTo.setPrefix(activity.getString(R.string.to));
		etPrice.setPrefix(activity.getString(R.string.price));
		etNote.setPrefix(activity.getString(R.string.note));
		etPhone.setPrefix(activity.getString(R.string.tel));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {			
		case R.id.buttonOrder:
			// The flag is set before validation, so each failure path below must clear it again.
			if (!isClick) {
				isClick = true;
				
				String fromPlace = etFrom.getText().toString().trim();
				String toPlace =  etTo.getText().toString().trim();
				String price =  etPrice.getText().toString().trim();
				String description = etNote.getText().toString().trim();
				// The typed number is used only when the activity's correctPhone flag is true. An
				// empty or unused field falls back to the phone stored in prefLoader.
				String phone = "";
				if(activity.correctPhone) {
					phone = etPhone.getText().toString().trim();
				}
				if(phone.length() == 0) {
					phone = activity.prefLoader.getPhone();
				}
				
				// createOrder takes ints, so each checked box becomes 1 and an unchecked box
				// becomes 0.
				int babySeat = 0;
				if(cbBabySeat.isChecked()) {
					babySeat = 1;
				}
				
				int delivery = 0;
				if(cbDeliveryOfProducts.isChecked()) {
					delivery = 1;
				}
				
		
				// From, to and price must be non-empty after trim; the note may be empty.
				if (fromPlace.length() > 0 && toPlace.length() > 0 && price.length() > 0 && carType != 0) {
					// The order is saved before the request is sent, so it stays stored even if
					// the request fails. The new-price screen reads these same values back.
					activity.prefLoader.setOrderFrom(fromPlace);
					activity.prefLoader.setOrderTo(toPlace);
					activity.prefLoader.setOrderPrice(price);
					activity.prefLoader.setOrderDescription(description);
					activity.prefLoader.setOrderBabySeat(cbBabySeat.isChecked());
					activity.prefLoader.setOrderDelivery(cbDeliveryOfProducts.isChecked());
					activity.prefLoader.setOrderCarType(carType);
					activity.prefLoader.setOrderPhone(phone);
					
					activity.prefLoader.setCheckValues(true);
					
					baseRequests.createOrder(fromPlace, toPlace, price, description, babySeat, delivery, carType, phone, resultListener);
					
					SearchMapActivity.hideKeyboard(activity);					
				}
				else {
					// Clearing the flag lets the user fix the fields and press the button again.
					Toast.makeText(context, R.string.error_empty_fields, Toast.LENGTH_LONG).show();
					isClick = false;
				}
			}
			break;
			
		case R.id.buttonFindNearestCar:
			// Hands control to the activity without touching the form.
			activity.initGlobal();
			break;
			
		// Radio clicks only record the type; nothing is sent until the order button is pressed.
		case R.id.rbPassenger:
			carType = 1;
			break;
			
		case R.id.rbMinibus:
			carType = 2;
			break;
		
		case R.id.rbTruck:
			carType = 3;
			break;
		}
	}
	
	private RequestTask.OnRequestObtainedListener resultListener = new RequestTask.OnRequestObtainedListener() {		
		@Override
		public void onRequestObtained(String result) {
			Log.e(TAG, "answer=" + result);
			
			try {				
				JSONObject jsonObject = new JSONObject(result);
				JSONObject dataObject;
				
				// Success means error_code equals "OK" in any letter case. An absent "data" makes
				// dataObject null, and the call below then throws into the catch block.
				if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
					dataObject = jsonObject.optJSONObject("data");
					activity.prefLoader.setOrderId(dataObject.optInt("id"));
					activity.prefLoader.setOrderIdForPassenger(dataObject.optInt("id"));
					activity.openPassengerProgressOrder();									
				} 
				else {
					// Unlike success, a failed reply unlocks the order button.
					isClick = false;
					
					Toast.makeText(context, jsonObject.optString("error_text") + "", Toast.LENGTH_LONG).show();
					Log.e(TAG, jsonObject.optString("error_text") + "");
				}
			}
			catch (Exception e) {
				// Invalid JSON or any other exception shows the connection-error toast and unlocks
				// the button.
				Log.e(TAG, Log.getStackTraceString(e));
				isClick = false;
				Toast.makeText(context, R.string.toast_error_connection, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
