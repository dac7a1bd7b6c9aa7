/*
 * Runs phone login against the test server under Host. The phone screen must refuse a short
 * number, open the offer page from a link in its text, and send a code; the code typed is the last
 * four characters of the server's latest SMS for the number. After a right code the tests read
 * back what the app stored in PreferencesLoader and in the GCM registration; a wrong code must
 * leave the token empty and keep the code screen.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalsarex.toway.app.PreferencesLoader;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

/** Phone login, from the phone screen through the code the server printed. */
public class LoginActivityTest extends AppTest {

	@Test
	public void newUserLogsInWithPrintedCodeAndRegistersDevice() {
		final String phone = "+79000000301";
		host.launch(CheckServicesActivity.class);
		host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);

		// Short of a full number, so Enter must give the phone error toast instead of a request.
		type("etPhone", "+7 900 000");
		host.view("buttonEnter").performClick();
		assertEquals(host.app.getString(R.string.toast_error_phone), Host.lastToast());

		// The offer link is a ClickableSpan in the description text; calling its onClick stands in
		// for a tap on it.
		TextView offer = (TextView) host.view("tvDescription");
		((Spanned) offer.getText()).getSpans(0, offer.length(), ClickableSpan.class)[0].onClick(offer);
		// Lets the host pump the started activity, so top() is the offer page.
		host.settle(0);
		assertEquals(host.app.getString(R.string.oferta), host.top().getIntent().getStringExtra("title"));
		assertEquals(host.app.getString(R.string.offer_link), host.top().getIntent().getStringExtra("link"));
		assertEquals(host.app.getString(R.string.oferta), ((TextView) host.view("tvTitle")).getText().toString());
		assertEquals(host.app.getString(R.string.offer_link), shadowOf((WebView) host.view("webView")).getLastLoadedUrl());
		// Back finishes the offer page and the host resumes the login screen below.
		host.back();

		type("etPhone", phone);
		host.view("buttonEnter").performClick();
		// Both are needed: the screen can switch before the server has recorded the SMS.
		host.waitFor("the code screen", () -> codeScreen() && server().lastSms(phone) != null);
		final String first = server().lastSms(phone);
		host.view("tvBack").performClick();
		assertFalse(codeScreen());
		host.view("buttonEnter").performClick();
		// Compared by reference, so a second sending counts as new even with equal text.
		host.waitFor("the code screen again", () -> codeScreen() && server().lastSms(phone) != first);
		final String second = server().lastSms(phone);
		host.view("tvResubmitted").performClick();
		host.waitFor("a new SMS", () -> server().lastSms(phone) != second); // a new text, even if the code repeats

		String sms = server().lastSms(phone);
		// The code is the SMS's last four characters.
		type("etCode", sms.substring(sms.length() - 4));
		host.view("buttonCheck").performClick();
		host.waitFor("the role screen", () -> host.top() instanceof ChooseRoleActivity);
		PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		assertNotEquals("", prefs.getToken());
		assertEquals(phone, prefs.getPhone());
		assertTrue(GCMRegistrar.getRegistrationId(host.app).startsWith("APA91b"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(host.app));
		// The id the app registered must be the one the server keeps as this phone's device token.
		assertEquals(GCMRegistrar.getRegistrationId(host.app), server().deviceToken(phone));
	}

	@Test
	public void existingUserOpensMapWithProfileStored() throws Exception {
		Peer driver = peer("+79000000302", 1);
		// The profile is set on the server before login; the asserts below must find each field in
		// the app's preferences, with role 1 read back as driver.
		driver.profile("{name:'Олег',car_name:'Лада',car_type:3,baby_seat:1}");

		logIn("+79000000302");
		host.waitFor("the map", () -> host.top() instanceof SearchMapActivity);

		PreferencesLoader prefs = PreferencesLoader.setInstance(host.app);
		assertEquals("Олег", prefs.getName());
		assertTrue(prefs.isRoleOfDriver());
		assertEquals("Лада", prefs.getCarMark());
		assertEquals(3, prefs.getCarType());
		assertTrue(prefs.isBabySeat());
	}

	@Test
	public void refusedCodeShowsServerTextAndRightCodeStillLogsIn() {
		final String phone = "+79000000303";
		host.launch(CheckServicesActivity.class);
		host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
		type("etPhone", phone);
		host.view("buttonEnter").performClick();
		// The user id leaving -1 shows the app has taken the server's answer to the phone, so the
		// code screen is ready before a code is typed.
		host.waitFor("the code", () -> server().lastSms(phone) != null && PreferencesLoader.setInstance(host.app).getUserId() != -1);
		String sms = server().lastSms(phone);
		String code = sms.substring(sms.length() - 4);

		// Always four digits and never the real code: "0042" gives "0043", and "9999" gives 10000
		// % 10000 = 0, typed as "0000".
		type("etCode", String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		host.view("buttonCheck").performClick();
		// The toast text is the refusal the server sent back.
		host.waitFor("the server's answer", () -> "Неверный код из SMS".equals(Host.lastToast()));
		assertTrue(codeScreen());
		assertEquals("", PreferencesLoader.setInstance(host.app).getToken());

		// A wrong code before must not stop the right one from logging in.
		type("etCode", code);
		host.view("buttonCheck").performClick();
		host.waitFor("the role screen", () -> host.top() instanceof ChooseRoleActivity);
	}

	@Test
	public void phoneRuleTakesRussianNumbersOnly() {
		host.launch(CheckServicesActivity.class);
		host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
		LoginActivity login = (LoginActivity) host.top();
		// Accepted: +7 or 8 and ten digits, with spaces, brackets and dashes allowed between them.
		for (String phone : new String[] { "+79001234567", "89001234567", "+7 (900) 123-45-67", "8 900 123 45 67" }) {
			type("etPhone", phone);
			// correctPhone must follow each typed text with no click in between.
			assertTrue(phone, login.correctPhone);
		}
		// Refused: empty, nine or eleven digits after +7, 7 without a plus, another country code,
		// a letter.
		for (String phone : new String[] { "", "+7900123456", "+790012345678", "79001234567", "+19001234567", "+7900123456a" }) {
			type("etPhone", phone);
			assertFalse(phone, login.correctPhone);
		}
		// The field still holds the last refused number, so Enter must send nothing: no code
		// screen and the user id stays -1 after 500 ms.
		host.view("buttonEnter").performClick();
		host.settle(500);
		assertFalse(codeScreen());
		assertEquals(-1, PreferencesLoader.setInstance(host.app).getUserId());
	}

	private boolean codeScreen() {
		// The code field exists only on the code step, so finding it in the top activity tells the
		// step.
		return host.top().findViewById(R.id.etCode) != null;
	}
}
