package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J1: the launcher checks Play services and goes on to the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class CheckServicesActivityTest {

	@After
	public void servicesBack() {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}

	@Test
	public void availableServicesOpenSplash() {
		CheckServicesActivity activity = Robolectric.buildActivity(CheckServicesActivity.class).setup().get();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashscreenActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void errorShowsDialogAndCheckButtonThatGoesOnOnceAvailable() {
		GooglePlayServicesUtil.setAvailability(2);
		ActivityController<CheckServicesActivity> controller = Robolectric.buildActivity(CheckServicesActivity.class).setup();
		CheckServicesActivity activity = controller.get();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View buttonCheck = activity.findViewById(R.id.buttonCheck);
		assertEquals(View.VISIBLE, buttonCheck.getVisibility());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		dialog.dismiss();
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		buttonCheck.performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashscreenActivity.class.getName(), next.getComponent().getClassName());
	}
}
