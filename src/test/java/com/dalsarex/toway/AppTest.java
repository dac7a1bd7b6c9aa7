package com.dalsarex.toway;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.towayserver.TowayServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app against the server replacement: the server listens where the app's
 * server_name and wsuri point (one per test class, orders close after orderTimeout()), and a Host plays
 * Android's part. Each test uses its own phone numbers: the server keeps its users for the whole class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static TowayServer server;
	protected Host host;

	/** How long the server lets an order wait for a driver or for the passenger's choice. */
	protected long orderTimeout() {
		return 60000;
	}

	@Before
	public void startServer() throws Exception {
		host = new Host();
		// orderTimeout() is read only here, when the class's server is created.
		if (server == null) {
			server = new TowayServer(Uri.parse(host.app.getString(R.string.server_name)).getPort(),
					Uri.parse(host.app.getString(R.string.wsuri)).getPort(), orderTimeout(), null);
			server.start();
		}
	}

	@After
	public void stopApp() {
		host.shutdown();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			// Cleared so the next test class starts its own server with its own timeout.
			server = null;
		}
	}

	protected static TowayServer server() {
		return server;
	}

	/** The app as this user left it after logging in (token and id stored), started at its launcher. */
	protected SearchMapActivity signIn(Peer peer) throws Exception {
		// A stored token and user id are what let the launcher go straight to the map.
		PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		prefs.setToken(peer.token);
		prefs.setUserId(peer.id);
		host.launch(CheckServicesActivity.class);
		host.waitFor("the map", () -> host.top() instanceof SearchMapActivity);
		return (SearchMapActivity) host.top();
	}

	/** A user logging in through the app's screens: launcher, phone, then the code the server printed. */
	protected void logIn(final String phone) {
		host.launch(CheckServicesActivity.class);
		host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
		type("etPhone", phone);
		host.view("buttonEnter").performClick();
		final PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		// Waits for both the SMS and the stored user id before the code is typed.
		host.waitFor("the code", () -> server().lastSms(phone) != null && prefs.getUserId() != -1);
		String sms = server().lastSms(phone);
		// The code is the last four characters of the SMS text.
		type("etCode", sms.substring(sms.length() - 4));
		host.view("buttonCheck").performClick();
		host.waitFor("the screen after login", () -> !(host.top() instanceof LoginActivity));
	}

	/** The app's user as the server keeps him, asked with the id and token the app stored. */
	protected JSONObject ownProfile() throws Exception {
		PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		return new Peer(host.app, prefs.getUserId(), prefs.getToken())
				.request("GET", R.string.request_user, null, prefs.getUserId()).getJSONObject("data");
	}

	/** Another user of the server, registered with this phone and role (0 passenger, 1 driver). */
	protected Peer peer(String phone, int role) throws Exception {
		return new Peer(host.app, server, phone, role);
	}

	/** The order's state as this user's app polls it (ws_get_order). */
	protected static int state(Peer user, int orderId) throws Exception {
		return user.wamp(R.string.ws_get_order, new JSONObject().put("id", orderId)).getInt("state");
	}

	/** The user types this text into the field of the screen on top. */
	protected void type(String field, String text) {
		((TextView) host.view(field)).setText(text);
	}

	/** The text of the view with this id in root (or of root itself). */
	protected static String text(View root, int id) {
		return text(root.findViewById(id));
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	protected static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte to the end, then closes the stream.
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		in.close();
		return out.toByteArray();
	}
}
