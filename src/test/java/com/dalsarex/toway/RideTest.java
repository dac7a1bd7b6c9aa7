/*
 * Tests the ride phase on top of PassengerTest's helpers: a driver peer and a signed-in passenger
 * are brought to the ride screen by ride(). Each test then finishes the ride, has one side cancel
 * it, or rates the driver. The server's view of the order is checked through its numeric state,
 * and the app's view through prefLoader's order id and the history table. rate() is shared by both
 * rating tests and returns the driver's server rating as sum/count.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.dalsarex.toway.dialogs.InfoDialogFragment;
import com.dalsarex.toway.dialogs.YesNoDialogFragment;
import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.PassengerCarriageFragment;
import com.dalsarex.toway.fragments.PassengerDriverRatingFragment;
import com.dalsarex.toway.fragments.PassengerProgressOrderFragment;
import com.google.android.gms.maps.model.Marker;
import com.prinorix.supportlibrarybyleol.views.RatingBar;

import org.json.JSONObject;
import org.junit.Test;

/** The ride with the chosen driver, its end and the rating; a cancel by either side during the ride. */
public class RideTest extends PassengerTest {

	/**
	 * A car is at the point when a marker with the car_2_on_map icon lies within 1e-4 degrees of
	 * it in both latitude and longitude; a marker at 56.30504 matches 56.305, since the difference
	 * is 0.00004.
	 */
	private boolean carAt(double lat, double lon) {
		for (Marker marker : googleMap().getMarkers()) {
			if (marker.getIcon().getResourceId() == R.drawable.car_2_on_map && Math.abs(marker.getPosition().latitude - lat) < 1e-4
					&& Math.abs(marker.getPosition().longitude - lon) < 1e-4) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void executedClosesTheOrderSavesHistoryAndTheStarsRateTheDriver() throws Exception {
		// The last two arguments are the driver's starting position, and the profile fields are
		// the ones the ride screen shows back.
		Peer petr = driver("+79000001001", "{name:'Пётр',car_name:'Форд',car_model:'Транзит',car_color:'белый',car_num:'к001кк',"
				+ "car_reg:50,car_type:2}", 56.3, 44.0);
		signInAt("+79000001000", 56.31, 44.01);
		PassengerCarriageFragment ride = ride(petr);
		int id = map.prefLoader.getOrderId();
		// Joining the six texts with | checks them in one assertion; the price 300 and the
		// addresses in the history row are not set in this test, so they come from the order that
		// ride() places.
		assertEquals("Пётр|Форд Транзит|белый|к001кк|50|300", text(ride, R.id.tvName) + "|" + text(ride, R.id.tvCarMarkModel) + "|"
				+ text(ride, R.id.tvCarColor) + "|" + text(ride, R.id.tvCarNumber) + "|" + text(ride, R.id.tvCarRegion) + "|"
				+ text(ride, R.id.tvPrice));
		petr.setPlace(56.305, 44.005);
		// Moving the driver on the server must move the car marker, so the test waits for a marker
		// at the new point.
		host.waitFor("the car moving on the map", () -> carAt(56.305, 44.005));
		String time = text(ride, R.id.tvTime);
		// The pattern admits a ride clock under ten minutes, and the next wait proves that it
		// keeps ticking.
		assertTrue(time, time.matches("00:0\\d:\\d\\d"));
		host.waitFor("the time going on", () -> !text(ride, R.id.tvTime).equals(time));

		View executed = in(ride, R.id.buttonExecutedOrder);
		// This uses a longer timeout because the ride screen enables executed only after a delay.
		host.waitFor("executed enabled", 30000, () -> executed.isEnabled());
		executed.performClick();
		Fragment rating = waitBottom(PassengerDriverRatingFragment.class);
		// The server marks the order state 9 after executed; a driver cancel leaves state 1 and a
		// passenger cancel leaves state 0, as the tests below check.
		assertEquals(9, order(id).getInt("state"));
		// An order id of -1 means the app holds no current order; the test waits for it before
		// reading history, so the row is there.
		host.waitFor("the history row", () -> map.prefLoader.getOrderId() == -1);
		Cursor history = map.dbHelper.getHistory();
		assertTrue(history.moveToLast());
		// Columns 1 to 5 and 7 are compared, and column 6 is left out.
		assertEquals("Пётр|+79000001001|Ленина, 1|Мира, 5|300|" + id, history.getString(1) + "|" + history.getString(2) + "|"
				+ history.getString(3) + "|" + history.getString(4) + "|" + history.getString(5) + "|" + history.getString(7));
		history.close();

		assertEquals("Пётр", text(rating, R.id.tvName));
		View fourth = ((RatingBar) in(rating, R.id.rbDriverShow)).getChildAt(3);
		// Child 3 is the fourth star, and the tap lands one pixel right of its centre, so the
		// server records a sum of 4 from 1 rating.
		assertEquals("4/1", rate(rating, petr, (fourth.getLeft() + fourth.getRight()) / 2f + 1));
	}

	@Test
	public void driverCancellingTheRideBringsTheWarningAndTheWaitingBack() throws Exception {
		Peer petr = driver("+79000001011", "{name:'Пётр'}", 56.3, 44.0);
		signInAt("+79000001010", 56.3, 44.0);
		ride(petr);
		int id = map.prefLoader.getOrderId();
		// The driver cancels through the API with the order id as the request argument.
		petr.request("PUT", R.string.request_order_cancel, null, id);

		assertEquals(host.app.getString(R.string.order_canceled_by_driver), waitDialog(InfoDialogFragment.class));
		waitBottom(PassengerProgressOrderFragment.class);
		// After a driver cancel the passenger keeps the same order and goes back to waiting for a
		// driver.
		assertEquals(id, map.prefLoader.getOrderId());
		assertEquals(1, order(id).getInt("state"));
	}

	@Test
	public void passengerCancellingTheRideCancelsTheOrderAndResets() throws Exception {
		Peer petr = driver("+79000001021", "{name:'Пётр'}", 56.3, 44.0);
		signInAt("+79000001020", 56.3, 44.0);
		ride(petr);
		int id = map.prefLoader.getOrderId();
		in(bottom(), R.id.buttonRefuseOrder).performClick();
		assertEquals(host.app.getString(R.string.title_cancel_order), waitDialog(YesNoDialogFragment.class));
		confirm(YesNoDialogFragment.class);

		assertEquals(host.app.getString(R.string.order_canceled), waitDialog(InfoDialogFragment.class));
		waitBottom(FindNearestCarFragment.class);
		assertEquals(0, order(id).getInt("state"));
		assertEquals(-1, map.prefLoader.getOrderId());
	}

	@Test
	public void leavingTheRideBeforeExecutedUnblocksKeepsTheAppRunning() throws Exception {
		Peer petr = driver("+79000001031", "{name:'Пётр'}", 56.3, 44.0);
		signInAt("+79000001030", 56.3, 44.0);
		ride(petr);
		in(bottom(), R.id.buttonRefuseOrder).performClick();
		confirm(YesNoDialogFragment.class);
		waitBottom(FindNearestCarFragment.class);
		// Running past the delayed enable after the ride screen has gone shows that the pending
		// step does not break the app; the test passes if nothing throws.
		host.settle(10000); // past the 10 s after which the ride screen enables "executed"
	}

	@Test
	public void touchLeftOfTheFirstStarRatesOneStar() throws Exception {
		Peer petr = driver("+79000001041", "{name:'Пётр'}", 56.3, 44.0);
		signInAt("+79000001040", 56.3, 44.0);
		ride(petr);
		petr.request("PUT", R.string.request_order_close, null, map.prefLoader.getOrderId());
		Fragment rating = waitBottom(PassengerDriverRatingFragment.class);
		View fourth = ((RatingBar) in(rating, R.id.rbDriverShow)).getChildAt(3);
		// Two taps are made: the fourth star, then x = 1 at the left edge; the last tap decides,
		// so the sum is 1 from 1 rating.
		assertEquals("1/1", rate(rating, petr, (fourth.getLeft() + fourth.getRight()) / 2f + 1, 1)); // four stars, then the left edge
	}

	/** Taps the stars at these x positions and rates: the driver's rating on the server, as sum/count. */
	private String rate(Fragment rating, Peer driver, float... xs) throws Exception {
		RatingBar stars = (RatingBar) in(rating, R.id.rbDriverShow);
		for (float x : xs) {
			long now = SystemClock.uptimeMillis();
			stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
			stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
		}
		in(rating, R.id.buttonRate).performClick();
		waitBottom(FindNearestCarFragment.class);
		JSONObject profile = passenger.request("GET", R.string.request_user, null, driver.id).getJSONObject("data");
		return profile.getInt("rating_sum") + "/" + profile.getInt("rating_count");
	}
}
