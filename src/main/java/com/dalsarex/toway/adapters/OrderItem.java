/*
 * Holds one order: the route text, description, price, options, car type, timestamps kept as text,
 * a state code, the contact's name, photo and phone, and optionally a position. Values are set
 * only through the two constructors and read only through getters, so an instance does not change
 * once it is built. Prices and times stay Strings and are not parsed or checked here.
 */
package com.dalsarex.toway.adapters;

public class OrderItem {
	private int id;
	private String fromPlace;
	private String toPlace;
	private String description;
	private String price;
	
	private boolean babySeat;
	private boolean delivery;
	private int carType;
	private String createAt;
	private String callAt;
	private String closeAt;
	private String startAt;
	/**
	 * Stored as a plain int code; no meaning is given to its values in this class.
	 */
	private int state;
	private String name;
	private double latitude;
	private double longitude;
	private String photo;
	private String phone;
	
	/**
	 * Leaves latitude and longitude at their default 0.0, so from the values alone a caller cannot
	 * tell an unset position from the point 0,0. startAt comes before closeAt in the parameter
	 * list, but the fields are declared the other way round. Both are Strings, so swapping the two
	 * arguments still compiles.
	 */
	public OrderItem(int id, String fromPlace, String toPlace,
			String description, String price, boolean babySeat,
			boolean delivery, int carType, String createAt, String callAt,
			String startAt, String closeAt, int state, String name,
			String photo, String phone) {
		super();
		this.id = id;
		this.fromPlace = fromPlace;
		this.toPlace = toPlace;
		this.description = description;
		this.price = price;
		this.babySeat = babySeat;
		this.delivery = delivery;
		this.carType = carType;
		this.createAt = createAt;
		this.callAt = callAt;
		this.startAt = startAt;
		this.closeAt = closeAt;
		this.state = state;
		this.name = name;
		this.photo = photo;
		this.phone = phone;
	}

	/**
	 * Takes the same arguments as the first constructor, then the position. The two coordinates
	 * come last, so a call differs from the other constructor only in its final two arguments.
	 */
	public OrderItem(int id, String fromPlace, String toPlace,
			String description, String price, boolean babySeat,
			boolean delivery, int carType, String createAt, String callAt,
			String startAt, String closeAt, int state, String name,
			String photo, String phone, double latitude, double longitude) {
		super();
		this.id = id;
		this.fromPlace = fromPlace;
		this.toPlace = toPlace;
		this.description = description;
		this.price = price;
		this.babySeat = babySeat;
		this.delivery = delivery;
		this.carType = carType;
		this.createAt = createAt;
		this.callAt = callAt;
		this.startAt = startAt;
		this.closeAt = closeAt;
		this.state = state;
		this.name = name;
		this.photo = photo;
		this.phone = phone;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getId() {
		return id;
	}

	public String getFromPlace() {
		return fromPlace;
	}

	public String getToPlace() {
		return toPlace;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public boolean isBabySeat() {
		return babySeat;
	}

	public boolean isDelivery() {
		return delivery;
	}

	public int getCarType() {
		return carType;
	}

	public String getCreateAt() {
		return createAt;
	}

	public String getCallAt() {
		return callAt;
	}

	public String getStartAt() {
		return startAt;
	}

	public String getCloseAt() {
		return closeAt;
	}

	public int getState() {
		return state;
	}

	public String getName() {
		return name;
	}

	public String getPhoto() {
		return photo;
	}

	public String getPhone() {
		return phone;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
