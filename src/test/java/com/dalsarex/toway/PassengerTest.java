package com.dalsarex.toway;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.PassengerCallingDriversFragment;
import com.dalsarex.toway.fragments.PassengerCarriageFragment;
import com.dalsarex.toway.fragments.PassengerPlaceOrderFragment;
import com.dalsarex.toway.fragments.PassengerProgressOrderFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.holoeverywhere.app.DialogFragment;
import org.json.JSONObject;

/** A passenger signed in on the map at a position of the platform LocationManager; the drivers are Peers. */
public abstract class PassengerTest extends AppTest {

	protected Peer passenger;
	protected SearchMapActivity map;

	protected SearchMapActivity signInAt(String phone, double lat, double lon) throws Exception {
		// The position is set before signing in, so the map starts at it.
		host.place(lat, lon);
		passenger = peer(phone, 0);
		passenger.profile("{name:'Анна'}");
		map = signIn(passenger);
		// A signed-in passenger starts on FindNearestCarFragment; callers may rely on it already
		// being shown and resumed.
		waitBottom(FindNearestCarFragment.class);
		return map;
	}

	/** A free driver with this profile standing at (lat, lon). */
	protected Peer driver(String phone, String profile, double lat, double lon) throws Exception {
		// Role 1 makes this user a driver, as opposed to the passenger's 0. The place is sent
		// after the profile.
		Peer driver = peer(phone, 1);
		driver.profile(profile);
		driver.setPlace(lat, lon);
		return driver;
	}

	protected GoogleMap googleMap() {
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The fragment shown at the bottom of the map. */
	protected Fragment bottom() {
		return map.getSupportFragmentManager().findFragmentById(R.id.bottomContainer);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T waitBottom(Class<T> fragmentClass) {
		// The fragment must be of the class and also resumed, within 30 s. The unchecked cast
		// rests on that isInstance check.
		host.waitFor(fragmentClass.getSimpleName(), 30000, () -> fragmentClass.isInstance(bottom()) && bottom().isResumed());
		return (T) bottom();
	}

	protected View in(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}

	protected String text(Fragment fragment, int id) {
		return ((TextView) in(fragment, id)).getText().toString();
	}

	/** The message of the yes/no or info dialog the map shows, once it shows. */
	protected String waitDialog(Class<? extends DialogFragment> dialogClass) {
		host.waitFor(dialogClass.getSimpleName(), 30000, () -> dialog(dialogClass) != null);
		return ((TextView) dialog(dialogClass).getDialog().findViewById(R.id.tvMessage)).getText().toString();
	}

	/** Presses OK (yes) in the dialog the map shows. */
	protected void confirm(Class<? extends DialogFragment> dialogClass) {
		waitDialog(dialogClass);
		dialog(dialogClass).getDialog().findViewById(R.id.buttonOk).performClick();
		host.settle(0);
	}

	private DialogFragment dialog(Class<? extends DialogFragment> dialogClass) {
		for (Fragment fragment : map.getSupportFragmentManager().getFragments()) {
			// Only a resumed dialog counts, so one that was dismissed but is still held by the
			// manager is ignored.
			if (dialogClass.isInstance(fragment) && fragment.isResumed()) {
				return (DialogFragment) fragment;
			}
		}
		return null;
	}

	/** The order as its owner's app polls it (ws_get_order). */
	protected JSONObject order(int id) throws Exception {
		return passenger.wamp(R.string.ws_get_order, new JSONObject().put("id", id));
	}

	/** Places an order through PassengerPlaceOrderFragment and waits for the waiting screen. */
	protected int placeOrder(String from, String to, String price) {
		in(waitBottom(FindNearestCarFragment.class), R.id.buttonPlaceOrder).performClick();
		Fragment form = waitBottom(PassengerPlaceOrderFragment.class);
		((TextView) in(form, R.id.etFrom)).setText(from);
		((TextView) in(form, R.id.etTo)).setText(to);
		((TextView) in(form, R.id.etPrice)).setText(price);
		in(form, R.id.buttonOrder).performClick();
		waitBottom(PassengerProgressOrderFragment.class);
		// The order id is read from the app's preferences only after the waiting screen is shown.
		return map.prefLoader.getOrderId();
	}

	/** Places an order, lets this driver call it and chooses him: the ride screen. */
	protected PassengerCarriageFragment ride(Peer driver) throws Exception {
		return choose(driver, placeOrder("Ленина, 1", "Мира, 5", "300"));
	}

	/** This driver calls the order; the passenger chooses him in the list: the ride screen, once the service saw it. */
	protected PassengerCarriageFragment choose(Peer driver, int id) throws Exception {
		driver.request("PUT", R.string.request_order_call, null, id);
		Fragment list = waitBottom(PassengerCallingDriversFragment.class);
		// Exactly one row is expected: this driver's call. It is then chosen by its tvSelect.
		host.waitFor("the driver listed", 30000, () -> ((ListView) in(list, R.id.lvMain)).getChildCount() == 1);
		((ListView) in(list, R.id.lvMain)).getChildAt(0).findViewById(R.id.tvSelect).performClick();
		PassengerCarriageFragment ride = waitBottom(PassengerCarriageFragment.class);
		// Returns only once the stored status reaches 5, not as soon as the ride screen appears.
		host.waitFor("the service to see the ride", 30000, () -> map.prefLoader.getStatus() == 5);
		return ride;
	}
}
