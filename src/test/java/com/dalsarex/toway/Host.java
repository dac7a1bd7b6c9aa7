package com.dalsarex.toway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsarex.toway.app.PreferencesLoader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Android's part for the app under Robolectric: starts the activities and services the app asks for,
 * resumes the activity below one that finishes, and lets the main looper run in step with real time so that
 * the app's background work (HTTP, WebSocket, timers) comes back to it.
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The back stack, bottom first: the last entry is the top activity, and each entry is already
	 * set up when it is added.
	 */
	private final ArrayList<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One controller per service class name, so a second start of the same class reuses the
	 * running instance.
	 */
	private final HashMap<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** Intents for other apps (dialer, camera, gallery), in the order the app sent them. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * Shared by all services: the first start command gets 1, the next 2, and so on.
	 */
	private int startId;
	/**
	 * The time up to which the main looper has been idled; settle advances it to now.
	 */
	private long clock = System.currentTimeMillis();

	/** A new process: the app's static singletons start empty. */
	public Host() {
		// Clears the cached PreferencesLoader so this test builds its own instead of inheriting
		// the previous test's.
		try {
			Field instance = PreferencesLoader.class.getDeclaredField("INSTANCE");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A static, so it outlives the Host; set back here along with the singleton.
		SearchMapActivity.isNeedBackPressed = true;
	}

	public Activity launch(Class<? extends Activity> activityClass) {
		startActivity(new Intent(app, activityClass));
		// One pass is enough to create, start and resume the activity and carry out whatever it
		// asks for on the way.
		settle(0);
		return top();
	}

	/** The activity on top, or null once all have finished. */
	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the app for about millis of real time. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// A do-while, so settle(0) still makes exactly one pass.
		do {
			long now = System.currentTimeMillis(); // the looper's clock keeps step with the app's timers, which run in real time
			// At least 1 ms, so posts due now still run when no time has passed. If 35 ms passed
			// since the last pass, the looper idles 35 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(now - clock, 1)));
			clock = now;
			pump();
			// Gives background threads time to post their results before the next pass.
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds; fails after timeoutMillis. */
	public void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			// The condition is checked first: if it already holds, the app does not run at all.
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				settle(0);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	public void waitFor(String what, Callable<Boolean> condition) {
		waitFor(what, 15000, condition);
	}

	/** The view with this id name in the top activity or in a showing dialog: the first one shown, if one is. */
	public View view(String idName) {
		List<View> shown = shown(idName);
		if (!shown.isEmpty()) {
			return shown.get(0);
		}
		// Falls back to the top activity's view even when it is hidden.
		View view = top().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
		if (view == null) {
			throw new AssertionError("no view " + idName);
		}
		return view;
	}

	/** The shown views with this id name, dialogs first, each root depth first. */
	public List<View> shown(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		List<View> shown = new ArrayList<View>();
		for (View root : roots()) {
			for (View view : views(root)) {
				if (view.getId() == id) {
					shown.add(view);
				}
			}
		}
		return shown;
	}

	/** Root views on screen: showing dialogs first (they are on top), then the top activity. */
	public List<View> roots() {
		ArrayList<View> roots = new ArrayList<View>();
		for (Dialog dialog : dialogs()) {
			roots.add(dialog.getWindow().getDecorView());
		}
		if (top() != null) {
			roots.add(top().getWindow().getDecorView());
		}
		return roots;
	}

	/** Every shown view below root, depth first. */
	public static List<View> views(View root) {
		ArrayList<View> views = new ArrayList<View>();
		// A hidden view is skipped together with its whole subtree.
		if (root.isShown()) {
			views.add(root);
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					views.addAll(views(((ViewGroup) root).getChildAt(i)));
				}
			}
		}
		return views;
	}

	/** Text of the latest toast: HoloEverywhere's toasts show their text in their own view, Android's keep it in the shadow. */
	public static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The back key: the dialog on top cancels, else the top activity goes back. */
	public void back() {
		List<Dialog> dialogs = dialogs();
		if (dialogs.isEmpty()) {
			top().onBackPressed();
		} else {
			dialogs.get(0).onBackPressed();
		}
		settle(0);
	}

	/** The showing dialogs, the one on top first. */
	private static List<Dialog> dialogs() {
		ArrayList<Dialog> showing = new ArrayList<Dialog>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// ShadowDialog lists dialogs in the order they were shown, so walking backwards puts the
		// latest first.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				showing.add(shown.get(i));
			}
		}
		return showing;
	}

	/** A GPS fix, as the platform's location manager hands it to the app. */
	public void place(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // the platform passes on a fix only once the last is old enough
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The user pulls the list with this id down and lets it go. */
	public void pull(String idName) {
		View list = view(idName);
		long t = SystemClock.uptimeMillis();
		// Down at y 10, then twenty moves 30 px and 30 ms apart down to y 600, then up at 700 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** A GCM message as GCM delivered it: a broadcast to the app's GCMBroadcastReceiver. */
	public void push(String message, String bookingId) {
		// GCM addresses its broadcast with the app's package as a category.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", message).putExtra("bookingID", bookingId));
	}

	/** The notifications the app has posted that the user has not opened. */
	public StatusBarNotification[] notifications() {
		return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}

	/** Runs the app until its HTTP requests in flight have answered and the answers have reached it. */
	public void finishRequests() {
		// No AsyncTask worker busy means no request is still running; settle then lets the results
		// posted to the main looper reach the app.
		waitFor("the requests in flight", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		settle(0);
	}

	/** Finishes everything still running. */
	public void shutdown() {
		finishRequests();
		// Top first; pump then destroys them and resumes none, because the stack empties.
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).get().finish();
		}
		pump();
		// Services go last, after every activity is gone.
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	/**
	 * Carries out what the app asked for, one request at a time, as each may lead the app to ask for more
	 * (controllers run the looper). A pending stop goes first: the app stops its service before starting it again.
	 */
	private void pump() {
		Intent intent;
		while (true) {
			// Activity starts first, then stops, then service starts; one request per loop, since
			// each may queue more.
			if ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				startActivity(intent);
			} else if ((intent = shadowOf(app).getNextStoppedService()) != null) {
				// A stop for a service that is not running is ignored.
				ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
				if (controller != null) {
					controller.destroy();
				}
			} else if ((intent = shadowOf(app).getNextStartedService()) != null) {
				startService(intent);
			} else if (!finishOne()) {
				return;
			}
		}
	}

	/** Destroys one finished activity, resuming the one below if it was on top; false if none had finished. */
	private boolean finishOne() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).get().isFinishing()) {
				// Only the top one is still resumed; a lower one was stopped when it was covered,
				// so it goes straight to destroy.
				boolean wasTop = i == activities.size() - 1;
				ActivityController<? extends Activity> finished = activities.remove(i);
				if (wasTop) {
					finished.pause().stop();
				}
				finished.destroy();
				if (wasTop && !activities.isEmpty()) {
					// The one below comes back as Android brings it back: restart, start, resume.
					activities.get(activities.size() - 1).restart().start().resume();
				}
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		Class<? extends Activity> activityClass = (Class<? extends Activity>) appClass(intent);
		// No component, or a class not in the test classpath, means another app: the intent is
		// kept for the test to check.
		if (activityClass == null) {
			outside.add(intent);
			return;
		}
		// With FLAG_ACTIVITY_SINGLE_TOP and the same class already on top, no new instance is
		// created.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top() != null && top().getClass() == activityClass) {
			activities.get(activities.size() - 1).pause().newIntent(intent).resume(); // as Android hands it to the top one
			return;
		}
		// Same order as Android: the one below pauses, the new one is created and resumed, then
		// the one below stops.
		ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if (below != null) {
			below.pause();
		}
		activities.add(Robolectric.buildActivity(activityClass, intent).setup());
		if (below != null) {
			below.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService((Class<? extends Service>) appClass(intent), intent).create();
			services.put(name, controller);
		}
		// No flags; each start of any service gets the next start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private static Class<?> appClass(Intent intent) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Android's media provider, as far as the camera intent needs it: a scanned file keeps its file uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			// arg is the file path; the scan answers with that file's own Uri.
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Robolectric's ImageDecoder reads streams but not the file descriptor of SDK 35 (ImageView.setImageURI with a file Uri). */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class ShadowFileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
			// Reads the descriptor as a stream, through a 4096-byte buffer.
			return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
		}
	}
}
