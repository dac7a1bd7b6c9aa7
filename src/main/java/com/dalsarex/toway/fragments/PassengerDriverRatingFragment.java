/*
 * Shows the finished order's driver (avatar, name, car and colour) and sends the passenger's star
 * rating. onCreateView finds the fragment's own container by its id. While the fragment is
 * resumed, the container is stretched to full height and activity.isRatingOn is set; onPause
 * restores wrap-content height and clears the flag. Pressing the rate button sends userRating for
 * the order's driver, and any reply returns the activity to passenger mode.
 */
package com.dalsarex.toway.fragments;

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
import com.dalsarex.toway.tasks.RequestTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class PassengerDriverRatingFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG  = PassengerDriverRatingFragment.class.getSimpleName();
	
	SearchMapActivity activity;
	RatingBar rbDriver;
	ImageView ivAvatar;
	TextView tvName, tvCarMarkModel, tvCarColor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_passenger_driver_rating, container, false);
		
		setHasOptionsMenu(true);
		// Finds, in the activity's layout, the view whose id equals this fragment's id. onResume
		// and onPause cast that view's layout params to RelativeLayout.LayoutParams, so its parent
		// must be a RelativeLayout.
		this.container = (ViewGroup) getActivity().findViewById(getId());
		initUi(rootView);
		initGlobal();
		return rootView;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	
    	activity.isRatingOn = true;
    	
    	// Full height while rating is shown; onPause reverts to WRAP_CONTENT.
    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		container.setLayoutParams(params);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	activity.isRatingOn = false;
    	
    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(params);
    }
	
	public void initUi(View v){
		rbDriver = (RatingBar)v.findViewById(R.id.rbDriverShow);
		ivAvatar = (ImageView)v.findViewById(R.id.ivAvatar);
		tvName = (TextView)v.findViewById(R.id.tvName);
		tvCarMarkModel = (TextView)v.findViewById(R.id.tvCarMarkModel);
		tvCarColor = (TextView)v.findViewById(R.id.tvCarColor);
		v.findViewById(R.id.buttonRate).setOnClickListener(this);
	}
	
	public void initGlobal(){
		// Set here rather than in initUi; the image, text and setAvatarSize calls below all depend
		// on it.
		activity = (SearchMapActivity)getActivity();
		
		// Any failure to start the avatar load is only printed, so the name and car fields are
		// still filled.
		try {
			activity.imageLoader.displayImage(getString(R.string.server_name) +
													activity.prefLoader.getDriverOrderPhoto(), ivAvatar, activity.imageOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		tvName.setText(activity.prefLoader.getDriverOrderName());
		tvCarMarkModel.setText(activity.prefLoader.getOrderCarMark() + " " + activity.prefLoader.getOrderCarModel());
		// The car colour is combined with the "color" label string through setPrefixEditText.
		tvCarColor.setText(setPrefixEditText(getString(R.string.color), activity.prefLoader.getOrderCarColor()));
		
		setAvatarSize();
	}
	
	public void setAvatarSize(){
		// Square avatar one third of the display width, for example 720 / 3 = 240 px.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(activity.prefLoader.getDisplayWidth() / 3, activity.prefLoader.getDisplayWidth() / 3);
		llParams.gravity = Gravity.CENTER;
		ivAvatar.setLayoutParams(llParams);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonRate:
				// The reply's content is ignored: any response delivered to the listener sends the
				// activity back to passenger mode.
				activity.baseRequests.userRating(activity.prefLoader.getOrderDriverId(), rbDriver.getRating(),
					new RequestTask.OnRequestObtainedListener() {

						@Override
						public void onRequestObtained(String response) {
							activity.initAsPassenger();
						}
					});
				break;
				
			default:
				break;
		}
	}
}
