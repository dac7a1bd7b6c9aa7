/*
 * A fresh phone logs in and picks the passenger role. The role reaches the server as 0, is stored
 * locally as not a driver, and hides the driver block on the profile screen.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.dalsarex.toway.app.PreferencesLoader;

import org.junit.Test;

/** A new user's role goes to the server and decides the first profile screen. */
public class ChooseRoleActivityTest extends AppTest {

	@Test
	public void passengerRoleIsSentStoredAndHidesDriverBlock() throws Exception {
		// The server keeps users for the whole class, so this test uses a phone number of its own.
		logIn("+79000000401");
		host.view("buttonPassenger").performClick();
		host.waitFor("the profile screen", () -> host.top() instanceof StartProfileActivity);

		assertEquals(0, ownProfile().getInt("role"));
		assertFalse(PreferencesLoader.setInstance(host.app).isRoleOfDriver());
		assertEquals(View.GONE, host.top().findViewById(R.id.includePersonalDriverData).getVisibility());
	}
}
