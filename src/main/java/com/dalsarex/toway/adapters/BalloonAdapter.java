/*
 * Shows a custom balloon view over a Google Map that stays pinned above the marker the user
 * tapped. markerClickListener looks up the tapped marker's MarkerItem in the shared map, fills the
 * balloon's views, records the marker's position and drawable size, and makes the container
 * visible. PositionUpdaterRunnable polls on the main looper, turns the tracked LatLng into a
 * screen point and moves the container through its AbsoluteLayout params. InfoWindowLayoutListener
 * recomputes the offsets from the container's current size. mapClickListener hides the balloon,
 * destroyAdapter stops the polling loop, and the two public listeners are not registered here, so
 * the caller has to set them on the map.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prinorix.supportlibrarybyleol.views.RatingBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.fragments.PassengerLookMoreFragment;
import com.dalsarex.toway.views.RoundedImageView;

import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;

public class BalloonAdapter {
    /**
     * Delay in milliseconds between position checks, which gives roughly 60 checks per second.
     */
    private static final int POPUP_POSITION_REFRESH_INTERVAL = 16;
    private static final int ANIMATION_DURATION = 500;
    private AbsoluteLayout.LayoutParams overlayLayoutParams;
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;
    /**
     * Subtracted from the marker's screen point to get the container's top-left corner: x is
     * shifted left by (container width - marker width) and y up by the container height plus half
     * the marker height.
     */
    private int popupXOffset;
    private int popupYOffset;
    private View infoWindowContainer;
    private Handler handler;
    private Runnable positionUpdaterRunnable;
    private GoogleMap mMap;

    /**
     * Static, so every new instance overwrites the inflater that all instances share.
     */
    public static LayoutInflater inflater = null;
    private View view;
    /**
     * The constructor replaces this with the caller's map itself, so markers the caller adds to
     * that map later are still found at click time.
     */
    private HashMap<Marker, MarkerItem> mMarkersMap = new HashMap<Marker, MarkerItem>();
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions imageOptions;
    public PreferencesLoader prefLoader;

    // SUPPORT FIELDS
    private LatLng trackedPosition;
    private Context context;
    /**
     * Intrinsic size of the car drawable chosen for the last clicked marker; both are zero before
     * any click.
     */
    private int markerWidth;
    private int markerHeight;

    public BalloonAdapter(Context context, HashMap<Marker, MarkerItem> markersMap, GoogleMap mMap, View infoContainer){
         inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // SETTING IMAGE LOADER, AND ITS PARAMS
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_no_photo) // resource or drawable
                .showImageForEmptyUri(R.drawable.avatar_no_photo) // resource or drawable
                .showImageOnFail(R.drawable.avatar_no_photo) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        prefLoader = PreferencesLoader.setInstance(context);

        // SUPPORT FIELDS
        this.context = context;
        infoWindowContainer = infoContainer;
        mMarkersMap = markersMap;
        this.mMap = mMap;
        infoWindowLayoutListener = new InfoWindowLayoutListener();
        // Keeps the offsets current whenever the container is laid out again, for example after
        // new texts change its size.
        infoWindowContainer.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
        overlayLayoutParams = (AbsoluteLayout.LayoutParams) infoWindowContainer.getLayoutParams();
        // Posting to the main looper lets the runnable change view layout params directly.
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);


        createAdapter();
    }
    /**
     * After destroyAdapter has nulled the handler, this gives the polling loop a new handler and
     * runnable and posts it.
     */
    public void createAdapter(){
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);
    }
    /**
     * Besides removing the pending callback, nulling the handler ends the loop even if a run is
     * under way, because run reschedules itself only while handler is non-null.
     */
    public void destroyAdapter(){
        infoWindowContainer.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        if (handler != null){
            handler.removeCallbacks(positionUpdaterRunnable);
            handler = null;
        }
    }

    public void hideBalloon(){
        infoWindowContainer.setVisibility(View.INVISIBLE);
    }

    private class PositionUpdaterRunnable implements Runnable {
        /**
         * MIN_VALUE acts as a "never placed" sentinel, so the first visible run always applies a
         * position.
         */
        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;
        @Override
        public void run() {
            if(handler != null){
                // Rescheduling comes before the checks, so the loop keeps ticking while the
                // balloon is hidden or nothing is tracked.
                handler.postDelayed(this, POPUP_POSITION_REFRESH_INTERVAL);
                if (trackedPosition != null && infoWindowContainer.getVisibility() == View.VISIBLE) {
                    Projection projection = mMap.getProjection();
                    Point targetPosition = projection.toScreenLocation(trackedPosition);
                    // Calling setLayoutParams only when the screen point changed avoids a relayout
                    // on every tick while the map is still.
                    if (lastXPosition != targetPosition.x || lastYPosition != targetPosition.y) {
                        overlayLayoutParams.x = targetPosition.x - popupXOffset;
                        // Example: target (500, 800), container 300x200, marker 40x60 gives x =
                        // 500 - 260 = 240 and y = 800 - 200 - 30 = 570, so the balloon's right
                        // edge lands at 540 and its bottom edge 30 px above the anchor.
                        overlayLayoutParams.y = targetPosition.y - popupYOffset-markerHeight/2;
                        infoWindowContainer.setLayoutParams(overlayLayoutParams);
                        lastXPosition = targetPosition.x;
                        lastYPosition = targetPosition.y;
                    }
                }
            }
        }
    }

    private class InfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // markerWidth here is the size from the last click, which is why markerClickListener
            // calls this method again after updating it.
            popupXOffset = infoWindowContainer.getWidth()-markerWidth;
            popupYOffset = infoWindowContainer.getHeight();
        }
    }
    public GoogleMap.OnMapClickListener mapClickListener  = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            infoWindowContainer.setVisibility(View.INVISIBLE);
        }
    };

    public GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            final Projection projection = mMap.getProjection();
            trackedPosition = marker.getPosition();
            Point trackedPoint = projection.toScreenLocation(trackedPosition);
            trackedPoint.y -= popupYOffset/2;

            final MarkerItem markerItem = mMarkersMap.get(marker);
            if (markerItem != null){
                // Only car types 2 and 3 pick their own drawable; every other value, including 1,
                // uses the car_1 size, even though default is listed first.
                switch (markerItem.getCarType()){
                    default:
                        markerHeight = context.getResources().getDrawable(R.drawable.car_1_on_map).getIntrinsicHeight();
                        markerWidth = context.getResources().getDrawable(R.drawable.car_1_on_map).getIntrinsicWidth();
                        break;
                    case 2:
                        markerHeight = context.getResources().getDrawable(R.drawable.car_2_on_map).getIntrinsicHeight();
                        markerWidth = context.getResources().getDrawable(R.drawable.car_2_on_map).getIntrinsicWidth();
                        break;
                    case 3:
                        markerHeight = context.getResources().getDrawable(R.drawable.car_3_on_map).getIntrinsicHeight();
                        markerWidth = context.getResources().getDrawable(R.drawable.car_3_on_map).getIntrinsicWidth();
                        break;
                }

                RoundedImageView ivPhoto  = (RoundedImageView) infoWindowContainer.findViewById(R.id.ivAvatar);
                // The avatar is a square one fifth of the display width, for example 216 px on a
                // 1080 px screen.
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(prefLoader.getDisplayWidth()/5, prefLoader.getDisplayWidth()/5);
                llParams.gravity = Gravity.CENTER;
                ivPhoto.setLayoutParams(llParams);
                try {

                    // The image URL is the server_name string followed by the item's photo path;
                    // any exception is printed and ignored, so the loader's placeholder options do
                    // not apply to it.
                    imageLoader.displayImage(context.getString(R.string.server_name) + markerItem.getPhoto(), ivPhoto, imageOptions);
                } catch (Exception e) {e.printStackTrace();}
                RatingBar rbDriver = (RatingBar) infoWindowContainer.findViewById(R.id.rbBalloonDriver);
                rbDriver.setClickable(false);

                // The count check avoids a division by zero for drivers with no ratings.
                if (markerItem.getRatingCount() != 0) {
                    rbDriver.setRating(markerItem.getRatingSum() / markerItem.getRatingCount());
                }
                // Each text field falls back to "-" when its source is empty, or -1 in the case of
                // age.
                String name = "-";
                if (markerItem.getName().length() != 0){
                    name = markerItem.getName();
                }
                String yearsOld = "-";
                if (markerItem.getYearsOld() != -1){
                    yearsOld = markerItem.getYearsOld() + " " + context.getString(R.string.years_old);
                }
                String markmodel = "-";
                if (markerItem.getCarMark().length() != 0 || markerItem.getCarModel().length() != 0){
                    markmodel = markerItem.getCarMark() + " " + markerItem.getCarModel();
                }
                String verified;
                if (markerItem.isVerified()){
                    verified = context.getString(R.string.passport) + " " + context.getString(R.string.is_verified);
                }else{
                    verified = context.getString(R.string.passport) + " " + context.getString(R.string.is_not_verified);
                }
                String minPrice = "-";
                if (markerItem.getMinPrice().length() != 0){
                    minPrice = markerItem.getMinPrice();
                }
                ((TextView) infoWindowContainer.findViewById(R.id.tvNameAndYearsOld)).setText(name + ", " + yearsOld);
                ((TextView) infoWindowContainer.findViewById(R.id.tvMarkModel)).setText(markmodel.trim());
                ((TextView) infoWindowContainer.findViewById(R.id.tvVerified)).setText(verified);
                ((TextView) infoWindowContainer.findViewById(R.id.tvMinPrice)).setText(context.getString(R.string.min_price_short) + " " + minPrice);

                // Calling the listener directly sets the offsets from the container's current size
                // before it is shown; once the new texts are laid out, the registered listener
                // updates them again.
                infoWindowLayoutListener.onGlobalLayout();
                infoWindowContainer.setVisibility(View.VISIBLE);
                // Tapping the balloon replaces bottomContainer with a PassengerLookMoreFragment
                // that receives the MarkerItem under the key "data". The cast requires the context
                // to be a SearchMapActivity.
                infoWindowContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("data", markerItem);
                        PassengerLookMoreFragment fragment = new PassengerLookMoreFragment();
                        fragment.setArguments(bundle);
                        ((SearchMapActivity)context).getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.bottomContainer, fragment)
                                    .addToBackStack(null)
                                    .commit();
                    }
                });
                ImageView ivPhone = (ImageView) infoWindowContainer.findViewById(R.id.ivPhone);
                ivPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Parentheses and hyphens become spaces before the tel: URI is built, for
                        // example "(123)456-78" becomes " 123 456 78". ACTION_DIAL only opens the
                        // dialer with that number and does not place the call.
                        String phoneString = markerItem.getPhone().replaceAll("\\(", " ");
                        phoneString = phoneString.replaceAll("\\)", " ");
                        phoneString = phoneString.replaceAll("\\-", " ");
                        String uri = "tel:" + phoneString;
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                        context.startActivity(intent);

                    }
                });
            }else{
                // A marker with no entry in the map hides the balloon instead of showing stale
                // data.
                infoWindowContainer.setVisibility(View.INVISIBLE);
            }
            // Returning true consumes the click, so the map skips its default behaviour of moving
            // the camera and showing its own info window.
            return true;
        }
    };

}
