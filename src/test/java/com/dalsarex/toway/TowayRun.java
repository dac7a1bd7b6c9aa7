package com.dalsarex.toway;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.holoeverywhere.widget.AdapterView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Toway as its users run it here: the launcher started in Robolectric, talking to the server named by
 * server_name and wsuri (start the replacement in stubs/server first). Prints each screen it reaches,
 * then reads the user's actions:
 *   type <id> <text> | click <id> | select <id> <position> | marker <n> | back | (empty line: wait) | quit
 * Not a test: mvn -q test-compile exec:exec@app
 */
@RunWith(RobolectricTestRunner.class)
public class TowayRun {

	private final Host host = new Host();
	private int toasts;

	@Test
	public void run() throws Exception {
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		host.launch(CheckServicesActivity.class);
		String shown = "";
		while (host.top() != null) {
			host.settle(1500);
			String screen = screen();
			if (!screen.equals(shown)) {
				System.out.print(screen);
				shown = screen;
			}
			System.out.print("> ");
			String line = console.readLine();
			if (line == null || line.trim().equals("quit")) {
				break;
			}
			try {
				act(line.trim().split(" ", 3));
			} catch (Throwable e) {
				System.out.println("? " + e.getMessage());
			}
		}
		host.shutdown();
	}

	private void act(String[] words) {
		String command = words[0];
		if (command.equals("type")) {
			((TextView) host.view(words[1])).setText(words.length > 2 ? words[2] : "");
		} else if (command.equals("click")) {
			View view = host.view(words[1]);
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
		} else if (command.equals("marker")) {
			GoogleMap map = ((SupportMapFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			map.clickMarker(map.getMarkers().get(Integer.parseInt(words[1])));
		} else if (command.equals("back")) {
			host.back();
		} else if (!command.isEmpty()) {
			System.out.println("? type <id> <text> | click <id> | select <id> <position> | marker <n> | back | quit");
		}
	}

	/** The top activity, its fragments, each shown view with an id or a text, new toasts and outside intents. */
	private String screen() {
		StringBuilder out = new StringBuilder("== " + host.top().getClass().getSimpleName());
		if (host.top() instanceof FragmentActivity) {
			appendFragments(out, ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments());
		}
		out.append('\n');
		for (View root : host.roots()) {
			for (View view : Host.views(root)) {
				String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? host.app.getResources().getResourceEntryName(view.getId()) : "";
				String text = view instanceof EditText ? "[" + ((EditText) view).getText() + "] " + ((EditText) view).getHint()
						: view instanceof TextView ? ((TextView) view).getText().toString() : "";
				if (view instanceof CompoundButton) {
					text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
				}
				if (!id.isEmpty() || !text.trim().isEmpty()) {
					out.append("  ").append(id).append(id.isEmpty() ? "" : ": ").append(text.trim().replace('\n', ' ')).append('\n');
				}
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.append("  (toast) ").append(Host.lastToast()).append('\n');
		}
		for (android.content.Intent intent : host.outside) {
			out.append("  (other app) ").append(intent.getAction()).append(' ').append(intent.getData()).append('\n');
		}
		host.outside.clear();
		return out.toString();
	}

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
