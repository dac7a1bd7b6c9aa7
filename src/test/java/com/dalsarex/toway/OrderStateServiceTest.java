/*
 * Checks OrderStateService for the passenger in three ways. One test takes an order through its
 * stages and replaces the whole host after each, so only the service's polls can bring the right
 * bottom screen back. Another feeds each RULES line straight to the service's private result
 * listener and compares the task of the last broadcast with the one the rule expects. The last
 * checks that a destroyed service keeps its last location when a new fix comes.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.fragments.PassengerCarriageFragment;
import com.dalsarex.toway.fragments.PassengerDriverRatingFragment;
import com.dalsarex.toway.fragments.PassengerProgressOrderFragment;
import com.dalsarex.toway.tasks.WebSocketRequests;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The order state service for the passenger, and the rule it rests on: which task each ws_get_order answer broadcasts. */
public class OrderStateServiceTest extends PassengerTest {

	/** The app restarts (a new process) at each stage of an order: the polls bring each stage's screen back. */
	@Test
	public void thePollsBringEachStageOfTheOrderBack() throws Exception {
		// The driver stands where the passenger signs in.
		Peer petr = driver("+79000001401", "{name:'Пётр',car_name:'Лада'}", 54.7, 20.5);
		signInAt("+79000001400", 54.7, 20.5);
		// The returned order id is what the driver chooses and closes below.
		int id = placeOrder("Ленина, 1", "Мира, 5", "300");
		restart();
		// The progress screen shows the from address after an "Откуда: " prefix.
		assertEquals("Откуда: Ленина, 1", text(waitBottom(PassengerProgressOrderFragment.class), R.id.etFrom));

		choose(petr, id);
		restart();
		assertEquals("Пётр", text(waitBottom(PassengerCarriageFragment.class), R.id.tvName));

		// No restart here: the running app must learn of the close from its poll, and the rating
		// screen still names the driver.
		petr.request("PUT", R.string.request_order_close, null, id);
		assertEquals("Пётр", text(waitBottom(PassengerDriverRatingFragment.class), R.id.tvName));
		host.waitFor("the order let go", () -> map.prefLoader.getOrderId() == -1);
		// The closed order must land in the local history exactly once.
		Cursor history = map.dbHelper.getHistory();
		assertEquals(1, history.getCount());
		history.close();
	}

	private void restart() throws Exception {
		host.shutdown();
		// The new Host clears PreferencesLoader's singleton, so signing in again starts from empty
		// app state as a new process would; shutdown has already ended the old host's requests,
		// activities and services.
		host = new Host();
		map = signIn(passenger);
	}

	/** role (0 passenger, 1 driver with id 7), previous state, ws_get_order answer, task broadcast (- for none). */
	private static final String[] RULES = {
			"0 -1 {state:1} 11", "0 1 {state:1} -", "0 1 {state:2} 12", "0 2 {state:2} -", "0 2 {state:1} 21",
			"0 1 {state:1,close:true} 18", "0 2 {state:2,close:true} 28", "0 2 {state:5,driver_id:9} 21",
			"0 5 {state:5,driver_id:9} 25", "0 5 {state:5,close:true} 51", "0 5 {state:1} 51", "0 1 {state:0} 100",
			"0 2 {state:0} 100", "0 5 {state:0} 500", "0 5 {state:9} 59", "0 9 {state:9} -", "0 5 {} 59", "0 9 {} 777",
			"0 1 {} 18", "0 2 {error_code:'ORDER_NOT_FOUND'} 18", "0 5 {error_code:'ORDER_NOT_FOUND'} -",
			"0 1 {error_code:404} 11", "0 1 {error_code:404,state:1,close:true} 18", "0 2 {error_code:404,state:1} 21",
			"0 5 {error_code:404,state:5} 51", "0 5 {error_code:404,state:9} 59",
			"1 -1 {state:2} 12", "1 2 {state:2} -", "1 2 {state:1} 21", "1 2 {state:5,driver_id:7} 25",
			"1 2 {state:5,driver_id:9} 21", "1 5 {state:5,driver_id:7} 25", "1 2 {state:2,close:true} 28",
			"1 5 {state:1} 51", "1 2 {state:0} 100", "1 5 {state:0} 500", "1 5 {state:9} 59", "1 5 {} 777",
			"1 2 {state:2,busy:null} -" };

	@Test
	public void eachAnswerBroadcastsTheTaskOfItsTransition() throws Exception {
		// Built straight from Robolectric, so only onCreate runs: no start command and no host
		// pumping.
		OrderStateService service = Robolectric.buildService(OrderStateService.class).create().get();
		Field field = OrderStateService.class.getDeclaredField("resultListener");
		field.setAccessible(true);
		WebSocketRequests.OnRequestObtainedListenerMap listener = (WebSocketRequests.OnRequestObtainedListenerMap) field.get(service);
		PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		// Id 7 makes driver_id:7 in a rule this driver's own and driver_id:9 someone else's.
		prefs.setUserId(7);
		// what each answer holds unless the rule says otherwise (404 answers too)
		JSONObject defaults = new JSONObject("{error_code:'OK',create_at:'2015-03-01T12:00:00+0000',busy:true}");
		StringBuilder expected = new StringBuilder();
		StringBuilder actual = new StringBuilder();
		for (String rule : RULES) {
			// For "0 2 {state:1} 21": passenger, previous status 2, answer state 1, task 21
			// expected.
			String[] parts = rule.split(" ");
			prefs.setRole(parts[0].equals("1"));
			prefs.setStatus(Integer.parseInt(parts[1]));
			// Reset on every rule so no rule inherits a manual close from the one before.
			prefs.setCloseManual(false);
			HashMap<String, Object> answer = new HashMap<String, Object>(); // as the WAMP client delivers it
			// Defaults go in first and the rule's keys overwrite them, so "0 5 {}" sends only
			// error_code, create_at and busy; JSON null becomes a Java null, as in busy:null.
			for (JSONObject json : new JSONObject[] { defaults, new JSONObject(parts[2]) }) {
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					answer.put(key, json.get(key) == JSONObject.NULL ? null : json.get(key));
				}
			}
			// Cleared so the last broadcast read below belongs to this answer alone.
			shadowOf(host.app).clearBroadcastIntents();
			listener.onRequestObtained(answer);
			List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
			// A broadcast without PARAM_TASK reads as -1 and is written as "-".
			int task = sent.get(sent.size() - 1).getIntExtra(SearchMapActivity.PARAM_TASK, -1);
			expected.append(rule).append('\n');
			// Each line keeps the rule's own text up to its last space, so one failing assert
			// shows every rule whose task differs.
			actual.append(rule.substring(0, rule.lastIndexOf(' ') + 1)).append(task == -1 ? "-" : String.valueOf(task)).append('\n');
		}
		assertEquals(expected.toString(), actual.toString());
	}

	@Test
	public void aDestroyedServiceHearsNoMoreFixes() throws Exception {
		host.place(54.7, 20.5);
		// The fix was placed before create; settling lets it reach the service's location.
		ServiceController<OrderStateService> controller = Robolectric.buildService(OrderStateService.class).create();
		host.settle(0);
		assertEquals(54.7, controller.get().location.getLatitude(), 1e-6);
		controller.destroy();
		host.settle(3100); // the platform passes on a fix once the last is 3 s old
		// Comes after the 3 s gap, so a live listener would take it; the destroyed service must
		// stay at 54.7.
		host.place(54.8, 20.6);
		host.settle(0);
		assertEquals(54.7, controller.get().location.getLatitude(), 1e-6);
	}
}
