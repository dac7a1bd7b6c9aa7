/*
 * Passenger-side tests. A passenger is signed in with an order placed, while driver users call
 * that order through the server. Back plus confirmation rejects every listed driver: the order
 * returns to state 1 on the server, in the app and for each driver. Selecting a later caller gives
 * state 5 with his driver_id and opens the ride screen. The list's cancel button returns to the
 * search screen with state 0, and it still works when a first attempt failed while the server was
 * down.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsarex.toway.dialogs.YesNoDialogFragment;
import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.PassengerCallingDriversFragment;
import com.dalsarex.toway.fragments.PassengerCarriageFragment;
import com.dalsarex.toway.fragments.PassengerProgressOrderFragment;

import org.json.JSONObject;
import org.junit.Test;

/** The drivers who call the order are listed; the passenger rejects them, chooses one or cancels. */
public class ChooseDriverTest extends PassengerTest {

	/**
	 * Waits up to 30 s for exactly count rows; getChildCount counts only the row views on screen,
	 * so this holds only while every caller fits.
	 */
	private ListView listed(int count) {
		Fragment list = waitBottom(PassengerCallingDriversFragment.class);
		host.waitFor(count + " drivers listed", 30000, () -> ((ListView) in(list, R.id.lvMain)).getChildCount() == count);
		return (ListView) in(list, R.id.lvMain);
	}

	@Test
	public void backRejectsTheListedDriversAndSelectingOneConfirmsHim() throws Exception {
		Peer petr = driver("+79000000801", "{name:'Пётр',car_name:'Лада',car_model:'Гранта',car_color:'белый'}", 55.7, 37.6);
		Peer oleg = driver("+79000000802", "{name:'Олег'}", 55.7, 37.6);
		Peer ivan = driver("+79000000803", "{name:'Иван',car_name:'Форд',car_model:'Транзит',car_num:'к001кк',car_reg:50}", 55.7, 37.6);
		signInAt("+79000000800", 55.7, 37.6);
		int id = placeOrder("Ленина, 1", "Мира, 5", "300");

		petr.request("PUT", R.string.request_order_call, null, id);
		oleg.request("PUT", R.string.request_order_call, null, id);
		ListView list = listed(2);
		// Пётр called first, yet he sits at index 1, so the later caller is listed above; the car
		// text joins name, model and colour with spaces.
		assertEquals("Лада Гранта белый", ((TextView) list.getChildAt(1).findViewById(R.id.tvAutoInfo)).getText().toString());
		assertEquals("+79000000801", ((TextView) list.getChildAt(1).findViewById(R.id.tvPhone)).getText().toString());

		host.back();
		assertEquals(host.app.getString(R.string.title_cancel_driver), waitDialog(YesNoDialogFragment.class));
		confirm(YesNoDialogFragment.class);
		waitBottom(PassengerProgressOrderFragment.class);
		// Waits for both the server's state and the status the app stored, so each driver's view
		// of the order is read only after the rejection has landed.
		host.waitFor("both rejected", () -> order(id).getInt("state") == 1 && map.prefLoader.getStatus() == 1);
		assertEquals(1, state(petr, id));
		assertEquals(1, state(oleg, id));

		ivan.request("PUT", R.string.request_order_call, null, id);
		// Ivan alone is expected in the list, so the rejected drivers must not come back when a
		// new one calls.
		listed(1).getChildAt(0).findViewById(R.id.tvSelect).performClick();
		Fragment ride = waitBottom(PassengerCarriageFragment.class);
		JSONObject order = order(id);
		assertEquals(5, order.getInt("state"));
		assertEquals(ivan.id, order.getInt("driver_id"));
		assertEquals("Иван", text(ride, R.id.tvName));
	}

	@Test
	public void cancelInTheListCancelsTheOrder() throws Exception {
		Peer petr = driver("+79000000811", "{name:'Пётр'}", 55.7, 37.6);
		signInAt("+79000000810", 55.7, 37.6);
		int id = placeOrder("Ленина, 1", "Мира, 5", "300");
		petr.request("PUT", R.string.request_order_call, null, id);
		listed(1);

		in(bottom(), R.id.buttonCancelOrder).performClick();
		waitBottom(FindNearestCarFragment.class);
		assertEquals(0, order(id).getInt("state"));
	}

	@Test
	public void cancelInTheListWorksAgainAfterAFailedRequest() throws Exception {
		Peer petr = driver("+79000000821", "{name:'Пётр'}", 55.7, 37.6);
		signInAt("+79000000820", 55.7, 37.6);
		int id = placeOrder("Ленина, 1", "Мира, 5", "300");
		petr.request("PUT", R.string.request_order_call, null, id);
		listed(1);

		server().stop(); // the network is down
		in(bottom(), R.id.buttonCancelOrder).performClick();
		// The pending requests complete while the server is stopped, so the first cancel fails
		// before the restart; the second click must still get through.
		host.finishRequests();
		server().start();
		in(bottom(), R.id.buttonCancelOrder).performClick();
		waitBottom(FindNearestCarFragment.class);
		assertEquals(0, order(id).getInt("state"));
	}
}
