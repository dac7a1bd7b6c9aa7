/*
 * Drives the back key on the signed-in map through Host, which cancels a showing dialog first and
 * otherwise calls the top activity's onBackPressed. With nothing open, back brings the exit
 * question; Yes finishes the map and the host destroys it. With the cabinet's profile and its help
 * page open, each back closes one layer without asking, and No on the question keeps the map.
 * asked() tells the exit question from other dialogs by its message text.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalsarex.toway.fragments.ProfileFragment;

import org.junit.Test;

/** Leaving: back on the bare map asks before leaving; an open side page or cabinet is closed first. */
public class LeavingTest extends AppTest {

	@Test
	public void backOnTheMapAsksAndLeavesOnYes() throws Exception {
		SearchMapActivity map = signIn(peer("+79000000801", 0));

		// No dialog is showing, so this goes to the map's own onBackPressed.
		host.back();
		host.waitFor("the exit question", () -> asked());
		PersonalCabinetTest.dialogView(host, R.id.buttonOk).performClick();
		// top() turns null only after the host has pumped the finish and destroyed the last
		// activity.
		host.waitFor("the app to close", () -> host.top() == null);
		assertTrue(map.isDestroyed());
	}

	@Test
	public void backClosesTheSidePageThenTheCabinetAndNoKeepsTheMap() throws Exception {
		SearchMapActivity map = signIn(peer("+79000000811", 0));
		View cabinet = map.findViewById(R.id.containerPersonalCabinet);
		View side = map.findViewById(R.id.containerExtendedInfo);
		map.findViewById(R.id.ivRightArrow).performClick();
		host.waitFor("the profile", () -> PersonalCabinetTest.tab(map) instanceof ProfileFragment);
		cabinet.findViewById(R.id.tvHelp).performClick();
		host.waitFor("the help page", () -> side.getVisibility() == View.VISIBLE);

		host.back();
		// back() settles the looper once, so the side page is already closed here without a wait.
		assertEquals(View.GONE, side.getVisibility());
		assertEquals(View.VISIBLE, cabinet.getVisibility());
		host.back();
		assertEquals(View.GONE, cabinet.getVisibility());
		// Gives a late exit question 300 ms to show before asserting there is none.
		host.settle(300);
		assertTrue(!asked());

		host.back();
		host.waitFor("the exit question", () -> asked());
		PersonalCabinetTest.dialogView(host, R.id.buttonCancel).performClick();
		host.settle(300);
		assertTrue(!asked() && host.top() == map && !map.isFinishing());
	}

	private boolean asked() {
		View message = PersonalCabinetTest.dialogView(host, R.id.tvMessage);
		// dialogView may find no tvMessage at all; the title check keeps any other dialog from
		// counting.
		return message != null && host.app.getString(R.string.title_exit).equals(((TextView) message).getText().toString());
	}
}
