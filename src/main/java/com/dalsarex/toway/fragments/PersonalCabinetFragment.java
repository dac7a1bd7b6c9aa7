/*
 * Shows a personal cabinet that swaps a child container between a profile fragment and a history
 * fragment when either title tab is tapped, and highlights the chosen tab. The isProfileActive
 * field records which tab is shown. The host activity's isProfileCreated flag gates each tab
 * switch, and every switch clears that flag. The back control detaches the tab listeners and
 * notifies the PersonalCabinetListener. openCabinet reattaches the listeners and reloads the last
 * active tab. Activity results are passed on to the live child fragments.
 */
package com.dalsarex.toway.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.app.TowayApp;

import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.TextView;

public class PersonalCabinetFragment extends BaseFragment implements View.OnClickListener {

	SearchMapActivity activity;
	HistoryFragment historyFragment;
	ProfileFragment profileFragment;
	
	FrameLayout flBack;
	
	TextView tvHistory;
	TextView tvProfile;
	
	/**
	 * Starts true, so the first openCabinet call shows the profile tab.
	 */
	boolean isProfileActive = true;
	
	/**
	 * setListener must be called before the back control is tapped, because onClick calls this
	 * listener without a null check.
	 */
	PersonalCabinetListener mListener;

	FragmentTransaction fTrans;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_presonal_cabinet,
				container, false);

		// The host must be a SearchMapActivity, since onClick reads and clears its
		// isProfileCreated flag.
		activity = (SearchMapActivity) getActivity();
		
		setHasOptionsMenu(true);
		
		initUi(rootView);

		return rootView;
	}

	public void initUi(View v){

		tvHistory = (TextView) v.findViewById(R.id.tvTitleHistory);
		tvProfile = (TextView) v.findViewById(R.id.tvTitleProfile);
		
		flBack = (FrameLayout) v.findViewById(R.id.flBack);
		
		tvHistory.setOnClickListener(this);
		tvProfile.setOnClickListener(this);
		
		flBack.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvTitleHistory:
			// Switches only away from the profile tab, and only while the activity flag is set;
			// tapping the tab that is already selected does nothing, and clearing the flag blocks
			// further switches until it is set true again.
			if(activity.isProfileCreated && isProfileActive){
				activity.isProfileCreated = false;
				fTrans = getChildFragmentManager().beginTransaction();
				fTrans.replace(R.id.containerCabinet, new HistoryFragment()).commit();
				isProfileActive = !isProfileActive;
				
				TowayApp.setBackground(tvHistory, getResources().getDrawable(R.drawable.bg_title_red));
				TowayApp.setBackground(tvProfile, getResources().getDrawable(android.R.color.transparent));
			}
			break;
		case R.id.tvTitleProfile:
			if(activity.isProfileCreated && !isProfileActive){
				activity.isProfileCreated = false;
				fTrans = getChildFragmentManager().beginTransaction();
				fTrans.replace(R.id.containerCabinet, new ProfileFragment()).commit();
				isProfileActive = !isProfileActive;
				
				TowayApp.setBackground(tvProfile, getResources().getDrawable(R.drawable.bg_title_red));
				TowayApp.setBackground(tvHistory, getResources().getDrawable(android.R.color.transparent));
			}
			break;

		case R.id.flBack:
			// Tabs ignore taps while the cabinet is closed; openCabinet restores their listeners.
			tvHistory.setOnClickListener(null);
			tvProfile.setOnClickListener(null);
			
			mListener.onCloseCabinet();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Loads a new instance of whichever tab isProfileActive names, without checking
	 * isProfileCreated, so reopening keeps the last selected tab.
	 */
	public void openCabinet(){
		tvHistory.setOnClickListener(this);
		tvProfile.setOnClickListener(this);
		
		if(isProfileActive){
			fTrans = getChildFragmentManager().beginTransaction();
			fTrans.replace(R.id.containerCabinet, new ProfileFragment()).commit();
			
			TowayApp.setBackground(tvProfile, getResources().getDrawable(R.drawable.bg_title_red));
			TowayApp.setBackground(tvHistory, getResources().getDrawable(android.R.color.transparent));
		}else {
			fTrans = getChildFragmentManager().beginTransaction();
			fTrans.replace(R.id.containerCabinet, new HistoryFragment()).commit();
			
			TowayApp.setBackground(tvHistory, getResources().getDrawable(R.drawable.bg_title_red));
			TowayApp.setBackground(tvProfile, getResources().getDrawable(android.R.color.transparent));
		}

	}
	
	public interface PersonalCabinetListener{
		public void onCloseCabinet();
	}
	
	public void setListener(PersonalCabinetListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, nested fragments would not receive results for requests they
		// started.
		callOnActivityResultOnChildFragments(this, requestCode, resultCode, data);
	}
	
	/**
	 * Gives each child that is non-null, attached and not being removed the same request code,
	 * result code and intent; a null manager or fragment list makes it return without doing
	 * anything.
	 */
	public static void callOnActivityResultOnChildFragments(Fragment parent,
			int requestCode, int resultCode, Intent data) {
		FragmentManager fragmentManager = parent.getChildFragmentManager();
		if (fragmentManager == null) {
			return;
		}
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments == null) {
			return;
		}
		for (Fragment fragment : fragments) {
			if (fragment != null && !fragment.isDetached()
					&& !fragment.isRemoving()) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
}
