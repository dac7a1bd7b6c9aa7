package com.dalsarex.toway;

import android.content.Context;

import com.dalsarex.toway.tasks.PostImageTask;
import com.dalsarex.toway.tasks.RequestTask;
import com.dalsarex.towayserver.TowayServer;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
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
		// The check answers the user id. The password is the last 4 characters of the last SMS the
		// server sent to this phone.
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

	/** The app's request resource, filled with args and then this user's token, sent by the app's RequestTask. */
	public JSONObject request(String method, int resource, JSONObject body, Object... args) throws Exception {
		// The token is always the last format argument, so every resource used here must take it
		// after the other args.
		Object[] all = Arrays.copyOf(args, args.length + 1);
		all[args.length] = token;
		// The callback is empty; the answer is read by blocking on get().
		RequestTask task = new RequestTask(context, response -> { }, body, RequestTask.RequestType.valueOf(method));
		task.setNeedDialog(false);
		return new JSONObject(task.execute(context.getString(R.string.server_name) + String.format(context.getString(resource), all)).get());
	}

	/** Saves this user's profile as the app's profile screen does. */
	public JSONObject profile(String json) throws Exception {
		return request("PUT", R.string.request_user, new JSONObject("{profile_driver:" + json + "}"), id);
	}

	/** A WAMP call of the app's procedure resource with args and this user's token; answers the call's result. */
	public JSONObject wamp(int procedure, JSONObject args) throws Exception {
		// The capacity is 10, and add throws IllegalStateException once the queue is full.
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
			// A WAMP v1 CALL is [2, callId, procURI, arg]. The token is put into the caller's args
			// object itself.
			client.send(new JSONArray().put(2).put("1").put(context.getString(procedure)).put(args.put("token", token)).toString());
			while (true) {
				// Messages other than CALLRESULT (type 3, [3, callId, result]) are skipped. poll
				// waits at most 5 s for each message.
				JSONArray message = new JSONArray(messages.poll(5, TimeUnit.SECONDS));
				if (message.getInt(0) == 3) {
					return message.getJSONObject(2);
				}
			}
		} finally {
			// The socket is closed on every path, including when the call throws.
			client.closeBlocking();
		}
	}

	/** Uploads this user's photo with the app's PostImageTask. */
	public void photo(byte[] png) throws Exception {
		// PostImageTask uploads a file, so the bytes go to a temporary one first.
		File file = File.createTempFile("photo", ".png");
		Files.write(file.toPath(), png);
		new PostImageTask(context, () -> { }, file).execute(context.getString(R.string.server_name)
				+ String.format(context.getString(R.string.request_load_photo), token)).get();
	}

	public void setPlace(double lat, double lon) throws Exception {
		wamp(R.string.ws_set_place, new JSONObject().put("lat", lat).put("lon", lon));
	}
}
