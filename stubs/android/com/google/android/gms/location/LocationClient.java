// Stand-in for Google Play services' LocationClient: hands on to the platform LocationManager.
// connect() always succeeds (unless disconnect() comes first); updates come from every enabled provider,
// starting with its last fix, until removeLocationUpdates().
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connecting, connected;

	/**
	 * The failed-connection listener is dropped, so a failure is never reported, unlike Google
	 * Play services, which calls onConnectionFailed.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public void connect() {
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connecting) {
					connecting = false;
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connecting = connected = false;
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener relay = relays.remove(listener);
		if (relay != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
		}
	}

	/**
	 * There is no connected check here, unlike Google Play services, which throws
	 * IllegalStateException; only the request's interval is used.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		android.location.LocationListener relay = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		relays.put(listener, relay);
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					listener.onLocationChanged(last); // as the fused provider, the current fix comes first
				}
			}
		}
	}
}
