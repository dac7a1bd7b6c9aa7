/*
 * Tests GCM push handling against the app's server, using the peer, signIn, server and host
 * helpers of AppTest. One test signs a driver in, waits until the device registration reaches the
 * server, creates an order as a rider, then delivers a push that carries the order id. It checks
 * the posted notification and that its content intent opens that order in the driver's bottom
 * panel. Another test shows that an id stored before sign-in is uploaded only after sign-in, and
 * the last test covers a push with no order id.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dalsarex.toway.fragments.DriverOrderFragment;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.Test;

/** The GCM registration id reaches the server; an order push posts a notification that opens the order in the driver's list. */
public class PushTest extends AppTest {

	@Test
	public void orderPushNotifiesAndOpensTheOrderInTheDriversList() throws Exception {
		// peer takes 1 for this driver and 0 for the rider below; signIn returns the map screen
		// that the order is later opened on.
		Peer driver = peer("+79000000701", 1);
		SearchMapActivity map = signIn(driver);
		// Registration is asynchronous, so the tokens are compared only once the registrar reports
		// that the server has the id.
		host.waitFor("the device registered", () -> GCMRegistrar.isRegisteredOnServer(host.app));
		assertEquals(GCMRegistrar.getRegistrationId(host.app), server().deviceToken("+79000000701"));
		Peer rider = peer("+79000000702", 0);
		rider.setPlace(55.75, 37.62);
		// The rider creates the order straight through the server API, and its id is read from
		// data.id in the reply; this id is what the push carries.
		int order = rider.request("PUT", R.string.request_order_create,
				new JSONObject("{order_form:{from_place:'Тверская, 1',to_place:'Арбат, 2',price:'300',car_type:1}}")).getJSONObject("data").getInt("id");

		Notification notification = push("Новый заказ", String.valueOf(order));
		assertEquals(host.app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Новый заказ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// An order push plays the raw push_new_order sound, while a push without an order has no
		// sound, as the last test shows.
		assertEquals(Uri.parse("android.resource://" + host.app.getPackageName() + "/" + R.raw.push_new_order), notification.sound);
		// The shadow exposes the intent the PendingIntent would start, so it can be inspected
		// without sending it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SearchMapActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(order, open.getIntExtra("orderId", -1));

		// Sending the intent delivers it to the map that is already running, and the wait polls
		// until its bottom container holds the order fragment.
		notification.contentIntent.send();
		host.waitFor("the order", () -> map.getSupportFragmentManager().findFragmentById(R.id.bottomContainer) instanceof DriverOrderFragment);
		// This pause gives the fragment time to fill its views before tvFrom is read.
		host.settle(200);
		assertTrue(((TextView) map.getSupportFragmentManager().findFragmentById(R.id.bottomContainer).getView().findViewById(R.id.tvFrom))
				.getText().toString().contains("Тверская, 1"));
	}

	@Test
	public void idRegisteredBeforeLoginReachesTheServerFromTheMap() throws Exception {
		Peer driver = peer("+79000000711", 1);
		// This imitates GCM's registration broadcast, with the app's package as the category,
		// before anyone has signed in.
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(host.app.getPackageName())
				.putExtra("registration_id", "APA91bEarly"));
		host.waitFor("the id on the device", () -> GCMRegistrar.getRegistrationId(host.app).equals("APA91bEarly"));
		// After a second of running, both checks together show that the id stayed local: the
		// registrar has not marked it as sent, and the server's token is empty.
		host.settle(1000);
		assertTrue(!GCMRegistrar.isRegisteredOnServer(host.app) && server().deviceToken("+79000000711").isEmpty());

		signIn(driver);
		host.waitFor("the device registered", () -> GCMRegistrar.isRegisteredOnServer(host.app));
		assertEquals("APA91bEarly", server().deviceToken("+79000000711"));
	}

	@Test
	public void pushWithoutOrderIsSilentAndOpensTheMapAsItIs() throws Exception {
		signIn(peer("+79000000721", 1));
		Notification notification = push("Новости Toway", null);
		assertNull(notification.sound);
		// The default of 0 tells a missing extra apart from the -1 that the intent actually
		// carries.
		assertEquals(-1, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("orderId", 0));
	}

	/** A GCM message as GCM delivered it; answers the notification it posted. */
	private Notification push(String message, String bookingId) {
		host.push(message, bookingId);
		// This expects the first notification of the test; once a second one is posted the count
		// is 2 and the condition fails.
		host.waitFor("the notification", () -> host.notifications().length == 1);
		return host.notifications()[0].getNotification();
	}
}
