/*
 * Checks, through a signed-in passenger, what the map does with drivers stored on the server. Each
 * free driver near enough becomes a marker titled with his name and showing his car type's icon. A
 * marker opens a balloon with his profile, the balloon opens a fuller card, and both can start a
 * dial intent. Drivers and raters are set up as separate peers before signInAt. markers() reads
 * back what the map holds after each step.
 */
package com.dalsarex.toway;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.dalsarex.toway.fragments.FindNearestCarFragment;
import com.dalsarex.toway.fragments.PassengerLookMoreFragment;
import com.google.android.gms.maps.model.Marker;
import com.prinorix.supportlibrarybyleol.views.RatingBar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The drivers near the passenger on the map, the balloon, the driver's card. */
public class PassengerMapTest extends PassengerTest {

	/** Drivers on the map now: name to car icon. */
	private Map<String, Integer> markers() {
		// A TreeMap sorts by title, so toString is stable: Олег comes before Пётр.
		TreeMap<String, Integer> markers = new TreeMap<String, Integer>();
		for (Marker marker : googleMap().getMarkers()) {
			// Markers without a title are left out, so only named drivers are compared.
			if (marker.getTitle() != null) {
				markers.put(marker.getTitle(), marker.getIcon().getResourceId());
			}
		}
		return markers;
	}

	@Test
	public void nearDriversBecomeMarkersWhoseBalloonOpensTheCardAndDials() throws Exception {
		// Thirty years and a hundred days back: the balloon must say 30 whatever today's date is.
		String birthday = LocalDate.now().minusYears(30).minusDays(100).toString();
		Peer petr = driver("+79000000601", "{name:'Пётр',birthday:'" + birthday + "',car_name:'Лада',car_model:'Гранта',"
				+ "price:'250',car_type:1,car_color:'белый',car_num:'а123вс',car_reg:77,baby_seat:1}", 55.751, 37.621);
		driver("+79000000602", "{name:'Олег',car_type:3}", 55.76, 37.63);
		driver("+79000000603", "{name:'Далёкий',car_type:2}", 59.93, 30.33); // St Petersburg: out of the 100 km
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		petr.photo(png.toByteArray());
		Peer rater = peer("+79000000604", 0);
		// Ratings of 5 and 3 average to the 4 stars the balloon's RatingBar must show.
		rater.request("PUT", R.string.request_user_rating, null, petr.id, 5);
		rater.request("PUT", R.string.request_user_rating, null, petr.id, 3);

		signInAt("+79000000600", 55.75, 37.62);
		// The wait needs exactly two markers, so the third driver must stay off the map.
		host.waitFor("two drivers", () -> markers().size() == 2);
		// Car type 3 must map to car_3_on_map and type 1 to car_1_on_map.
		assertEquals("{Олег=" + R.drawable.car_3_on_map + ", Пётр=" + R.drawable.car_1_on_map + "}", markers().toString());

		for (Marker marker : googleMap().getMarkers()) {
			if ("Пётр".equals(marker.getTitle())) {
				googleMap().clickMarker(marker);
			}
		}
		View balloon = map.findViewById(R.id.includeBalloon);
		assertEquals(View.VISIBLE, balloon.getVisibility());
		assertEquals("Пётр, 30 лет", text(balloon, R.id.tvNameAndYearsOld));
		assertEquals("Лада Гранта", text(balloon, R.id.tvMarkModel));
		assertEquals("Паспорт не проверен", text(balloon, R.id.tvVerified));
		assertEquals("Мин. цена: 250", text(balloon, R.id.tvMinPrice));
		assertEquals(4, ((RatingBar) balloon.findViewById(R.id.rbBalloonDriver)).getRating());
		ImageView photo = (ImageView) balloon.findViewById(R.id.ivAvatar);
		// The photo loads asynchronously; a width of 7 tells the uploaded 7x5 image apart from any
		// other drawable.
		host.waitFor("the driver's photo", () -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 7);

		balloon.findViewById(R.id.ivPhone).performClick();
		host.settle(0);
		// host.outside collects the intents the app sends out; index 0 is the balloon's dial and
		// index 1 below is the card's.
		assertEquals(Intent.ACTION_DIAL, host.outside.get(0).getAction());
		assertEquals("tel:+79000000601", host.outside.get(0).getDataString());

		balloon.performClick();
		Fragment card = waitBottom(PassengerLookMoreFragment.class);
		assertEquals("Пётр", text(card, R.id.tvName));
		assertEquals("Лада Гранта", text(card, R.id.tvCarMarkModel));
		assertEquals("а123вс", text(card, R.id.tvCarNumber));
		assertEquals("77", text(card, R.id.tvCarRegion));
		// baby_seat:1 shows its icon; delivery was never set, so its icon stays gone.
		assertEquals(View.VISIBLE, in(card, R.id.ivBabySeat).getVisibility());
		assertEquals(View.GONE, in(card, R.id.ivDelivery).getVisibility());
		in(card, R.id.buttonCall).performClick();
		host.settle(0);
		assertEquals("tel:+79000000601", host.outside.get(1).getDataString());
	}

	/** Car-type boxes: none checked shows every type; otherwise only the checked types. */
	@Test
	public void carTypeBoxesFilterTheMarkers() throws Exception {
		driver("+79000000611", "{name:'Легковая',car_type:1}", 55.03, 82.92);
		driver("+79000000612", "{name:'Микроавтобус',car_type:2}", 55.031, 82.921);
		driver("+79000000613", "{name:'Грузовик',car_type:3}", 55.032, 82.922);
		signInAt("+79000000610", 55.03, 82.92);
		Fragment boxes = waitBottom(FindNearestCarFragment.class);
		String all = "[Грузовик, Легковая, Микроавтобус]";
		host.waitFor("three drivers", () -> markers().keySet().toString().equals(all));

		// Each click toggles one box. Starting with none checked, the map shows minibus only, then
		// truck and minibus. With all three checked it shows all. Unchecking minibus and then
		// truck leaves passenger only. Unchecking passenger leaves none checked, which shows all
		// again.
		String[][] steps = { { "rbMinibus", "[Микроавтобус]" }, { "rbTruck", "[Грузовик, Микроавтобус]" },
				{ "rbPassenger", all }, { "rbMinibus", "[Грузовик, Легковая]" }, { "rbTruck", "[Легковая]" },
				{ "rbPassenger", all } };
		for (String[] step : steps) {
			// The steps hold the box ids as names, so each id is resolved at runtime.
			in(boxes, host.app.getResources().getIdentifier(step[0], "id", host.app.getPackageName())).performClick();
			host.waitFor(step[1], () -> markers().keySet().toString().equals(step[1]));
		}
	}
}
