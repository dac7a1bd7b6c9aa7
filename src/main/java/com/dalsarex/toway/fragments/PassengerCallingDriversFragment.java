/*
 * Shows a passenger the drivers who answered the current order and lets them pick one, cancel the
 * order or back out. While the fragment is resumed, a static Timer fires every ten seconds and
 * posts to timerHandler, which asks for the order's drivers; orderDriversListener rebuilds the
 * list for the adapter, or sends the activity back to waiting when the list is empty. Choosing a
 * driver arrives in handler as SELECT_DRIVER; the driver is copied into prefLoader and confirmed,
 * and success opens the carriage screen. onResume and onPause stretch and shrink the host
 * container.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.adapters.CallingDriversListAdapter;
import com.dalsarex.toway.adapters.MarkerItem;
import com.dalsarex.toway.adapters.OrderItem;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;
import com.dalsarex.toway.tasks.WebSocketRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class PassengerCallingDriversFragment extends BaseFragment {
    public static final String TAG = PassengerCallingDriversFragment.class.getSimpleName();

    /**
     * Sent on every timer tick; timerHandler does not check the message code.
     */
    private static final int UPDATE_LIST = 0;
    /**
     * Ten seconds in milliseconds: 10 * 1000 = 10000.
     */
    private static final long UPDATE_DELAY = 10 * 1000;

    /**
     * Static, so one timer is shared by every instance of this fragment. A cancelled Timer cannot
     * be scheduled again, which is why onResume always builds a new one.
     */
    private static Timer timer = new Timer();

    Context context;
    SearchMapActivity activity;
    BaseRequests baseRequests;

    TextView tvTitleBar;
    ListView lvMain;
    SeekBar seekBar;
    Button buttonCancelOrder;
    CallingDriversListAdapter adapter;
    ArrayList<MarkerItem> items = new ArrayList<MarkerItem>();
    OrderItem item;
    ViewGroup container;
    /**
     * Blocks repeated cancel taps while a cancel request is pending; cancelListener clears it only
     * on failure.
     */
    boolean isClick = false;
    private static final int ORDERED_STATE = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_passenger_calling_drivers, container, false);
        context = getActivity();
        // The view that hosts this fragment, found through the fragment's id, so its height can be
        // changed on resume and pause.
        this.container = (ViewGroup) getActivity().findViewById(getId());
        // initUi must run first because it sets activity and lvMain, and initGlobal attaches the
        // adapter to lvMain.
        initUi(rootView);
        initGlobal();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set while the list is visible and cleared again in onPause.
        activity.isPassengerFindNext = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // A zero delay makes the first driver request run at once, then every UPDATE_DELAY.
        timer.schedule(new mainTask(),  0, UPDATE_DELAY);
        activity.isPassengerFindNext = true;
        // The cast requires the host container to sit in a RelativeLayout; it fills its parent
        // while the list is shown.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(params);
    }

    @Override
    public void onPause() {
        // Cancelling stops new ticks, but a tick already posted to timerHandler still runs.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
        activity.isPassengerFindNext = false;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Restores the container to wrap its content once the list is hidden.
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);
    }

    /**
     * Fetches the order's current drivers with rejectDriversListener, which rejects each of them
     * and returns the activity to the waiting state.
     */
    public void onBackPressed() {
        activity.baseRequests.getOrderDrivers(activity.prefLoader.getOrderId(), rejectDriversListener, true);
    }



    public void initUi(final View v) {
        // Built from context, so onCreateView must set context before calling initUi.
        baseRequests = new BaseRequests(context);

        activity = (SearchMapActivity) getActivity();
        lvMain = (ListView) v.findViewById(R.id.lvMain);

        buttonCancelOrder = (Button) v.findViewById(R.id.buttonCancelOrder);
        buttonCancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap sends the cancel request; later taps do nothing until
                // cancelListener resets the flag.
                if (!isClick) {
                    isClick = true;
                    baseRequests.passengerErrorOrder(activity.prefLoader.getOrderId(), cancelListener);
                }

            }
        });

    }

    public void initGlobal() {
        // The adapter starts on the empty items list and posts driver choices to handler. Later
        // refreshes hand it a new list through setItems.
        adapter = new CallingDriversListAdapter(context, items, handler);
        lvMain.setAdapter(adapter);
    }

    /**
     * Runs on the Timer's background thread, so it only posts a message. The request and any UI
     * work happen on timerHandler's thread.
     */
    private class mainTask extends TimerTask {
        public void run() {
            timerHandler.sendEmptyMessage(UPDATE_LIST);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick requests the drivers for the stored order id; the reply goes to
            // orderDriversListener.
            activity.app.getWebRequests().getDriversByOrder(activity.prefLoader.getOrderId(), orderDriversListener);
            super.handleMessage(msg);
        }
    };

    /**
     * Handler for adapter's UI logic and messages for current fragment logic
     */


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // a driver was confirmed in the list
                case CallingDriversListAdapter.SELECT_DRIVER:
                    // arg1 is an index into items, the same reversed list the adapter shows, so
                    // position 0 is the first row on screen.
                    int position = msg.arg1;
                    // Only drops ticks that are already queued; the timer keeps posting new ones
                    // until onPause.
                    timerHandler.removeMessages(UPDATE_LIST);
                    // Stores every field of the chosen driver in prefLoader, so the screens that
                    // follow can read the driver from there.
                    activity.prefLoader.setOrderDriverId(items.get(position).getId());
                    activity.prefLoader.setDriverOrderName(items.get(position).getName());
                    activity.prefLoader.setDriverOrderPhone(items.get(position).getPhone());
                    activity.prefLoader.setDriverOrderPrice(items.get(position).getMinPrice());
                    activity.prefLoader.setOrderCarMark(items.get(position).getCarMark());
                    activity.prefLoader.setOrderCarModel(items.get(position).getCarModel());
                    activity.prefLoader.setOrderCarNumber(items.get(position).getCarNumber());
                    activity.prefLoader.setOrderCarColor(items.get(position).getCarColor());
                    activity.prefLoader.setOrderCarRegion(items.get(position).getCarRegion());
                    activity.prefLoader.setOrderRatingSum(items.get(position).getRatingSum());
                    activity.prefLoader.setDriverOrderCarType(items.get(position).getCarType());
                    activity.prefLoader.setOrderRatingCount(items.get(position).getRatingCount());
                    activity.prefLoader.setOrderVerified(items.get(position).isVerified());
                    activity.prefLoader.setDriverOrderBabySeat(items.get(position).isBabySeat());
                    activity.prefLoader.setDriverOrderDelivery(items.get(position).isDelivery());
                    activity.prefLoader.setOrderGenderMale(items.get(position).isGenderMale());
                    activity.prefLoader.setDriverOrderPhoto(items.get(position).getPhoto());
                    // Only an "OK" error_code opens the carriage screen. Any other code is
                    // ignored, and a reply that cannot be parsed shows a connection toast.
                    activity.baseRequests.confirmDriver(activity.prefLoader.getOrderDriverId(), activity.prefLoader.getOrderId(), new RequestTask.OnRequestObtainedListener() {
                        @Override
                        public void onRequestObtained(String response) {
                            Log.e(TAG, response + "");
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
                                    activity.openPassengerCarriageFragment();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                                Toast.makeText(context, getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private WebSocketRequests.OnRequestObtainedListenerMap orderDriversListener = new WebSocketRequests.OnRequestObtainedListenerMap() {
        @Override
        public void onRequestObtained(HashMap<String, Object> response) {

            Log.e(TAG, response + "");
            try {
                // The map is wrapped in a JSONObject only to read error_code. "data" is cast to a
                // String that holds a JSON array.
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
                    String strData = (String) response.get("data");
                    JSONArray arr = new JSONArray(strData);
                    Log.e(TAG, "arr.length=" + arr.length());
                    if (arr.length() != 0) {
                        // Builds a fresh list instead of clearing the old one. The field and the
                        // adapter end up sharing this list, so the indices used in handler match
                        // the rows.
                        items = new ArrayList<MarkerItem>();
                        // Clears the stored driver photo on every non-empty refresh.
                        activity.prefLoader.setDriverOrderPhoto("");
                        for (int i = 0; i < arr.length(); i++) {
                            MarkerItem item = new MarkerItem();
                            // Missing keys fall back to defaults: -1 for id and car_reg, 0 for the
                            // ratings and car_type, false for the flags.
                            item.setId(arr.optJSONObject(i).optInt("id", -1));
                            item.setName(arr.optJSONObject(i).optString("name", ""));
                            item.setPhone(arr.optJSONObject(i).optString("phone", ""));
                            item.setMinPrice(arr.optJSONObject(i).optString("price", ""));
                            item.setCarMark(arr.optJSONObject(i).optString("car_name", ""));
                            item.setCarModel(arr.optJSONObject(i).optString("car_model", ""));
                            item.setCarNumber(arr.optJSONObject(i).optString("car_num", ""));
                            item.setCarColor(arr.optJSONObject(i).optString("car_color", ""));
                            item.setCarRegion(arr.optJSONObject(i).optInt("car_reg", -1));
                            item.setRatingSum(arr.optJSONObject(i).optInt("rating_sum", 0));
                            item.setCarType(arr.optJSONObject(i).optInt("car_type", 0));
                            item.setRatingCount(arr.optJSONObject(i).optInt("rating_count", 0));
                            item.setVerified(arr.optJSONObject(i).optBoolean("verified", false));
                            item.setBabySeat(arr.optJSONObject(i).optBoolean("baby_seat", false));
                            item.setDelivery(arr.optJSONObject(i).optBoolean("delivery", false));
                            // A missing gender defaults to 1 before it is turned into a boolean.
                            item.setGenderMale(TowayApp.intToBool(arr.optJSONObject(i).optInt("gender", 1)));
                            // The photo is optional; without a "photo" object the item's photo is
                            // left unset.
                            JSONObject photoObject = arr.optJSONObject(i).optJSONObject("photo");
                            if (photoObject != null) {
                                item.setPhoto(photoObject.optString("path", ""));
                            }
                            items.add(item);
                        }
                        Log.e(TAG, "items.size=" + items.size());
                        // Reverses the server order; for example, drivers [A, B, C] are shown as
                        // [C, B, A].
                        Collections.reverse(items);
                        adapter.setItems(items);
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // An empty driver array means no one is left to choose, so the activity
                        // goes back to the order-wait state.
                        activity.returnOrderWait();
                    }
                } else {
                    // On a non-OK code the list stays as it was and only error_text is logged.
                    Log.e(TAG, jsonObject.optString("error_text") + "");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }

        }
    };


    private RequestTask.OnRequestObtainedListener rejectDriversListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            Log.e(TAG, response + "");
            try {

                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
                    // Here "data" is a real JSON array, unlike the string read in
                    // orderDriversListener.
                    JSONArray arr = jsonObject.optJSONArray("data");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject driverObject = arr.getJSONObject(i);

                        // Switches to the wait state at the last index, before that driver's
                        // reject is even sent. With three drivers, rejects go out for indices 0, 1
                        // and 2, and returnOrderWait runs once, when i is 2.
                        if (i == arr.length() - 1) {
                            activity.returnOrderWait();
                        }
                        // Each reject is sent without waiting for a reply. Its result is only
                        // logged, and a reply that cannot be parsed shows a toast.
                        activity.baseRequests.rejectDriver(driverObject.optInt("id", -1), activity.prefLoader.getOrderId(), new RequestTask.OnRequestObtainedListener() {
                            @Override
                            public void onRequestObtained(String response) {
                                Log.e(TAG, response + "");
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, Log.getStackTraceString(e));
                                    Toast.makeText(context, getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                    // With no drivers the loop never runs, so the wait state is entered here
                    // instead. Either way returnOrderWait runs exactly once.
                    if (arr.length() == 0) {
                        activity.returnOrderWait();
                    }

                } else {
                    Log.e(TAG, jsonObject.optString("error_text") + "");
                }

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }


        }
    };

    private RequestTask.OnRequestObtainedListener cancelListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            // Marked before the reply is parsed, so it is set whether or not the cancel succeeds.
            activity.prefLoader.setCloseManual(true);
            Log.e(TAG, response + " response");
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optString("error_code").equalsIgnoreCase("OK")) {
                    // On success the passenger's in-progress state is cleared and the passenger UI
                    // is rebuilt; isClick stays true.
                    activity.isPassengerProgressOrder = false;
                    activity.prefLoader.setCheckValues(false);
                    activity.initAsPassenger();
                } else {
                    // A rejected cancel unlocks the button so the passenger can try again.
                    isClick = false;
                    Log.e(TAG, jsonObject.optString("error_text") + "");
                }
            } catch (Exception e) {
                // A failed parse also unlocks the button and shows a connection toast.
                isClick = false;
                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(context, getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();
            }
        }
    };


}
