/*
 * The driver's full flow from the list. Taking an order dials the passenger's phone, and the
 * executed button stays disabled until she confirms. Executing closes the order at state 9 and
 * writes one history row. Refusal withdraws the call, back to state 1. Calling an order taken by
 * another driver shows the server's error text as a toast and dials nothing. Once the rival gives
 * it up, the call goes through. A call whose answer arrives after a list refresh still dials the
 * passenger of the order tapped.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Button;

import com.dalsarex.toway.app.DatabaseHelper;
import com.dalsarex.toway.fragments.DriverCarriageFragment;
import com.dalsarex.toway.fragments.DriverOrderFragment;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The driver calls an order, waits for the passenger's choice, carries it out; history keeps it. */
public class DriverTakesOrderTest extends DriverAppTest {

	@Test
	public void callWaitsForChoiceThenExecutedClosesAndSavesHistory() throws Exception {
		// These numbers may repeat those of other test classes, since each class starts its own
		// server.
		Peer driver = driver("+79000000511", "Пётр");
		Peer anna = passenger("+79000000512", "Анна", 55.76, 37.62);
		int id = order(anna, "Тверская 1", ",phone:'8(900)123-45-67'");
		signInAt(driver, 55.75, 37.61);

		take("Тверская 1");
		assertEquals(Intent.ACTION_CALL, host.outside.get(0).getAction());
		// The dial URI keeps only digits: "8(900)123-45-67" becomes "tel:89001234567", while
		// history keeps the formatted number.
		assertEquals("tel:89001234567", host.outside.get(0).getData().toString());
		// State 2 marks the call made while Anna has not yet chosen.
		assertEquals(2, state(anna, id));
		assertEquals("Анна", text(host.view("tvName")));
		Button executed = (Button) host.view("buttonExecutedOrder");
		assertEquals(host.app.getString(R.string.order_wait_accept), executed.getText().toString());
		// Until she confirms, the button shows the waiting text and cannot be pressed.
		assertFalse(executed.isEnabled());

		anna.request("PUT", R.string.request_order_confirm_driver, null, id, driver.id);
		host.waitFor("executed enabled", () -> executed.isEnabled());
		assertEquals(host.app.getString(R.string.order_executed), executed.getText().toString());

		executed.performClick();
		backToList(host.app.getString(R.string.order_executed));
		assertEquals(9, state(anna, id));
		Cursor history = map.dbHelper.getHistory();
		history.moveToFirst();
		// Exactly one row is expected for this single ride.
		assertEquals(1, history.getCount());
		assertEquals("Анна", history.getString(history.getColumnIndex(DatabaseHelper.Tables.History.NAME)));
		assertEquals("8(900)123-45-67", history.getString(history.getColumnIndex(DatabaseHelper.Tables.History.PHONE)));
		assertEquals("Тверская 1", history.getString(history.getColumnIndex(DatabaseHelper.Tables.History.FROM)));
		// The order number is read back as text.
		assertEquals(String.valueOf(id), history.getString(history.getColumnIndex(DatabaseHelper.Tables.History.ORDER_NUMBER)));
		history.close();
	}

	@Test
	public void refuseWithdrawsOnTheServerAndBringsTheListBack() throws Exception {
		Peer driver = driver("+79000000521", "Пётр");
		Peer anna = passenger("+79000000522", "Анна", 55.76, 37.62);
		int id = order(anna, "Садовая 7", "");
		signInAt(driver, 55.75, 37.61);
		take("Садовая 7");

		host.view("buttonRefuseOrder").performClick();
		host.waitFor("the question", () -> host.app.getString(R.string.title_cancel_order).equals(warning()));
		host.view("buttonOk").performClick();
		backToList(null);
		assertEquals(1, state(anna, id));
	}

	@Test
	public void callOnTakenOrderShowsServersRefusalAndGoesThroughOnceFreeAgain() throws Exception {
		Peer driver = driver("+79000000531", "Пётр");
		Peer oleg = driver("+79000000532", "Олег");
		Peer anna = passenger("+79000000533", "Анна", 55.76, 37.62);
		int id = order(anna, "Мира 3", "");
		oleg.request("PUT", R.string.request_order_call, null, id);
		signInAt(driver, 55.75, 37.61);
		host.waitFor("the order", () -> row("Мира 3") != null);
		row("Мира 3").findViewById(R.id.ivShowOnMap).performClick();
		host.waitFor("the order's screen", () -> shown() instanceof DriverOrderFragment);

		anna.request("PUT", R.string.request_order_confirm_driver, null, id, oleg.id);
		// Another driver's call gets the server's refusal text, so the toast is compared with the
		// server's own message for a taken order.
		String refusal = driver("+79000000534", "Иван").request("PUT", R.string.request_order_call, null, id).getString("error_text");
		host.view("ivCallPassenger").performClick();
		host.waitFor("the server's refusal", () -> refusal.equals(Host.lastToast()));
		assertTrue(shown() instanceof DriverOrderFragment);
		// No call intent went out for the refused order.
		assertTrue(host.outside.isEmpty());

		oleg.request("PUT", R.string.request_order_cancel, null, id); // Oleg gives it up: open again
		host.view("ivCallPassenger").performClick();
		host.waitFor("the execution screen", () -> shown() instanceof DriverCarriageFragment);
		assertEquals(2, state(anna, id));
	}

	@Test
	public void callFromTheListDialsTheCalledOrdersPassengerThoughTheListRefreshedMeanwhile() throws Exception {
		Peer driver = driver("+79000000541", "Пётр");
		order(passenger("+79000000542", "Анна", 59.94, 30.32), "Невский 1", ",phone:'8(900)111-11-11'");
		signInAt(driver, 59.93, 30.31);
		host.waitFor("the order", () -> row("Невский 1") != null);
		order(passenger("+79000000543", "Борис", 59.92, 30.30), "Литейный 2", ",phone:'8(900)222-22-22'");
		// A task parked on AsyncTask's shared serial executor holds back every task queued behind
		// it until countDown.
		CountDownLatch slowNetwork = new CountDownLatch(1); // the call's answer comes after the list's next refresh
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slowNetwork.await(); } catch (InterruptedException e) { } });
		row("Невский 1").findViewById(R.id.ivCallPassenger).performClick();
		host.waitFor("the refresh with Boris's order on top", () -> row("Литейный 2") != null);
		slowNetwork.countDown();
		host.waitFor("the execution screen", () -> shown() instanceof DriverCarriageFragment);
		// Anna's number is dialed even though Boris's row is now on top, so the call follows the
		// order tapped, not a row position.
		assertEquals("tel:89001111111", host.outside.get(0).getData().toString());
	}
}
