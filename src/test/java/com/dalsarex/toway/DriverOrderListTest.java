/*
 * Driver-side list tests. The driver app is signed in at a position while passengers post orders
 * through the server. The tests check the content of each row, newest-first order after a pull,
 * and opening an order on the map with a marker at the passenger's place. They also check the
 * radius filter, the busy checkbox's round trip to the server, and survival of a recreate.
 * Finally, the loading dialog must appear and close whether or not the socket is connected, and
 * orders must not be requested repeatedly while the server is down.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dalsarex.toway.fragments.DriverOrderFragment;
import com.dalsarex.toway.fragments.DriverOrderListFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The open orders near the driver, newest first; pulling refreshes; an item opens the order on the map. */
public class DriverOrderListTest extends DriverAppTest {

	@Test
	public void nearOrdersListedNewestFirstPullRefreshesItemOpensOrder() throws Exception {
		Peer driver = driver("+79000000501", "Пётр");
		Peer anna = passenger("+79000000502", "Анна", 55.76, 37.62);
		// These options give the note, the baby seat, a price of 350 and car type 2, which the row
		// checks below expect.
		order(anna, "Тверская 1", ",description:'с собакой',baby_seat:1,price:'350',car_type:2");
		signInAt(driver, 55.75, 37.61);

		host.waitFor("Anna's order", () -> row("Тверская 1") != null);
		View row = row("Тверская 1");
		assertEquals("Анна", text(row, R.id.tvName));
		assertEquals("Куда: Арбат 5", text(row, R.id.tvTo));
		assertEquals("350", text(row, R.id.tvPrice));
		assertEquals("с собакой", text(row, R.id.tvNote));
		// Robolectric's shadow tells which resource built the drawable: car type 2 maps to
		// type_car_2_small.
		assertEquals(R.drawable.type_car_2_small, shadowOf(((ImageView) row.findViewById(R.id.ivTypeCar)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivBabySeat).getVisibility());
		// With delivery at 0 the icon is INVISIBLE rather than GONE, so it keeps its space in the
		// row.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.ivDelivery).getVisibility());
		// The minutes part is optional, so both "42 сек. назад" and "1 мин. 5 сек. назад" match;
		// the text is passed as the message so a failure shows it.
		assertTrue(text(row, R.id.tvTime), text(row, R.id.tvTime).matches("(\\d+ мин\\. )?\\d+ сек\\. назад"));

		Peer boris = passenger("+79000000504", "Борис", 55.74, 37.60);
		order(boris, "Ленина 2", "");
		host.pull("lvMain");
		// Checked right after the pull, before the refreshed data has arrived.
		assertTrue(((PullToRefreshListView) host.view("lvMain")).isRefreshing());
		host.waitFor("Boris's order on top", () -> row("Ленина 2") != null);
		ViewGroup list = (ViewGroup) row("Ленина 2").getParent();
		// A smaller child index is higher on screen; Boris ordered later, so his row must come
		// first.
		assertTrue(list.indexOfChild(row("Ленина 2")) < list.indexOfChild(row("Тверская 1")));

		row("Тверская 1").findViewById(R.id.ivShowOnMap).performClick();
		host.waitFor("the order", () -> shown() instanceof DriverOrderFragment);
		assertEquals("Анна", text(host.view("tvName")));
		assertEquals("Откуда: Тверская 1", text(host.view("tvFrom")));
		boolean passengerOnMap = false;
		for (Marker marker : ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers()) {
			// A tolerance of 1e-4 degrees is about 11 m of latitude; OR-ing over all markers means
			// any single marker at Anna's place is enough.
			passengerOnMap |= Math.abs(marker.getPosition().latitude - 55.76) < 1e-4 && Math.abs(marker.getPosition().longitude - 37.62) < 1e-4;
		}
		assertTrue(passengerOnMap);
	}

	@Test
	public void ordersBeyondTheDriversRadiusAreNotListed() throws Exception {
		Peer driver = driver("+79000000511", "Пётр");
		Peer anna = passenger("+79000000512", "Анна", 55.76, 37.62);
		order(anna, "Пушкина 10", "");
		order(passenger("+79000000513", "Павел", 59.93, 30.31), "Невский 1", ""); // 630 km away, radius 100
		signInAt(driver, 55.75, 37.61);
		JSONObject nearHim = new JSONObject("{search_driver:{lat:55.75,lon:37.61,radius:5}}");
		// Asks as Anna for drivers within radius 5 around the driver, to be sure the server has
		// his position before the pull searches around it.
		host.waitFor("his position on the server", () -> anna.wamp(R.string.ws_get_drivers, nearHim).getString("data").contains("\"id\":" + driver.id));

		host.pull("lvMain");
		// Both conditions must hold in the same check: the near order is shown and the far one is
		// not.
		host.waitFor("the near order alone", () -> row("Невский 1") == null && row("Пушкина 10") != null);
	}

	@Test
	public void busyCheckboxShowsAndChangesTheServersBusyState() throws Exception {
		Peer driver = driver("+79000000521", "Пётр");
		signInAt(driver, 55.75, 37.61);
		CheckBox free = (CheckBox) host.view("cbStatus");
		host.waitFor("the server's 'free' read", free::isChecked); // unchecked in the layout

		free.performClick();
		host.waitFor("busy on the server", () -> busy(driver));
		// The settle lets any later read from the server arrive, so the assertion catches the box
		// being flipped back.
		host.settle(1500);
		assertFalse(free.isChecked());

		free.performClick();
		host.waitFor("free on the server", () -> !busy(driver));
		host.settle(1500);
		assertTrue(free.isChecked());
	}

	/**
	 * Reads the busy flag from the server as the driver himself.
	 */
	private static boolean busy(Peer driver) throws Exception {
		return driver.request("GET", R.string.request_busy_state, null).getBoolean("data");
	}

	@Test
	public void turningThePhoneOnAnOrderKeepsTheAppRunning() throws Exception {
		Peer driver = driver("+79000000531", "Пётр");
		order(passenger("+79000000532", "Анна", 55.76, 37.62), "Садовая 3", "");
		signInAt(driver, 55.75, 37.61);
		host.waitFor("the order", () -> row("Садовая 3") != null);
		row("Садовая 3").findViewById(R.id.ivShowOnMap).performClick();
		host.waitFor("the order", () -> shown() instanceof DriverOrderFragment);
		// The old instance is kept so the wait can tell when the recreated activity is on top.
		SearchMapActivity turned = map;
		map.recreate(); // Android recreates the screen and its fragments
		host.waitFor("the recreated map", () -> host.top() != turned);
		map = (SearchMapActivity) host.top();
		host.waitFor("the order list", () -> shown() instanceof DriverOrderListFragment);
		// Outstanding requests are completed before the test ends.
		host.finishRequests();
	}

	@Test
	public void loadingShowsUntilTheOrdersComeWhetherConnectedOrNot() throws Exception {
		signInAt(driver("+79000000551", "Пётр"), 55.75, 37.61);
		// Lets the first load's own dialog come and go, so the dialog checked below belongs to
		// this call.
		host.settle(1500); // the list's first load
		for (boolean connected : new boolean[] { true, false }) {
			if (!connected) {
				// The second round runs with the web socket closed on purpose.
				map.app.getWebRequests().disconnect();
			}
			// A one-element array, because the lambda may only capture effectively final locals.
			HashMap<?, ?>[] orders = { null };
			map.app.getWebRequests().getOrders(100, result -> orders[0] = result, map);
			// Read right after the call, so the latest dialog is the one getOrders opened.
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue("connected " + connected, loading.isShowing());
			host.waitFor("the orders", () -> orders[0] != null);
			assertFalse(loading.isShowing());
		}
	}

	@Test
	public void ordersAreNotAskedAgainAndAgainWhileTheServerIsDown() throws Exception {
		signInAt(driver("+79000000541", "Пётр"), 55.75, 37.61);
		host.settle(1500);
		server().stop();
		try {
			host.settle(500); // the socket closes
			// The count is taken after the socket has closed, so only dialogs from this call and
			// what follows are counted.
			int shown = ShadowDialog.getShownDialogs().size();
			map.app.getWebRequests().getOrders(100, result -> { }, map);
			host.settle(2000);
			assertTrue(ShadowDialog.getShownDialogs().size() - shown <= 2); // this one and maybe the list's own
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// The server is shared by the whole class, so it is restarted even if an assertion
			// fails.
			server().start();
		}
	}
}
