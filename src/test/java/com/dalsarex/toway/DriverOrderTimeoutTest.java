package com.dalsarex.toway;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The order state service for a driver: the passenger lets the time for his choice run out (28). */
public class DriverOrderTimeoutTest extends DriverAppTest {

	@Override
	protected long orderTimeout() {
		// Short, so the passenger's time to choose runs out within the test's waits.
		return 8000;
	}

	@Test
	public void passengerNotChoosingInTimeWarnsAndBringsTheListBack() throws Exception {
		Peer driver = driver("+79000000721", "Пётр");
		Peer anna = passenger("+79000000722", "Анна", 55.76, 37.62);
		signInAt(driver, 55.75, 37.61);
		int id = order(anna, "Тверская 1", "");
		// The order appears after sign-in, so only a pull lists it.
		host.pull("lvMain");
		take("Тверская 1");

		backToList(host.app.getString(R.string.order_canceled_by_passenger));
		assertTrue(anna.wamp(R.string.ws_get_order, new JSONObject().put("id", id)).getBoolean("close"));
	}
}
