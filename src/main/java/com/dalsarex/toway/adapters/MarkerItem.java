/*
 * Holds one person-and-car record shown as a map marker (position, personal details, car details,
 * options and rating totals) and flattens it into an Android Parcel and back, so it can be passed
 * between components. The no-argument constructor fills in placeholders, and the long constructor
 * sets every field from its arguments. CREATOR rebuilds an instance through the private Parcel
 * constructor. writeToParcel and that constructor share one fixed field order, so a field that is
 * added, removed or moved must change in both, in the same position.
 */
package com.dalsarex.toway.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class MarkerItem implements Parcelable {
	private String name;
	private String phone;
	private String carModel;
	private String carNumber;
	private String carMark;
	private String minPrice;
	private String carColor;
	private String photo;
	private boolean isBabySeat;
	private boolean isDelivery;
	private boolean verified;
	private boolean isGenderMale;
	private double latitude;
	private double longitude;
	/**
	 * Package-private, unlike the other fields, so classes in this package can read and write it
	 * directly; -1 is the value it holds until an id is given.
	 */
	int id = -1;
	private int yearsOld;
	private int carRegion;
	private int carType;
	/**
	 * The rating is kept as a running sum and a count, not as an average; both start at 0 in the
	 * no-argument constructor.
	 */
	private int ratingSum;
	private int ratingCount;

	/**
	 * Starts from placeholders instead of nulls: -1 for id, age, region and car type, empty
	 * strings for all text, false for the options and verification, 0 for position and ratings,
	 * and male as the gender default.
	 */
	public MarkerItem() {
		id = -1;
		latitude = 0;
		longitude = 0;
		name = "";
		yearsOld = -1;
		carMark = "";
		carModel = "";
		verified = false;
		minPrice = "";
		carColor = "";
		carNumber = "";
		carRegion = -1;
		photo = "";
		carType = -1;
		isBabySeat = false;
		isDelivery = false;
		ratingCount = 0;
		ratingSum = 0;
		phone = "";
		isGenderMale = true;
	}
	/**
	 * Stores every argument as given, nulls included, without checks. The argument order differs
	 * from the field declaration order, so match arguments by name, not by position.
	 */
	public MarkerItem(int id, double latitude, double longitude, String name,
			int yearsOld, String carMark, String carModel,
			boolean verified, String minPrice, String carColor, String carNumber, int carRegion, String photo, int carType,
			boolean isBabySeat, boolean isDelivery, int ratingCount,
			int ratingSum, String phone, boolean isGenderMale) {
		super();
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.yearsOld = yearsOld;
		this.carMark = carMark;
		this.carModel = carModel;
		this.verified = verified;
		this.minPrice = minPrice;
		this.carColor = carColor;
		this.carNumber = carNumber;
		this.carRegion = carRegion;
		this.photo = photo;
		this.carType = carType;
		this.isBabySeat = isBabySeat;
		this.isDelivery = isDelivery;
		this.ratingCount = ratingCount;
		this.ratingSum = ratingSum;
		this.phone = phone;
		this.isGenderMale = isGenderMale;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A Parcel stores no field names,
	 * so a mismatch puts values into the wrong fields or misreads their types. Reached only
	 * through CREATOR.
	 */
	private MarkerItem(Parcel parcel) {
		id = -1;
		id = parcel.readInt();
		latitude = parcel.readDouble();
		longitude = parcel.readDouble();
		name = parcel.readString();
		yearsOld = parcel.readInt();
		carMark = parcel.readString();
		carModel = parcel.readString();
		// Booleans travel as a single byte, 1 for true and 0 for false; any non-zero byte reads
		// back as true.
		verified = parcel.readByte() != 0;
		minPrice = parcel.readString();
		carColor = parcel.readString();
		carNumber = parcel.readString();
		carRegion = parcel.readInt();
		photo = parcel.readString();
		carType = parcel.readInt();
		isBabySeat = parcel.readByte() != 0;
		isDelivery = parcel.readByte() != 0;
		ratingCount = parcel.readInt();
		ratingSum = parcel.readInt();
		phone = parcel.readString();
		isGenderMale = parcel.readByte() != 0;
	}

	/**
	 * 0 declares that the flattened object carries no file descriptors, which holds because every
	 * field is a primitive or a String.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeDouble(latitude);
		parcel.writeDouble(longitude);
		parcel.writeString(name);
		parcel.writeInt(yearsOld);
		parcel.writeString(carMark);
		parcel.writeString(carModel);
		parcel.writeByte((byte) (verified ? 1 : 0));
		parcel.writeString(minPrice);
		parcel.writeString(carColor);
		parcel.writeString(carNumber);
		parcel.writeInt(carRegion);
		parcel.writeString(photo);
		parcel.writeInt(carType);
		parcel.writeByte((byte) (isBabySeat ? 1 : 0));
		parcel.writeByte((byte) (isDelivery ? 1 : 0));
		parcel.writeInt(ratingCount);
		parcel.writeInt(ratingSum);
		parcel.writeString(phone);
		parcel.writeByte((byte) (isGenderMale ? 1 : 0));
	}

	/**
	 * Android looks up this public static field by name to rebuild MarkerItem objects from a
	 * Parcel; newArray supplies typed arrays when an array of items is unparcelled.
	 */
	public static final Parcelable.Creator<MarkerItem> CREATOR = new Parcelable.Creator<MarkerItem>() {
		@Override
		public MarkerItem createFromParcel(Parcel in) {
			return new MarkerItem(in);
		}

		@Override
		public MarkerItem[] newArray(int size) {
			return new MarkerItem[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getYearsOld() {
		return yearsOld;
	}

	public void setYearsOld(int yearsOld) {
		this.yearsOld = yearsOld;
	}

	public String getCarMark() {
		return carMark;
	}

	/**
	 * The parameter is named carName, but it sets carMark, the value that getCarMark returns.
	 */
	public void setCarMark(String carName) {
		this.carMark = carName;
	}

	public String getCarModel() {
		return carModel;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getMinPrice() {
		return minPrice;
	}

	public void setMinPrice(String minPrice) {
		this.minPrice = minPrice;
	}

	public String getCarColor() {
		return carColor;
	}

	public void setCarColor(String carColor) {
		this.carColor = carColor;
	}

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public int getCarRegion() {
		return carRegion;
	}

	public void setCarRegion(int carRegion) {
		this.carRegion = carRegion;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public int getCarType() {
		return carType;
	}

	public void setCarType(int carType) {
		this.carType = carType;
	}

	public boolean isBabySeat() {
		return isBabySeat;
	}

	public void setBabySeat(boolean isBabySeat) {
		this.isBabySeat = isBabySeat;
	}

	public boolean isDelivery() {
		return isDelivery;
	}

	public void setDelivery(boolean isDelivery) {
		this.isDelivery = isDelivery;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public void setRatingCount(int ratingCount) {
		this.ratingCount = ratingCount;
	}

	public int getRatingSum() {
		return ratingSum;
	}

	public void setRatingSum(int ratingSum) {
		this.ratingSum = ratingSum;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isGenderMale() {
		return isGenderMale;
	}
	public void setGenderMale(boolean isGenderMale) {
		this.isGenderMale = isGenderMale;
	}
}
