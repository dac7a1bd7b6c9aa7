/*
 * Activity screen that, when created, lets the base activity set itself up and then shows the
 * passenger order progress layout as its content.
 */
package com.dalsarex.toway;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalsarex.toway.fragments.PersonalCabinetFragment;

import org.holoeverywhere.widget.FrameLayout;

public class TestActivity extends BaseActivity {

	FrameLayout containerPersonalCabinet, containerExtendedInfo;

	View viewTitle;

	FragmentTransaction fTrans;

	PersonalCabinetFragment cabinetFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes after super.onCreate, so the base activity's setup runs before this layout becomes
		// the content view.
		setContentView(R.layout.fragment_passenger_progress_order);
	}

}
