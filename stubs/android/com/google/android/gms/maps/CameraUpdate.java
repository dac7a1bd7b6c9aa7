// Stand-in for Google Maps' CameraUpdate: turns the current camera into the next one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

	/** width and height are the map view's size in pixels (0 before layout). */
	abstract CameraPosition apply(CameraPosition current, int width, int height);
}
