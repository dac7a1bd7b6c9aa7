/*
 * Drives the passenger's order form and waiting screen against the test server. It checks the
 * created order through a nearby driver's list of open orders. The second test stops and restarts
 * the server to check that ordering and cancelling still work after a failed request.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.PassengerPlaceOrderFragment;
import com.dalsarex.toway.fragments.PassengerProgressOrderFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The order form creates the order on the server; the waiting screen shows it and cancels it. */
public class PlaceOrderTest extends PassengerTest {

	/**
	 * An empty submit must only toast and create nothing; a filled form must create an order whose
	 * id the app stores.
	 */
	@Test
	public void filledFormCreatesTheOrderWhichTheWaitingScreenShowsAndCancels() throws Exception {
		Peer driver = driver("+79000000701", "{name:'Пётр'}", 55.81, 37.51);
		signInAt("+79000000700", 55.8, 37.5);
		in(waitBottom(FindNearestCarFragment.class), R.id.buttonPlaceOrder).performClick();
		Fragment form = waitBottom(PassengerPlaceOrderFragment.class);

		in(form, R.id.buttonOrder).performClick();
		// Gives the toast time to appear before it is read.
		host.settle(500);
		assertEquals(host.app.getString(R.string.error_empty_fields), Host.lastToast());
		assertEquals("[]", orders(driver).toString());

		((TextView) in(form, R.id.etFrom)).setText("Ленина, 1");
		((TextView) in(form, R.id.etTo)).setText("Мира, 5");
		((TextView) in(form, R.id.etPrice)).setText("350");
		((TextView) in(form, R.id.etNote)).setText("с собакой");
		((TextView) in(form, R.id.etPhone)).setText("+79001234567");
		// Minibus is car type 2, which the order must carry and the waiting screen must name with
		// car_type2.
		in(form, R.id.rbMinibus).performClick();
		in(form, R.id.cbBabySeat).performClick();
		in(form, R.id.cbDeliveryOfProducts).performClick();
		in(form, R.id.buttonOrder).performClick();
		Fragment waiting = waitBottom(PassengerProgressOrderFragment.class);

		JSONObject order = orders(driver).getJSONObject(0);
		assertEquals(map.prefLoader.getOrderId(), order.getInt("id"));
		assertEquals("Ленина, 1|Мира, 5|350|с собакой|2|true|true|+79001234567", order.getString("from_place") + "|"
				+ order.getString("to_place") + "|" + order.getString("price") + "|" + order.getString("description") + "|"
				+ order.getInt("car_type") + "|" + order.getBoolean("baby_seat") + "|" + order.getBoolean("delivery") + "|"
				+ order.getString("phone"));
		// The owner's position arrives after creation; 55.8 is the latitude signInAt placed the
		// passenger at, matched within 1e-4.
		host.waitFor("the position the service sends", () -> Math.abs(orders(driver).getJSONObject(0).getJSONObject("owner")
				.getDouble("lat") - 55.8) < 1e-4);
		assertEquals("Откуда: Ленина, 1", text(waiting, R.id.etFrom));
		assertEquals("Куда: Мира, 5", text(waiting, R.id.etTo));
		assertEquals("Цена: 350", text(waiting, R.id.etPrice));
		assertEquals("Тип авто: " + host.app.getString(R.string.car_type2), text(waiting, R.id.etCarType));
		assertEquals("Тел.: +79001234567", text(waiting, R.id.etPhone));
		assertTrue(((CompoundButton) in(waiting, R.id.cbBabySeat)).isChecked());

		int id = map.prefLoader.getOrderId();
		in(waiting, R.id.buttonCancelOrder).performClick();
		waitBottom(FindNearestCarFragment.class);
		// The server must hold state 0 right after cancelling. The stored order id turns -1 only
		// once the service reacts, hence the wait.
		assertEquals(0, order(id).getInt("state"));
		host.waitFor("the service to let the order go", () -> map.prefLoader.getOrderId() == -1);
	}

	/** Open orders a driver sees. */
	private JSONArray orders(Peer driver) throws Exception {
		// The open orders come as a JSON array string inside data; 999 is the widest fixed radius.
		return new JSONArray(driver.wamp(R.string.ws_get_orders, new JSONObject().put("radius", 999)).getString("data"));
	}

	@Test
	public void orderAndCancelWorkAgainAfterAFailedRequest() throws Exception {
		signInAt("+79000000710", 55.8, 37.5);
		in(waitBottom(FindNearestCarFragment.class), R.id.buttonPlaceOrder).performClick();
		Fragment form = waitBottom(PassengerPlaceOrderFragment.class);
		((TextView) in(form, R.id.etFrom)).setText("Ленина, 1");
		((TextView) in(form, R.id.etTo)).setText("Мира, 5");
		((TextView) in(form, R.id.etPrice)).setText("350");
		server().stop(); // the network is down
		in(form, R.id.buttonOrder).performClick();
		// Lets the failing request finish so its toast is set.
		host.finishRequests();
		assertEquals(host.app.getString(R.string.toast_error_connection), Host.lastToast());
		server().start();
		in(form, R.id.buttonOrder).performClick();
		Fragment waiting = waitBottom(PassengerProgressOrderFragment.class);

		// A cancel that fails while the server is down must leave the waiting screen ready for a
		// second try.
		server().stop();
		in(waiting, R.id.buttonCancelOrder).performClick();
		host.finishRequests();
		server().start();
		in(waiting, R.id.buttonCancelOrder).performClick();
		waitBottom(FindNearestCarFragment.class);
	}
}
