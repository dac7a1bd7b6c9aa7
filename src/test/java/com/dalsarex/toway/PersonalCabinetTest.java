/*
 * Drives the personal cabinet of SearchMapActivity against the test server. Each test signs in a
 * fresh Peer, opens the cabinet with openProfile, and acts on its views. It checks the result
 * either on screen or through server(), which reads the user's record back over REST. view()
 * scopes lookups to the cabinet container, and dialogView() finds controls in a showing dialog
 * window. Photos come in through takePhoto, which plays the camera by writing PNG where the
 * capture intent asks, or through a gallery result built by hand.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.dialogs.DateDialogFragment;
import com.dalsarex.toway.fragments.DriverOrderListFragment;
import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.HistoryFragment;
import com.dalsarex.toway.fragments.ProfileFragment;
import com.dalsarex.toway.fragments.WebViewFragment;
import com.prinorix.supportlibrarybyleol.views.RatingBar;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.Spinner;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The personal cabinet shows the server's profile and saves edits there, switches the role, opens pages, logs out, lists the history. */
public class PersonalCabinetTest extends AppTest {

	static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

	/**
	 * The profile and ratings are written after sign-in, so the cabinet can show them only by
	 * fetching the user's record from the server.
	 */
	@Test
	public void cabinetShowsServerProfileAndSavesEdits() throws Exception {
		Peer driver = peer("+79000000601", 1);
		SearchMapActivity map = signIn(driver);
		Peer rider = peer("+79000000602", 0);
		rider.request("PUT", R.string.request_user_rating, null, driver.id, 5);
		rider.request("PUT", R.string.request_user_rating, null, driver.id, 3);
		driver.profile("{name:'Пётр',birthday:'1985-04-12',gender:0,region:50,city:'Подольск',car_type:2,car_name:'Лада',"
				+ "car_model:'Веста',car_num:'А123ВС',car_color:'Белый',car_reg:77,price:'300',baby_seat:1,delivery:0}");

		openProfile(map);
		host.waitFor("the server's profile", () -> text(R.id.etName).equals("Пётр") && "Подольск".equals(shown(R.id.spinnerCity)));
		// Month 3 in GregorianCalendar is April, matching the stored 1985-04-12. The date goes
		// through the dialog's own format, so the check follows that format.
		assertEquals(DateDialogFragment.sdf.format(new GregorianCalendar(1985, 3, 12).getTime()), text(R.id.tvDOB));
		// Stored codes must show as labels: gender 0, region 50, car_type 2 and car_reg 77.
		assertEquals("Женский Московская область Микроавтобус 77", shown(R.id.spinnerGender) + " " + shown(R.id.spinnerRegion) + " "
				+ shown(R.id.spinnerCarType) + " " + shown(R.id.spinnerCarRegion));
		assertEquals("Лада Веста А123ВС Белый 300", text(R.id.etCarMark) + " " + text(R.id.etCarModel) + " " + text(R.id.etCarNumber)
				+ " " + text(R.id.etCarColor) + " " + text(R.id.etMinPrice));
		// Ratings of 5 and 3 average to 4.
		assertEquals(4, ((RatingBar) view(R.id.rbDriver)).getRating());
		assertTrue(checked(R.id.cbBabySeat) && !checked(R.id.cbDeliveryOfProducts) && !checked(R.id.cbNewOrderPush));

		((TextView) view(R.id.etName)).setText("Пётр Первый");
		((TextView) view(R.id.etCarMark)).setText("Нива");
		((SeekBar) view(R.id.sbCheckArea)).setProgress(3);
		view(R.id.cbNewOrderPush).performClick();
		File photo = takePhoto(map);
		view(R.id.buttonSave).performClick();

		// Waits until the photo is present, then reads the record once for all fields.
		host.waitFor("the saved profile", () -> server(driver).optJSONObject("photo") != null);
		JSONObject saved = server(driver);
		// A radius of 999 comes from slider step 3, as the radius test maps the steps; push is
		// true after one click from unchecked.
		assertEquals("Пётр Первый Нива 999 true", saved.getString("name") + " " + saved.getString("car_name") + " "
				+ saved.getInt("radius") + " " + saved.getBoolean("push"));
		// Fields that were not edited must come back unchanged; the birthday returns as a full
		// timestamp.
		assertEquals("1985-04-12T00:00:00+0000 0 50 Подольск 2 77 Веста 300 true false", saved.getString("birthday") + " " + saved.get("gender") + " "
				+ saved.get("region") + " " + saved.get("city") + " " + saved.get("car_type") + " " + saved.get("car_reg") + " "
				+ saved.get("car_model") + " " + saved.get("price") + " " + saved.get("baby_seat") + " " + saved.get("delivery"));
		// The file the camera wrote and the file the server serves must be byte-equal.
		assertArrayEquals(read(new FileInputStream(photo)),
				read(new URL(host.app.getString(R.string.server_name) + saved.getJSONObject("photo").getString("path")).openStream()));

		view(R.id.flBack).performClick();
		assertEquals(View.GONE, map.findViewById(R.id.containerPersonalCabinet).getVisibility());
		openProfile(map);
		host.waitFor("the server's photo (1 px; the placeholder has 32)", () -> ((ImageView) view(R.id.ivAvatar)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) view(R.id.ivAvatar)).getDrawable()).getBitmap().getWidth() == 1);
		// Push was turned on and saved, so this click must turn it off; the wait below fails
		// unless the reopened cabinet loaded true from the server.
		view(R.id.cbNewOrderPush).performClick();
		view(R.id.buttonSave).performClick();
		host.waitFor("push off on the server", () -> !server(driver).getBoolean("push"));
	}

	/**
	 * Each click on the role box must change the role on the server and swap the map's bottom
	 * fragment. Role 1 brings the order list and role 0 the nearest cars, and the driver data
	 * block follows the role.
	 */
	@Test
	public void roleCheckboxSwitchesRoleOnServerAndMapFollows() throws Exception {
		Peer user = peer("+79000000611", 0);
		SearchMapActivity map = signIn(user);
		openProfile(map);
		assertEquals(View.GONE, view(R.id.includePersonalDriverData).getVisibility());

		view(R.id.cbProfileState).performClick();
		host.waitFor("a driver with the order list", () -> server(user).getInt("role") == 1 && bottom(map) instanceof DriverOrderListFragment);
		assertEquals(View.VISIBLE, view(R.id.includePersonalDriverData).getVisibility());

		view(R.id.cbProfileState).performClick();
		host.waitFor("a passenger with the nearest cars", () -> server(user).getInt("role") == 0 && bottom(map) instanceof FindNearestCarFragment);
		assertEquals(View.GONE, view(R.id.includePersonalDriverData).getVisibility());
	}

	/**
	 * Each slider step is set and the stored search radius read back; step 4 stores 0, the "all"
	 * step in the name. After setting step 1, leaving and reopening, the slider must come back at
	 * step 1.
	 */
	@Test
	public void radiusSliderStepsAre5_20_100_999AndAllAndReopenOnTheStoredStep() throws Exception {
		SearchMapActivity map = signIn(peer("+79000000621", 0));
		openProfile(map);
		SeekBar slider = (SeekBar) view(R.id.sbCheckArea);
		// There is one slot for each step from 0 to getMax(); the expected array holds five.
		int[] radius = new int[slider.getMax() + 1];
		for (int step = 0; step < radius.length; step++) {
			slider.setProgress(step);
			radius[step] = map.prefLoader.getSearchRadius();
		}
		assertArrayEquals(new int[] { 5, 20, 100, 999, 0 }, radius);

		slider.setProgress(1);
		view(R.id.flBack).performClick();
		openProfile(map);
		assertEquals(1, ((SeekBar) view(R.id.sbCheckArea)).getProgress());
	}

	/**
	 * Each row of pages holds the view to click, the expected title, and the link the WebView must
	 * have loaded.
	 */
	@Test
	public void complaintHelpAndOfferOpenInTheSideContainer() throws Exception {
		SearchMapActivity map = signIn(peer("+79000000631", 0));
		openProfile(map);
		int[][] pages = { { R.id.tvComplain, R.string.complain, R.string.complaint_link }, { R.id.tvHelp, R.string.help, R.string.help_link },
				{ R.id.tvOferta, R.string.oferta, R.string.offer_link } };
		for (int[] page : pages) {
			view(page[0]).performClick();
			// The page's title is checked too, because after the first row the previous page's
			// fragment is still in the container.
			host.waitFor("the page", () -> side(map) != null && side(map).isResumed()
					&& host.app.getString(page[1]).equals(((TextView) side(map).getView().findViewById(R.id.tvTitle)).getText().toString()));
			assertEquals(host.app.getString(page[2]), shadowOf((WebView) side(map).getView().findViewById(R.id.webView)).getLastLoadedUrl());
			assertEquals(View.VISIBLE, map.findViewById(R.id.containerExtendedInfo).getVisibility());
		}
	}

	/**
	 * Cancel must leave the map on top with the dialog gone; OK must open LoginActivity and reset
	 * the stored session.
	 */
	@Test
	public void logoutAsksThenClearsTheProfileAndOpensLogin() throws Exception {
		Peer user = peer("+79000000641", 0);
		user.profile("{name:'Анна'}");
		SearchMapActivity map = signIn(user);
		openProfile(map);

		view(R.id.buttonLogout).performClick();
		host.waitFor("the question", () -> dialogView(host, R.id.tvMessage) != null);
		assertEquals(host.app.getString(R.string.title_logout), text(dialogView(host, R.id.tvMessage), R.id.tvMessage));
		dialogView(host, R.id.buttonCancel).performClick();
		// Gives pending work 200 ms to run before checking that nothing changed.
		host.settle(200);
		assertTrue(host.top() == map && !map.isFinishing() && dialogView(host, R.id.tvMessage) == null);

		view(R.id.buttonLogout).performClick();
		host.waitFor("the question", () -> dialogView(host, R.id.tvMessage) != null);
		dialogView(host, R.id.buttonOk).performClick();
		host.waitFor("the login screen", () -> host.top() instanceof LoginActivity);
		PreferencesLoader prefs = PreferencesLoader.getInstance();
		// After logout, token, name and avatar join to nothing and the user id reads -1.
		assertEquals("///-1", prefs.getToken() + "/" + prefs.getName() + "/" + prefs.getAvatar() + "/" + prefs.getUserId());
	}

	/**
	 * The rows come from the local history database, not the server; the first added becomes row
	 * 0, numbered 17.
	 */
	@Test
	public void historyTabListsSavedOrdersAndExpandsARow() throws Exception {
		SearchMapActivity map = signIn(peer("+79000000651", 0));
		map.dbHelper.addOrderToHistory("Иван", "+79001112233", "Ленина, 1", "Мира, 5", "250", "", "17", System.currentTimeMillis());
		map.dbHelper.addOrderToHistory("Олег", "+79004445566", "Садовая, 3", "Вокзал", "400", "с багажом", "18", System.currentTimeMillis());
		openProfile(map);

		view(R.id.tvTitleHistory).performClick();
		host.waitFor("two rows", () -> tab(map) instanceof HistoryFragment && ((ListView) view(R.id.lvMain)).getChildCount() == 2);
		View row = ((ListView) view(R.id.lvMain)).getChildAt(0);
		assertEquals("17", ((TextView) row.findViewById(R.id.tvOrderNumber)).getText().toString());
		// Rows start collapsed; clicking the order number expands a row and ivArrov collapses it.
		assertEquals(View.GONE, row.findViewById(R.id.llFullData).getVisibility());

		row.findViewById(R.id.tvOrderNumber).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.llFullData).getVisibility());
		// The empty note string is shown as a dash.
		assertEquals("Иван +79001112233 Ленина, 1 Мира, 5 250 -", text(row, R.id.tvName) + " " + text(row, R.id.tvPhone) + " "
				+ text(row, R.id.tvFrom) + " " + text(row, R.id.tvTo) + " " + text(row, R.id.tvPrice) + " " + text(row, R.id.tvNote));
		row.findViewById(R.id.ivArrov).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.llFullData).getVisibility());
	}

	/** The camera as Android hands it the app's request: it writes the photo where the app asked. */
	private File takePhoto(SearchMapActivity map) throws Exception {
		// Registers Host.MediaScanner as the provider for MediaStore's authority before the app
		// handles the photo.
		Robolectric.setupContentProvider(Host.MediaScanner.class, MediaStore.AUTHORITY);
		view(R.id.ivAvatar).performClick();
		host.waitFor("the photo menu", () -> dialogView(host, R.id.lvMain) != null);
		((ListView) dialogView(host, R.id.lvMain)).performItemClick(null, 0, 0);
		// Item 0 of the photo menu is the camera; settling lets the capture intent reach
		// host.outside.
		host.settle(0);
		Intent camera = host.outside.get(host.outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// EXTRA_OUTPUT carries the file URI the app chose; writing there plays the camera's part
		// before RESULT_OK.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		out.write(PNG);
		out.close();
		// Delivers the result to the activity as the camera's reply to that same intent.
		shadowOf(map).receiveResult(camera, Activity.RESULT_OK, new Intent());
		return photo;
	}

	/** Opens the cabinet and waits for the new profile tab it brings. */
	private void openProfile(SearchMapActivity map) {
		Fragment before = tab(map);
		map.findViewById(R.id.ivRightArrow).performClick();
		// Comparing with the previous tab keeps an already open ProfileFragment from meeting the
		// wait.
		host.waitFor("the profile tab", () -> tab(map) != before && tab(map) instanceof ProfileFragment && tab(map).isResumed());
		host.finishRequests(); // the profile loaded
	}

	/**
	 * The cabinet's tabs live in the child fragment manager of the fragment in
	 * containerPersonalCabinet.
	 */
	static Fragment tab(SearchMapActivity map) {
		return map.getSupportFragmentManager().findFragmentById(R.id.containerPersonalCabinet).getChildFragmentManager()
				.findFragmentById(R.id.containerCabinet);
	}

	static Fragment bottom(SearchMapActivity map) {
		return map.getSupportFragmentManager().findFragmentById(R.id.bottomContainer);
	}

	static WebViewFragment side(SearchMapActivity map) {
		return (WebViewFragment) map.getSupportFragmentManager().findFragmentById(R.id.containerExtendedInfo);
	}

	/**
	 * The user's record as the server holds it now, read with the peer's own token.
	 */
	JSONObject server(Peer peer) throws Exception {
		return peer.request("GET", R.string.request_user, null, peer.id).getJSONObject("data");
	}

	/** A view of the cabinet (the map has views with the same ids). */
	View view(int id) {
		return host.top().findViewById(R.id.containerPersonalCabinet).findViewById(id);
	}

	/** The shown view with this id in a showing dialog, or null. */
	static View dialogView(Host host, int id) {
		// Searches every root but the last, so the list needs at least one root. Only shown views
		// count, so hidden ones never match.
		List<View> roots = host.roots();
		for (View root : roots.subList(0, roots.size() - 1)) {
			View view = root.findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		return null;
	}

	String text(int id) {
		return text(view(id), id);
	}

	boolean checked(int id) {
		return ((CheckBox) view(id)).isChecked();
	}

	String shown(int spinnerId) {
		View selected = ((Spinner) view(spinnerId)).getSelectedView();
		// Returns null while the spinner has no selected view; the profile wait compares through
		// equals on the literal, so null just keeps it waiting.
		return selected == null ? null : text(selected, R.id.tvText);
	}

	/**
	 * The role is changed over REST with the same token, so the cabinet must read role 1 when
	 * opened and show the driver parts with the box checked.
	 */
	@Test
	public void roleChangedElsewhereShowsItsPartsAndTheGalleryPictureIsSaved() throws Exception {
		Peer user = peer("+79000000661", 0);
		SearchMapActivity map = signIn(user);
		user.request("PUT", R.string.request_user_role, null, 1); // a driver now, on his other phone
		openProfile(map);
		assertEquals(View.VISIBLE, view(R.id.includePersonalDriverData).getVisibility());
		assertTrue(view(R.id.rbDriver).isShown() && checked(R.id.cbProfileState));

		view(R.id.ivAvatar).performClick();
		host.waitFor("the photo menu", () -> dialogView(host, R.id.lvMain) != null);
		((ListView) dialogView(host, R.id.lvMain)).performItemClick(null, 1, 1);
		// Item 1 of the photo menu is the gallery.
		host.settle(0);
		File picture = File.createTempFile("gallery", ".png"); // the gallery answers with its picture where it keeps it
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The gallery's reply carries the picture's file URI as its data.
		shadowOf(map).receiveResult(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		view(R.id.buttonSave).performClick();
		host.waitFor("the photo on the server", () -> server(user).optJSONObject("photo") != null);
		BufferedImage saved = ImageIO.read(new URL(host.app.getString(R.string.server_name) + server(user).getJSONObject("photo").getString("path")));
		// The 6x4 picture is expected back as 4x4.
		assertEquals("4x4", saved.getWidth() + "x" + saved.getHeight());
	}

	@Test
	public void cameraPhotoLeavesNoFileOpen() throws Exception {
		SearchMapActivity map = signIn(peer("+79000000671", 0));
		openProfile(map);
		File photo = takePhoto(map);
		assertEquals(1, ((BitmapDrawable) ((ImageView) view(R.id.ivAvatar)).getDrawable()).getBitmap().getWidth()); // decoded, not the placeholder
		int open = 0;
		// Counts the entries of /proc/self/fd that resolve to the photo file; any left after
		// decoding is a stream still open. listFiles returns null where /proc does not exist.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open += fd.getCanonicalPath().equals(photo.getCanonicalPath()) ? 1 : 0;
		}
		assertEquals(0, open);
	}
}
