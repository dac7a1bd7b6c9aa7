/*
 * Drives StartProfileActivity as a user would: after logIn a role is chosen, the fields are typed,
 * the date is picked on a wheel and the spinners are set. The avatar dialog's gallery and camera
 * requests are caught in host.outside and answered with Robolectric's receiveResult. After saving,
 * ownProfile reads the profile from the server, and its values and downloaded photo are compared
 * with what was entered. The class installs Host.ShadowFileImageDecoder so the written PNG files
 * decode.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import javax.imageio.ImageIO;

import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.dialogs.DateDialogFragment;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.NumberPicker;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The first profile of a driver, typed and picked on StartProfileActivity, reaches the server with its photo. */
@Config(shadows = Host.ShadowFileImageDecoder.class)
public class StartProfileActivityTest extends AppTest {

	@Test
	public void driverProfileWithGalleryPhotoReachesServer() throws Exception {
		logIn("+79000000501");
		host.view("buttonDriver").performClick();
		host.waitFor("the profile screen", () -> host.top() instanceof StartProfileActivity);
		assertEquals(View.VISIBLE, host.view("includePersonalDriverData").getVisibility());

		type("etName", "Пётр");
		host.view("tvDOB").performClick();
		// Settling runs the pending work so the date dialog is laid out; the wheel's height must
		// be above zero before it can be scrolled by it.
		host.settle(0);
		NumberPicker year = (NumberPicker) host.view("npYear");
		assertTrue(year.getHeight() > 0);
		year.scrollBy(0, year.getHeight()); // a swipe down the wheel: earlier years
		// One wheel height downward moves to earlier years, below the current year minus 18.
		assertTrue(year.getValue() < Calendar.getInstance().get(Calendar.YEAR) - 18);
		host.view("buttonOk").performClick();
		String dob = ((TextView) host.view("tvDOB")).getText().toString();
		assertTrue(dob.endsWith(" " + year.getValue()));
		select("spinnerGender", 2);
		select("spinnerRegion", 1);
		// Choosing a region reloads the cities, so the test waits for the 5 cities before it
		// selects one.
		host.waitFor("the cities of the region", () -> ((AdapterView<?>) host.view("spinnerCity")).getCount() == 5);
		select("spinnerCity", 2);
		select("spinnerCarType", 2);
		select("spinnerCarRegion", 3);
		type("etCarMark", "ГАЗ");
		type("etCarModel", "Газель");
		type("etCarNumber", "А123ВС");
		type("etCarColor", "белый");
		type("etMinPrice", "500");
		host.view("cbBabySeat").performClick();
		host.view("cbDeliveryOfProducts").performClick();

		// The test picks a 3x2 photo, removes it (the placeholder shows), then picks a 4x4 one;
		// the server must end up with the second file's bytes.
		pickFromGallery(3, 2);
		avatarItem(2);
		assertEquals(R.drawable.avatar_no_photo, shadowOf(((ImageView) host.view("ivAvatar")).getDrawable()).getCreatedFromResId());
		byte[] png = pickFromGallery(4, 4);

		host.view("buttonSave").performClick();
		host.waitFor("the map", () -> host.top() instanceof SearchMapActivity);
		// The photo is uploaded after the map opens, so the test waits separately for it to appear
		// on the server.
		host.waitFor("the photo on the server", () -> !ownProfile().isNull("photo"));
		JSONObject profile = ownProfile();
		assertEquals("Пётр 1", profile.getString("name") + " " + profile.getInt("role"));
		// The expected birthday is the shown date parsed with the dialog's format, printed with
		// the hyphen format and given a midnight UTC suffix.
		assertEquals(PreferencesLoader.sdfHyphen.format(DateDialogFragment.sdf.parse(dob)) + "T00:00:00+0000", profile.getString("birthday"));
		// Spinner positions arrive as values: gender position 2 becomes 0, region position 1
		// becomes region 23, and car-region position 3 becomes car_reg 23.
		assertEquals(0, profile.getInt("gender"));
		assertEquals(23, profile.getInt("region"));
		assertEquals("Сочи", profile.getString("city"));
		assertEquals(2, profile.getInt("car_type"));
		assertEquals(23, profile.getInt("car_reg"));
		assertEquals("ГАЗ Газель А123ВС белый 500", profile.getString("car_name") + " " + profile.getString("car_model") + " "
				+ profile.getString("car_num") + " " + profile.getString("car_color") + " " + profile.getString("price"));
		assertTrue(profile.getBoolean("baby_seat") && profile.getBoolean("delivery"));
		// The photo path is appended to server_name and downloaded; a byte-for-byte match means
		// the file was uploaded unchanged.
		assertArrayEquals(png, read(new URL(host.app.getString(R.string.server_name) + profile.getJSONObject("photo").getString("path")).openStream()));
	}

	/** Avatar dialog, "from gallery": the gallery writes a width x height PNG where the app asked and answers OK. */
	private byte[] pickFromGallery(int width, int height) throws Exception {
		// The list is cleared so that get(0) is this pick request. The PNG is written to the file
		// the app named in EXTRA_OUTPUT and then answered with OK and an empty intent.
		host.outside.clear();
		avatarItem(1);
		Intent pick = host.outside.get(0);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		Files.write(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png.toByteArray());
		shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent());
		host.settle(0);
		// The avatar shows a bitmap of the written width, so the app decoded the file the gallery
		// wrote.
		assertEquals(width, ((BitmapDrawable) ((ImageView) host.view("ivAvatar")).getDrawable()).getBitmap().getWidth());
		return png.toByteArray();
	}

	/**
	 * This opens the avatar dialog and clicks the list row: 0 opens the camera, 1 the gallery and
	 * 2 removes the photo, as the tests use them.
	 */
	private void avatarItem(int position) {
		host.view("ivAvatar").performClick();
		host.settle(0);
		ListView list = (ListView) host.view("lvMain");
		// performItemClick needs a row view, so one is built from the adapter, and the position
		// also serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.settle(0);
	}

	/**
	 * Settling after setSelection lets the spinner's listeners run before the next step.
	 */
	private void select(String spinner, int position) {
		((AdapterView<?>) host.view(spinner)).setSelection(position);
		host.settle(0);
	}

	@Test
	public void galleryPictureOfItsOwnIsSavedAndACancelledCameraKeepsIt() throws Exception {
		// This registers Host.MediaScanner under MediaStore's authority, so MediaStore lookups
		// resolve inside Robolectric.
		Robolectric.setupContentProvider(Host.MediaScanner.class, MediaStore.AUTHORITY);
		logIn("+79000000502");
		host.view("buttonPassenger").performClick();
		host.waitFor("the profile screen", () -> host.top() instanceof StartProfileActivity);
		type("etName", "Анна");
		host.outside.clear();
		avatarItem(1); // a gallery that answers with its picture where it keeps it
		File picture = File.createTempFile("gallery", ".png");
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
		// Unlike pickFromGallery, this gallery answers with its own file URI as the result data
		// instead of writing to EXTRA_OUTPUT.
		shadowOf(host.top()).receiveResult(host.outside.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		host.settle(0);
		avatarItem(0); // the camera, left without a photo
		// The camera request is the second outside intent; its cancel with null data must keep the
		// gallery picture.
		shadowOf(host.top()).receiveResult(host.outside.get(1), Activity.RESULT_CANCELED, null);
		host.settle(0);

		host.view("buttonSave").performClick();
		host.waitFor("the photo on the server", () -> !ownProfile().isNull("photo"));
		BufferedImage saved = ImageIO.read(new URL(host.app.getString(R.string.server_name) + ownProfile().getJSONObject("photo").getString("path")));
		// The 6x4 picture reaches the server as 4x4, so the app reshapes it before upload.
		assertEquals("4x4", saved.getWidth() + "x" + saved.getHeight());
	}
}
