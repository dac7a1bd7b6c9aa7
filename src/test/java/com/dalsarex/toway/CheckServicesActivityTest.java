/*
 * Runs the launcher under Robolectric without the server. With Play services available, it opens
 * the splash screen and finishes itself. With an error code, it stays on top, shows the error
 * dialog fragment and makes the check button visible. A click on that button after availability
 * returns moves on to the splash screen.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher checks Play services and goes on to the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class CheckServicesActivityTest {

	private final Host host = new Host();

	@After
	public void servicesBack() {
		// Availability is static, so it is reset after every test, even one that failed midway,
		// before the next test launches.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		host.shutdown();
	}

	@Test
	public void availableServicesOpenSplash() {
		host.launch(CheckServicesActivity.class);
		assertTrue(host.top() instanceof SplashscreenActivity);

		host.top().finish();
		host.settle(0);
		assertNull(host.top()); // the launcher has finished
	}

	@Test
	public void errorShowsDialogAndCheckButtonThatGoesOnOnceAvailable() {
		// Any value other than ConnectionResult.SUCCESS takes the launcher's error branch.
		GooglePlayServicesUtil.setAvailability(2);
		FragmentActivity launcher = (FragmentActivity) host.launch(CheckServicesActivity.class);

		DialogFragment error = (DialogFragment) launcher.getSupportFragmentManager().findFragmentByTag("errordialog");
		assertTrue(error instanceof CheckServicesActivity.ErrorDialogFragment && error.getDialog().isShowing());
		View buttonCheck = launcher.findViewById(R.id.buttonCheck);
		assertEquals(View.VISIBLE, buttonCheck.getVisibility());
		assertTrue(host.top() == launcher);

		// The dialog goes away and availability returns to SUCCESS before the click, because the
		// click is expected to check availability again.
		error.dismiss();
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		buttonCheck.performClick();
		host.settle(0);
		assertTrue(host.top() instanceof SplashscreenActivity);
	}
}
