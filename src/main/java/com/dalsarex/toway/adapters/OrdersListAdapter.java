/*
 * Renders a list of open orders. Each row shows a car type icon, optional baby-seat and delivery
 * badges, name, price, note, colored from/to labels, an avatar loaded from the server and how long
 * ago the order was created. The age is measured against a static reference time taken when the
 * adapter is built or setItems is called, so it changes only when the list is replaced. Taps on a
 * row's call or map icon are not handled here; they are posted to the supplied Handler with the
 * row position.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalsarex.toway.R;
import com.dalsarex.toway.app.PreferencesLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.widget.TextView;

public class OrdersListAdapter extends BaseAdapter {
	/**
	 * Message.what values sent to the handler; arg1 carries the row position.
	 */
	public static final int CALL_PASSENGED = 901;
	public static final int ON_MAP = 902;

	private static final String TAG = OrdersListAdapter.class.getSimpleName();
	static LayoutInflater inflater = null;
	ArrayList<OrderItem> items = new ArrayList<OrderItem>();
	Context context;
	Handler handler;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	int layoutId;
	PreferencesLoader preferencesLoader;
	DisplayImageOptions imageOptions;
	/**
	 * Static, so every adapter instance shares it. All rows measure their age against the same
	 * "now", and the shown ages stay fixed until it is reset.
	 */
	private static long currentTime = 0;
	public OrdersListAdapter(Context context, ArrayList<OrderItem> items,
			Handler handler) {
		super();
		this.context = context;
		this.items = items;
		this.handler = handler;
		preferencesLoader = PreferencesLoader.setInstance(this.context);
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Initialises the shared ImageLoader singleton with default settings before any
		// displayImage call. Images fall back to the no-photo avatar while loading, for an empty
		// URI or on failure. They are cached in memory and on disk and decoded as RGB_565, at 2
		// bytes per pixel.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_no_photo)
				.showImageForEmptyUri(R.drawable.avatar_no_photo)
				.showImageOnFail(R.drawable.avatar_no_photo)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		currentTime = System.currentTimeMillis();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			// Rows are reused when convertView is given, so every field below is set on each call
			// to overwrite the previous item's data.
			v = inflater.inflate(R.layout.item_list_order, null);
		}
		OrderItem item = items.get(position);

		ImageView ivTypeCar = (ImageView) v.findViewById(R.id.ivTypeCar);
		// Car types other than 1 to 3 fall back to the type 1 icon.
		switch (item.getCarType()) {
		case 1:
			ivTypeCar.setImageResource(R.drawable.type_car_1_small);
			break;
		case 2:
			ivTypeCar.setImageResource(R.drawable.type_car_2_small);
			break;
		case 3:
			ivTypeCar.setImageResource(R.drawable.type_car_3_small);
			break;
		default:
			ivTypeCar.setImageResource(R.drawable.type_car_1_small);
			break;
		}
		ImageView ivBabySeat = (ImageView) v.findViewById(R.id.ivBabySeat);
		// INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not it is
		// shown.
		if (item.isBabySeat())
			ivBabySeat.setVisibility(View.VISIBLE);
		else
			ivBabySeat.setVisibility(View.INVISIBLE);

		ImageView ivDelivery = (ImageView) v.findViewById(R.id.ivDelivery);
		if (item.isDelivery())
			ivDelivery.setVisibility(View.VISIBLE);
		else
			ivDelivery.setVisibility(View.INVISIBLE);

		TextView tvName = (TextView) v.findViewById(R.id.tvName);
		tvName.setText(item.getName());

		TextView tvPrice = (TextView) v.findViewById(R.id.tvPrice);
		tvPrice.setText(item.getPrice());

		TextView tvDescription = (TextView) v.findViewById(R.id.tvNote);
		tvDescription.setText(item.getDescription());

		int color = context.getResources().getColor(R.color.light_gray);
		Spannable fromText = new SpannableString(context
				.getString(R.string.from) + " " + item.getFromPlace());
		// Only the localized "from" label is grayed, from index 0 to its length. The place name
		// after the space keeps the default color.
		fromText.setSpan(new ForegroundColorSpan(color), 0, context
				.getString(R.string.from).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView tvFrom = (TextView) v.findViewById(R.id.tvFrom);
		tvFrom.setText(fromText);

		Spannable toText = new SpannableString(context.getString(R.string.to)
				+ " " + item.getToPlace());
		toText.setSpan(new ForegroundColorSpan(color), 0, context
				.getString(R.string.to).length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView tvTo = (TextView) v.findViewById(R.id.tvTo);
		tvTo.setText(toText);

		TextView tvTime = (TextView) v.findViewById(R.id.tvTime);
		try {
			Calendar date = Calendar.getInstance();
			// createAt must match PreferencesLoader.sdfFullSeconds. A parse failure, or any other
			// exception, lands in the catch and leaves the time blank.
			date.setTime(PreferencesLoader.sdfFullSeconds.parse(item
					.getCreateAt()));
			date.setTimeZone(TimeZone.getDefault());
			Log.e("TimeZone",
					"before=" + item.getCreateAt() + "\nafter="
							+ PreferencesLoader.sdfFullSeconds.format(date
									.getTime()));
			// abs makes a creation time later than the reference count as the same age as one
			// earlier by that amount.
			long diffInMs = Math.abs(currentTime - date.getTimeInMillis());
			if (diffInMs >= 0) {
				StringBuilder strBuilder = new StringBuilder();
				// Each unit is shown only when the total in that unit is positive, then reduced
				// modulo the next unit up. Example: 90061000 ms gives toDays 1, toHours 25 → 1,
				// toMinutes 1501 → 1 and toSeconds 90061 → 1, which reads "1 days 1 hours 1
				// minutes 1 seconds ago" with the localized words. 45000 ms gives just "45 seconds
				// ago". Once a larger unit shows, a zero remainder still prints; exactly one day
				// shows "0 hours 0 minutes 0 seconds".
				if (TimeUnit.MILLISECONDS.toDays(diffInMs) > 0) {
					strBuilder.append(TimeUnit.MILLISECONDS.toDays(diffInMs))
							.append(" ").append(context.getString(R.string.days))
							.append(" ");
				}
				if (TimeUnit.MILLISECONDS.toHours(diffInMs) > 0) {
					strBuilder
							.append(TimeUnit.MILLISECONDS.toHours(diffInMs) % 24)
							.append(" ").append(context.getString(R.string.hours))
							.append(" ");
				}
				if (TimeUnit.MILLISECONDS.toMinutes(diffInMs) > 0) {
					strBuilder.append(
							TimeUnit.MILLISECONDS.toMinutes(diffInMs) % 60)
							.append(" ").append(context.getString(R.string.minutes))
							.append(" ");
				}
				strBuilder.append(
						TimeUnit.MILLISECONDS.toSeconds(diffInMs) % 60)
						.append(" ").append(context.getString(R.string.seconds));
				strBuilder.append(" ").append(context.getString(R.string.ago));
				tvTime.setText(strBuilder.toString().trim());
			} else
				tvTime.setText("");
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
			tvTime.setText("");
		}
		ImageView ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
		// The photo value is a server-relative path appended to the server_name string.
		imageLoader.displayImage(
				new StringBuilder(context.getString(R.string.server_name))
						.append(item.getPhoto()).toString(), ivAvatar,
				imageOptions);
		// The avatar is a square one sixth of the display width, e.g. 120x120 px on a 720 px wide
		// screen.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				preferencesLoader.getDisplayWidth() / 6,
				preferencesLoader.getDisplayWidth() / 6);
		llParams.gravity = Gravity.CENTER;
		ivAvatar.setLayoutParams(llParams);

		ImageView ivCall = (ImageView) v.findViewById(R.id.ivCallPassenger);
		ImageView ivOnMap = (ImageView) v.findViewById(R.id.ivShowOnMap);
		// The listener captures this call's position. A recycled row gets a new listener on each
		// getView, so it reports the item it currently shows.
		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ivCallPassenger:
					Message messageCallPassenger = Message.obtain(handler,
							CALL_PASSENGED, position, 0);
					messageCallPassenger.sendToTarget();
					break;
				case R.id.ivShowOnMap:
					Message messageOnMap = Message.obtain(handler, ON_MAP, position, 0);
					messageOnMap.sendToTarget();
					break;
				}
			}
		};
		ivCall.setOnClickListener(ocl);
		ivOnMap.setOnClickListener(ocl);
		return v;
	}

	public void setItems(ArrayList<OrderItem> items) {
		// Resets the reference time so ages are measured from the moment the new list arrives.
		// Nothing is redrawn here; rows pick up the new items and time on their next getView.
		currentTime = System.currentTimeMillis();
		this.items = items;
	}
}
