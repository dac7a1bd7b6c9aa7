// Stand-in for Google Maps' BitmapDescriptor: a marker icon, never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** For tests: the drawable this icon was made from. */
	public int getResourceId() {
		return resourceId;
	}
}
