/*
 * Shows a detail card for the driver behind one map marker, filled from the MarkerItem passed as
 * the "data" argument, and lets the user dial that driver or go back. onCreateView inflates the
 * layout, binds the views in initUi, then fills them in initGlobal. initGlobal needs the host to
 * be a SearchMapActivity, whose image loader and prefLoader it uses. onResume stretches the
 * hosting container to full height and onPause returns it to wrap content. onClick reads the phone
 * number that initGlobal stored.
 */
package com.dalsarex.toway.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prinorix.supportlibrarybyleol.views.RatingBar;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.adapters.MarkerItem;
import com.dalsarex.toway.views.RoundedImageView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class PassengerLookMoreFragment extends BaseFragment implements View.OnClickListener {	
	SearchMapActivity activity;
	
	RatingBar rbDriver;
	
	RoundedImageView ivAvatar;
	TextView tvName, tvCarMarkModel, tvCarColor, tvMinPrice, tvVerified, tvCarNumber, tvCarRegion; 
	ImageView ivBabySeat, ivDelivery;

	String phoneString = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_passenger_look_more, container, false);
		
		setHasOptionsMenu(true);
		// The container is found by this fragment's id in the activity; onResume and onPause cast
		// its layout params to RelativeLayout.LayoutParams, so its parent must be a
		// RelativeLayout.
		this.container = (ViewGroup) getActivity().findViewById(getId());
		
		// initUi must run before initGlobal, because initGlobal writes into the views that initUi
		// binds.
		initUi(rootView);
		initGlobal();
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		
		// While this card is active its container fills the parent's height; onPause undoes this.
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
		
		Button buttonCall = (Button) v.findViewById(R.id.buttonCall);
		buttonCall.setOnClickListener(this);
		Button buttonLookMore = (Button) v.findViewById(R.id.buttonLookMore);
		buttonLookMore.setOnClickListener(this);	
	}
	
	public void initGlobal() {
		activity = (SearchMapActivity) getActivity();
		
		MarkerItem markerItem = getArguments().getParcelable("data");					
		
		try {
			// The URL is the server_name string followed by the photo path; any exception is only
			// printed, so a failed load leaves the avatar unchanged.
			activity.imageLoader.displayImage(getString(R.string.server_name) + markerItem.getPhoto(), ivAvatar, activity.imageOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The average rating is the sum divided by the count; skipping a zero count avoids
		// dividing by zero and leaves the bar at its layout default.
		if(markerItem.getRatingCount() != 0) {			
			rbDriver.setRating(markerItem.getRatingSum()/markerItem.getRatingCount());
		}
		
		tvName.setText(markerItem.getName());		
		tvCarMarkModel.setText(markerItem.getCarMark() + " " + markerItem.getCarModel());
		tvCarColor.setText(setPrefixEditText(getString(R.string.color), markerItem.getCarColor()));
		tvMinPrice.setText(setPrefixEditText(getString(R.string.min_price_short), markerItem.getMinPrice()));
		if(markerItem.isVerified()) {
			tvVerified.setText(setPrefixEditText(getString(R.string.passport), getString(R.string.is_verified)));
		}
		else {
			tvVerified.setText(setPrefixEditText(getString(R.string.passport), getString(R.string.is_not_verified)));
		}
		
		if(markerItem.isBabySeat() == true) {
			ivBabySeat.setVisibility(View.VISIBLE);
		}
		else {
			ivBabySeat.setVisibility(View.GONE);
		}
		
		if(markerItem.isDelivery() == true) {
			ivDelivery.setVisibility(View.VISIBLE);
		}
		else {
			ivDelivery.setVisibility(View.GONE);
		}
		
		// With an empty car number the field shows ten spaces instead of nothing.
		String carNumber = "          ";
		if(markerItem.getCarNumber().length() != 0) {
			carNumber = markerItem.getCarNumber();
		}
		tvCarNumber.setText(carNumber);
		
		String carRegion = "";
		// A region of -1 leaves the text empty; a single digit gets a leading zero, so 7 becomes
		// "07" while 77 stays "77".
		if(markerItem.getCarRegion() != -1) {
			carRegion += markerItem.getCarRegion();
		}
		if(carRegion.length() == 1) {
			carRegion = "0" + carRegion;
		}
		tvCarRegion.setText(carRegion);
		
		phoneString = markerItem.getPhone();
		
		// Brackets and dashes become spaces, so "(123)456-7890" turns into " 123 456 7890" before
		// it is put in the tel: URI.
		phoneString = phoneString.replaceAll("\\(", " ");
		phoneString = phoneString.replaceAll("\\)", " ");
		phoneString = phoneString.replaceAll("-", " ");
		
		setAvatarSize();
	}
	
	public void setAvatarSize() {
		// The avatar is a square one third of the display width, e.g. 360 by 360 on a display 1080
		// wide.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(activity.prefLoader
				.getDisplayWidth() / 3, activity.prefLoader.getDisplayWidth() / 3);
		llParams.gravity = Gravity.CENTER;
		ivAvatar.setLayoutParams(llParams);		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonCall:
			String requestString = "tel:" +  phoneString;
			// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
			// to the user.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(requestString));	    						
			activity.startActivity(intent);				
			break;
			
		case R.id.buttonLookMore:
			// Back navigation is handed to the activity, which is what closes this card.
			activity.onBackPressed();
			break;
		}
	}
}
