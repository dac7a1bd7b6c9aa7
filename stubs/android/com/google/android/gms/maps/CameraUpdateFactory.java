// Stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition.Builder().target(current.target).zoom(zoom).build();
			}
		};
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition.Builder().target(latLng).zoom(current.zoom).build();
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return position;
			}
		};
	}

	/** Centres the bounds; the zoom fits them into the map less padding (kept as is while the map has no size). */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				LatLng sw = bounds.southwest;
				LatLng ne = bounds.northeast;
				LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
				float zoom = current.zoom;
				// Before the map has a size, the Maps library throws IllegalStateException when
				// this update is applied; this stub keeps the old zoom instead.
				if (width > 2 * padding && height > 2 * padding) {
					double spanX = (Projection.worldX(ne) - Projection.worldX(sw)) * Projection.scale(0);
					double spanY = (Projection.worldY(sw) - Projection.worldY(ne)) * Projection.scale(0);
					double fit = Math.min((width - 2 * padding) / spanX, (height - 2 * padding) / spanY);
					zoom = (float) Math.min(21, Math.log(fit) / Math.log(2));
				}
				return new CameraPosition.Builder().target(center).zoom(zoom).build();
			}
		};
	}
}
