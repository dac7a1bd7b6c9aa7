/*
 * Shows a driver the list of nearby orders and refreshes it every ten seconds while the fragment
 * is resumed. A shared Timer posts to timerHandler, which asks the activity's web requests object
 * for orders within the saved search radius. resultListener parses the reply into OrderItem
 * objects and hands them to the list adapter. The adapter reports row taps back through handler,
 * which either calls the order's passenger or opens the order on the map. The busy checkbox pauses
 * polling while its new state is sent, and on creation the driver's own order is fetched, so an
 * order already past the ordered state jumps straight to the execution screen.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.adapters.OrderItem;
import com.dalsarex.toway.adapters.OrdersListAdapter;
import com.dalsarex.toway.dialogs.InfoDialogFragment;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;
import com.dalsarex.toway.tasks.WebSocketRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreateView sets context, activity and the adapter before onResume
 * starts the timer, because every timer tick and listener dereferences activity.
 */
public class DriverOrderListFragment extends BaseFragment implements
        View.OnClickListener {
    public static final String TAG = DriverOrderListFragment.class
            .getSimpleName();
    /**
     * Message code for a list refresh in handler; several places remove pending messages of this
     * code before leaving the list.
     */
    private static final int UPDATE_LIST = 0;
    /**
     * Polling period in milliseconds: 10 * 1000 = 10000, so one order request every ten seconds.
     */
    private static final long UPDATE_DELAY = 10 * 1000;
    /**
     * Order state id used as a threshold: the driver's own order with a state greater than this
     * opens the execution screen instead of the list.
     */
    private static final int ORDERED_STATE = 1;
    /**
     * Static, so one timer is shared by every instance of this fragment. Each start cancels the
     * old timer and makes a new one, because a cancelled Timer cannot schedule again.
     */
    private static Timer timer = new Timer();
    PullToRefreshListView lvMain;
    OrdersListAdapter adapter;
    Context context;
    ArrayList<OrderItem> items = new ArrayList<OrderItem>();
    OrderItem item;
    CheckBox cbStatus;
    BaseRequests baseRequests;
    SearchMapActivity activity;

    /**
     * Index in items of the last row the adapter reported through handler.
     */
    int lastPosition = 0;
    /**
     * Guard so that repeated call taps send only one callOrder request until
     * subscribeOrderListener answers and clears it.
     */
    boolean isCall = false;
    /**
     * The activity view whose id equals this fragment's id; its height is stretched on resume and
     * shrunk on pause.
     */
    ViewGroup container;
    TextView tvTitleBar;

    /**
     * Receives the empty message that mainTask posts from the timer's background thread, so the
     * order request starts on this handler's own thread instead.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                activity.app
                        .getWebRequests()
                        .getOrders(activity.prefLoader.getSearchRadius(),
                                resultListener, activity);
            } catch (Exception e) {
                // A failure to start the request is logged, then the progress indicator is closed;
                // that close is guarded on its own because it goes through the same objects that
                // may have failed.
                Log.e(TAG, Log.getStackTraceString(e));
                try {
                    activity.app.getWebRequests().stopProgress();
                } catch (Exception ex) {
                    Log.e(TAG, "try to close progressDialog");
                }
            }
            super.handleMessage(msg);
        }

    };
    /**
     * Called with the order request's reply as a map holding error_code and, on success, a data
     * entry with the order array as a JSON string.
     */
    private WebSocketRequests.OnRequestObtainedListenerMap resultListener = new WebSocketRequests.OnRequestObtainedListenerMap() {

        @Override
        public void onRequestObtained(HashMap<String, Object> result) {
            Log.e(TAG, "DRIVER_ORDER " + result);
            // A fresh list is built on each reply. On a non-OK code the shown list becomes empty,
            // and on a parse failure it holds only the orders parsed before the failure.
            items = new ArrayList<OrderItem>();
            // Ends the pull-to-refresh spinner whether the reply came from a pull, a timer tick or
            // the UPDATE_LIST case.
            lvMain.onRefreshComplete();
            boolean isPush = false;
            try {
                // The map is wrapped in a JSONObject only to read error_code; the order array
                // itself is read straight from the map.
                JSONObject resp = new JSONObject(result);
                if (resp.optString("error_code").equalsIgnoreCase("OK")) {
                    // data must be a String holding a JSON array; any other type raises
                    // ClassCastException, which the catch below logs.
                    JSONArray array = new JSONArray((String) result.get("data"));

                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            // Array entries that are not objects are skipped.
                            if (object != null) {
                                // A missing id reads as -1, and a missing car type or state reads
                                // as 0; missing strings become empty.
                                int orderID = object.optInt("id", -1);
                                String desc = object.optString("description",
                                        "");
                                String price = object.optString("price", "");
                                String fromPlace = object.optString(
                                        "from_place", "");
                                String toPlace = object
                                        .optString("to_place", "");
                                boolean babySeat = object.optBoolean(
                                        "baby_seat", false);
                                boolean delivery = object.optBoolean("delivery",
                                        false);
                                int carType = object.optInt("car_type", 0);
                                String date = object.optString("create_at", "");
                                String call = object.optString("call_at", "");
                                String start = object.optString("start_at", "");
                                String close = object.optString("close_at", "");
                                int state_id = object.optInt("state", 0);
                                String phone = object.optString("phone", "");
                                // Coordinates stay 0,0 when the order has no owner object or the
                                // owner lacks lat or lon.
                                double lat = 0, lon = 0;
                                JSONObject owner = object
                                        .optJSONObject("owner");
                                if (owner != null) {
                                    lat = owner.optDouble("lat", 0);
                                    lon = owner.optDouble("lon", 0);
                                }
                                Log.e("params ", String.valueOf(lat) + " "
                                        + String.valueOf(lon));
                                String name = "";
                                String photo = "";
                                if (owner != null) {
                                    name = owner.optString("name", "");
                                    JSONObject photoObject = owner
                                            .optJSONObject("photo");
                                    if (photoObject != null) {
                                        photo = photoObject.optString("path",
                                                "");
                                    }
                                }
                                OrderItem oi = new OrderItem(orderID,
                                        fromPlace, toPlace, desc, price,
                                        babySeat, delivery, carType, date,
                                        call, start, close, state_id, name,
                                        photo, phone, lat, lon);
                                // When the activity holds the id of an order to open, for example
                                // 57, the matching order is remembered and itemId is reset to -1
                                // so the match fires only once; the order is opened after the list
                                // is filled.
                                if (activity.itemId == orderID) {
                                    Log.e(TAG, "itemID=" + activity.itemId);
                                    activity.itemId = -1;
                                    isPush = true;
                                    item = oi;
                                }
                                items.add(oi);
                            }

                        }

                    }

                } else {
                    Log.e(TAG, resp.optString("error_text") + "");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            // Reverses the parsed order, so the first row shown is the last entry of the server
            // array; adapter positions index into this reversed list.
            Collections.reverse(items);
            adapter.setItems(items);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The matched order is opened only after the adapter holds the new list, and pending
            // refresh messages are dropped first.
            if (isPush) {
                handler.removeMessages(UPDATE_LIST);
                activity.openDriverOrderFragment(item);
            }

        }
    };
    /**
     * Handles the refresh code and row actions sent by the adapter, which carry the row position
     * in arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LIST:
                    activity.app
                            .getWebRequests()
                            .getOrders(activity.prefLoader.getSearchRadius(),
                                    resultListener, activity);
                    break;

                // Registers the driver for the tapped order via callOrder; subscribeOrderListener
                // saves the order and dials only once the server replies OK.
                case OrdersListAdapter.CALL_PASSENGED:
                    if (!isCall) {
                        isCall = true;
                        // With no stored order id (negative), the driver is marked not busy, so
                        // subscribeOrderListener will store the tapped order's details.
                        if (activity.prefLoader.getOrderId() < 0) {
                            activity.prefLoader.setBusy(false);
                        }
                        lastPosition = msg.arg1;
                        // arg1 is a row position in items, the same list last handed to the
                        // adapter.
                        item = items.get(lastPosition);
                        baseRequests.callOrder(item.getId(),
                                subscribeOrderListener);
                    }
                    break;
                // Opens the tapped order on the map screen after stopping pending list refreshes.
                case OrdersListAdapter.ON_MAP:
                    lastPosition = msg.arg1;
                    item = items.get(lastPosition);
                    handler.removeMessages(UPDATE_LIST);
                    activity.openDriverOrderFragment(item);
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_driver_order_list,
                container, false);
        context = getActivity();
        // A fragment added to a container takes the container's id, so this lookup returns the
        // view that holds the fragment; onResume and onPause resize it.
        this.container = (ViewGroup) getActivity().findViewById(getId());
        // initUi must run first: it sets activity, baseRequests and lvMain, which initGlobal needs
        // for the adapter and the self-order request.
        initUi(rootView);
        initGlobal();
        return rootView;
    }

    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves the request to
     * timerHandler.
     */
    private class mainTask extends TimerTask {

        @Override
        public void run() {
            timerHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "itemID=" + activity.itemId);

        // The old timer is cancelled and replaced, because a cancelled Timer cannot be reused and
        // an earlier schedule, even one from another instance, must not keep running.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First tick after 1000 ms, then one every 10000 ms until onPause or onClick cancels the
        // timer.
        timer.schedule(new mainTask(), 1000, UPDATE_DELAY);
        activity.updateDriverMap();
        activity.showProfileButton();
        activity.tvTitleBar.setText(R.string.order_list);

        // The container fills its parent while the list shows, and onPause shrinks it back to wrap
        // its content; the cast requires the container's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(params);
    }

    @Override
    public void onPause() {
        // Stops polling while paused; setting the field to null lets the null checks elsewhere
        // skip cancelling.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container
                .getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params);
    }

    /**
     * Must run before initGlobal and onResume: it sets the activity and baseRequests used by every
     * listener and handler.
     */
    public void initUi(View v) {
        baseRequests = new BaseRequests(context);
        activity = (SearchMapActivity) getActivity();
        lvMain = (PullToRefreshListView) v.findViewById(R.id.lvMain);
        // A pull sends the same order request as a timer tick, with the same resultListener.
        lvMain.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                activity.app
                        .getWebRequests()
                        .getOrders(activity.prefLoader.getSearchRadius(),
                                resultListener, activity);

            }
        });
        cbStatus = (CheckBox) v.findViewById(R.id.cbStatus);
        cbStatus.setOnClickListener(this);
        // Fetches the current busy state; changeStateListener sets the checkbox from the reply.
        baseRequests.getBusyState(changeStateListener);
    }

    public void initGlobal() {
        // The adapter gets handler so that row actions arrive as messages; the self-order request
        // that follows may redirect to the execution screen.
        adapter = new OrdersListAdapter(context, items, handler);
        lvMain.setAdapter(adapter);
        baseRequests.getSelfOrder(selfRequestListener);
    }

    @Override
    public void onDestroy() {
        // Drops queued refresh messages so none reach a destroyed fragment.
        handler.removeMessages(UPDATE_LIST);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Queued refreshes are also dropped when only the view goes, since their replies touch
        // lvMain and the adapter.
        handler.removeMessages(UPDATE_LIST);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // status
            case R.id.cbStatus:
                // Polling stops while the busy change is in flight; answerListener restarts it.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // A checked box sends state 0 and an unchecked one sends 1.
                int state = 1;
                if (cbStatus.isChecked()) {
                    state = 0;
                }

                baseRequests.changeBusyState(state, answerListener);
                break;

        }
    }

    /**
     * Reply to callOrder for the order held in item.
     */
    private RequestTask.OnRequestObtainedListener subscribeOrderListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String result) {
            Log.e(TAG, result + "");
            try {
                JSONObject json = new JSONObject(result);

                if (json.optString("error_code").equalsIgnoreCase("OK")) {

                    // Order details are saved only when the driver is not marked busy. Otherwise
                    // the stored order is kept, but the state service, the execution screen and
                    // the call still follow.
                    if (!activity.prefLoader.isBusy()) {
                        activity.prefLoader.setOrderId(item.getId());
                        activity.prefLoader.setOrderIdForDriver(item.getId());

                        activity.prefLoader.setOrderCarType(item
                                .getCarType());
                        activity.prefLoader.setOrderBabySeat(item
                                .isBabySeat());
                        activity.prefLoader.setOrderPrice(item.getPrice());
                        activity.prefLoader.setOrderPhone(item.getPhone());
                        activity.prefLoader.setOrderDelivery(item
                                .isDelivery());
                        activity.prefLoader
                                .setOrderFrom(item.getFromPlace());
                        activity.prefLoader.setOrderDescription(item
                                .getDescription());
                        activity.prefLoader.setOrderTo(item.getToPlace());
                        activity.prefLoader
                                .setDriverOrderName(item.getName());
                        activity.prefLoader.setDriverOrderPhoto(item
                                .getPhoto());
                        activity.prefLoader.setCheckValues(true);
                        activity.prefLoader
                                .setOrderIdForDriver(item.getId());
                    }
                    activity.startStateService();
                    activity.openOrderExecutionFragment();
                    // Strips parentheses and hyphens before building the tel: URI, e.g.
                    // "(050)123-45-67" becomes "0501234567"; spaces and plus signs are kept.
                    String number = item.getPhone()
                            .replaceAll("\\(", "").replaceAll("\\)", "")
                            .replaceAll("\\-", "");
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
                            .parse("tel:" + number));
                    // ACTION_CALL dials directly. Without the phone call permission, startActivity
                    // throws SecurityException, which the catch reports with the connection error
                    // toast.
                    startActivity(callIntent);
                } else {
                    Log.e(TAG, (json.optString("error_text") + ""));
                    Toast.makeText(
                            context,
                            (json.optString("error_text") + ""),
                            Toast.LENGTH_LONG).show();

                }

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(context,
                        getString(R.string.toast_error_connection),
                        Toast.LENGTH_SHORT).show();

            } finally {
                // release the lock taken when the call was started
                isCall = false;
            }
        }
    };
    /**
     * Reply to getBusyState. The box is checked when data is false and unchecked when it is true;
     * optBoolean defaults to false, so a missing data checks it.
     */
    private RequestTask.OnRequestObtainedListener changeStateListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String result) {

            Log.e(TAG, result + "");
            try {
                JSONObject json = new JSONObject(result);

                if (json.optString("error_code").equalsIgnoreCase("OK")) {
                    boolean state = json.optBoolean("data", false);
                    Log.e(TAG, state + " state");
                    cbStatus.setChecked(!state);
                    Log.e("STATE_BUSY", "busy state changed");

                } else {
                    Log.e(TAG, (json.optString("error_text") + ""));

                }

            } catch (Exception e) {
                Log.e("STATE_BUSY", Log.getStackTraceString(e));
                Toast.makeText(context,
                        getString(R.string.toast_error_connection),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Reply to changeBusyState. If the fragment is still resumed, the timer restarts before the
     * reply is parsed, so polling resumes even after an error code or an unparsable reply.
     */
    private RequestTask.OnRequestObtainedListener answerListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String result) {

            Log.e(TAG, result + "");
            try {
                if (isResumed()) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    // This time the first tick comes after 500 ms, then one every 10000 ms.
                    timer.schedule(new mainTask(), 500, UPDATE_DELAY);
                }

                JSONObject json = new JSONObject(result);
                if (json.optString("error_code").equalsIgnoreCase("OK")) {
                    Log.e(TAG, "status changed OK");
                } else {

                    Log.e(TAG, (json.optString("error_text") + ""));
                }

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(context,
                        getString(R.string.toast_error_connection),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Reply to getSelfOrder from initGlobal, describing the driver's own current order if there is
     * one.
     */
    private RequestTask.OnRequestObtainedListener selfRequestListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String result) {
            Log.e(TAG, result + " selfResult");

            try {
                JSONObject json = new JSONObject(result);

                if (json.optString("error_code").equalsIgnoreCase("OK")) {
                    JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        // A missing state reads as -1 and, like states 0 and 1, leaves the driver
                        // on the list.
                        int stateId = data.optInt("state", -1);
                        Log.e(TAG, stateId + " state");
                        if (stateId > ORDERED_STATE) {
                            // Refreshes are dropped before switching screens. Here the order is
                            // saved to preferences without the busy check that
                            // subscribeOrderListener makes.
                            handler.removeMessages(UPDATE_LIST);
                            int orderID = data.optInt("id", -1);
                            String desc = data.optString("description", "");
                            String price = data.optString("price", "");
                            String fromPlace = data.optString("from_place",
                                    "");
                            String toPlace = data.optString("to_place", "");
                            boolean babySeat = data.optBoolean("baby_seat",
                                    false);
                            boolean delivery = data.optBoolean("delivery",
                                    false);
                            int carType = data.optInt("car_type", 0);
                            String date = data.optString("create_at", "");
                            String call = data.optString("call_at", "");
                            String start = data.optString("start_at", "");
                            String close = data.optString("close_at", "");
                            String phone = data.optString("phone", "");
                            double lat = 0, lon = 0;
                            JSONObject owner = data.optJSONObject("owner");
                            if (owner != null) {
                                lat = owner.optDouble("lat", 0);
                                lon = owner.optDouble("lon", 0);
                            }
                            Log.e("params ", String.valueOf(lat) + " "
                                    + String.valueOf(lon));
                            String name = "";
                            String photo = "";
                            if (owner != null) {
                                name = owner.optString("name", "");
                                JSONObject photoObject = owner
                                        .optJSONObject("photo");
                                if (photoObject != null) {
                                    photo = photoObject.optString("path",
                                            "");
                                }
                            }
                            item = new OrderItem(orderID, fromPlace,
                                    toPlace, desc, price, babySeat,
                                    delivery, carType, date, call, start,
                                    close, stateId, name, photo, phone, lat,
                                    lon);

                            activity.prefLoader.setOrderId(item.getId());
                            activity.prefLoader.setOrderIdForDriver(item.getId());

                            activity.prefLoader.setOrderCarType(item
                                    .getCarType());
                            activity.prefLoader.setOrderBabySeat(item
                                    .isBabySeat());
                            activity.prefLoader
                                    .setOrderPrice(item.getPrice());
                            activity.prefLoader
                                    .setOrderPhone(item.getPhone());
                            activity.prefLoader.setOrderDelivery(item
                                    .isDelivery());
                            activity.prefLoader.setOrderFrom(item
                                    .getFromPlace());
                            activity.prefLoader.setOrderDescription(item
                                    .getDescription());
                            activity.prefLoader.setOrderTo(item
                                    .getToPlace());
                            activity.prefLoader.setDriverOrderName(item
                                    .getName());
                            activity.prefLoader.setDriverOrderPhoto(item
                                    .getPhoto());
                            activity.prefLoader.setCheckValues(true);
                            activity.prefLoader.setOrderIdForDriver(item.getId());
                            activity.openOrderExecutionFragment();
                        }
                    }
                } else {
                    Log.e(TAG, (json.optString("error_text") + ""));
                }

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(context,
                        getString(R.string.toast_error_connection),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Shows an info dialog that names the owner of item, with label_order_call used as a format
     * string taking one argument, so item must be set. commitAllowingStateLoss lets the dialog be
     * added even after the state is saved, though it may then be lost on restore.
     */
    public void openWarning() {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        InfoDialogFragment infoDialog = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", String.format(
                context.getString(R.string.label_order_call), item.getName()));
        infoDialog.setArguments(args);
        ft.add(infoDialog, null);
        ft.commitAllowingStateLoss();
    }
}
