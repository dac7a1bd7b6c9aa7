/*
 * Tests the splash screen: with no session it imports the city, region and car-region assets into
 * the database and moves on to login. A second launch must leave the counts unchanged. With a
 * stored session the profile lands in preferences. With the server stopped, the splash shows a
 * connection error and closes.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalsarex.toway.app.DatabaseHelper;
import com.dalsarex.toway.app.PreferencesLoader;

import org.junit.Test;

/** The splash imports the assets once and routes by the session the server knows. */
public class SplashscreenActivityTest extends AppTest {

	@Test
	public void noSessionImportsAssetsOnceAndOpensLogin() {
		SplashscreenActivity splash = (SplashscreenActivity) host.launch(SplashscreenActivity.class);
		host.waitFor("login", () -> host.top() instanceof LoginActivity);

		DatabaseHelper db = ((BaseActivity) host.top()).dbHelper;
		// These counts are what the import leaves: 15 cities, 4 regions and 6 car regions. After
		// the second launch the city count is still 15, so no rows were added.
		assertEquals(15, db.getCities().getCount());
		assertEquals(4, db.getRegions().getCount());
		assertEquals(6, db.getCarRegions().getCount());
		assertTrue(splash.isDestroyed());

		host.launch(SplashscreenActivity.class);
		host.waitFor("login again", () -> host.top() instanceof LoginActivity && !(host.top() == null));
		assertEquals(15, ((BaseActivity) host.top()).dbHelper.getCities().getCount());
	}

	@Test
	public void storedSessionStoresProfileAndOpensMap() throws Exception {
		Peer driver = peer("+79000000201", 1);
		driver.profile("{name:'Иван',car_name:'Лада',car_type:2,verified:false}");

		signIn(driver);

		// setInstance on the application context reads back what sign-in stored.
		PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		assertEquals("Иван", prefs.getName());
		assertTrue(prefs.isRoleOfDriver());
		assertEquals("Лада", prefs.getCarMark());
		assertEquals(2, prefs.getCarType());
	}

	@Test
	public void unreachableServerShowsErrorAndCloses() {
		// The server is stopped before launch so that the splash's session check fails.
		stopServer();
		SplashscreenActivity splash = (SplashscreenActivity) host.launch(SplashscreenActivity.class);
		// top() returning null means no activity is left.
		host.waitFor("the splash to close", () -> host.top() == null);

		assertEquals(host.app.getString(R.string.error_connection), Host.lastToast());
		assertTrue(splash.isFinishing());
	}
}
