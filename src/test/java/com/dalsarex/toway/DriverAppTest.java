package com.dalsarex.toway;

import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.dalsarex.toway.fragments.DriverCarriageFragment;
import com.dalsarex.toway.fragments.DriverOrderListFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;

/** A driver's app against the server; the passengers (and other drivers) are other users of the server. */
public abstract class DriverAppTest extends AppTest {

	protected SearchMapActivity map;

	protected Peer driver(String phone, String name) throws Exception {
		Peer driver = peer(phone, 1);
		// car_type 1 matches the default car_type of the orders built by order().
		driver.profile("{name:'" + name + "',car_type:1}");
		return driver;
	}

	protected Peer passenger(String phone, String name, double lat, double lon) throws Exception {
		Peer passenger = peer(phone, 0);
		passenger.profile("{name:'" + name + "'}");
		passenger.setPlace(lat, lon);
		return passenger;
	}

	/** The driver's app logged in at this position, on its order list; his GPS goes on reporting it. */
	protected void signInAt(Peer driver, double lat, double lon) throws Exception {
		host.place(lat, lon);
		map = signIn(driver);
		host.waitFor("the order list", () -> shown() instanceof DriverOrderListFragment);
	}

	/** The passenger's order as BaseRequests.createOrder sends it; answers its id. */
	protected static int order(Peer passenger, String from, String more) throws Exception {
		// more must start with a comma. Its keys come after the defaults and replace them, as the
		// list test's price 350 and car_type 2 show.
		JSONObject form = new JSONObject("{from_place:'" + from + "',to_place:'Арбат 5',price:'300',description:'',"
				+ "baby_seat:0,delivery:0,car_type:1,phone:''" + more + "}");
		return passenger.request("PUT", R.string.request_order_create, new JSONObject().put("order_form", form)
				.put("_format", "json")).getJSONObject("data").getInt("id");
	}

	protected Fragment shown() {
		return map.getSupportFragmentManager().findFragmentById(R.id.bottomContainer);
	}

	/** The shown row of the order list whose "from" is this place, or null. */
	protected View row(String from) {
		ListView list = ((PullToRefreshListView) host.view("lvMain")).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows without tvFrom are skipped. The shown text has a prefix before the place, hence
			// endsWith with a space.
			if (row.findViewById(R.id.tvFrom) != null && text(row, R.id.tvFrom).endsWith(" " + from)) {
				return row;
			}
		}
		return null;
	}

	/** The driver taps the call icon of the listed order from this place; the execution screen opens and polls it. */
	protected void take(String from) {
		host.waitFor("the order from " + from, () -> row(from) != null);
		row(from).findViewById(R.id.ivCallPassenger).performClick();
		host.waitFor("the execution screen", () -> shown() instanceof DriverCarriageFragment);
		// Status 2 means the service has polled the taken order.
		host.waitFor("the service's poll", () -> map.prefLoader.getStatus() == 2);
	}

	/** Waits for the order list to come back, with this warning (dismissed) or none (null). */
	protected void backToList(String warning) {
		// The list alone is not enough; the stored order id must also be cleared to -1.
		host.waitFor("the order list", () -> shown() instanceof DriverOrderListFragment && map.prefLoader.getOrderId() == -1);
		if (warning == null) {
			// Gives a late dialog half a second to appear before asserting there is none.
			host.settle(500);
			assertNull(warning());
		} else {
			host.waitFor("the warning " + warning, () -> warning.equals(warning()));
			host.view("buttonOk").performClick();
			host.settle(0);
		}
	}

	/** The message of the dialog on screen, or null. */
	protected String warning() {
		// Every window root is searched, because a dialog has a window of its own.
		for (View root : host.roots()) {
			View message = root.findViewById(R.id.tvMessage);
			if (message != null && message.isShown()) {
				return text(message);
			}
		}
		return null;
	}
}
