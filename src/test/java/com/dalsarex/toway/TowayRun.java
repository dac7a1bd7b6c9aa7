/*
 * Runs the app interactively instead of testing it: CheckServicesActivity is launched, and a loop
 * settles the app, prints the screen when it changes, then applies one console command through
 * act. A daemon thread moves console lines into the input queue, so the loop keeps settling while
 * it waits, and the end of input becomes quit. screen() also stores the last camera or gallery
 * intent in photoRequest, which the photo command answers, and counts toasts so each one prints
 * once.
 */
package com.dalsarex.toway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.prinorix.supportlibrarybyleol.views.RatingBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.holoeverywhere.widget.AdapterView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Toway as its users run it here: the launcher started in Robolectric, talking to the server named by
 * server_name and wsuri (start the replacement in stubs/server first). Prints each screen it reaches,
 * then reads the user's actions (the phone's part); the app goes on running while it waits for them.
 * The commands are listed in USAGE and in the README. Not a test: mvn -q test-compile exec:exec@app
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowFileImageDecoder.class)
public class TowayRun {

	private static final String USAGE = "? type <id> <text> | click <id> [<n>] | select <id> <position> | item <id> <n> | touch <id> <fraction>"
			+ " | swipe <id> <fraction> | pull <id> | marker <n> | gps <lat> <lon> | photo <png file> | push <text> [<order id>] | notification <n> | back | start | quit";

	private final Host host = new Host();
	/**
	 * The reader thread fills this queue, and the main loop drains it one command at a time.
	 */
	private final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
	/**
	 * This holds how many toasts have already been printed.
	 */
	private int toasts;
	/** The app's last request to the camera or the gallery, which photo answers. */
	private Intent photoRequest;

	@Test
	public void run() throws Exception {
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = console.readLine()) != null;) {
					input.add(line);
				}
			} catch (Exception e) {
				// the console is gone: as at its end
			}
			// At the end of input or on a console error, quit is queued so the loop ends.
			input.add("quit");
		});
		// A daemon thread does not keep the JVM alive while it is blocked in readLine.
		reader.setDaemon(true);
		reader.start();
		Robolectric.setupContentProvider(Host.MediaScanner.class, MediaStore.AUTHORITY);
		host.launch(CheckServicesActivity.class);
		String shown = "";
		while (true) {
			// Settling before printing lets the last command's effects reach the screen.
			host.settle(1500);
			String screen = screen();
			// A toast line appears in screen() only when the toast is new, so its presence forces
			// a reprint.
			if (!screen.equals(shown) || screen.contains("\n  (toast) ")) { // a new toast, even on the same screen
				System.out.print(screen);
				shown = screen;
			}
			System.out.print("> ");
			String line;
			// Polling with short settles keeps the app running between commands.
			while ((line = input.poll()) == null) {
				host.settle(100);
			}
			if (line.trim().equals("quit")) {
				break;
			}
			try {
				act(line.trim());
			} catch (Throwable e) {
				System.out.println("? " + e.getMessage());
			}
		}
		host.shutdown();
	}

	private void act(String line) throws Exception {
		// Splitting into at most 3 parts keeps the spaces in the text of type.
		String[] words = line.split(" ", 3);
		String command = words[0];
		// The lazy text is followed by an optional trailing number: "push Hello 42" gives the text
		// Hello and order id 42, and "push Hello" gives a null id.
		Matcher push = Pattern.compile("push (.+?)(?: (\\d+))?").matcher(line);
		// start, push, gps, notification and an empty line are handled before the closed-app
		// check, so they also work when no activity is open.
		if (command.equals("start")) {
			if (host.top() == null) {
				host.launch(CheckServicesActivity.class);
			}
		} else if (push.matches()) {
			host.push(push.group(1), push.group(2));
		} else if (command.equals("gps")) {
			host.place(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
		} else if (command.equals("notification")) {
			StatusBarNotification posted = host.notifications()[Integer.parseInt(words[1])];
			posted.getNotification().contentIntent.send();
			// Sending the content intent directly does not remove the notification, so auto-cancel
			// is done by hand.
			if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
				((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(posted.getTag(), posted.getId());
			}
		} else if (command.isEmpty()) {
			return;
		} else if (host.top() == null) {
			System.out.println("? the app is closed: start | push <text> [<order id>] | notification <n> | gps <lat> <lon> | quit");
		} else if (command.equals("type")) {
			((TextView) host.view(words[1])).setText(words.length > 2 ? words[2] : "");
		} else if (command.equals("click")) {
			// With an index, the n-th shown view with that id is used; otherwise host.view finds
			// it.
			View view = words.length > 2 ? host.shown(words[1]).get(Integer.parseInt(words[2])) : host.view(words[1]);
			// When a text contains clickable spans, the first span is clicked instead of the view.
			ClickableSpan[] links = view instanceof TextView && ((TextView) view).getText() instanceof Spanned
					? ((Spanned) ((TextView) view).getText()).getSpans(0, ((TextView) view).length(), ClickableSpan.class)
					: new ClickableSpan[0];
			if (links.length > 0) {
				links[0].onClick(view);
			} else {
				view.performClick();
			}
		} else if (command.equals("select")) {
			((AdapterView<?>) host.view(words[1])).setSelection(Integer.parseInt(words[2]));
		} else if (command.equals("item")) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) host.view(words[1]);
			int position = Integer.parseInt(words[2]);
			// Only visible rows are children, so the child index is the position minus the first
			// visible one; the id comes from the adapter.
			list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		} else if (command.equals("touch")) {
			View view = host.view(words[1]);
			// x is a fraction of the width and y is half the height; a touch at 0.5 on a 200-pixel
			// view lands at x = 100.
			float x = view.getWidth() * Float.parseFloat(words[2]), y = view.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		} else if (command.equals("swipe")) {
			View view = host.view(words[1]);
			view.scrollBy(0, Math.round(view.getHeight() * Float.parseFloat(words[2]))); // as a finger drags it: down for earlier values
		} else if (command.equals("pull")) {
			host.pull(words[1]);
		} else if (command.equals("marker")) {
			GoogleMap map = map();
			map.clickMarker(map.getMarkers().get(Integer.parseInt(words[1])));
		} else if (command.equals("photo")) {
			// The chosen file is copied over the path in the last request's EXTRA_OUTPUT;
			// photoRequest is set when screen() prints that request.
			Files.copy(Paths.get(words[1]), Paths.get(((Uri) photoRequest.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
					StandardCopyOption.REPLACE_EXISTING);
			shadowOf(host.top()).receiveResult(photoRequest, Activity.RESULT_OK, new Intent());
			// Clearing it makes each request answerable once.
			photoRequest = null;
		} else if (command.equals("back")) {
			host.back();
		} else {
			System.out.println(USAGE);
		}
	}

	/** The map on the top activity, or null. */
	private GoogleMap map() {
		// This returns null unless the top activity is a FragmentActivity holding a
		// SupportMapFragment under R.id.map.
		Fragment fragment = host.top() instanceof FragmentActivity
				? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.map) : null;
		return fragment instanceof SupportMapFragment ? ((SupportMapFragment) fragment).getMap() : null;
	}

	/**
	 * The top activity, its fragments, each shown view with an id or a text (a slider or stars with their value),
	 * the map's markers, new toasts, outside intents and the notifications posted; once the last activity has
	 * finished, that the app is closed.
	 */
	private String screen() {
		StringBuilder out = new StringBuilder(host.top() == null ? "== (the app is closed: start | quit)"
				: "== " + host.top().getClass().getSimpleName());
		if (host.top() instanceof FragmentActivity) {
			appendFragments(out, ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments());
		}
		out.append('\n');
		for (View root : host.roots()) {
			for (View view : Host.views(root)) {
				// Only app resource ids, whose top byte is 0x7f, are printed by name; any other id
				// prints no name.
				String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? host.app.getResources().getResourceEntryName(view.getId()) : "";
				// An edit field prints as [text] followed by its hint.
				String text = view instanceof EditText ? "[" + ((EditText) view).getText() + "] " + ((EditText) view).getHint()
						: view instanceof TextView ? ((TextView) view).getText().toString() : "";
				if (view instanceof CompoundButton) {
					text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
				} else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
					text = ((ProgressBar) view).getProgress() + " / " + ((ProgressBar) view).getMax();
				} else if (view instanceof RatingBar) {
					text = ((RatingBar) view).getRating() + " / " + ((RatingBar) view).getMaxStars();
				}
				// A view with neither an id nor text is left out.
				if (!id.isEmpty() || !text.trim().isEmpty()) {
					out.append("  ").append(id).append(id.isEmpty() ? "" : ": ").append(text.trim().replace('\n', ' ')).append('\n');
				}
			}
		}
		GoogleMap map = map();
		List<Marker> markers = map == null ? new ArrayList<Marker>() : map.getMarkers();
		for (int i = 0; i < markers.size(); i++) {
			Marker marker = markers.get(i);
			out.append("  (marker ").append(i).append(") ").append(marker.getPosition().latitude).append(", ")
					.append(marker.getPosition().longitude).append(marker.getTitle() == null ? "" : " " + marker.getTitle()).append('\n');
		}
		// ShadowToast's count only grows, so a count above toasts means a toast not yet printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.append("  (toast) ").append(Host.lastToast()).append('\n');
		}
		for (Intent intent : host.outside) {
			out.append("  (other app) ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
			// A capture or pick request is remembered as the one photo will answer.
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || Intent.ACTION_PICK.equals(intent.getAction())) {
				photoRequest = intent;
			}
		}
		// Clearing the list makes each outside intent print once.
		host.outside.clear();
		StatusBarNotification[] notifications = host.notifications();
		for (int i = 0; i < notifications.length; i++) {
			out.append("  (notification ").append(i).append(") ")
					.append(notifications[i].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}

	/**
	 * The walk recurses through child fragment managers and lists only added fragments.
	 */
	private static void appendFragments(StringBuilder out, List<Fragment> fragments) {
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment.isAdded()) {
					out.append(" / ").append(fragment.getClass().getSimpleName());
					appendFragments(out, fragment.getChildFragmentManager().getFragments());
				}
			}
		}
	}
}
