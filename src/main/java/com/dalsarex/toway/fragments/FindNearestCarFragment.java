/*
 * Map overlay for a passenger looking for a car. Three toggles filter car types by writing into
 * the activity's shared carTypeFilter array and asking it to redraw the map, and the order button
 * opens the order screen through the activity. A Handler re-posts a REDRAW_MAP message every three
 * seconds, so the map is redrawn periodically while the view exists; initGlobal starts this loop
 * and onDestroyView removes pending messages to stop it. A response listener parses a JSON order
 * status, opens the passenger carriage screen when the state is 5, and requests the order again on
 * an error code.
 */
package com.dalsarex.toway.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.tasks.RequestTask;
import com.dalsarex.toway.views.CheckBoxCenter;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONObject;

public class FindNearestCarFragment extends BaseFragment implements
        OnClickListener {

    // ========================================
    // CONSTANTS
    // ========================================
    public static final String TAG = FindNearestCarFragment.class
            .getSimpleName();
    private static final int REDRAW_MAP = 0;
    /**
     * Milliseconds between periodic redraws (3000 ms = 3 s).
     */
    private static final long REDRAW_DELAY = 3000;
    /**
     * Value of data.state in the order response that switches to the passenger carriage screen.
     */
    private static final int ORDERED_STATE = 5;

    // ========================================
    // UI
    // ========================================
    Button buttonPlaceOrder;
    CheckBoxCenter rbPassenger, rbMinibus, rbTruck;
    LinearLayout llMain;
    // ========================================
    // GLOBAL
    // ========================================
    SearchMapActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_passenger_find_nearest_car,
                container, false);

        initUi(rootView);
        initGlobal();
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // llMain is visible only while the fragment is resumed; onPause hides it as INVISIBLE, so
        // it keeps its layout space.
        llMain.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        llMain.setVisibility(View.INVISIBLE);
    }

    public void initUi(View v) {
        buttonPlaceOrder = (Button) v.findViewById(R.id.buttonPlaceOrder);
        buttonPlaceOrder.setOnClickListener(this);
        rbPassenger = (CheckBoxCenter) v.findViewById(R.id.rbPassenger);
        rbMinibus = (CheckBoxCenter) v.findViewById(R.id.rbMinibus);
        rbTruck = (CheckBoxCenter) v.findViewById(R.id.rbTruck);
        llMain = (LinearLayout) v.findViewById(R.id.llMain);
    }

    public void initGlobal() {
        // The first message arrives 3 s later on the main thread, after this method has assigned
        // activity, so handleMessage finds it set.
        handler.sendEmptyMessageDelayed(REDRAW_MAP, REDRAW_DELAY);
        activity = (SearchMapActivity) getActivity();
        // Index 0 is passenger, 1 minibus and 2 truck. The boxes are set before the listeners are
        // attached, so restoring their state neither writes back nor triggers a redraw.
        rbPassenger.setChecked(activity.carTypeFilter[0]);
        rbMinibus.setChecked(activity.carTypeFilter[1]);
        rbTruck.setChecked(activity.carTypeFilter[2]);
        rbPassenger.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.carTypeFilter[0] = isChecked;
                activity.redrawMap();
            }
        });
        rbMinibus.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.carTypeFilter[1] = isChecked;
                activity.redrawMap();
            }
        });
        rbTruck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.carTypeFilter[2] = isChecked;
                activity.redrawMap();
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case REDRAW_MAP:
                activity.redrawMap();
                // Each handled message schedules the next one, which keeps the loop running until
                // onDestroyView removes it.
                handler.sendEmptyMessageDelayed(REDRAW_MAP, REDRAW_DELAY);
                break;
            }
            super.handleMessage(msg);
        }
    };

    private RequestTask.OnRequestObtainedListener selfRequestListener = new RequestTask.OnRequestObtainedListener() {
        @Override
        public void onRequestObtained(String response) {
            Log.e(TAG, response + " selfResult");
            try {
                JSONObject entireObject = new JSONObject(response);
                // A missing error_code does not equal "OK", so it is treated like an error.
                String errorCode = entireObject.optString("error_code");
                if (errorCode.equalsIgnoreCase("OK")) {
                    JSONObject dataObject = entireObject.optJSONObject("data");
                    if (dataObject != null) {
                        // A missing state defaults to -1, which falls to the default case and does
                        // nothing; only state 5 changes the screen.
                        int state = dataObject.optInt("state", -1);
                        Log.e(TAG, state + " state");
                        switch (state) {
                        case ORDERED_STATE:
                            activity.openPassengerCarriageFragment();
                            break;

                        default:
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, entireObject.optString("error_text"));
                    // On any non-OK code the same listener is passed again, so requests repeat
                    // until an OK answer arrives or parsing throws.
                    activity.baseRequests
                            .getSelfOrder(selfRequestListener);
                }
            } catch (Exception ex) {
                // Malformed JSON is only logged, and no further request is made, which ends the
                // retry chain.
                Log.e(TAG, Log.getStackTraceString(ex));
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonPlaceOrder:
            activity.openOrderFragment();
            break;
        }
    }

    @Override
    public void onDestroyView() {
        // Removing pending REDRAW_MAP messages stops the redraw loop once the view is gone.
        handler.removeMessages(REDRAW_MAP);
        super.onDestroyView();
    }
}
