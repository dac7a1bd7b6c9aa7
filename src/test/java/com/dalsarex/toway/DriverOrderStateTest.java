/*
 * The driver takes orders from a single passenger, and her side changes the order on the server.
 * The driver app's state service carries each change back: choosing another driver, an error
 * before or after her confirmation, or a cancel from the driver's second session. Each case must
 * end on the list, with or without the canceled warning. The second test also sends the INIT
 * broadcast directly. It expects a new execution fragment for the same order, with the executed
 * button still enabled.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dalsarex.toway.fragments.DriverCarriageFragment;

import org.junit.Test;

/** For a driver: what the order state service reports of the passenger's side leads to its screen. */
public class DriverOrderStateTest extends DriverAppTest {

	@Test
	public void passengerChoosingAnotherOrCancellingBringsTheListBack() throws Exception {
		Peer driver = driver("+79000000701", "Пётр");
		Peer oleg = driver("+79000000702", "Олег");
		Peer anna = passenger("+79000000703", "Анна", 55.76, 37.62);
		int first = order(anna, "Тверская 1", "");
		// Oleg calls the first order before the driver signs in, so Anna has a rival to choose
		// instead.
		oleg.request("PUT", R.string.request_order_call, null, first);
		signInAt(driver, 55.75, 37.61);
		String canceled = host.app.getString(R.string.order_canceled_by_passenger);

		take("Тверская 1");
		// The busy flag must come from the server before the passenger acts, so the check after
		// the return means something.
		host.waitFor("busy from the server", () -> map.prefLoader.isBusy());
		anna.request("PUT", R.string.request_order_confirm_driver, null, first, oleg.id); // 21
		backToList(canceled);
		assertFalse(map.prefLoader.isBusy());

		int second = order(anna, "Ленина 2", "");
		take("Ленина 2");
		anna.request("PUT", R.string.request_order_error, null, second); // 100
		backToList(null);

		int third = order(anna, "Мира 3", "");
		take("Мира 3");
		anna.request("PUT", R.string.request_order_confirm_driver, null, third, driver.id); // 25
		// Waits until the confirmation has reached the app, so the error below hits a confirmed
		// order, unlike the unconfirmed one before.
		host.waitFor("executed enabled", () -> host.view("buttonExecutedOrder").isEnabled());
		anna.request("PUT", R.string.request_order_error, null, third); // 500
		backToList(canceled);
	}

	@Test
	public void withdrawalFromHisOtherPhoneWarnsInitKeepsTheOrder() throws Exception {
		Peer driver = driver("+79000000711", "Пётр");
		Peer anna = passenger("+79000000712", "Анна", 55.76, 37.62);
		int id = order(anna, "Садовая 7", "");
		signInAt(driver, 55.75, 37.61);
		take("Садовая 7");
		anna.request("PUT", R.string.request_order_confirm_driver, null, id, driver.id);
		host.waitFor("executed enabled", () -> host.view("buttonExecutedOrder").isEnabled());

		// INIT (777) comes of an OK reply without a state, which the server never sends: the service's broadcast
		Fragment before = shown();
		host.app.sendBroadcast(new Intent(SearchMapActivity.BROADCAST_ACTION).putExtra(SearchMapActivity.PARAM_TASK, SearchMapActivity.INIT));
		// Compared by identity with the earlier fragment, so a new instance of the same class is
		// required.
		host.waitFor("the list to bring his order back", () -> shown() instanceof DriverCarriageFragment && shown() != before);
		assertTrue(host.view("buttonExecutedOrder").isEnabled());
		assertEquals(id, map.prefLoader.getOrderId());

		// peer() with the same phone and role gives a second session of the same driver.
		peer("+79000000711", 1).request("PUT", R.string.request_order_cancel, null, id); // 51: from his other phone
		backToList(host.app.getString(R.string.order_canceled_by_passenger));
		assertEquals(1, state(anna, id));
	}
}
