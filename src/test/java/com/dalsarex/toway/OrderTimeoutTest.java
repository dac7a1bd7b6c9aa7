/*
 * Runs two server timeouts for a passenger with the order timeout cut to 8 s. When no driver
 * responds, the app drops the order and asks about a new price; a yes opens the new price page,
 * and ordering there places a fresh order with the old addresses. When a driver calls and the
 * passenger never chooses, an info dialog reports the cancel. A double tap on the new price order
 * button must still place one order.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.dalsarex.toway.dialogs.InfoDialogFragment;
import com.dalsarex.toway.dialogs.YesNoDialogFragment;
import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.PassengerCallingDriversFragment;
import com.dalsarex.toway.fragments.PassengerNewPriceFragment;
import com.dalsarex.toway.fragments.PassengerProgressOrderFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The server's timeouts: nobody responded (a new price) and task 28 (the passenger did not choose). */
public class OrderTimeoutTest extends PassengerTest {

	@Override
	protected long orderTimeout() {
		// Milliseconds; short enough that each timeout here fires while the test waits.
		return 8000;
	}

	@Test
	public void nobodyRespondingBringsTheNewPriceWhichOrdersAgain() throws Exception {
		Peer driver = driver("+79000000901", "{name:'Пётр'}", 43.1, 131.9);
		signInAt("+79000000900", 43.1, 131.9);
		int first = placeOrder("Ленина, 1", "Мира, 5", "300");

		// The question comes with the order already dropped: no order id, and the map back on the
		// find car page.
		assertEquals(host.app.getString(R.string.title_new_price_dialog), waitDialog(YesNoDialogFragment.class));
		assertEquals(-1, map.prefLoader.getOrderId());
		waitBottom(FindNearestCarFragment.class);
		confirm(YesNoDialogFragment.class);
		Fragment newPrice = waitBottom(PassengerNewPriceFragment.class);
		assertEquals("Откуда: Ленина, 1", text(newPrice, R.id.tvFrom));
		((TextView) in(newPrice, R.id.etNewPrice)).setText("450");
		in(newPrice, R.id.buttonOrder).performClick();

		Fragment waiting = waitBottom(PassengerProgressOrderFragment.class);
		assertEquals("Цена: 450", text(waiting, R.id.etPrice));
		// A radius of 999 lets the driver see every open order: exactly one, the new one, at 450
		// with the old addresses.
		JSONArray open = new JSONArray(driver.wamp(R.string.ws_get_orders, new JSONObject().put("radius", 999)).getString("data"));
		assertEquals(1, open.length());
		assertEquals(map.prefLoader.getOrderId(), open.getJSONObject(0).getInt("id"));
		assertEquals("Ленина, 1 Мира, 5 450", open.getJSONObject(0).getString("from_place") + " "
				+ open.getJSONObject(0).getString("to_place") + " " + open.getJSONObject(0).getString("price"));
		// The first order is closed on the server.
		assertEquals(true, order(first).getBoolean("close"));
	}

	@Test
	public void noChoiceBeforeTheTimeoutCancelsWithAWarning() throws Exception {
		Peer driver = driver("+79000000911", "{name:'Пётр'}", 43.1, 131.9);
		signInAt("+79000000910", 43.1, 131.9);
		int id = placeOrder("Ленина, 1", "Мира, 5", "300");
		// The driver calls, so the passenger's screen lists callers; no choice follows.
		driver.request("PUT", R.string.request_order_call, null, id);
		waitBottom(PassengerCallingDriversFragment.class);

		assertEquals(host.app.getString(R.string.order_canceled), waitDialog(InfoDialogFragment.class));
		waitBottom(FindNearestCarFragment.class);
		assertEquals(-1, map.prefLoader.getOrderId());
	}

	@Test
	public void newPriceTappedTwiceOrdersOnce() throws Exception {
		signInAt("+79000000920", 43.1, 131.9);
		int first = placeOrder("Ленина, 1", "Мира, 5", "300");
		waitDialog(YesNoDialogFragment.class);
		waitBottom(FindNearestCarFragment.class);
		confirm(YesNoDialogFragment.class);
		Fragment newPrice = waitBottom(PassengerNewPriceFragment.class);
		((TextView) in(newPrice, R.id.etNewPrice)).setText("450");
		in(newPrice, R.id.buttonOrder).performClick();
		// A second tap straight after the first, before any answer arrives.
		in(newPrice, R.id.buttonOrder).performClick();
		waitBottom(PassengerProgressOrderFragment.class);
		// Waits until no AsyncTask pool thread is busy, so a second order request would have
		// reached the server.
		host.finishRequests();
		// The held order is the next id after the first, and it is still in state 1, not closed by
		// a later order.
		assertEquals(first + 1, map.prefLoader.getOrderId());
		assertEquals(1, order(first + 1).getInt("state")); // not replaced by a second order
	}
}
