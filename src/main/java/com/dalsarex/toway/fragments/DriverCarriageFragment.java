/*
 * Shows the driver's active order, read from PreferencesLoader, and lets the driver call the
 * passenger, close the order or cancel it. onCreateView runs initUi, which binds views and the
 * host activity, and then initGlobal, which wires clicks and fills the order details. While
 * resumed, a one-second Timer reads the stored status and refreshes the elapsed time and the
 * "executed" button; onPause stops it. Close and cancel requests go through BaseRequests, and
 * their JSON replies arrive in listener fields that either return to the previous screen or reset
 * the stored order state.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.app.PreferencesLoader;
import com.dalsarex.toway.app.TowayApp;
import com.dalsarex.toway.dialogs.YesNoDialogFragment;
import com.dalsarex.toway.tasks.BaseRequests;
import com.dalsarex.toway.tasks.RequestTask;

import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class DriverCarriageFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = DriverCarriageFragment.class.getSimpleName();
    Context context;
    SearchMapActivity activity;
    TowayApp app;
    PreferencesLoader prefLoader;
    BaseRequests baseRequests;

    TextView tvPrice,tvTime, tvNote, tvFrom, tvTo, tvName;
    ImageView ivTypeCar, ivBabySeat, ivDelivery, ivAvatar, ivCall, ivOnMap;
    Button buttonRefuseOrder,buttonExecutedOrder;

    DisplayImageOptions imageOptions;
    /**
     * ImageLoader is a process-wide singleton, so every fragment instance shares this loader and
     * its caches.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private  String phoneString = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_driver_carriage, container, false);
        context = getActivity();
        prefLoader = PreferencesLoader.setInstance(context);
        // This order matters: initUi assigns activity, and both setAvatarSize and initGlobal
        // dereference it.
        initUi(rootView);
        initGlobal();

        return rootView;
    }

    public void initUi(View v){
        baseRequests = new BaseRequests(context);
        // The host must be a SearchMapActivity, otherwise this cast throws ClassCastException.
        activity = (SearchMapActivity) getActivity();
        ivTypeCar = (ImageView) v.findViewById(R.id.ivTypeCar);
        ivBabySeat = (ImageView) v.findViewById(R.id.ivBabySeat);
        ivDelivery = (ImageView) v.findViewById(R.id.ivDelivery);

        ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
        tvPrice = (TextView) v.findViewById(R.id.tvPrice);
        tvNote = (TextView) v.findViewById(R.id.tvNote);
        tvFrom = (TextView) v.findViewById(R.id.tvFrom);
        tvTo = (TextView) v.findViewById(R.id.tvTo);
        tvName = (TextView)v.findViewById(R.id.tvName);
        ivCall = (ImageView) v.findViewById(R.id.ivCallPassenger);
        ivOnMap = (ImageView)v.findViewById(R.id.ivShowOnMap);
        ivOnMap.setVisibility(View.GONE);
        tvTime = (TextView)v.findViewById(R.id.tvTime);

        buttonExecutedOrder = (Button)v.findViewById(R.id.buttonExecutedOrder);
        buttonRefuseOrder = (Button)v.findViewById(R.id.buttonRefuseOrder);

        // Re-initialises the singleton with default settings each time the view is created.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // A placeholder avatar is used while loading, for an empty URI and on failure. RGB_565
        // stores 2 bytes per pixel instead of the 4 used by ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_no_photo)
                .showImageForEmptyUri(R.drawable.avatar_no_photo)
                .showImageOnFail(R.drawable.avatar_no_photo)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        setAvatarSize();

    }

    public void initGlobal(){
        app = (TowayApp)activity.getApplication();
        ivCall.setOnClickListener(this);
        buttonExecutedOrder.setOnClickListener(this);
        buttonRefuseOrder.setOnClickListener(this);
        // The button starts disabled with the "waiting for acceptance" text; only the timer in
        // onResume enables it, once the stored status is 5.
        buttonExecutedOrder.setText(getString(R.string.order_wait_accept));
        buttonExecutedOrder.setTextColor(getResources().getColor(android.R.color.darker_gray));
        buttonExecutedOrder.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        buttonExecutedOrder.setEnabled(false);

        updateInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These flags tell the host activity to draw the route and driver movement while this
        // fragment is visible; onPause clears isShowWay.
        activity.isShowWay = true;
        activity.displayDriverMoving(true);
        activity.updateDriverMoving();
        // A fresh Timer is needed on every resume because a cancelled Timer cannot schedule new
        // tasks.
        passTimer = new Timer();
        // The first run comes after a 0 ms delay and the next ones every 1000 ms on the Timer's
        // background thread, so view changes are posted to the UI thread.
        passTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTime.setText(app.getTimeAgo(prefLoader.getOrderStartTime()));

                        // Only statuses 2 and 5 change the button; any other value leaves it as it
                        // was on the previous tick.
                        switch (prefLoader.getStatus()){
                            case 2:
                                buttonExecutedOrder.setText(getString(R.string.order_wait_accept));
                                buttonExecutedOrder.setTextColor(getResources().getColor(android.R.color.darker_gray));
                                TowayApp.setBackground(buttonExecutedOrder,getResources().getDrawable(R.drawable.bg_disabled_button_empty));
                                buttonExecutedOrder.setEnabled(false);
                                break;
                            case 5:
                                buttonExecutedOrder.setText(getString(R.string.order_executed));
                                buttonExecutedOrder.setTextColor(getResources().getColor(R.color.gray));
                                TowayApp.setBackground(buttonExecutedOrder,getResources().getDrawable(R.drawable.bg_button_empty));
                                buttonExecutedOrder.setEnabled(true);
                                break;
                        }



                    }
                });
            }
        },0,1000);
    }


    @Override
    public void onPause() {
        super.onPause();
        activity.isShowWay = false;
        activity.updateDriverMoving();
        // Stops future ticks; a runnable already posted to the UI thread can still run once.
        passTimer.cancel();

    }

    public void setAvatarSize(){
        // The avatar is a square with side display width / 6; for example, a 720 px wide display
        // gives 120 × 120.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(activity.prefLoader.getDisplayWidth()/6,activity.prefLoader.getDisplayWidth()/6);
        llParams.gravity = Gravity.CENTER;
        ivAvatar.setLayoutParams(llParams);
    }

    Timer passTimer;

    public void updateInfo(){

        // Car types 1 to 3 select their own icon, and any other value falls back to the type 1
        // icon.
        switch (activity.prefLoader.getOrderCarType()){
            case 1: ivTypeCar.setImageResource(R.drawable.type_car_1_small);
                break;
            case 2: ivTypeCar.setImageResource(R.drawable.type_car_2_small);
                break;
            case 3: ivTypeCar.setImageResource(R.drawable.type_car_3_small);
                break;

            default: ivTypeCar.setImageResource(R.drawable.type_car_1_small);
                break;
        }

        if(activity.prefLoader.isOrderBabySeat()){
            ivBabySeat.setVisibility(View.VISIBLE);
        }else ivBabySeat.setVisibility(View.INVISIBLE);


        if(activity.prefLoader.isOrderDelivery()){
            ivDelivery.setVisibility(View.VISIBLE);
        }else ivDelivery.setVisibility(View.INVISIBLE);

        tvPrice.setText(activity.prefLoader.getOrderPrice());

        tvNote.setText(activity.prefLoader.getOrderDescription());

        // Only the "from"/"to" label gets the light gray span, and the address after it keeps the
        // TextView's own color.
        int color = context.getResources().getColor(R.color.light_gray);
        Spannable fromText = new SpannableString(context.getString(R.string.from) + " " + activity.prefLoader.getOrderFrom());
        fromText.setSpan(new ForegroundColorSpan(color), 0, context.getString(R.string.from).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvFrom.setText(fromText);

        Spannable toText = new SpannableString(context.getString(R.string.to)+" " + activity.prefLoader.getOrderTo());
        toText.setSpan(new ForegroundColorSpan(color),0, context.getString(R.string.to).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTo.setText(toText);

        tvName.setText(activity.prefLoader.getDriverOrderName());

        // The avatar URL is the server name string followed by the stored photo path.
        imageLoader.displayImage(context.getString(R.string.server_name) + activity.prefLoader.getDriverOrderPhoto(), ivAvatar, imageOptions);
        // Copies the current order id into the driver-specific order slot before the host activity
        // starts its state service.
        activity.prefLoader.setOrderIdForDriver(activity.prefLoader.getOrderId());
        activity.startStateService();

    }


    /**
     * Handles the closeOrder reply. An "OK" error_code, compared without regard to case, marks
     * that a back press is wanted and then performs it. Any other code shows error_text; optString
     * returns "" for a missing key. A reply that is not JSON, including null, shows the
     * connection-error toast.
     */
    private RequestTask.OnRequestObtainedListener resultListener =  new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String result) {

            Log.e(TAG, result + "");
            JSONObject object;
            try {
                    object = new JSONObject(result);

                    if(object.optString("error_code").equalsIgnoreCase("OK")){
                        activity.isNeedBackPressed = true;
                        activity.onBackPressed();
                    }else{
                        Log.e(TAG,object.optString("error_text")+"");
                        Toast.makeText(context, object.optString("error_text") + "", Toast.LENGTH_LONG).show();
                    }

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(context, getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();

            }
        };
    };

    /**
     * Handles the cancelOrder reply. The "OK" branch and the other-code branch both reset order
     * id, driver order id, status and socket status to -1 and switch the activity back to driver
     * mode; the other-code branch also shows error_text first. Only a JSON parse failure leaves
     * the stored order untouched.
     */
    private RequestTask.OnRequestObtainedListener cancelListener =  new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String result) {

            Log.e(TAG, result + " response");

            JSONObject object;
            try {
                object = new JSONObject(result);

                if (object.optString("error_code").equalsIgnoreCase("OK")) {

                    prefLoader.setOrderId(-1);
                    prefLoader.setOrderIdForDriver(-1);
                    prefLoader.setStatus(-1);
                    prefLoader.setSocketStatus(-1);
                    activity.isNeedBackPressed =  true;
                    activity.initAsDriver();
                    activity.prefLoader.setCheckValues(false);

                } else {
                    Log.e(TAG,object.optString("error_text")+"");
                    Toast.makeText(context, object.optString("error_text") + "", Toast.LENGTH_LONG).show();
                    prefLoader.setOrderId(-1);
                    prefLoader.setOrderIdForDriver(-1);
                    prefLoader.setStatus(-1);
                    prefLoader.setSocketStatus(-1);
                    activity.isNeedBackPressed =  true;
                    activity.initAsDriver();
                    activity.prefLoader.setCheckValues(false);
                }

            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(context, getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();

            }
        }

        ;
    };



    /**
     * Logs whether the busy-state change succeeded and shows a toast only when the reply cannot be
     * parsed.
     */
    private RequestTask.OnRequestObtainedListener changeStateListener = new RequestTask.OnRequestObtainedListener() {

        @Override
        public void onRequestObtained(String result) {

            Log.e(TAG,result+"");
            JSONObject object;
            try {
                object = new JSONObject(result);

                if (object.optString("error_code").equalsIgnoreCase("OK")) {
                    Log.e(TAG, "busy state changed");
                } else {
                    Log.e(TAG, object.optString("error_text") + "");
                }

            } catch (Exception e) {

                Log.e(TAG, Log.getStackTraceString(e));
                Toast.makeText(context, getString(R.string.toast_error_connection), Toast.LENGTH_SHORT).show();
            }

        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivCallPassenger:
                phoneString = activity.prefLoader.getOrderPhone();
                // Removes parentheses and hyphens but keeps spaces and "+"; for example, "(000)
                // 111-22-33" becomes "000 1112233".
                phoneString = phoneString.replaceAll("\\(", "");
                phoneString = phoneString.replaceAll("\\)", "");
                phoneString = phoneString.replaceAll("\\-", "");

                // ACTION_CALL dials right away and needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneString));
                startActivity(intent);
                break;

            case R.id.buttonExecutedOrder:

                // The reply goes to resultListener, which leaves this screen on success.
                baseRequests.closeOrder(activity.prefLoader.getOrderId(),resultListener);

                break;
            case R.id.buttonRefuseOrder:
                // Nothing is sent until the user confirms; refusing only dismisses the dialog.
                activity.cancelDialog(context.getString(R.string.title_cancel_order), new YesNoDialogFragment.OnClickListener() {
                    @Override
                    public void refuseClick() {

                    }

                    @Override
                    public void confirmClick() {
                        // The reply goes to cancelListener, which clears the stored order state.
                        baseRequests.cancelOrder(activity.prefLoader.getOrderId(),cancelListener);

                    }
                });

                break;

        }
    }
}
