package com.dalsarex.toway;

import android.net.Uri;

import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.towayserver.TowayServer;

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
			server = null;
		}
	}

	protected static TowayServer server() {
		return server;
	}

	/** The app as this user left it after logging in (token and id stored), started at its launcher. */
	protected SearchMapActivity signIn(Peer peer) throws Exception {
		PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		prefs.setToken(peer.token);
		prefs.setUserId(peer.id);
		host.launch(CheckServicesActivity.class);
		host.waitFor("the map", () -> host.top() instanceof SearchMapActivity);
		return (SearchMapActivity) host.top();
	}

	/** Another user of the server, registered with this phone and role (0 passenger, 1 driver). */
	protected Peer peer(String phone, int role) throws Exception {
		return new Peer(host.app, server, phone, role);
	}
}
