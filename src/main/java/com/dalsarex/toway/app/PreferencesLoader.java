/*
 * Keeps the app's user profile, vehicle details, current order snapshot, map positions and a few
 * UI and behaviour flags in the default SharedPreferences, behind one process-wide instance.
 * setInstance must run once with a Context before getInstance returns anything but null. Each
 * getter reads one key with a fixed default. Each setter opens an editor, puts one value and
 * commits it, so every call is its own synchronous write. cleanProfile and clearTmpData chain
 * setters to reset groups of keys, and birth dates travel as yyyy-MM-dd text through sdfHyphen.
 */
package com.dalsarex.toway.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalsarex.toway.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PreferencesLoader {
	
	/**
	 * Shared by getDateOfBirth and setDateOfBirth. Dates are stored as text in this pattern and
	 * use the default time zone. Changing the pattern makes earlier stored values fail to parse,
	 * so getDateOfBirth returns null for them.
	 */
	public static SimpleDateFormat sdfHyphen = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Public for callers outside this class. The quoted T is a literal separator, and Z emits a
	 * numeric offset such as +0300.
	 */
	public static SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static SimpleDateFormat sdfFullSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Each constant is the literal key of one stored entry. Changing a value strands data saved
	 * under the old key, and the matching getter then returns its default.
	 */
	final String DISPLAY_WIDTH = "display_width";
	
	final String TOKEN = "token";
	final String EXISTS = "exists";
	final String USER_ID = "user_id";
	final String NAME = "name";
	/**
	 * The key contains spaces and is used exactly as written, so it must stay byte-for-byte the
	 * same for stored birth dates to be found.
	 */
	final String DOB = "date of birth";
	final String GENDER = "gender";
	final String GENDER_SELECT = "gender_select";
	final String AVATAR = "avatar_path";
	final String PHONE = "phone";
	final String CITY = "city";
	final String REGION = "region";
	final String ROLE = "role";	
	
	final String CAR_TYPE = "car_type";
	final String CAR_COLOR = "car_color";
	final String CAR_MARK = "car_mark";
	final String CAR_NUMBER = "car_number";
	final String CAR_MODEL = "car_model";
	final String CAR_REGION = "car_region";
	final String IS_BABY_SEAT = "is_baby_seat";
	final String IS_DELIVERY = "is_delivery";
	final String MIN_PRICE = "min_price";
	final String IS_VERIFIED = "verified";
	final String RATING_COUNT = "rating_count";
	final String RATING_SUM = "rating_sum";
	
	final String IS_BUSY = "busy";
	final String USER_LAT = "user_lat";
	final String USER_LON = "user_lon";
	
	final String IS_ORDER_PUSH_ENABLED = "is_order_push_enabled";
	
	final String ORDER_ID_FOR_DRIVER = "order_id_for_driver";
	final String ORDER_ID_FOR_PASSENGER = "order_id_for_passenger";
	final String ORDER_ID = "order_id";
	final String ORDER_DRIVER_ID = "order_driver_id";
	final String ORDER_DRIVER_NAME = "order_driver_name";
	final String ORDER_PHONE = "order_phone";
	final String ORDER_DRIVER_PHONE = "order_driver_phone";
	final String ORDER_DRIVER_PHOTO = "order_driver_photo";
	final String ORDER_FROM = "order_from";
	final String ORDER_TO = "order_to";
	final String ORDER_PRICE = "order_price";
	final String ORDER_DRIVER_PRICE = "order_driver_price";
	final String ORDER_DESCRIPTION = "order_description";
	final String ORDER_DRIVER_NUMBER = "order_number";
	final String ORDER_BABY_SEAT = "order_baby_seat";
	final String ORDER_CAR_TYPE = "order_car_type";
	final String ORDER_DELIVERY = "order_delivery";
	final String ORDER_DRIVER_BABY_SEAT = "order_driver_baby_seat";
	final String ORDER_DRIVER_CAR_TYPE = "order_driver_car_type";
	final String ORDER_DRIVER_DELIVERY = "order_driver_delivery";
	final String ORDER_GENDER = "order_gender";
	final String ORDER_START = "order_start";
	final String ORDER_CAR_MARK = "order_car_mark";
	final String ORDER_CAR_MODEL = "order_car_model";
	final String ORDER_CAR_COLOR = "order_car_color";
	final String ORDER_CAR_NUMBER = "order_car_number";
	final String ORDER_CAR_REGION = "order_car_region";
	final String IS_ORDER_VERIFIED= "is_order_verified";
	final String ORDER_RATING_SUM = "order_rating_sum";
	final String ORDER_RATING_COUNT = "order_rating_count";
	
	final String IS_CHECK_VALUES = "is_check_values";
	final String STATUS = "status";
	final String SOCKET_STATUS = "socket_status";
	
	final String OWNER_LAT = "owner_lat";
	final String OWNER_LON = "owner_lon";
	final String DRIVER_LAT = "driver_lat";
	final String DRIVER_LON = "driver_lon";
	
	final String SEARCH_RADIUS = "search_radius";
	final String UPDATE_LOCATION = "update_location";
	
	final String CLOSE_MANUAL = "close_manual";
	
	final String IS_PROG_COLLAPSE = "is_prog_collapse";
	
	/**
	 * Default preferences for the application, fetched once in the constructor and read or edited
	 * by every accessor.
	 */
	private SharedPreferences sPref;
    /**
     * Held so getSex can look up string resources.
     */
    Context context;
	
	/**
	 * Created by the first setInstance call and null before it.
	 */
	private static PreferencesLoader INSTANCE;
	private PreferencesLoader(Context context) {
		this.sPref = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
	}
	
	/**
	 * Defaults to true, so the flag counts as enabled until false is explicitly stored.
	 */
	public boolean isOrderPushEnabled() {
		return this.sPref.getBoolean(IS_ORDER_PUSH_ENABLED,true);
	}
	
	public void setOrderPushEnabled(boolean enabled) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_ORDER_PUSH_ENABLED, enabled);
		// commit writes synchronously on the calling thread. Every setter below repeats this edit,
		// put and commit pattern for its own key.
		ed.commit();
	}
	public boolean isCloseManual() {
		return this.sPref.getBoolean(CLOSE_MANUAL,false);
	}
	
	public void setCloseManual(boolean value) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(CLOSE_MANUAL, value);
		ed.commit();
	}

	public boolean isProgCollapse() {
		return this.sPref.getBoolean(IS_PROG_COLLAPSE,false);
	}
	
	public void setProgCollapse(boolean value) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_PROG_COLLAPSE, value);
		ed.commit();
	}
	
	/**
	 * Resets the identity, vehicle and location keys, mostly to the same values their getters
	 * return when the key is absent (empty string, -1, 0 or false). The gender keys, order fields,
	 * status values, flags and display width are not touched. Each setter commits separately, so
	 * this makes one write per field.
	 */
	public void cleanProfile(){
		setToken("");
		setUserExists(false);
		setUserId(-1);
		setName("");
		// Stores an empty string directly. getDateOfBirth treats that as no date and returns null.
		nullDateOfBirth();
		setAvatar("");
		setPhone("");
		setCity("");
		setRegion(-1);
		// Writes false, the same value isRoleOfDriver returns by default.
		setRole(false);
		
		setCarRegion(-1);
		setCarType(-1);
		setCarColor("");
		setCarMark("");
		setCarNumber("");
		setCarModel("");
		setBabySeat(false);
		setDelivery(false);
		setMinPrice("");
		setVerified(false);
		// Both rating fields go back to 0, matching their getter defaults.
		setRatingCount(0);
		setRatingSum(0);
		
		// Zero is also the getter default, so a cleared position reads the same as one never set.
		setUserLatitude(0);
		setUserLongitude(0);
		setBusy(false);
	}
	
	public int getDisplayWidth(){
		// Returns 200 until a width has been stored.
		return this.sPref.getInt(DISPLAY_WIDTH, 200);
	}
	public void setDisplayWidth(int displayWidth) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(DISPLAY_WIDTH, displayWidth);
		ed.commit();
	}
	
	/**
	 * Returns null in a process where setInstance has not yet run, so callers depend on
	 * setInstance being called first.
	 */
	public static PreferencesLoader getInstance() {
		return INSTANCE;
	}
	/**
	 * Only the first call builds the instance. Later calls ignore their context argument and
	 * return the existing object.
	 */
	public static PreferencesLoader setInstance(Context context){
		if (INSTANCE == null){
			INSTANCE = new PreferencesLoader(context);
		}
		return INSTANCE;
	}
	
	public String getToken(){
		// An empty string means no token. cleanProfile writes the same value when it resets the
		// profile.
		return this.sPref.getString(TOKEN, "");
	}
	public void setToken(String token) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(TOKEN, token);
		ed.commit();
	}
	public boolean isUserExists(){
		return this.sPref.getBoolean(EXISTS,false);
	}
	public void setUserExists(boolean exists) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(EXISTS, exists);
		ed.commit();
	}
	public int getUserId(){
		// -1 marks an absent id, and cleanProfile restores it.
		return this.sPref.getInt(USER_ID, -1);
	}
	public void setUserId(int userId) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(USER_ID, userId);
		ed.commit();
	}
	
	public String getName(){
		return this.sPref.getString(NAME, "");
	}
	
	public void setName(String name) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(NAME, name);
		ed.commit();
	}
	
	/**
	 * Parses the stored text with sdfHyphen, so the result is midnight at the start of that day in
	 * the default time zone.
	 */
	public Date getDateOfBirth() {
		try{
			String date = this.sPref.getString(DOB, "");
			// An empty value, whether never set or cleared by nullDateOfBirth, returns null
			// without parsing.
			if (date.length()!=0){
				return sdfHyphen.parse(date);
			}
		}catch(ParseException ex){ex.printStackTrace();}
		return null;
	}
	
	/**
	 * A null date stores an empty string, the same as nullDateOfBirth. Otherwise the date is moved
	 * three hours forward and only its day is kept.
	 */
	public void setDateOfBirth(Date date) {
		SharedPreferences.Editor ed = this.sPref.edit();
		String dateStr = "";
		if (date != null){
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The three-hour shift can change the stored day. A Date at 22:30 becomes 01:30 of the
			// next day, and that next day is stored. A Date at 12:00 stays on the same day.
			cal.add(Calendar.HOUR, 3);
			dateStr = sdfHyphen.format(cal.getTime());
		}
		
		ed.putString(DOB, dateStr);
		ed.commit();
	}
	
	public void nullDateOfBirth() {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(DOB, "");
		ed.commit();
	}
	
	/**
	 * Counts full years between the date and now, in the default calendar and time zone.
	 */
	public int getAge(Date date) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
        // With a null date, birth stays at the current moment, so the result is 0.
        if (date != null)birth.setTime(date);
        // Starts from the plain year difference, then takes one off if this year's birthday has
        // not arrived yet. Example: birth month 5, day 20, checked in the same month on day 10,
        // thirty years later. That gives 30, then day 10 < 20 gives 29.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if(now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)) {
        	age--;
        } else if (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
        		&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
		return age;
    }
	
	public boolean isGenderMale(){
		// Defaults to true when no gender has been stored.
		return this.sPref.getBoolean(GENDER, true);
	}

	public String getSex(){
		// Index 1 is used when isGenderMale is true and index 0 otherwise, so the resource array
		// needs at least two entries.
		String[] gender = context.getResources().getStringArray(R.array.gender);
		return isGenderMale() ? gender[1] : gender[0];
	}
	
	public void setGenderMale(boolean male) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(GENDER, male);
		ed.commit();
	}
	
	public boolean isGenderSelect() {
		// A separate flag from the gender value. It defaults to false and is not reset by
		// cleanProfile.
		return this.sPref.getBoolean(GENDER_SELECT, false);
	}
	
	public void selectGender(boolean select) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(GENDER_SELECT, select);
		ed.commit();
	}
	
	public String getAvatar(){
		return this.sPref.getString(AVATAR, "");
	}
	
	public void setAvatar(String avatar) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(AVATAR, avatar);
		ed.commit();
	}

	public String getPhone(){
		return this.sPref.getString(PHONE, "");
	}
	
	public void setPhone(String phone) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(PHONE, phone);
		ed.commit();
	}
	
	public String getCity(){
		return this.sPref.getString(CITY, "");
	}
	
	public void setCity(String city) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(CITY, city);
		ed.commit();
	}
	
	public int getRegion(){
		return this.sPref.getInt(REGION, -1);
	}
	public void setRegion(int region) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(REGION, region);
		ed.commit();
	}
	
	public boolean isRoleOfDriver() {
		// True means driver. False is the default and is what cleanProfile writes.
		return this.sPref.getBoolean(ROLE, false);
	}
	
	public void setRole(boolean isDriver) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(ROLE, isDriver);
		ed.commit();
	}

	public int getCarRegion(){
		return this.sPref.getInt(CAR_REGION, -1);
	}
	public void setCarRegion(int region) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(CAR_REGION, region);
		ed.commit();
	}
	
	/**
	 * -1 means no car type stored. The value is an int code whose meaning is not defined in this
	 * class.
	 */
	public int getCarType(){
		return this.sPref.getInt(CAR_TYPE, -1);
	}
	public void setCarType(int carType) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(CAR_TYPE, carType);
		ed.commit();
	}
	
	public String getCarColor(){
		return this.sPref.getString(CAR_COLOR, "");
	}
	public void setCarColor(String color) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(CAR_COLOR, color);
		ed.commit();
	}
	
	public String getCarMark(){
		return this.sPref.getString(CAR_MARK, "");
	}
	public void setCarMark(String mark) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(CAR_MARK, mark);
		ed.commit();
	}
	
	public String getCarNumber(){
		return this.sPref.getString(CAR_NUMBER, "");
	}
	public void setCarNumber(String number) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(CAR_NUMBER, number);
		ed.commit();
	}
	
	public String getCarModel(){
		return this.sPref.getString(CAR_MODEL, "");
	}
	public void setCarModel(String model) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(CAR_MODEL, model);
		ed.commit();
	}
	
	public boolean isBabySeat() {
		return this.sPref.getBoolean(IS_BABY_SEAT, false);
	}
	
	public void setBabySeat(boolean isBabySeat) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_BABY_SEAT, isBabySeat);
		ed.commit();
	}
	
	public boolean isDelivery() {
		return this.sPref.getBoolean(IS_DELIVERY, false);
	}
	
	public void setDelivery(boolean isDelivery) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_DELIVERY, isDelivery);
		ed.commit();
	}
	
	/**
	 * The minimum price is kept as text, and an empty string means none is set.
	 */
	public String getMinPrice(){
		return this.sPref.getString(MIN_PRICE, "");
	}
	public void setMinPrice(String minPrice) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(MIN_PRICE, minPrice);
		ed.commit();
	}
	
	public boolean isVerified() {
		return this.sPref.getBoolean(IS_VERIFIED, false);
	}
	
	public void setVerified(boolean verified) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_VERIFIED, verified);
		ed.commit();
	}
	
	/**
	 * The count and the sum are stored as two separate ints. Both read 0 when unset.
	 */
	public int getRatingCount(){
		return this.sPref.getInt(RATING_COUNT, 0);
	}
	public void setRatingCount(int ratingCount) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(RATING_COUNT, ratingCount);
		ed.commit();
	}
	
	public int getRatingSum(){
		return this.sPref.getInt(RATING_SUM, 0);
	}
	public void setRatingSum(int ratingSum) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(RATING_SUM, ratingSum);
		ed.commit();
	}
	
	/**
	 * Latitude and longitude are stored as float, which for values between 32 and 64 keeps steps
	 * of about 0.0000038 degrees.
	 */
	public void setUserLatitude(float lat) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putFloat(USER_LAT, lat);
		ed.commit();
	}
	public float getUserLatitude(){
		return this.sPref.getFloat(USER_LAT,0);
	}
	public void setUserLongitude(float lon) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putFloat(USER_LON, lon);
		ed.commit();
	}
	public float getUserLongitude(){
		return this.sPref.getFloat(USER_LON,0);
	}
	
	/**
	 * Defaults to false, and cleanProfile resets it to false.
	 */
	public boolean isBusy() {
		return this.sPref.getBoolean(IS_BUSY, false);
	}
	
	public void setBusy(boolean isBusy) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_BUSY, isBusy);
		ed.commit();
	}
	
	/**
	 * The four order ids below use -1 for unset. clearTmpData writes -1 to all four.
	 */
	public int getOrderId(){
		return this.sPref.getInt(ORDER_ID, -1);
	}
	public void setOrderId(int orderId) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_ID, orderId);
		ed.commit();
	}
	
	public int getOrderIdForDriver(){
		return this.sPref.getInt(ORDER_ID_FOR_DRIVER, -1);
	}
	public void setOrderIdForDriver(int orderId) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_ID_FOR_DRIVER, orderId);
		ed.commit();
	}
	
	public int getOrderIdForPassenger(){
		return this.sPref.getInt(ORDER_ID_FOR_PASSENGER, -1);
	}
	public void setOrderIdForPassenger(int orderId) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_ID_FOR_PASSENGER, orderId);
		ed.commit();
	}
	
	public int getOrderDriverId(){
		return this.sPref.getInt(ORDER_DRIVER_ID, -1);
	}
	
	public void setOrderDriverId(int orderDriverId) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_DRIVER_ID, orderDriverId);
		ed.commit();
	}
	
	public String getDriverOrderName(){
		return this.sPref.getString(ORDER_DRIVER_NAME, "");
	}
	public void setDriverOrderName(String orderName) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_DRIVER_NAME, orderName);
		ed.commit();
	}
	
	/**
	 * The passenger-side phone. ORDER_DRIVER_PHONE below holds the driver-side one under a
	 * separate key.
	 */
	public String getOrderPhone(){
		return this.sPref.getString(ORDER_PHONE, "");
	}
	public void setOrderPhone(String orderPhone) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_PHONE, orderPhone);
		ed.commit();
	}
	public String getDriverOrderPhone(){
		return this.sPref.getString(ORDER_DRIVER_PHONE, "");
	}
	public void setDriverOrderPhone(String orderPhone) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_DRIVER_PHONE, orderPhone);
		ed.commit();
	}
	
	public String getDriverOrderPhoto(){
		return this.sPref.getString(ORDER_DRIVER_PHOTO, "");
	}
	public void setDriverOrderPhoto(String orderPhoto) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_DRIVER_PHOTO, orderPhoto);
		ed.commit();
	}
	
	public String getOrderFrom(){
		return this.sPref.getString(ORDER_FROM, "");
	}
	public void setOrderFrom(String orderFrom) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_FROM, orderFrom);
		ed.commit();
	}
	
	public String getOrderTo(){
		return this.sPref.getString(ORDER_TO, "");
	}
	public void setOrderTo(String orderTo) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_TO, orderTo);
		ed.commit();
	}
	
	public String getOrderPrice(){
		return this.sPref.getString(ORDER_PRICE, "");
	}
	public void setOrderPrice(String orderPrice) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_PRICE, orderPrice);
		ed.commit();
	}
	public String getDriverOrderPrice(){
		return this.sPref.getString(ORDER_DRIVER_PRICE, "");
	}
	public void setDriverOrderPrice(String orderPrice) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_DRIVER_PRICE, orderPrice);
		ed.commit();
	}
	public String getOrderDescription(){
		return this.sPref.getString(ORDER_DESCRIPTION, "");
	}
	public void setOrderDescription(String orderDescription) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_DESCRIPTION, orderDescription);
		ed.commit();
	}

	/**
	 * The order keeps its own car type, baby-seat and delivery values apart from the user's own
	 * vehicle settings. The driver-side copies follow under ORDER_DRIVER_ keys.
	 */
	public int getOrderCarType(){
		return this.sPref.getInt(ORDER_CAR_TYPE, -1);
	}
	public void setOrderCarType(int orderCarType) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_CAR_TYPE, orderCarType);
		ed.commit();
	}
	public boolean isOrderBabySeat() {
		return this.sPref.getBoolean(ORDER_BABY_SEAT, false);
	}
	public void setOrderBabySeat(boolean orderBabySeat) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(ORDER_BABY_SEAT, orderBabySeat);
		ed.commit();
	}
	public boolean isOrderDelivery() {
		return this.sPref.getBoolean(ORDER_DELIVERY, false);
	}
	public void setOrderDelivery(boolean orderDelivery) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(ORDER_DELIVERY, orderDelivery);
		ed.commit();
	}
	
	public int getDriverOrderCarType(){
		return this.sPref.getInt(ORDER_DRIVER_CAR_TYPE, -1);
	}
	public void setDriverOrderCarType(int orderCarType) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_DRIVER_CAR_TYPE, orderCarType);
		ed.commit();
	}
	public boolean isDriverOrderBabySeat() {
		return this.sPref.getBoolean(ORDER_DRIVER_BABY_SEAT, false);
	}
	public void setDriverOrderBabySeat(boolean orderBabySeat) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(ORDER_DRIVER_BABY_SEAT, orderBabySeat);
		ed.commit();
	}
	public boolean isDriverOrderDelivery() {
		return this.sPref.getBoolean(ORDER_DRIVER_DELIVERY, false);
	}
	public void setDriverOrderDelivery(boolean orderDelivery) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(ORDER_DRIVER_DELIVERY, orderDelivery);
		ed.commit();
	}
	
	public String getOrderCarMark(){
		return this.sPref.getString(ORDER_CAR_MARK, "");
	}
	public void setOrderCarMark(String orderCarMark) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_CAR_MARK, orderCarMark);
		ed.commit();
	}
	
	public String getOrderCarModel(){
		return this.sPref.getString(ORDER_CAR_MODEL, "");
	}
	public void setOrderCarModel(String orderCarModel) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_CAR_MODEL, orderCarModel);
		ed.commit();
	}
	
	public String getOrderCarColor(){
		return this.sPref.getString(ORDER_CAR_COLOR, "");
	}
	public void setOrderCarColor(String orderCarColor) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_CAR_COLOR, orderCarColor);
		ed.commit();
	}
	
	public String getOrderCarNumber(){
		return this.sPref.getString(ORDER_CAR_NUMBER, "");
	}
	public void setOrderCarNumber(String orderCarNumber) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putString(ORDER_CAR_NUMBER, orderCarNumber);
		ed.commit();
	}
	
	public void setOrderCarRegion(int orderCarRegion) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_CAR_REGION, orderCarRegion);
		ed.commit();
	}
	
	public int getOrderCarRegion() {
		return this.sPref.getInt(ORDER_CAR_REGION, -1);
	}
	public void setOrderRatingSum(int orderRatingSum) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_RATING_SUM, orderRatingSum);
		ed.commit();
	}
	/**
	 * Unlike getRatingSum, the order-side rating fields default to -1, so an unset value can be
	 * told apart from a stored 0.
	 */
	public int getOrderRatingSum() {
		return this.sPref.getInt(ORDER_RATING_SUM, -1);
	}
	public void setOrderRatingCount(int orderRatingCount) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(ORDER_RATING_COUNT, orderRatingCount);
		ed.commit();
	}
	public int getOrderRatingCount() {
		return this.sPref.getInt(ORDER_RATING_COUNT, -1);
	}
	public boolean isOrderVerified() {
		return this.sPref.getBoolean(IS_ORDER_VERIFIED, false);
	}
	
	public void setOrderVerified(boolean verified) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_ORDER_VERIFIED, verified);
		ed.commit();
	}
	public boolean isOrderGenderMale(){
		// Defaults to true, the same as the user's own isGenderMale.
		return this.sPref.getBoolean(ORDER_GENDER, true);
	}
	
	public void setOrderGenderMale(boolean male) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(ORDER_GENDER, male);
		ed.commit();
	}
	
	/**
	 * Stored as a long. getOrderStartTime returns 0 when nothing has been saved.
	 */
	public void setOrderStartTime(long lTime) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putLong(ORDER_START, lTime);
		ed.commit();
	}
	public long getOrderStartTime(){
		return this.sPref.getLong(ORDER_START, 0);
	}
	
	public boolean isCheckValues() {
		// Defaults to true, so checking counts as on until false is stored.
		return this.sPref.getBoolean(IS_CHECK_VALUES, true);
	}
	
	public void setCheckValues(boolean isCheckValues) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(IS_CHECK_VALUES, isCheckValues);
		ed.commit();
	}
	
	public int getStatus(){
		// -1 is returned until a status has been stored. The meaning of each code is not defined
		// in this class.
		return this.sPref.getInt(STATUS, -1);
	}
	public void setStatus(int status) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(STATUS, status);
		ed.commit();
	}
	
	public int getSocketStatus(){
		// Kept under its own key, separate from getStatus, and also -1 when unset.
		return this.sPref.getInt(SOCKET_STATUS, -1);
	}
	public void setSocketStatus(int status) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(SOCKET_STATUS, status);
		ed.commit();
	}
	
	/**
	 * Resets only the four order id keys. Order text, prices, car details, positions and start
	 * time keep their last values.
	 */
	public void clearTmpData() {
		setOrderId(-1);
		setOrderIdForDriver(-1);
		setOrderIdForPassenger(-1);
		setOrderDriverId(-1);
	}
	/**
	 * Owner and driver positions are float keys that default to 0, the same as the user position.
	 */
	public void setOwnerLatitude(float lat) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putFloat(OWNER_LAT, lat);
		ed.commit();
	}
	public float getOwnerLatitude(){
		return this.sPref.getFloat(OWNER_LAT,0);
	}
	public void setOwnerLongitude(float lon) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putFloat(OWNER_LON, lon);
		ed.commit();
	}
	public float getOwnerLongitude(){
		return this.sPref.getFloat(OWNER_LON,0);
	}
	
	public void setDriverLatitude(float lat) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putFloat(DRIVER_LAT, lat);
		ed.commit();
	}
	public float getDriverLatitude(){
		return this.sPref.getFloat(DRIVER_LAT,0);
	}
	public void setDriverLongitude(float lon) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putFloat(DRIVER_LON, lon);
		ed.commit();
	}
	public float getDriverLongitude(){
		return this.sPref.getFloat(DRIVER_LON,0);
	}
	
	public void setSearchRadius(int searchRadius) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putInt(SEARCH_RADIUS, searchRadius);
		ed.commit();
	}
	public int getSearchRadius(){
		// Returns 100 when no radius has been stored. The unit is not defined in this class.
		return this.sPref.getInt(SEARCH_RADIUS, 100);
	}
	
	public boolean isUpdateLocation() {
		// Defaults to false until setUpdateLocation stores true.
		return this.sPref.getBoolean(UPDATE_LOCATION, false);
	}
	
	public void setUpdateLocation(boolean value) {
		SharedPreferences.Editor ed = this.sPref.edit();
		ed.putBoolean(UPDATE_LOCATION, value);
		ed.commit();
	}
	
}
