// Stand-in for autobahn-android's AutobahnConnection: a small WAMP v1 client (RPC only) over
// Java-WebSocket, subprotocol "wamp". Every handler runs on the main thread. A connect() while a
// connection is opening or open joins it: its handler hears onOpen and later onClose too.
// Call results come as Jackson would map JSON into Map.class: LinkedHashMap, ArrayList,
// Integer/Long/Double, String, Boolean, null.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AutobahnConnection {

	private static final String TAG = "AutobahnConnection";
	private static final int CALL = 2;
	private static final int CALLRESULT = 3;
	private static final int CALLERROR = 4;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Autobahn.SessionHandler> sessionHandlers = new ArrayList<Autobahn.SessionHandler>();
	private final Map<String, Autobahn.CallHandler> pendingCalls = new HashMap<String, Autobahn.CallHandler>();
	private WebSocketClient socket; // opening or open; null when closed
	private boolean open;
	private int lastCallId;

	public void connect(String wsUri, Autobahn.SessionHandler handler) {
		URI uri = URI.create(wsUri);
		WebSocketClient toOpen = null;
		boolean alreadyOpen;
		synchronized (this) {
			sessionHandlers.add(handler);
			alreadyOpen = open;
			if (socket == null) {
				socket = toOpen = new WampSocket(uri);
			}
		}
		if (toOpen != null) {
			toOpen.connect();
		} else if (alreadyOpen) {
			tellOpen(Collections.singletonList(handler));
		}
	}

	public synchronized boolean isConnected() {
		return open;
	}

	public void disconnect() {
		WebSocketClient s;
		synchronized (this) {
			s = socket;
		}
		if (s != null) {
			closed(s, 1000, "disconnect");
			s.close();
		}
	}

	/** Sends CALL [2, callId, procUri, args...]; the result type is always taken as Map-like JSON. */
	public void call(String procUri, Class<?> resultType, Autobahn.CallHandler handler, Object... args) {
		WebSocketClient s;
		String callId;
		synchronized (this) {
			if (!open) {
				throw new IllegalStateException("WAMP session is not open");
			}
			s = socket;
			callId = String.valueOf(++lastCallId);
			pendingCalls.put(callId, handler);
		}
		JSONArray message = new JSONArray();
		message.put(CALL);
		message.put(callId);
		message.put(procUri);
		for (Object arg : args) {
			message.put(JSONObject.wrap(arg));
		}
		s.send(message.toString());
	}

	private void opened(WebSocketClient s) {
		List<Autobahn.SessionHandler> handlers;
		synchronized (this) {
			if (s != socket) {
				handlers = null;
			} else {
				open = true;
				handlers = new ArrayList<Autobahn.SessionHandler>(sessionHandlers);
			}
		}
		if (handlers == null) {
			s.close(); // disconnected while it was opening
		} else {
			tellOpen(handlers);
		}
	}

	/**
	 * code is the Java-WebSocket close code as received (1000 after disconnect()), not one of
	 * autobahn-android's own SessionHandler CLOSE_ constants such as CLOSE_NORMAL.
	 */
	private void closed(WebSocketClient s, final int code, final String reason) {
		final List<Autobahn.SessionHandler> handlers;
		synchronized (this) {
			if (s != socket) {
				return;
			}
			socket = null;
			open = false;
			pendingCalls.clear();
			handlers = new ArrayList<Autobahn.SessionHandler>(sessionHandlers);
			sessionHandlers.clear();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Autobahn.SessionHandler handler : handlers) {
					handler.onClose(code, reason);
				}
			}
		});
	}

	private void tellOpen(final List<Autobahn.SessionHandler> handlers) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Autobahn.SessionHandler handler : handlers) {
					handler.onOpen();
				}
			}
		});
	}

	/** CALLRESULT and CALLERROR go to their call's handler; WELCOME and the rest are accepted silently. */
	private void received(String text) {
		try {
			JSONArray message = new JSONArray(text);
			int type = message.getInt(0);
			if (type != CALLRESULT && type != CALLERROR) {
				return;
			}
			final Autobahn.CallHandler handler;
			synchronized (this) {
				handler = pendingCalls.remove(message.getString(1));
			}
			if (handler == null) {
				return;
			}
			if (type == CALLRESULT) {
				final Object result = fromJson(message.opt(2));
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onResult(result);
					}
				});
			} else {
				final String errorUri = message.optString(2);
				final String errorDesc = message.optString(3);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onError(errorUri, errorDesc);
					}
				});
			}
		} catch (JSONException e) {
			Log.w(TAG, "Bad WAMP message: " + text);
		}
	}

	/** org.json already gives Integer, Long, Double, String and Boolean. */
	private static Object fromJson(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, fromJson(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJson(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	private class WampSocket extends WebSocketClient {

		WampSocket(URI uri) {
			super(uri, new Draft_6455(Collections.<IExtension>emptyList(),
					Arrays.<IProtocol>asList(new Protocol("wamp"), new Protocol(""))));
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			opened(this);
		}

		@Override
		public void onMessage(String message) {
			received(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			closed(this, code, reason);
		}

		@Override
		public void onError(Exception ex) {
			Log.w(TAG, "WebSocket error", ex);
		}
	}
}
