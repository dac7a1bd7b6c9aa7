// Stand-in for Google Maps' Projection: Web-Mercator around the camera target, which sits
// in the middle of the map view; 256 dp show the whole world at zoom 0.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double scale = scale(camera.zoom);
		double x = (worldX(location) - worldX(camera.target)) * scale + width / 2.0;
		double y = (worldY(location) - worldY(camera.target)) * scale + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** Pixels across the whole world at this zoom. */
	static double scale(float zoom) {
		return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	/** 0 at longitude -180, 1 at +180. */
	static double worldX(LatLng point) {
		return (point.longitude + 180) / 360;
	}

	/** 0 at the top of the Mercator world, 1 at the bottom. */
	static double worldY(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
