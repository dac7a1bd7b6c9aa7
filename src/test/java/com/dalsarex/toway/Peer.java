package com.dalsarex.toway;

import android.content.Context;

import com.dalsarex.towayserver.TowayServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/** Another user of the server, sending what his own app would send: REST to server_name, WAMP v1 to wsuri. */
public class Peer {

	private final Context context;
	public final int id;
	public final String token;

	Peer(Context context, TowayServer server, String phone, int role) throws Exception {
		this.context = context;
		id = request("POST", R.string.request_check, new JSONObject("{check_user:{phone:'" + phone + "'}}")).getInt("user_id");
		String sms = server.lastSms(phone);
		JSONObject login = request("POST", R.string.request_login,
				new JSONObject("{login_user:{id:" + id + ",pass:'" + sms.substring(sms.length() - 4) + "'}}"));
		token = login.getString("token");
		request("PUT", R.string.request_user_role, null, role);
	}

	/** A user already logged in with this id and token. */
	Peer(Context context, int id, String token) {
		this.context = context;
		this.id = id;
		this.token = token;
	}

	/** The app's request resource, filled with args and then this user's token. */
	public JSONObject request(String method, int resource, JSONObject body, Object... args) throws Exception {
		Object[] all = new Object[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = token;
		URL url = new URL(context.getString(R.string.server_name) + String.format(context.getString(resource), all));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		return new JSONObject(read(connection.getInputStream()));
	}

	/** Saves this user's profile as the app's profile screen does. */
	public JSONObject profile(String json) throws Exception {
		return request("PUT", R.string.request_user, new JSONObject("{profile_driver:" + json + "}"), id);
	}

	/** A WAMP call of the app's procedure resource with args and this user's token; answers the call's result. */
	public JSONObject wamp(int procedure, JSONObject args) throws Exception {
		final BlockingQueue<String> messages = new ArrayBlockingQueue<String>(10);
		WebSocketClient client = new WebSocketClient(new URI(context.getString(R.string.wsuri))) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String message) {
				messages.add(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		try {
			client.connectBlocking(5, TimeUnit.SECONDS);
			client.send(new JSONArray().put(2).put("1").put(context.getString(procedure)).put(args.put("token", token)).toString());
			while (true) {
				JSONArray message = new JSONArray(messages.poll(5, TimeUnit.SECONDS));
				if (message.getInt(0) == 3) {
					return message.getJSONObject(2);
				}
			}
		} finally {
			client.closeBlocking();
		}
	}

	/** Uploads this user's photo as the app's PostImageTask does (multipart, part "file"). */
	public JSONObject photo(byte[] png) throws Exception {
		URL url = new URL(context.getString(R.string.server_name) + String.format(context.getString(R.string.request_load_photo), token));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=PeerPhoto");
		OutputStream out = connection.getOutputStream();
		out.write("--PeerPhoto\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.png\"\r\n\r\n".getBytes("UTF-8"));
		out.write(png);
		out.write("\r\n--PeerPhoto--\r\n".getBytes("UTF-8"));
		out.close();
		return new JSONObject(read(connection.getInputStream()));
	}

	public void setPlace(double lat, double lon) throws Exception {
		wamp(R.string.ws_set_place, new JSONObject().put("lat", lat).put("lon", lon));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
