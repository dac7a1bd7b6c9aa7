/*
 * Handles callbacks from the GCM client library for push registration and incoming messages. On
 * registration it sends the registration id to the server through BaseRequests, and resultListener
 * marks the device as registered on the server only when the reply's error_code is OK. That flag
 * decides whether onUnregistered calls ServerUtilities. An incoming message has its text and
 * optional bookingID turned into a status-bar notification that opens SearchMapActivity with the
 * id as the "orderId" extra.
 */
package com.dalsarex.toway;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;

import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	/**
	 * Created again on each registration callback and used only to send the registration id.
	 */
	BaseRequests baseRequests;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Method called on device registered
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.e(TAG, "Device registered");
		// The reply arrives later in resultListener, which sets the registered-on-server flag read
		// by onUnregistered.
		baseRequests = new BaseRequests(context);
		baseRequests.regDevice(registrationId, resultListener);
	}

	/**
	 * Method called on device unregistred
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.w(TAG, "Device unregistered");
		// The flag is set only after a successful registration reply, so the server is told only
		// about devices it accepted.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.w(TAG, "Ignoring unregister callback");
		}
	}

	/**
	 * Method called on Receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.w(TAG, "Received message");
		String message = intent.getStringExtra("message");
		// -1 means the message carries no booking. It stays -1 when bookingID is absent or not
		// numeric, because Integer.parseInt throws on null and on bad text and the catch only
		// logs.
		int orderId = -1;
		try{
			orderId = Integer.parseInt(intent.getStringExtra("bookingID"));
			Log.e(TAG, "bookingID=" + orderId);
		}
		catch(Exception ex){
			Log.e(TAG, Log.getStackTraceString(ex));
		}
		
		// A message with no booking still produces a notification, but a silent one.
		generateNotification(context, message, orderId);
	}

	/**
	 * Method called on receiving a deleted message
	 * */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.w(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on Error
	 * */
	@Override
	public void onError(Context context, String errorId) {
		Log.w(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message, int orderId) {
		int icon = R.drawable.logo;
		long when = System.currentTimeMillis();
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// This legacy Notification only holds the defaults and sound chosen below, which are
		// copied into the Builder at the end.
		Notification notification = new Notification(icon, message, when);
		
		notification.defaults = Notification.DEFAULT_LIGHTS| Notification.DEFAULT_VIBRATE;
		String title = context.getString(R.string.app_name);
		
		Intent notificationIntent = new Intent(context, SearchMapActivity.class);
		notificationIntent.putExtra("orderId", orderId);
		// Both branches set the same flags. They differ only in sound: silent for -1, or the raw
		// push_new_order sound for a real booking id.
		if(orderId == -1){
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notification.sound = null;
		}
		else{
			Uri ringURI =  Uri.parse("android.resource://com.dalsarex.toway/" + R.raw.push_new_order);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notification.sound = ringURI;
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so tapping always delivers the latest orderId.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message).setWhen(when)
				.setContentTitle(title).setContentText(message).setContentIntent(intent)
				.setDefaults(notification.defaults).setSound(notification.sound).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Id 0 is fixed, so each new message replaces the previous notification instead of
		// stacking.
		notificationManager.notify(0, notification);
	}
	
	/**
	 * Expects a JSON body. optString gives "" for a missing error_code, which does not match OK. A
	 * parse failure is only logged, so in both cases the device is left unmarked.
	 */
	private RequestTask.OnRequestObtainedListener resultListener = new RequestTask.OnRequestObtainedListener() {
		@Override
		public void onRequestObtained(String response) {
			Log.e(TAG, response + " response");
			try{
				JSONObject jsonResult = new JSONObject(response);
				if(jsonResult.optString("error_code").equalsIgnoreCase("OK")){
					GCMRegistrar.setRegisteredOnServer(getApplicationContext(), true);
				}
				else{
					Log.e(TAG, jsonResult.optString("error_text"));
				}
			}
			catch(Exception ex){
				Log.e(TAG, Log.getStackTraceString(ex));
			}
		}
	};

}
