// Stand-in for Google Play services' LocationRequest: keeps the update interval for LocationClient.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		// This stub ignores the fastest interval and, below, the priority, unlike Play services,
		// which keeps both.
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	long getInterval() {
		return interval;
	}
}
