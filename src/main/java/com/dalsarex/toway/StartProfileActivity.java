/*
 * Collects the user's profile (name, date of birth, gender, region, city and, for drivers, car
 * details and options), sends it to the server, and then opens the map screen. Spinner and
 * checkbox choices are written to prefLoader as soon as they change, while text fields are copied
 * there only when Save is pressed; the request then reads every value back from prefLoader.
 * Picking a region restarts the cities loader with that region's id. The avatar comes from the
 * camera or a gallery through a dialog, and onActivityResult turns it into a PNG held in tmpIcon.
 * After the server answers OK, that PNG is uploaded.
 */
package com.dalsarex.toway;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

/**
 * Start profile activity
 */
public class StartProfileActivity extends BaseActivity implements
		View.OnClickListener {
	
	TextView tvTitle, tvDOB;
	EditText etName, etCarColor, etCarModel, etCarNumber, etCarMark, etMinPrice;
	
	Spinner spinnerCarType, spinnerRegion, spinnerGender, spinnerCity,
			spinnerCarRegion;
	CheckBox cbDelivery, cbBabySeat, cbNewOrderPush;
	Button buttonSave;

	/**
	 * Both RegionsLoader fields feed separate spinners and differ only by the boolean passed when
	 * they are built.
	 */
	RegionsLoader regionsLoader, carRegionsLoader;
	CitiesLoader citiesLoader;

	/**
	 * Null until the regions loader delivers its cursor, so prepareCitiesSpinner must only get a
	 * non-negative position after that point.
	 */
	RegionsCursorAdapter regionsAdapter;

	/**
	 * When non-null, this is the PNG that is uploaded after a successful save; deleting it and
	 * setting it to null means no avatar is uploaded.
	 */
	File tmpIcon;
	/**
	 * Target file handed to the camera or gallery through EXTRA_OUTPUT; set before each launch and
	 * read back in onActivityResult.
	 */
	Uri uriSavedImage;
	ImageView ivAvatar;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_profile);
		// initUi must run first because initGlobal attaches adapters and listeners to the views it
		// looks up.
		initUi();
		initGlobal();
	}
	
	/**
	 * Set all children views and fill data for activity
	 */
	public void initUi() {
		// if user is passenger
		if (!prefLoader.isRoleOfDriver())
			findViewById(R.id.includePersonalDriverData).setVisibility(View.GONE);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDOB = (TextView) findViewById(R.id.tvDOB);
		etName = (EditText) findViewById(R.id.etName);
		spinnerGender = (Spinner) findViewById(R.id.spinnerGender);

		spinnerRegion = (Spinner) findViewById(R.id.spinnerRegion);
		spinnerCity = (Spinner) findViewById(R.id.spinnerCity);
		// Car views are looked up for every role, so these fields are never left unassigned; only
		// initGlobal limits their wiring to drivers.
		etCarMark = (EditText) findViewById(R.id.etCarMark);
		etCarModel = (EditText) findViewById(R.id.etCarModel);
		spinnerCarType = (Spinner) findViewById(R.id.spinnerCarType);

		etCarNumber = (EditText) findViewById(R.id.etCarNumber);
		spinnerCarRegion = (Spinner) findViewById(R.id.spinnerCarRegion);
		etCarColor = (EditText) findViewById(R.id.etCarColor);
		etMinPrice = (EditText) findViewById(R.id.etMinPrice);
		cbBabySeat = (CheckBox) findViewById(R.id.cbBabySeat);
		cbDelivery = (CheckBox) findViewById(R.id.cbDeliveryOfProducts);
		cbNewOrderPush = (CheckBox) findViewById(R.id.cbNewOrderPush);
		cbNewOrderPush.setVisibility(View.GONE);

		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);

		buttonSave = (Button) findViewById(R.id.buttonSave);
		// Depends on ivAvatar having been assigned just above.
		setAvatarSize();
	}

	/**
	 * Set adapters and listeners for views
	 */
	public void initGlobal() {
		prepareGenderSpinner();
		prepareRegionsSpinner();
		// Loads cities with region id -1 before any region is chosen; a negative position skips
		// the regionsAdapter lookup, which is still null at this point.
		prepareCitiesSpinner(-1);
		// For passengers, the car spinners and checkboxes get no adapters or listeners, so the car
		// values sent on save are whatever prefLoader already holds.
		if (prefLoader.isRoleOfDriver()) {
			prepareCarTypesSpinner();
			prepareCarRegionsSpinner();
			prepareCheckboxes();
		}
		tvDOB.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		buttonSave.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void setAvatarSize() {
		// The square side is display width / 2.5, truncated by the int cast; for example, 1080 px
		// gives 432.
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				(int) (prefLoader.getDisplayWidth() / 2.5),
				(int) (prefLoader.getDisplayWidth() / 2.5));
		llParams.gravity = Gravity.CENTER;
		ivAvatar.setLayoutParams(llParams);
	}
	
	public void onClick(View v) {
		Bundle args = new Bundle();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// strDob comes from the stored date on every click; it is used only by Save and stays ""
		// when no date of birth is stored.
		Date dob = prefLoader.getDateOfBirth();
		String strDob = "";
		if (dob != null)
			strDob = PreferencesLoader.sdfHyphen.format(prefLoader
					.getDateOfBirth());
		switch (v.getId()) {
		
		// The chosen date is stored at once, but it is shown with DateDialogFragment.sdf, while
		// Save sends the PreferencesLoader.sdfHyphen form.
		case R.id.tvDOB:
			DateDialogFragment dateDialog = new DateDialogFragment();
			dateDialog.setListener(new DateDialogFragment.DateListener() {

				@Override
				public void setDate(Calendar date) {
					prefLoader.setDateOfBirth(date.getTime());
					tvDOB.setText(DateDialogFragment.sdf.format(date.getTime()));
				}
			});
			args.putString("title", getString(R.string.title_dialog_dob));
			dateDialog.setArguments(args);
			ft.add(dateDialog, null);
			// commitAllowingStateLoss lets the dialog be added even after the activity state was
			// saved, instead of throwing.
			ft.commitAllowingStateLoss();
			break;
		case R.id.ivAvatar:
			ListDialogFragment imageDialog = new ListDialogFragment();
			imageDialog
					.setListener(new ListDialogFragment.OnItemClickListener() {

						@Override
						public void confirmClick(int position) {
							// Every choice builds a new timestamped .png path under the app's
							// external files dir/tmp; the path is used only by choices 0 and 1.
							File folder = new File(getExternalFilesDir(null)
									+ "/tmp");
							if (!folder.exists())
								folder.mkdirs();

							String extFileDir = folder.getAbsolutePath() + "/"
									+ System.currentTimeMillis() + ".png";

							// Positions follow the rows of R.array.take_images: 0 starts image
							// capture (request 1562), 1 opens a gallery pick (request 1561), and 2
							// removes the current picture.
							switch (position) {
							case 0:
								uriSavedImage = Uri.fromFile(new File(extFileDir));
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra("outputX", getResources()
										.getInteger(R.integer.icon_standart_width));
								intent.putExtra("outputY", getResources()
										.getInteger(R.integer.icon_standart_width));
								intent.putExtra("aspectX", 1);
								intent.putExtra("aspectY", 1);
								intent.putExtra("scale", true);
								intent.putExtra("outputFormat",
										Bitmap.CompressFormat.PNG.toString());
								// The capture app writes the image into the file behind
								// uriSavedImage, and the 1562 branch of onActivityResult reads it
								// back from there.
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										uriSavedImage);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivityForResult(intent, 1562);
								break;

							case 1:
								uriSavedImage = Uri.fromFile(new File(extFileDir));
								Intent intent2 = new Intent(
										Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent2.setType("image/*");
								// The crop and output extras are not part of ACTION_PICK's
								// standard contract; a gallery may ignore them, and
								// onActivityResult handles both ways it can answer.
								intent2.putExtra("crop", "true");
								intent2.putExtra("outputX", getResources()
										.getInteger(R.integer.icon_standart_width));
								intent2.putExtra("outputY", getResources()
										.getInteger(R.integer.icon_standart_width));
								intent2.putExtra("aspectX", 1);
								intent2.putExtra("aspectY", 1);
								intent2.putExtra("scale", true);
								intent2.putExtra("outputFormat",
										Bitmap.CompressFormat.PNG.toString());
								intent2.putExtra(MediaStore.EXTRA_OUTPUT,
										uriSavedImage);
								intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								startActivityForResult(intent2, 1561);
								break;

							case 2:
								// Dropping both the URI and the file means a later save uploads no
								// avatar, and the placeholder image is shown again.
								if (uriSavedImage != null)
									uriSavedImage = null;
								if (tmpIcon != null) {
									tmpIcon.delete();
									tmpIcon = null;
								}
								ivAvatar.setImageResource(R.drawable.avatar_no_photo);

								break;
							}
						}
					});

			// The rows given here decide the positions that confirmClick receives above.
			args.putStringArray("elems", getResources().getStringArray(
					R.array.take_images));
			args.putString("title", getString(R.string.title_dialog_add_avatar));
			imageDialog.setArguments(args);
			ft.add(imageDialog, null);
			ft.commitAllowingStateLoss();
			break;

		case R.id.buttonSave:
			// Only text fields are copied now; spinners and checkboxes have already written their
			// values, so setProfile reads everything back from prefLoader.
			prefLoader.setName(etName.getText().toString());
			if (prefLoader.isRoleOfDriver()) {
				prefLoader.setMinPrice(etMinPrice.getText().toString());
				prefLoader.setCarColor(etCarColor.getText().toString());
				prefLoader.setCarMark(etCarMark.getText().toString());
				prefLoader.setCarModel(etCarModel.getText().toString());
				prefLoader.setCarNumber(etCarNumber.getText().toString());
			}
			// Boolean options are sent as ints through TowayApp.boolToInt.
			baseRequests.setProfile(prefLoader.getName(), strDob,
					TowayApp.boolToInt(prefLoader.isGenderMale()),
					prefLoader.getRegion(), prefLoader.getCity(),
					prefLoader.getMinPrice(), prefLoader.getCarType(),
					prefLoader.getCarColor(), prefLoader.getCarMark(),
					prefLoader.getCarRegion(), prefLoader.getCarModel(),
					prefLoader.getCarNumber(),
					TowayApp.boolToInt(prefLoader.isBabySeat()),
					TowayApp.boolToInt(prefLoader.isDelivery()),
					new RequestTask.OnRequestObtainedListener() {
						
						@Override
						public void onRequestObtained(String response) {
							// Appending "" turns a null response into the text "null" for the log
							// line; the JSONObject constructor then throws, and the catch below
							// reports a connection error.
							Log.e(TAG, response + "");
							try {
								JSONObject object = new JSONObject(response);
								// optString returns "" for a missing key, so an answer without
								// error_code counts as not OK and shows error_text instead.
								if (object.optString("error_code").equalsIgnoreCase(
										"OK")) {
									if (tmpIcon != null) {
										try {
											// Uploads only after an OK answer and only when a
											// picture was chosen; the URL is server_name followed
											// by request_load_photo formatted with the user's
											// token.
											new PostImageTask(context,
													new PhotoListener(), tmpIcon)
													.execute(context
															.getString(R.string.server_name)
															+ String
																	.format(context
																			.getString(R.string.request_load_photo),
																			prefLoader.getToken()));
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}

								} else
									Toast.makeText(context,
											object.optString("error_text"),
											Toast.LENGTH_LONG).show();
								// Reached after an OK answer and also after the error toast; only
								// an exception keeps the user on this screen.
								Intent intent = new Intent(context,
										SearchMapActivity.class);
								
								finish();
								startActivity(intent);
							} catch (Exception ex) {
								Toast.makeText(
										context,
										context.getString(R.string.error_connection),
										Toast.LENGTH_LONG).show();
								Log.e(TAG, Log.getStackTraceString(ex));
							}
						}
					});
			break;
			
		default:
			break;
		}
	}

	/**
	 * Function that set adapter for regions spinner
	 */
	private void prepareRegionsSpinner() {
		regionsLoader = new RegionsLoader(context, dbHelper, false);
		regionsLoader.setListener(new RegionsLoader.OnFinishListener() {

			@Override
			public void setResult(Cursor cursor) {
				regionsAdapter = new RegionsCursorAdapter(context, cursor,
						false);
				spinnerRegion.setAdapter(regionsAdapter);
				spinnerRegion
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(
									AdapterView<?> adapterView, View view,
									int position, long id) {
								// Row 0 never changes the region; any other row reloads the cities
								// for that row's region id and stores that id.
								if (position > 0) {
									prepareCitiesSpinner(position);
									prefLoader
											.setRegion(regionsAdapter
													.getRegionId(position));
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {

							}
						});
			}
		});
		// initLoader reuses an existing loader with this id, whereas the cities use restartLoader
		// so that a new region id always causes a new query.
		getSupportLoaderManager().initLoader(
				getResources().getInteger(R.integer.LOADER_REGIONS), null,
				regionsLoader);
	}

	/**
	 * Function that set adapter for cities spinner
	 */
	private void prepareCitiesSpinner(int position) {
		// Example: position -1 leaves regionId at -1, while position 3 uses
		// regionsAdapter.getRegionId(3).
		int regionId = -1;
		if (position >= 0)
			regionId = regionsAdapter.getRegionId(position);
		citiesLoader = new CitiesLoader(context, dbHelper, regionId);
		citiesLoader.setListener(new CitiesLoader.OnFinishListener() {

			@Override
			public void setResult(Cursor cursor) {
				final CitiesCursorAdapter citiesAdapter = new CitiesCursorAdapter(
						context, cursor);
				spinnerCity.setAdapter(citiesAdapter);
				spinnerCity
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(
									AdapterView<?> adapterView, View view,
									int position, long id) {
								// Unlike the region, which stores an id, the city is stored by the
								// value of its "city_name" column.
								if (position > 0) {
									Cursor citiesCursor = ((Cursor) citiesAdapter
											.getItem(position));
									if (citiesCursor != null)
										prefLoader
												.setCity(citiesCursor
														.getString(citiesCursor
																.getColumnIndex("city_name")));
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {

							}
						});
			}
		});
		getSupportLoaderManager().restartLoader(
				getResources().getInteger(R.integer.LOADER_CITIES), null,
				citiesLoader);
	}

	/**
	 * Function that set adapter for gender spinner
	 */
	private void prepareGenderSpinner() {
		final SpinnerWithHintAdapterString genderAdapter = new SpinnerWithHintAdapterString(
				context, new ArrayList<String>(Arrays.asList(getResources()
						.getStringArray(R.array.gender))),
				getString(R.string.gender));
		spinnerGender.setAdapter(genderAdapter);
		spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The adapter maps the spinner row to a list index: 0 stores male as true, 1
				// stores it as false, and any other index changes nothing; both branches also call
				// selectGender(true).
				switch (genderAdapter.getPositionConsideringHint(position)) {
				case 0:
					prefLoader.setGenderMale(true);
					prefLoader.selectGender(true);
					break;

				case 1:
					prefLoader.setGenderMale(false);
					prefLoader.selectGender(true);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * Function that set adapter for car types
	 */
	private void prepareCarTypesSpinner() {
		final SpinnerWithHintAdapterString carTypeAdapter = new SpinnerWithHintAdapterString(
				context, new ArrayList<String>(Arrays.asList(getResources()
						.getStringArray(R.array.car_type))),
				getString(R.string.type));
		spinnerCarType.setAdapter(carTypeAdapter);
		spinnerCarType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Row 0 stores nothing; for row 1, the stored car type is whatever
				// getPositionConsideringHint returns for 2.
				if (position > 0)
					prefLoader.setCarType(carTypeAdapter
							.getPositionConsideringHint(position + 1));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * Function that set adapter for car region spinner
	 */
	private void prepareCarRegionsSpinner() {
		carRegionsLoader = new RegionsLoader(context, dbHelper, true);
		carRegionsLoader.setListener(new RegionsLoader.OnFinishListener() {

			@Override
			public void setResult(Cursor cursor) {
				final RegionsCursorAdapter carRegionsAdapter = new RegionsCursorAdapter(
						context, cursor, true);
				spinnerCarRegion.setAdapter(carRegionsAdapter);
				spinnerCarRegion
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(
									AdapterView<?> adapterView, View view,
									int position, long id) {
								// The car region is stored as an id taken from its own adapter,
								// separate from the address region.
								if (position > 0)
									prefLoader.setCarRegion(carRegionsAdapter
											.getRegionId(position));
							}

							@Override
							public void onNothingSelected(AdapterView<?> adapterView) {
							}
						});
			}
		});
		getSupportLoaderManager().initLoader(
				getResources().getInteger(R.integer.LOADER_CAR_REGIONS), null,
				carRegionsLoader);
	}

	/**
	 * Function that set listeners for checkboxes at this activity
	 */
	private void prepareCheckboxes() {
		// These listeners set no initial checked state, so a preference changes only when the user
		// toggles the box.
		cbBabySeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefLoader.setBabySeat(isChecked);
			}
		});
		cbDelivery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefLoader.setDelivery(isChecked);
			}
		});
	}
	
	/**
	 * The upload callback is empty, so nothing here reacts when the avatar upload finishes.
	 */
	public class PhotoListener implements
			PostImageTask.OnRequestObtainedListener {
		public void onRequestObtained() {

		}
	}

	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// A successful result from either picker replaces any earlier PNG; tmpIcon now names the
		// file behind uriSavedImage, even if that file has not yet been written.
		if ((requestCode == 1561 || requestCode == 1562)
				&& resultCode == Activity.RESULT_OK && uriSavedImage != null) {
			// the new picture takes the place of the one chosen before
			if (tmpIcon != null)
				tmpIcon.delete();
			tmpIcon = new File(uriSavedImage.getPath());
		}

		switch (requestCode) {
		case 1561:
			// A gallery that returned no data URI is treated as having written the cropped image
			// into uriSavedImage, which is shown directly and becomes the upload file.
			if (resultCode == Activity.RESULT_OK && (imageReturnedIntent == null
					|| imageReturnedIntent.getData() == null)) {
				ivAvatar.setImageURI(uriSavedImage);
				break;
			} // a gallery that answers with its own picture: saved as a photo below
		// Camera results, and gallery results that carry a data URI, are decoded at
		// icon_standart_width, cropped, shown, and written as PNG into tmpIcon, overwriting the
		// captured file for the camera.
		case 1562:
			if (resultCode == Activity.RESULT_OK) {
				Bitmap bmp = null;
				try {
					bmp = TowayApp.createCropBitmap(TowayApp.decodeUri(context,
							requestCode == 1561 ? imageReturnedIntent.getData() : uriSavedImage,
							getResources().getInteger(R.integer.icon_standart_width)));
					ivAvatar.setImageBitmap(bmp);
					FileOutputStream fOut = new FileOutputStream(tmpIcon);
					try {
						// PNG is lossless, so Bitmap.compress ignores the quality value of 85.
						bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
						fOut.flush();
					} finally {
						fOut.close();
					}
				} catch (Exception e) {
					// On any decode or write failure, the placeholder returns and no avatar will
					// be uploaded on save.
					tmpIcon = null;
					ivAvatar.setImageResource(R.drawable.avatar_no_photo);
					e.printStackTrace();
				}
			}
			break;
		}
	}
}
