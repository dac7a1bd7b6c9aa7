/*
 * Shows and edits the signed-in user's profile inside SearchMapActivity, with the activity's
 * prefLoader as the store that every view reads from and writes to. On creation the views are
 * filled from stored preferences while a profile request runs. Its answer is parsed into
 * prefLoader, and changeRole then refreshes the views for the returned role. Spinners, check boxes
 * and the search-radius bar write each change straight into prefLoader. The save button sends the
 * stored values to the server, then the radius, the push setting and, when a new avatar was
 * picked, the image file, which onActivityResult keeps in a temporary file until then.
 */
package com.dalsarex.toway.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.prinorix.supportlibrarybyleol.views.RatingBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.adapters.CitiesCursorAdapter;
import com.dalsarex.toway.adapters.CitiesLoader;
import com.dalsarex.toway.adapters.RegionsCursorAdapter;
import com.dalsarex.toway.adapters.RegionsLoader;
import com.dalsarex.toway.adapters.SpinnerWithHintAdapterString;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.dialogs.DateDialogFragment;
import com.dalsarex.toway.dialogs.ListDialogFragment;
import com.dalsarex.toway.tasks.PostImageTask;
import com.dalsarex.toway.tasks.RequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * Registered in initGlobal as the click listener for the birthday label, avatar, save and logout
  * buttons and the three link labels, and dispatches them by view id in onClick.
  */
 public class ProfileFragment extends BaseFragment implements View.OnClickListener {
 
     /**
      * Canonical class name, used as the log tag for the server answers logged by the listeners
      * below.
      */
     public static final String TAG = ProfileFragment.class.getCanonicalName();
 
     EditText etName, etCarMark, etCarModel, etCarNumber, etCarColor,
             etMinPrice;
     TextView tvComplain, tvHelp, tvOferta, tvRange5;
     ImageView ivAvatar;
     Button buttonSave, buttonLogout;
     Spinner spinnerCity, spinnerRegion, spinnerCarType, spinnerCarRegion,
             spinnerGender;
     TextView tvDOB;
     CheckBox cbBabySeat, cbDelivery, cbNewOrderPush, cbProfileState;
     /**
      * Container of the driver-only fields; driverProfile shows it and passengerProfile hides it.
      */
     View includeDriverData;
     LinearLayout llAvatar;
     /**
      * Search-radius selector whose steps initUi maps to and from stored radius values.
      */
     SeekBar sbCheckArea;
 
     RatingBar rbDriver;
 
     /**
      * File holding the picked avatar that save uploads. onActivityResult sets it from
      * uriSavedImage's path and deletes the previous one when another picture arrives. It is
      * cleared when the avatar is removed or decoding fails.
      */
     File tmpIcon;
     /**
      * Target file URI handed to the camera or gallery intent as its output; onActivityResult
      * adopts a result only while this is non-null.
      */
     Uri uriSavedImage;
 
     /**
      * Host activity, set in onCreateView; it supplies prefLoader, baseRequests, dbHelper and the
      * loader manager used throughout.
      */
     SearchMapActivity activity;
 
     /**
      * Loaders for the home-region and car-region spinners; citiesLoader below serves the city
      * list of the chosen region.
      */
     RegionsLoader regionsLoader, carRegionsLoader;
     CitiesLoader citiesLoader;
     /**
      * Set once the regions cursor arrives. prepareCitiesSpinner reads it to map a spinner
      * position to a region id. Non-negative positions reach that method only from the region
      * spinner's own listener, which runs after this adapter is set.
      */
     RegionsCursorAdapter regionsAdapter;
 
     private ImageLoader imageLoader = ImageLoader.getInstance();
     /**
      * Built in onCreateView; it shows the no-photo avatar while loading, for an empty URI and on
      * failure.
      */
     DisplayImageOptions imageOptions;
 
     /**
      * True while tmpIcon holds a new picture; save checks it before posting the image. Removing
      * the avatar or a failed decode sets it back to false.
      */
     boolean imageWasChange = false;
 
     /**
      * Answer to pushOn or pushOff; only logged.
      */
     RequestTask.OnRequestObtainedListener pushListener = new RequestTask.OnRequestObtainedListener() {
 
         @Override
         public void onRequestObtained(String response) {
             Log.e(TAG, response + "");
         }
     };
 
     /**
      * Answer to userRole. Any error_code other than OK, compared without case so "ok" also
      * passes, shows the server's error_text. A response that cannot be parsed shows the
      * connection error instead.
      */
     RequestTask.OnRequestObtainedListener roleListener = new RequestTask.OnRequestObtainedListener() {
 
         @Override
         public void onRequestObtained(String response) {
             Log.e(TAG, response + "");
             try {
                 JSONObject responseObject = new JSONObject(response);
                 if (!responseObject.optString("error_code").equalsIgnoreCase(
                         "OK"))
                     Toast.makeText(
                             activity,
                             responseObject.optString("error_text"),
                             Toast.LENGTH_LONG).show();
             } catch (Exception e) {
                 Toast.makeText(activity,
                         getString(R.string.error_connection), Toast.LENGTH_LONG)
                         .show();
                 e.printStackTrace();
             }
         }
     };
 
     /**
      * Answer to getProfile, used both at creation and after a role switch; parsing stores the
      * data and refreshes the views.
      */
     RequestTask.OnRequestObtainedListener profileListener = new RequestTask.OnRequestObtainedListener() {
 
         @Override
         public void onRequestObtained(String response) {
             Log.e(TAG, response + "");
             parseProfileResponse(response);
         }
     };
 
     /**
      * The activity is captured before initUi because initUi and initGlobal both read
      * activity.prefLoader. The image options must exist before initGlobal shows the avatar.
      * initGlobal fills the views from what is already stored. Whenever the getProfile answer
      * arrives, parseProfileResponse overwrites prefLoader and calls changeRole to refresh them.
      */
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
         super.onCreateView(inflater, container, savedInstanceState);
         View v = inflater.inflate(
                 R.layout.fragment_personal_cabinet_profile, container, false);
         setHasOptionsMenu(true);
 
         // The cast throws ClassCastException under any other host activity; the fragment depends
         // on SearchMapActivity fields everywhere.
         activity = (SearchMapActivity) getActivity();
 
         // Universal Image Loader keeps its first configuration and only warns on a second init,
         // so recreating this view does not reset the loader or its caches.
         imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
         // RGB_565 stores two bytes per pixel instead of four and has no alpha, halving the memory
         // a cached avatar takes.
         imageOptions = new DisplayImageOptions.Builder()
                 .showImageOnLoading(R.drawable.avatar_no_photo)
                 .showImageForEmptyUri(R.drawable.avatar_no_photo)
                 .showImageOnFail(R.drawable.avatar_no_photo)
                 .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                 .bitmapConfig(Bitmap.Config.RGB_565).build();
 
         initUi(v);
         activity.baseRequests.getProfile(profileListener);
         initGlobal();
 
         return v;
     }
 
     /**
      * Binds views and sets up the search-radius bar for the stored role before anything is filled
      * in. The bar's range depends on the role, so it must be set before the stored radius is
      * mapped to a step.
      */
     public void initUi(View v) {
         llAvatar = (LinearLayout) v.findViewById(R.id.llAvatar);
         includeDriverData = v.findViewById(R.id.includePersonalDriverData);
         rbDriver = (RatingBar) v.findViewById(R.id.rbDriver);
         rbDriver.setClickable(false);
         tvRange5 = (TextView) v.findViewById(R.id.tvRange5);
         sbCheckArea = (SeekBar) v.findViewById(R.id.sbCheckArea);
         // Passengers get five steps, 0 to 4, the last meaning radius 0, which tvRange5 labels.
         // Drivers get four steps and that label is hidden.
         if (!activity.prefLoader.isRoleOfDriver()) {
             sbCheckArea.setMax(4);
             sbCheckArea.setProgressDrawable(getResources().getDrawable(
                     R.drawable.bg_scale));
             tvRange5.setVisibility(View.VISIBLE);
 
             passengerProfile();
         } else {
             sbCheckArea.setMax(3);
             sbCheckArea.setProgressDrawable(getResources().getDrawable(
                     R.drawable.bg_scale_driver));
             tvRange5.setVisibility(View.GONE);
         }
         tvDOB = (TextView) v.findViewById(R.id.tvDOB);
         etName = (EditText) v.findViewById(R.id.etName);
 
         spinnerGender = (Spinner) v.findViewById(R.id.spinnerGender);
         spinnerRegion = (Spinner) v.findViewById(R.id.spinnerRegion);
         spinnerCity = (Spinner) v.findViewById(R.id.spinnerCity);
         etCarMark = (EditText) v.findViewById(R.id.etCarMark);
         etCarModel = (EditText) v.findViewById(R.id.etCarModel);
         spinnerCarType = (Spinner) v.findViewById(R.id.spinnerCarType);
         etCarNumber = (EditText) v.findViewById(R.id.etCarNumber);
         spinnerCarRegion = (Spinner) v.findViewById(R.id.spinnerCarRegion);
         etCarColor = (EditText) v.findViewById(R.id.etCarColor);
         etMinPrice = (EditText) v.findViewById(R.id.etMinPrice);
 
         cbBabySeat = (CheckBox) v.findViewById(R.id.cbBabySeat);
         cbDelivery = (CheckBox) v.findViewById(R.id.cbDeliveryOfProducts);
         cbNewOrderPush = (CheckBox) v.findViewById(R.id.cbNewOrderPush);
         cbProfileState = (CheckBox) v.findViewById(R.id.cbProfileState);
 
         ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
 
         buttonSave = (Button) v.findViewById(R.id.buttonSave);
         buttonLogout = (Button) v.findViewById(R.id.buttonLogout);
 
         tvComplain = (TextView) v.findViewById(R.id.tvComplain);
         tvHelp = (TextView) v.findViewById(R.id.tvHelp);
         tvOferta = (TextView) v.findViewById(R.id.tvOferta);
 
         // Side padding is a third of the first range label's width, but no less than half the
         // slider thumb, so the thumb can reach both ends of the track. A label not yet measured
         // reads width 0 and the half-thumb floor applies; for example, a 48-pixel thumb gives
         // padding 24.
         int padding = ((TextView) v.findViewById(R.id.tvRange1)).getWidth() / 3;
         if (padding < getResources().getDrawable(R.drawable.ic_slider)
                 .getIntrinsicWidth() / 2)
             padding = getResources().getDrawable(R.drawable.ic_slider)
                     .getIntrinsicWidth() / 2;
         sbCheckArea.setPadding(padding, 0, padding, 0);
         // Maps the stored radius to a step: 5 to 0, 20 to 1, 100 to 2, 999 to 3 and 0 to 4. Step
         // 4 exists only on the passenger bar. A driver with radius 0, or any unlisted value such
         // as 50, leaves the progress unchanged.
         switch (activity.prefLoader.getSearchRadius()) {
             case 5:
                 sbCheckArea.setProgress(0);
                 break;
             case 20:
                 sbCheckArea.setProgress(1);
                 break;
             case 100:
                 sbCheckArea.setProgress(2);
                 break;
             case 999:
                 sbCheckArea.setProgress(3);
                 break;
             case 0:
                 if (sbCheckArea.getMax() == 4)
                     sbCheckArea.setProgress(4);
                 break;
         }
         // Inverse of the mapping above; each move writes the radius into prefLoader, and the
         // server receives it only through pushRadius after the next successful save. The listener
         // is attached after setProgress, so the initial positioning does not write back.
         sbCheckArea.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
 
             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {
             }
 
             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {
             }
 
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress,
                     boolean fromUser) {
                 switch (progress) {
                     case 0:
                         activity.prefLoader.setSearchRadius(5);
                         break;
                     case 1:
                         activity.prefLoader.setSearchRadius(20);
                         break;
                     case 2:
                         activity.prefLoader.setSearchRadius(100);
                         break;
                     case 3:
                         activity.prefLoader.setSearchRadius(999);
                         break;
                     case 4:
                         activity.prefLoader.setSearchRadius(0);
                         break;
 
                 }
             }
         });
         // With no thumb offset, the padding computed above alone decides how far past the track
         // the thumb may travel.
         sbCheckArea.setThumbOffset(0);
     }
 
     /**
      * Fills the views from prefLoader and attaches the click listeners; it runs once per view
      * creation. changeRole repeats the filling after each profile answer without registering the
      * clicks again.
      */
     public void initGlobal() {
         try {
             // The avatar URL is server_name followed by the stored path. Load failures show the
             // fallback drawable; the catch covers only exceptions thrown by the call itself.
             imageLoader.displayImage(
                     getString(R.string.server_name)
                             + activity.prefLoader.getAvatar(), ivAvatar,
                     imageOptions);
         } catch (Exception e) {
             e.printStackTrace();
         }
 
         prepareGenderSpinner();
         prepareRegionsSpinner();
         // Position -1 skips the regionsAdapter lookup, so this can run before the regions cursor
         // exists, and CitiesLoader receives region id -1.
         prepareCitiesSpinner(-1);
         etName.setText(activity.prefLoader.getName());
         Date dob = activity.prefLoader.getDateOfBirth();
         if (dob != null)
             tvDOB.setText(DateDialogFragment.sdf.format(dob));
         // Attaches the role toggle and checks it for the stored role.
         prepareProfileState();
 
         // Car fields, check boxes and rating are filled only for drivers; for passengers, initUi
         // has already hidden the driver block.
         if (activity.prefLoader.isRoleOfDriver()) {
             etMinPrice.setText(activity.prefLoader.getMinPrice());
             etCarColor.setText(activity.prefLoader.getCarColor());
             etCarMark.setText(activity.prefLoader.getCarMark());
             etCarModel.setText(activity.prefLoader.getCarModel());
             etCarNumber.setText(activity.prefLoader.getCarNumber());
             prepareCarTypesSpinner();
             prepareCarRegionsSpinner();
             prepareCheckboxes();
             // The count check keeps the average from dividing by zero; for example, sum 14 over
             // count 3 sets the rating to 14 / 3.
             if (activity.prefLoader.getRatingCount() != 0)
                 rbDriver.setRating(activity.prefLoader.getRatingSum()
                         / activity.prefLoader.getRatingCount());
         }
         tvDOB.setOnClickListener(this);
         ivAvatar.setOnClickListener(this);
 
         buttonSave.setOnClickListener(this);
         buttonLogout.setOnClickListener(this);
         tvHelp.setOnClickListener(this);
         tvComplain.setOnClickListener(this);
         tvOferta.setOnClickListener(this);
         setAvatarSize();
     }
 
     /**
      * Makes the avatar a centred square whose side is the stored display width divided by 2.5 and
      * truncated to an int; a width of 1080 gives 432 by 432.
      */
     public void setAvatarSize() {
         android.widget.LinearLayout.LayoutParams llParams = new android.widget.LinearLayout.LayoutParams(
                 (int) (activity.prefLoader.getDisplayWidth() / 2.5), (int) (activity.prefLoader
                         .getDisplayWidth() / 2.5));
         llParams.gravity = Gravity.CENTER;
         ivAvatar.setLayoutParams(llParams);
     }
 
     /**
      * Refreshes the views from prefLoader after a profile answer, including the role toggle, the
      * radius bar's range and drawable, and the driver block's visibility. It does not set the
      * bar's progress or reattach click listeners.
      */
     public void changeRole() {
         try {
             imageLoader.displayImage(
                     getString(R.string.server_name)
                             + activity.prefLoader.getAvatar(), ivAvatar,
                     imageOptions);
         } catch (Exception e) {
             e.printStackTrace();
         }
 
         prepareGenderSpinner();
         prepareRegionsSpinner();
         prepareCitiesSpinner(-1);
         etName.setText(activity.prefLoader.getName());
         Date dob = activity.prefLoader.getDateOfBirth();
         if (dob != null)
             tvDOB.setText(DateDialogFragment.sdf.format(dob));
         // Keeps the toggle in line with the role parseProfileResponse has just stored.
         cbProfileState.setChecked(activity.prefLoader.isRoleOfDriver());
 
         if (activity.prefLoader.isRoleOfDriver()) {
             sbCheckArea.setMax(3);
             tvRange5.setVisibility(View.GONE);
             sbCheckArea.setProgressDrawable(getResources().getDrawable(
                     R.drawable.bg_scale_driver));
             etMinPrice.setText(activity.prefLoader.getMinPrice());
             etCarColor.setText(activity.prefLoader.getCarColor());
             etCarMark.setText(activity.prefLoader.getCarMark());
             etCarModel.setText(activity.prefLoader.getCarModel());
             etCarNumber.setText(activity.prefLoader.getCarNumber());
             prepareCarTypesSpinner();
             prepareCarRegionsSpinner();
             prepareCheckboxes();
             if (activity.prefLoader.getRatingCount() != 0)
                 rbDriver.setRating(activity.prefLoader.getRatingSum()
                         / activity.prefLoader.getRatingCount());
             driverProfile();
         } else {
             passengerProfile();
             tvRange5.setVisibility(View.VISIBLE);
             sbCheckArea.setMax(4);
             sbCheckArea.setProgressDrawable(getResources().getDrawable(
                     R.drawable.bg_scale));
         }
     }
 
     /**
      * Writes the server's profile into prefLoader and refreshes the views through changeRole, but
      * only when error_code is OK and data is present. isProfileCreated becomes true on every
      * path: a null response sets it and returns early, and the finally block sets it after
      * success, a non-OK code or malformed JSON. A non-OK answer leaves the stored profile
      * untouched.
      */
     private void parseProfileResponse(String r) {
         if (r == null) {
             activity.isProfileCreated = true;
             return;
         }
         try {
             JSONObject response = new JSONObject(r);
             if (response != null) {
                 if (response.optString("error_code").equalsIgnoreCase("OK")) {
                     JSONObject jsonData = response.optJSONObject("data");
                     if (jsonData != null) {
                         // A birthday that fails to parse is only logged; the stored date stays as
                         // it was and the rest of the profile is still read.
                         try {
                             String birthday = TowayApp.isNullJSONString(
                                     jsonData, "birthday");
                             if (birthday.length() != 0)
                                 activity.prefLoader
                                         .setDateOfBirth(PreferencesLoader.sdfFull
                                                 .parse(birthday));
                         } catch (ParseException e) {
                             e.printStackTrace();
                         }
 
                         activity.prefLoader.setName(TowayApp.isNullJSONString(
                                 jsonData, "name"));
                         activity.prefLoader.setGenderMale(TowayApp
                                 .intToBool(jsonData.optInt("gender")));
                         // Marks gender as chosen, so prepareGenderSpinner selects it instead of
                         // leaving the hint shown.
                         activity.prefLoader.selectGender(true);
                         JSONObject jsonPhoto = jsonData
                                 .optJSONObject("photo");
                         // A missing photo object replaces any previously stored avatar path with
                         // an empty one.
                         if (jsonPhoto != null)
                             activity.prefLoader.setAvatar(jsonPhoto
                                     .optString("path"));
                         else
                             activity.prefLoader.setAvatar("");
                         activity.prefLoader.setPhone(TowayApp.isNullJSONString(
                                 jsonData, "phone"));
 
                         activity.prefLoader.setCity(TowayApp
                                 .isNullJSONString(jsonData, "city"));
                         activity.prefLoader.setRegion(jsonData
                                 .optInt("region"));
                         // The role is stored before the branch below, so the server's role, not
                         // the one held before, decides whether the driver fields are read.
                         activity.prefLoader.setRole(TowayApp
                                 .intToBool(jsonData.optInt("role")));
 
                         // Passenger answers leave the stored car, rating, position, push and
                         // radius values as they were.
                         if (activity.prefLoader.isRoleOfDriver()) {
                             activity.prefLoader.setCarType(jsonData
                                     .optInt("car_type"));
                             activity.prefLoader
                                     .setCarColor(TowayApp.isNullJSONString(
                                             jsonData, "car_color"));
                             activity.prefLoader.setCarMark(TowayApp
                                     .isNullJSONString(jsonData, "car_name"));
                             activity.prefLoader.setCarModel(TowayApp
                                     .isNullJSONString(jsonData, "car_model"));
                             activity.prefLoader.setCarRegion(jsonData
                                     .optInt("car_reg"));
                             activity.prefLoader.setCarNumber(TowayApp
                                     .isNullJSONString(jsonData, "car_num"));
 
                             activity.prefLoader.setBabySeat(jsonData
                                     .optBoolean("baby_seat"));
                             activity.prefLoader.setDelivery(jsonData
                                     .optBoolean("delivery"));
 
                             activity.prefLoader.setMinPrice(TowayApp
                                     .isNullJSONString(jsonData, "price"));
                             activity.prefLoader.setVerified(jsonData
                                     .optBoolean("verified"));
                             activity.prefLoader.setRatingCount(jsonData
                                     .optInt("rating_count"));
                             activity.prefLoader.setRatingSum(jsonData
                                     .optInt("rating_sum"));
 
                             activity.prefLoader.setUserLatitude(jsonData
                                     .optInt("lat"));
                             activity.prefLoader.setUserLongitude(jsonData
                                     .optInt("lon"));
                             activity.prefLoader.setBusy(jsonData
                                     .optBoolean("busy"));
                             activity.prefLoader.setOrderPushEnabled(jsonData
                                     .optBoolean("push"));
                             // The server's radius replaces the one chosen locally in prefLoader.
                             activity.prefLoader.setSearchRadius(jsonData
                                     .optInt("radius"));
                         }
                         // Runs for both roles once the data is stored, so the views reflect the
                         // answer.
                         changeRole();
                     }
                 }
             }
         } catch (JSONException e1) {
             e1.printStackTrace();
         } finally {
             activity.isProfileCreated = true;
         }
     }
 
     /**
      * Only toggles visibility; the driver fields themselves are filled by initGlobal or
      * changeRole.
      */
     public void driverProfile() {
         includeDriverData.setVisibility(View.VISIBLE);
         rbDriver.setVisibility(View.VISIBLE);
     }
 
     public void passengerProfile() {
         includeDriverData.setVisibility(View.GONE);
         rbDriver.setVisibility(View.GONE);
     }
 
     /**
      * Dispatches every click target registered in initGlobal by view id. The bundle and child
      * transaction are prepared up front for the two dialog cases. The hyphen-formatted birthday
      * is prepared for save and stays empty when no birthday is stored.
      */
     @Override
     public void onClick(View v) {
 
         Bundle bundle = new Bundle();
         // Dialogs are added to the child fragment manager, so they belong to this fragment.
         FragmentTransaction ft = getChildFragmentManager()
                 .beginTransaction();
         String strDob = "";
         if (activity.prefLoader.getDateOfBirth() != null)
             strDob = PreferencesLoader.sdfHyphen.format(activity.prefLoader
                     .getDateOfBirth());
         switch (v.getId()) {
             case R.id.tvDOB:
                 DateDialogFragment dateDialog = new DateDialogFragment();
                 // The picked date goes straight into prefLoader and the label; the server gets it
                 // only on the next save.
                 dateDialog
                         .setListener(new DateDialogFragment.DateListener() {
 
                             @Override
                             public void setDate(Calendar cal) {
                                 activity.prefLoader.setDateOfBirth(cal
                                         .getTime());
                                 tvDOB.setText(DateDialogFragment.sdf.format(cal
                                         .getTime()));
                             }
                         });
                 bundle.putString("title",
                         getString(R.string.title_dialog_dob));
                 dateDialog.setArguments(bundle);
                 // Added without a container or tag. commitAllowingStateLoss lets the dialog open
                 // even after state was saved, and the dialog is then not restored with that
                 // state.
                 ft.add(dateDialog, null);
                 ft.commitAllowingStateLoss();
                 break;
 
             case R.id.ivAvatar:
                 ListDialogFragment imageDialog = new ListDialogFragment();
                 imageDialog
                         .setListener(new ListDialogFragment.OnItemClickListener() {
 
                             @Override
                             public void confirmClick(int typeId) {
                                 // Both picture sources write to a new file named by the current
                                 // time in milliseconds, with a .png ending, under tmp in the
                                 // app's external files directory; mkdirs creates that folder on
                                 // first use.
                                 File file = new File(activity
                                         .getExternalFilesDir(null) + "/tmp");
                                 if (!file.exists())
                                     file.mkdirs();
                                 String destImage = file.getAbsolutePath() + "/"
                                         + System.currentTimeMillis() + ".png";
 
                                 // typeId 0 opens the camera, 1 opens the gallery, and 2 drops the
                                 // picked picture.
                                 switch (typeId) {
                                     case 0: // take photo
                                         // The output extra asks the camera to write the full
                                         // picture to uriSavedImage, and the crop-size extras
                                         // travel with it. Request code 1562 marks a camera result
                                         // in onActivityResult.
                                         uriSavedImage = Uri.fromFile(new File(destImage));
                                         Intent takePhoto = new Intent(
                                                 MediaStore.ACTION_IMAGE_CAPTURE);
 
                                         takePhoto
                                                 .putExtra(
                                                         "outputX",
                                                         getResources()
                                                                 .getInteger(
                                                                         R.integer.icon_standart_width));
                                         takePhoto
                                                 .putExtra(
                                                         "outputY",
                                                         getResources()
                                                                 .getInteger(
                                                                         R.integer.icon_standart_width));
                                         takePhoto.putExtra("aspectX", 1);
                                         takePhoto.putExtra("aspectY", 1);
                                         takePhoto.putExtra("scale", true);
                                         takePhoto
                                                 .putExtra(
                                                         "outputFormat",
                                                         Bitmap.CompressFormat.PNG
                                                                 .toString());
                                         takePhoto.putExtra("output",
                                                 uriSavedImage);
                                         takePhoto
                                                 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                         takePhoto
                                                 .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                         getActivityStarterFragment()
                                                 .startActivityForResult(
                                                         takePhoto, 1562);
                                         break;
                                     case 1: // choose from gallery
                                         // Request code 1561. The crop extras with output ask a
                                         // cropping picker to write a square of
                                         // icon_standart_width pixels into uriSavedImage. A picker
                                         // that ignores them answers with the chosen image's own
                                         // URI, which onActivityResult handles separately.
                                         uriSavedImage = Uri.fromFile(new File(destImage));
                                         Intent imageGallery = new Intent(
                                                 Intent.ACTION_PICK,
                                                 android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                         imageGallery.setType("image/*");
                                         imageGallery.putExtra("crop",
                                                 "true");
                                         imageGallery
                                                 .putExtra(
                                                         "outputX",
                                                         getResources()
                                                                 .getInteger(
                                                                         R.integer.icon_standart_width));
                                         imageGallery
                                                 .putExtra(
                                                         "outputY",
                                                         getResources()
                                                                 .getInteger(
                                                                         R.integer.icon_standart_width));
                                         imageGallery.putExtra("aspectX", 1);
                                         imageGallery.putExtra("aspectY", 1);
                                         imageGallery.putExtra("scale", true);
                                         imageGallery
                                                 .putExtra(
                                                         "outputFormat",
                                                         Bitmap.CompressFormat.PNG
                                                                 .toString());
                                         imageGallery.putExtra("output",
                                                 uriSavedImage);
                                         imageGallery
                                                 .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                         imageGallery
                                                 .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                         getActivityStarterFragment()
                                                 .startActivityForResult(
                                                         imageGallery, 1561);
                                         break;
                                     // Deletes the temp file and clears the change flag, so save
                                     // uploads nothing. Only the view goes back to the no-photo
                                     // drawable; the stored avatar path is untouched.
                                     case 2:
                                         if (uriSavedImage != null)
                                             uriSavedImage = null;
                                         if (tmpIcon != null)
                                             tmpIcon.delete();
                                         tmpIcon = null;
                                         imageWasChange = false;
                                         ivAvatar.setImageResource(R.drawable.avatar_no_photo);
                                         break;
                                 }
                             }
                         });
                 // elems supplies the list entries and title the header; the bundle is the one
                 // created at the top of onClick.
                 bundle.putStringArray("elems",
                         getResources().getStringArray(R.array.take_images));
                 bundle.putString("title",
                         getString(R.string.title_dialog_add_avatar));
                 imageDialog.setArguments(bundle);
                 ft.add(imageDialog, null);
                 ft.commitAllowingStateLoss();
 
                 break;
             // The typed text is copied into prefLoader first because setProfile is built from
             // prefLoader values. Car fields are copied only for drivers, yet all of them are sent
             // for either role, so a passenger sends whatever is stored.
             case R.id.buttonSave:
                 activity.prefLoader.setName(etName.getText().toString());
                 if (activity.prefLoader.isRoleOfDriver()) {
                     activity.prefLoader.setMinPrice(etMinPrice.getText()
                             .toString());
                     activity.prefLoader.setCarColor(etCarColor.getText()
                             .toString());
                     activity.prefLoader.setCarMark(etCarMark.getText()
                             .toString());
                     activity.prefLoader.setCarModel(etCarModel.getText()
                             .toString());
                     activity.prefLoader.setCarNumber(etCarNumber.getText()
                             .toString());
                 }
 
                 // Everything after the profile waits for an OK here: the radius push, the push on
                 // or off call and the avatar upload all run only after the profile is accepted.
                 activity.baseRequests
                         .setProfile(
                                 activity.prefLoader.getName(),
                                 strDob,
                                 TowayApp.boolToInt(activity.prefLoader
                                         .isGenderMale()),
                                 activity.prefLoader.getRegion(),
                                 activity.prefLoader.getCity(),
                                 activity.prefLoader.getMinPrice(),
                                 activity.prefLoader.getCarType(),
                                 activity.prefLoader.getCarColor(),
                                 activity.prefLoader.getCarMark(),
                                 activity.prefLoader.getCarRegion(),
                                 activity.prefLoader.getCarModel(),
                                 activity.prefLoader.getCarNumber(),
                                 TowayApp.boolToInt(activity.prefLoader
                                         .isBabySeat()),
                                 TowayApp.boolToInt(activity.prefLoader
                                         .isDelivery()),
                                 new RequestTask.OnRequestObtainedListener() {
 
                                     @Override
                                     public void onRequestObtained(String response) {
                                         // A response that cannot be parsed makes the JSONObject
                                         // constructor throw, and the catch shows the connection
                                         // error.
                                         Log.e(TAG, response + "");
                                         try {
                                             JSONObject responseObject = new JSONObject(
                                                     response);
                                             if (responseObject
                                                     .optString("error_code")
                                                     .equalsIgnoreCase("OK")) {
 
                                                 activity.baseRequests
                                                         .pushRadius(
                                                                 activity.prefLoader
                                                                         .getSearchRadius(),
                                                                 new RequestTask.OnRequestObtainedListener() {
 
                                                                     @Override
                                                                     public void onRequestObtained(
                                                                             String result) {
                                                                         Log.e(TAG,
                                                                                 result);
                                                                     }
                                                                 });
                                                 // Sent on every successful save, so the server
                                                 // follows the push check box's stored state.
                                                 if (activity.prefLoader
                                                         .isOrderPushEnabled())
                                                     activity.baseRequests
                                                             .pushOn(pushListener);
                                                 else
                                                     activity.baseRequests
                                                             .pushOff(pushListener);
                                                 // Uploads tmpIcon to server_name plus
                                                 // request_load_photo formatted with the stored
                                                 // token; PhotoListener receives the finished upload.
                                                 if (imageWasChange) {
                                                     try {
                                                         new PostImageTask(
                                                                 activity,
                                                                 new PhotoListener(),
                                                                 tmpIcon)
                                                                 .execute(activity
                                                                         .getString(R.string.server_name)
                                                                         + String.format(
                                                                                 activity.getString(R.string.request_load_photo),
                                                                                 activity.prefLoader
                                                                                         .getToken()));
 
                                                     } catch (Exception e) {
                                                         e.printStackTrace();
                                                     }
                                                 }
                                             } else
                                                 Toast.makeText(
                                                         activity,
                                                         responseObject
                                                                 .optString("error_text"),
                                                         Toast.LENGTH_LONG)
                                                         .show();
                                         } catch (Exception e) {
                                             Toast.makeText(
                                                     activity,
                                                     activity.getString(R.string.error_connection),
                                                     Toast.LENGTH_LONG).show();
                                             Log.e(TAG, Log.getStackTraceString(e));
                                         }
 
                                     }
                                 });
                 break;
             // Logging out is left to the activity's dialog.
             case R.id.buttonLogout:
                 activity.logoutDialog();
                 break;
             // Each of the three link labels opens a WebViewFragment, given a title and a link
             // string, through the activity's setExtendedFragment.
             case R.id.tvComplain:
                 Bundle argsComplaint = new Bundle();
                 WebViewFragment complaintFragment = new WebViewFragment();
                 argsComplaint.putString("title", getString(R.string.complain));
                 argsComplaint.putString("link",
                         getString(R.string.complaint_link));
                 complaintFragment.setArguments(argsComplaint);
                 activity.setExtendedFragment(complaintFragment);
                 break;
             case R.id.tvHelp:
                 Bundle argsHelp = new Bundle();
                 WebViewFragment helpFragment = new WebViewFragment();
                 argsHelp.putString("title", getString(R.string.help));
                 argsHelp.putString("link", getString(R.string.help_link));
                 helpFragment.setArguments(argsHelp);
                 activity.setExtendedFragment(helpFragment);
                 break;
             case R.id.tvOferta:
                 Bundle argsOferta = new Bundle();
                 WebViewFragment ofertaFragment = new WebViewFragment();
                 argsOferta.putString("title", getString(R.string.oferta));
                 argsOferta.putString("link", getString(R.string.offer_link));
                 ofertaFragment.setArguments(argsOferta);
                 activity.setExtendedFragment(ofertaFragment);
                 break;
         }
     }
 
     // SPINNERS
     private void prepareRegionsSpinner() {
         // Loads regions through the activity's database helper; when the cursor arrives, it
         // builds the adapter, wires the selection and restores the stored region. initLoader
         // keeps an existing loader with this id, whereas the city list uses restartLoader so that
         // it reloads on each call.
         regionsLoader = new RegionsLoader(activity, activity.dbHelper, false);
         regionsLoader
                 .setListener(new RegionsLoader.OnFinishListener() {
 
                     @Override
                     public void setResult(Cursor result) {
                         regionsAdapter = new RegionsCursorAdapter(activity,
                                 result, false);
                         spinnerRegion.setAdapter(regionsAdapter);
                         spinnerRegion
                                 .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 
                                     @Override
                                     public void onNothingSelected(
                                             AdapterView<?> parent) {
                                     }
 
                                     @Override
                                     public void onItemSelected(
                                             AdapterView<?> parent, View view,
                                             int position, long id) {
                                         // Position 0 is skipped, as in every spinner here.
                                         // Restoring the stored region with setSelection below
                                         // fires this listener too, so the city list is also
                                         // reloaded for the stored region at start.
                                         if (position > 0) {
                                             prepareCitiesSpinner(position);
                                             activity.prefLoader
                                                     .setRegion(regionsAdapter
                                                             .getRegionId(position));
                                         }
                                     }
                                 });
                         // A stored region id of 0 or less leaves the spinner on its first row.
                         if (activity.prefLoader.getRegion() > 0)
                             spinnerRegion.setSelection(regionsAdapter
                                     .getPositionByRegion(activity.prefLoader
                                             .getRegion()));
 
                     }
                 });
         activity.getSupportLoaderManager().initLoader(
                 getResources().getInteger(R.integer.LOADER_REGIONS), null,
                 regionsLoader);
     }
 
     /**
      * Loads the cities of the region at regionPosition in regionsAdapter; a negative position
      * passes region id -1 without touching the adapter. restartLoader discards the previous
      * cities loader, so each call, for example a change from position 2 to 5, produces a fresh
      * cursor and a new adapter.
      */
     private void prepareCitiesSpinner(int regionPosition) {
         int regionId = -1;
         if (regionPosition >= 0)
             regionId = regionsAdapter.getRegionId(regionPosition);
         citiesLoader = new CitiesLoader(activity, activity.dbHelper, regionId);
         citiesLoader
                 .setListener(new CitiesLoader.OnFinishListener() {
 
                     @Override
                     public void setResult(Cursor result) {
                         final CitiesCursorAdapter citiesAdapter = new CitiesCursorAdapter(
                                 activity, result);
                         spinnerCity.setAdapter(citiesAdapter);
                         spinnerCity
                                 .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 
                                     @Override
                                     public void onNothingSelected(
                                             AdapterView<?> parent) {
                                     }
 
                                     @Override
                                     public void onItemSelected(
                                             AdapterView<?> parent, View view,
                                             int position, long id) {
                                         // The selected row's city_name column is stored, so the
                                         // city is kept by name rather than by id.
                                         if (position > 0) {
                                             Cursor cursor = (Cursor) citiesAdapter
                                                     .getItem(position);
                                             if (cursor != null) {
                                                 activity.prefLoader.setCity(cursor
                                                         .getString(cursor
                                                                 .getColumnIndex("city_name")));
                                             }
                                         }
                                     }
                                 });
                         // Restores the stored city by name once the list for the current region
                         // is loaded; an empty name leaves the first row selected.
                         if (activity.prefLoader.getCity().length() > 0) {
                             spinnerCity.setSelection(citiesAdapter
                                     .getPositionByCity(activity.prefLoader
                                             .getCity()));
                         }
                     }
                 });
 
         activity.getSupportLoaderManager().restartLoader(
                 getResources().getInteger(R.integer.LOADER_CITIES), null,
                 citiesLoader);
     }
 
     /**
      * The adapter shows the gender label as a hint. getPositionConsideringHint turns the spinner
      * position into an index in the gender array: 0 stores male and 1 stores female, and each
      * also marks gender as chosen. Any other value changes nothing.
      */
     private void prepareGenderSpinner() {
         final SpinnerWithHintAdapterString genderAdapter = new SpinnerWithHintAdapterString(
                 activity, new ArrayList<String>(Arrays.asList(getResources()
                         .getStringArray(R.array.gender))),
                 getString(R.string.gender));
         spinnerGender.setAdapter(genderAdapter);
         spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 
             @Override
             public void onNothingSelected(AdapterView<?> parent) {
             }
 
             @Override
             public void onItemSelected(AdapterView<?> parent, View view,
                     int position, long id) {
                 switch (genderAdapter.getPositionConsideringHint(position)) {
                     case 0:
                         activity.prefLoader.setGenderMale(true);
                         activity.prefLoader.selectGender(true);
                         break;
                     case 1:
                         activity.prefLoader.setGenderMale(false);
                         activity.prefLoader.selectGender(true);
                         break;
                 }
             }
         });
         // Only a chosen gender is restored. The +1 steps past the hint row, so male lands on
         // position 1 and female on 2, given that boolToInt turns false into 0 and true into 1.
         if (activity.prefLoader.isGenderSelect())
             spinnerGender.setSelection(TowayApp.boolToInt(!activity.prefLoader
                     .isGenderMale()) + 1);
     }
 
     /**
      * Built like the gender spinner, with the type label as its hint; when restoring, the stored
      * car type is used directly as the spinner position.
      */
     private void prepareCarTypesSpinner() {
         final SpinnerWithHintAdapterString carTypeAdapter = new SpinnerWithHintAdapterString(
                 activity, new ArrayList<String>(Arrays.asList(getResources()
                         .getStringArray(R.array.car_type))),
                 getString(R.string.type));
         spinnerCarType.setAdapter(carTypeAdapter);
         spinnerCarType
                 .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 
                     @Override
                     public void onNothingSelected(AdapterView<?> parent) {
                     }
 
                     @Override
                     public void onItemSelected(AdapterView<?> parent, View view,
                             int position, long id) {
                         if (position > 0)
                             activity.prefLoader
                                     .setCarType(carTypeAdapter
                                             .getPositionConsideringHint(position + 1));
                     }
                 });
         spinnerCarType.setSelection(activity.prefLoader.getCarType());
     }
 
     /**
      * Same flow as prepareRegionsSpinner, but with the car-region flag true for both loader and
      * adapter, its own loader id and no dependent city list; a selection stores the car region
      * id.
      */
     private void prepareCarRegionsSpinner() {
         carRegionsLoader = new RegionsLoader(activity, activity.dbHelper, true);
         carRegionsLoader
                 .setListener(new RegionsLoader.OnFinishListener() {
 
                     @Override
                     public void setResult(Cursor result) {
                         final RegionsCursorAdapter carRegionsAdapter = new RegionsCursorAdapter(
                                 activity, result, true);
                         spinnerCarRegion.setAdapter(carRegionsAdapter);
                         spinnerCarRegion
                                 .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 
                                     @Override
                                     public void onNothingSelected(
                                             AdapterView<?> parent) {
                                     }
 
                                     @Override
                                     public void onItemSelected(
                                             AdapterView<?> parent, View view,
                                             int position, long id) {
                                         if (position > 0)
                                             activity.prefLoader
                                                     .setCarRegion(carRegionsAdapter
                                                             .getRegionId(position));
 
                                     }
                                 });
                         if (activity.prefLoader.getCarRegion() > 0)
                             spinnerCarRegion.setSelection(carRegionsAdapter
                                     .getPositionByRegion(activity.prefLoader
                                             .getCarRegion()));
                     }
                 });
         activity.getSupportLoaderManager().initLoader(
                 getResources().getInteger(R.integer.LOADER_CAR_REGIONS),
                 null, carRegionsLoader);
     }
 
     /**
      * Listeners are attached before the stored states are applied, so a setChecked below that
      * changes a box writes the same value back into prefLoader.
      */
     private void prepareCheckboxes() {
         cbBabySeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 
             @Override
             public void onCheckedChanged(CompoundButton buttonView,
                     boolean isChecked) {
                 activity.prefLoader.setBabySeat(isChecked);
             }
         });
         cbDelivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 
             @Override
             public void onCheckedChanged(CompoundButton buttonView,
                     boolean isChecked) {
                 activity.prefLoader.setDelivery(isChecked);
             }
         });
         cbNewOrderPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
 
             @Override
             public void onCheckedChanged(CompoundButton buttonView,
                     boolean isChecked) {
                 activity.prefLoader.setOrderPushEnabled(isChecked);
             }
         });
         cbBabySeat.setChecked(activity.prefLoader.isBabySeat());
         cbDelivery.setChecked(activity.prefLoader.isDelivery());
         cbNewOrderPush.setChecked(activity.prefLoader.isOrderPushEnabled());
     }
 
     /**
      * A tap flips the role: a passenger becomes a driver with userRole 1, and a driver becomes a
      * passenger with userRole 0. prefLoader, the visible section and the activity's mode switch
      * at once, before the server answers. The profile is then fetched again, so
      * parseProfileResponse stores the server's role and changeRole redraws everything for it.
      */
     public void prepareProfileState() {
         cbProfileState.setOnClickListener(new View.OnClickListener() {
 
             @Override
             public void onClick(View v) {
                 activity.prefLoader.setRole(activity.prefLoader
                         .isRoleOfDriver());
                 if (!activity.prefLoader.isRoleOfDriver()) {
                     activity.baseRequests.userRole(1, roleListener);
                     activity.prefLoader.setRole(true);
                     driverProfile();
                     activity.switchAsDriver();
                 } else {
                     activity.baseRequests.userRole(0, roleListener);
                     activity.prefLoader.setRole(false);
                     passengerProfile();
                     activity.switchAsPassenger();
                 }
                 activity.baseRequests.getProfile(profileListener);
             }
         });
         // A click listener is used rather than a change listener, so this setChecked and the one
         // in changeRole do not trigger a role switch.
         cbProfileState.setChecked(activity.prefLoader.isRoleOfDriver());
     }
 
     // Handle result
 
     private Fragment getActivityStarterFragment() {
         // When this fragment is nested, activities are started from the parent fragment. The
         // result is delivered to the fragment that started the activity, so in that case it goes
         // to the parent's onActivityResult.
         return getParentFragment() != null ? getParentFragment() : this;
     }
 
     /**
      * Request 1561 is the gallery and 1562 the camera. For either one, with RESULT_OK and a
      * target URI, the previous temp file is deleted and tmpIcon becomes the file at
      * uriSavedImage, flagged for upload. The switch then shows the picture. A gallery answer
      * without data means the cropper wrote the file, which is shown as it is. Otherwise the image
      * is decoded, cropped, shown and written over tmpIcon.
      */
     @Override
     public void onActivityResult(int requestCode, int resultCode,
             Intent imageReturnedIntent) {
         super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
         if ((requestCode == 1561 || requestCode == 1562)
                 && resultCode == Activity.RESULT_OK && uriSavedImage != null) {
             // the new picture takes the place of the one chosen before
             if (tmpIcon != null)
                 tmpIcon.delete();
             tmpIcon = new File(uriSavedImage.getPath());
             imageWasChange = true;
         }
 
         switch (requestCode) {
             case 1561:
                 // With no data URI, the cropped square is already in uriSavedImage, so it is
                 // displayed without decoding.
                 if (resultCode == Activity.RESULT_OK && (imageReturnedIntent == null
                         || imageReturnedIntent.getData() == null)) {
                     ivAvatar.setImageURI(uriSavedImage);
                     break;
                 } // a gallery that answers with its own picture: saved as a photo below
             case 1562:
                 if (resultCode == Activity.RESULT_OK) {
                     try {
                         // Decodes the gallery's own URI for 1561 and the camera file for 1562,
                         // sized by icon_standart_width, then crops it. The result is written as
                         // PNG into tmpIcon, so the upload sends this processed image.
                         Bitmap bmp = TowayApp.decodeUri(activity,
                                 requestCode == 1561 ? imageReturnedIntent.getData() : uriSavedImage,
                                 getResources().getInteger(R.integer.icon_standart_width));
                         bmp = TowayApp.createCropBitmap(bmp);
                         ivAvatar.setImageBitmap(bmp);
                         FileOutputStream fOut = new FileOutputStream(tmpIcon);
                         try {
                             // PNG is lossless, so the quality value 85 has no effect.
                             bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                             fOut.flush();
                         } finally {
                             // Closing in finally releases the file even when compress or flush
                             // throws.
                             fOut.close();
                         }
                     } catch (Exception e) {
                         // Any failure here, including a null tmpIcon or an image that cannot be
                         // decoded, drops the picture and shows the no-photo avatar, so save
                         // uploads nothing.
                         tmpIcon = null;
                         imageWasChange = false;
                         ivAvatar.setImageResource(R.drawable.avatar_no_photo);
                         e.printStackTrace();
                     }
                 }
                 break;
         }
     }
 
     /**
      * Passed to PostImageTask on save; a finished upload triggers nothing here.
      */
     public class PhotoListener implements
             PostImageTask.OnRequestObtainedListener {
 
         @Override
         public void onRequestObtained() {
         }
     }
 }
