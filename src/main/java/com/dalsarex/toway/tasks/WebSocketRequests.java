/*
 * Wraps one Autobahn WebSocket connection and uses it to make remote procedure calls about orders,
 * places and drivers. The constructor opens the connection with a handler that only logs. Each
 * request method first checks the connection. If it is closed, the method connects with a one-off
 * handler whose onOpen calls the same method again with the same arguments. Otherwise it builds a
 * HashMap of parameters plus the stored token, calls the procedure named by a string resource, and
 * hands a non-null result map to the listener; errors are only logged.
 */
package com.dalsarex.toway.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.dalsarex.toway.R;
import com.dalsarex.toway.app.PreferencesLoader;

import de.tavendo.autobahn.Autobahn;
import de.tavendo.autobahn.AutobahnConnection;

import java.util.HashMap;
import java.util.Map;

public class WebSocketRequests {
	/**
	 * A null value means no dialog is showing; startProgress and stopProgress use this field as
	 * that flag.
	 */
	ProgressDialog progressDialog;
	private static final String TAG = WebSocketRequests.class.getName();
	/**
	 * The single connection shared by every request method; connect and disconnect both act on it.
	 */
	private final AutobahnConnection mConnection = new AutobahnConnection();
	private Context context;
	/**
	 * Receives the call result cast to a HashMap, and only when the result is non-null.
	 */
	public interface OnRequestObtainedListenerMap { public void onRequestObtained(HashMap<String, Object> result); };

	/**
	 * Supplies the token that every request map carries next to its own parameters.
	 */
	private PreferencesLoader prefLoader;

	public WebSocketRequests(Context context) {
		this.context = context;
		prefLoader = PreferencesLoader.setInstance(context);
		// baseASH is already set here, because field initializers run before the constructor body,
		// so the connection starts opening as soon as the object exists.
		connect(baseASH);
	}

	/**
	 * Repeated calls while a dialog is showing do nothing, so when getOrders runs again from
	 * onOpen, no second dialog is stacked over the first.
	 */
	public void startProgress(Context ctx) {

		if (progressDialog == null) { // Only create a dialog if none is already showing
			progressDialog = new ProgressDialog(ctx);        // Create a new ProgressDialog
			if (progressDialog == null) {
				progressDialog.setIndeterminate(true);
			}
			progressDialog.setMessage(ctx.getString(R.string.loading));
			progressDialog.setCancelable(false);

			// Display the progress dialog
			progressDialog.show();
		}
    }

	/**
	 * Does nothing when no dialog is showing, so the request methods can call it on every entry
	 * and result path.
	 */
	public void stopProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Default handler used by the constructor; it only logs open and close events.
	 */
	public Autobahn.SessionHandler baseASH = new Autobahn.SessionHandler() {
		@Override
		public void onOpen() {
			Log.e(TAG, "Conn open");
		}

		@Override
		public void onClose(int code, String reason) {
			Log.e(TAG, "Conn close code="+code+" reason="+reason);
		}
	};
	/**
	 * The URI comes from the wsuri string resource. A synchronous exception is also passed to the
	 * handler's onClose, so handlers that clean up there, such as getOrders hiding its dialog,
	 * still run.
	 */
	public void connect(Autobahn.SessionHandler ash) {
		try {
			mConnection.connect(context.getString(R.string.wsuri), ash);
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
			ash.onClose(2, ex.toString()); // 2: could not connect (Autobahn's CLOSE_CANNOT_CONNECT)
		}
	}

	/**
	 * The check makes calling this on a closed connection a no-op.
	 */
	public void disconnect() {
		if (mConnection.isConnected()) {
			mConnection.disconnect();
		}

	}



	/**
	 * Starts by dismissing any leftover dialog. When disconnected, the request is sent only after
	 * the replay handler's onOpen fires; if the connection closes instead, the request is dropped
	 * and the listener is never called.
	 */
	public void getOrderById(final int id, final OnRequestObtainedListenerMap listener) {
		stopProgress();
		if (!mConnection.isConnected()) {
			connect(new Autobahn.SessionHandler() {
				@Override
				public void onOpen() {
					Log.e(TAG, "Conn open");
					getOrderById(id, listener);
				}
				@Override
				public void onClose(int code, String reason) {
					Log.e(TAG, "getOrderById Conn close code="+code+" reason="+reason);
				}
			});
		} else {
			// Parameters sent: the order id and the token.
			HashMap<String, Object> ordMap = new HashMap<String, Object>();
			ordMap.put("id", id);
			ordMap.put("token", prefLoader.getToken());
			try {
				// The procedure name comes from a string resource, and Map.class tells Autobahn
				// what type to deserialize the result into.
				mConnection.call(context.getString(R.string.ws_get_order),
						Map.class, new Autobahn.CallHandler() {
					@Override
					public void onResult(Object result) {
						// A null result is dropped silently, and the listener does not run.
						if (result != null) {
							// Unchecked cast that relies on the deserialized Map being a HashMap.
							HashMap<String, Object> res = (HashMap<String, Object>) result;
							listener.onRequestObtained(res);
						}
					}
					@Override
					public void onError(String error, String info) {
						// Errors reach only the log, so the caller's listener never learns that
						// the call failed.
						Log.e(TAG, "order error = " + error + " info=" + info);
					}
				}, ordMap);
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	}

	/**
	 * The context parameter shadows the field. It is used both for the dialog and for resolving
	 * the procedure name.
	 */
	public void getOrders(final int radius, final OnRequestObtainedListenerMap listener, final Context context) {
		// The dialog is shown before the connection check. Each exit path (onClose, onResult,
		// onError, and the catch blocks) calls stopProgress, so the dialog does not stay up.
		startProgress(context);

		if (!mConnection.isConnected()) {
            try {
                connect(new Autobahn.SessionHandler() {
                    @Override
                    public void onOpen() {
                        Log.e(TAG, "Conn open");
                        getOrders(radius, listener, context);
                    }

                    @Override
                    public void onClose(int code, String reason) {
                        Log.e(TAG, "getOrders Conn close code=" + code + " reason=" + reason);
                        // A close before open would otherwise leave the non-cancelable dialog
                        // blocking the screen.
                        stopProgress();
                    }
                });
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
                stopProgress();
            }

		} else {
			// Parameters sent: the search radius and the token.
			HashMap<String, Object> ordMap = new HashMap<String, Object>();
			ordMap.put("radius", radius);
			ordMap.put("token", prefLoader.getToken());
			try {
				mConnection.call(context.getString(R.string.ws_get_orders),
						Map.class, new Autobahn.CallHandler() {
					@Override
					public void onResult(Object result) {
                        // Dismissed before the null check, so the dialog closes even when the
                        // result is null and the listener is skipped.
                        stopProgress();
						if (result != null) {
							HashMap<String, Object> res = (HashMap<String, Object>) result;
							listener.onRequestObtained(res);
						}
					}
					@Override
					public void onError(String error, String info) {
                        stopProgress();
						Log.e(TAG, "orders error = " + error + " info=" + info);
					}
				}, ordMap);
			} catch (Exception ex) {
				Log.e(TAG, Log.getStackTraceString(ex));
				stopProgress();
			}
		}
	}

    /**
     * Calling stopProgress here also closes a dialog left showing by getOrders.
     */
    public void setPlace(final float lat, final float lon, final OnRequestObtainedListenerMap listener) {
        stopProgress();
        if (!mConnection.isConnected()) {
            connect(new Autobahn.SessionHandler() {
                @Override
                public void onOpen() {
                    Log.e(TAG, "Conn open");
                    setPlace(lat, lon, listener);
                }
                @Override
                public void onClose(int code, String reason) {
                    Log.e(TAG, "Conn close code="+code+" reason="+reason);
                }
            });
        } else {
            HashMap<String, Object> posMap = new HashMap<String, Object>();
            // Coordinates are sent as floats, exactly as the caller passed them.
            posMap.put("lat", lat);
            posMap.put("lon", lon);
            posMap.put("token", prefLoader.getToken());
            try {
                mConnection.call(context.getString(R.string.ws_set_place),
                        Map.class, new Autobahn.CallHandler() {
                    @Override
                    public void onResult(Object result) {
                        if (result != null) {
                            HashMap<String, Object> res = (HashMap<String, Object>) result;
                            listener.onRequestObtained(res);
                        }
                    }
                    @Override
                    public void onError(String error, String info) {
                        Log.e(TAG, "place error = " + error + " info=" + info);
                    }
                }, posMap);
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    public void getDrivers(final float lat, final float lon, final int radius, final OnRequestObtainedListenerMap listener) {
        stopProgress();
        if (!mConnection.isConnected()) {
            connect(new Autobahn.SessionHandler() {
                @Override
                public void onOpen() {
                    Log.e(TAG, "Conn open");
                    getDrivers(lat, lon,radius, listener);
                }
                @Override
                public void onClose(int code, String reason) {
                    Log.e(TAG, "Conn close code="+code+" reason="+reason);
                }
            });
        } else {
            // The parameters are nested. For lat 1.5, lon 2.5 and radius 10, the request is
            // {search_driver: {lat: 1.5, lon: 2.5, radius: 10}, token: ...}, with the token at the
            // top level and not inside the position map.
            HashMap<String, Object> posMap = new HashMap<String, Object>();
            HashMap<String, Object> drvMap = new HashMap<String, Object>();
            posMap.put("lat", lat);
            posMap.put("lon", lon);
            posMap.put("radius", radius);
            drvMap.put("search_driver", posMap);
            drvMap.put("token", prefLoader.getToken());
            try {
                mConnection.call(context.getString(R.string.ws_get_drivers),
                        Map.class, new Autobahn.CallHandler() {
                    @Override
                    public void onResult(Object result) {
                        if (result != null) {
                            HashMap<String, Object> res = (HashMap<String, Object>) result;
                            listener.onRequestObtained(res);
                        }
                    }
                    @Override
                    public void onError(String error, String info) {
                        Log.e(TAG, "drivers error = " + error + " info=" + info);
                    }
                }, drvMap);
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * Follows the same connect-then-replay pattern as getOrderById, but calls a different
     * procedure and logs both the id and the result.
     */
    public void getDriversByOrder(final int id, final OnRequestObtainedListenerMap listener) {
        stopProgress();
        if (!mConnection.isConnected()) {
            connect(new Autobahn.SessionHandler() {
                @Override
                public void onOpen() {
                    Log.e(TAG, "Conn open");
                    getDriversByOrder(id, listener);
                }
                @Override
                public void onClose(int code, String reason) {
                    Log.e(TAG, "Conn close code="+code+" reason="+reason);
                }
            });
        } else {
            HashMap<String, Object> ordMap = new HashMap<String, Object>();
            ordMap.put("id", id);
            ordMap.put("token", prefLoader.getToken());
            // Logs the id before the call, so it can be matched against the logged result.
            Log.e(TAG, "id = "+id);
            try {
                mConnection.call(context.getString(R.string.ws_get_drivers_by_order),
                        Map.class, new Autobahn.CallHandler() {
                    @Override
                    public void onResult(Object result) {
                        if (result != null) {
                            HashMap<String, Object> res = (HashMap<String, Object>) result;
                            // Logs the whole result map before handing it to the listener.
                            Log.e(TAG, "getDriversByOrder result = "+res);
                            listener.onRequestObtained(res);
                        }
                    }
                    @Override
                    public void onError(String error, String info) {
                        Log.e(TAG, "drivers by order error = " + error + " info=" + info);
                    }
                }, ordMap);
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        }
    }

}
