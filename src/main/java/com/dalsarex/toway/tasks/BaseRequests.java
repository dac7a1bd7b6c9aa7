/*
 * Builds the JSON body and the URL for each server call the app makes and hands them to a new
 * RequestTask, which reports back through the listener the caller supplies. Each URL is the
 * server_name string resource followed by an endpoint resource, which for most calls is filled by
 * String.format with ids and with the token and user id read from PreferencesLoader. Most bodies
 * wrap their fields in one named object next to a top-level "_format": "json", GET calls send a
 * null body, and a few calls carry only "_format" because their data travels in the URL. Every
 * method catches any exception and only logs it.
 */
package com.dalsarex.toway.tasks;

import android.content.Context;
import android.util.Log;

import com.dalsarex.toway.R;
import com.dalsarex.toway.app.PreferencesLoader;

import org.json.JSONObject;

/**
 * Keeps no per-request state beyond the two fields below, so one instance can be reused for any
 * number of calls; each method creates its own RequestTask.
 */
public class BaseRequests {

    /**
     * Used to resolve the string resources that make up every URL, and passed as the first
     * argument to each RequestTask.
     */
    private Context context;
    /**
     * Queried for the token, and for profile calls the user id, each time a URL is built rather
     * than having those values copied here.
     */
    private PreferencesLoader prefLoader;

    /**
     * Fully qualified class name, used as the log tag in every catch block.
     */
    private static final String TAG = BaseRequests.class.getName().toString();

    /**
     * The PreferencesLoader is obtained once here from the same context and is reused by every
     * later call.
     */
    public BaseRequests(Context context) {
        this.context = context;
        prefLoader = PreferencesLoader.setInstance(context);
    }

    /**
     * Sends {"check_user": {"phone": login}, "_format": "json"}; this and login are the only calls
     * whose URL holds no token, since both are plain concatenations with no format arguments.
     */
    public void check(final String login, RequestTask.OnRequestObtainedListener requestListener) {
        JSONObject jsonCheckObject = new JSONObject();

        try {
            jsonCheckObject.put("phone", login);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("check_user", jsonCheckObject);
            jsonObject.put("_format", "json");

            RequestTask checkTask = new RequestTask(context, requestListener, jsonObject);
            // The three-argument constructor is used, so the HTTP method is whatever RequestTask
            // picks by default.
            checkTask.setNeedDialog(false);

            checkTask.execute(context.getString(R.string.server_name) + context.getString(R.string.request_check));

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Sends the numeric user id and the password nested under "login_user", in the same shape as
     * check.
     */
    public void login(int userId, String pass, RequestTask.OnRequestObtainedListener requestListener) {
        JSONObject jsonLoginObject = new JSONObject();

        try {
            jsonLoginObject.put("id", userId);
            jsonLoginObject.put("pass", pass);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("login_user", jsonLoginObject);
            jsonObject.put("_format", "json");

            RequestTask loginTask = new RequestTask(context, requestListener, jsonObject);
            loginTask.setNeedDialog(false);


            loginTask.execute(context.getString(R.string.server_name) + context.getString(R.string.request_login));

        } catch (Exception e) {
            // The trace is written both to standard error and to logcat.
            e.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The role is not in the body; it is formatted into the URL, so the request_user_role resource
     * must take the role as its first placeholder and the token as its second.
     */
    public void userRole(int role, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            RequestTask userRoleTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            userRoleTask.execute(context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_user_role), role, prefLoader.getToken()));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Sends a PUT with fourteen profile values nested under "profile_driver". Some JSON keys
     * differ from the parameter names: carMark is sent as "car_name" and carYear as "car_reg".
     */
    public void setProfile(String name, String birthday, int gender, int region, String city, String price,
                int carType, String carColor, String carMark, int carYear, String carModel, String carNumber,
                          int babySeat, int delivery, RequestTask.OnRequestObtainedListener requestListener) {
        JSONObject jsonProfileObject = new JSONObject();

        try {
            // With Android's JSONObject, putting a null value removes the key, so any null String
            // argument here is left out of the body rather than sent as JSON null.
            jsonProfileObject.put("name", name);
            jsonProfileObject.put("birthday", birthday);
            jsonProfileObject.put("gender", gender);
            jsonProfileObject.put("region", region);
            jsonProfileObject.put("city", city);
            jsonProfileObject.put("price", price);
            jsonProfileObject.put("car_type", carType);
            jsonProfileObject.put("car_color", carColor);
            jsonProfileObject.put("car_name", carMark);
            jsonProfileObject.put("car_reg", carYear);
            jsonProfileObject.put("car_model", carModel);
            jsonProfileObject.put("car_num", carNumber);
            jsonProfileObject.put("baby_seat", babySeat);
            jsonProfileObject.put("delivery", delivery);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("profile_driver", jsonProfileObject);
            jsonObject.put("_format", "json");

            RequestTask profileTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);
            // Uses the same request_user resource as getProfile, filled with user id then token,
            // so reading and writing the profile differ only in PUT versus GET.
            profileTask.execute(context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_user), prefLoader.getUserId(), prefLoader.getToken()));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * GET with a null body, so there is no JSON to build and nothing in the try block can fail on
     * JSON.
     */
    public void getProfile(RequestTask.OnRequestObtainedListener requestListener) {
        try {
            RequestTask getProfileTask = new RequestTask(context, requestListener, null, RequestTask.RequestType.GET);
            getProfileTask.setNeedDialog(false);

            getProfileTask.execute(context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_user), prefLoader.getUserId(), prefLoader.getToken()));

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Sends coordinates and radius nested under "search_driver" to a URL that carries only the
     * token.
     */
    public void searchDrivers(float lat, float lon, int radius, RequestTask.OnRequestObtainedListener requestListener) {
        JSONObject jsonNeedObject = new JSONObject();

        try {
            // The float widens to double on put; a NaN or infinite lat or lon makes put throw
            // JSONException, which is caught below, so no request is sent.
            jsonNeedObject.put("lat", lat);
            jsonNeedObject.put("lon", lon);
            jsonNeedObject.put("radius", radius);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("search_driver", jsonNeedObject);
            jsonObject.put("_format", "json");

            RequestTask searchNeedsTask = new RequestTask(context, requestListener, jsonObject);
            searchNeedsTask.setNeedDialog(false);

            String url = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_search_drivers), prefLoader.getToken());

            searchNeedsTask.execute(url);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Sends a PUT with the order fields nested under "order_form". Price is sent as a string while
     * babySeat, delivery and carType are numbers; a null String argument drops its key, as in
     * setProfile.
     */
    public void createOrder(String fromPlace, String toPlace, String price, String desc,
              int babySeat, int delivery, int carType, String phone, RequestTask.OnRequestObtainedListener requestListener) {
        JSONObject jsonOrderObject = new JSONObject();

        try {
            jsonOrderObject.put("from_place", fromPlace);
            jsonOrderObject.put("to_place", toPlace);
            jsonOrderObject.put("price", price);
            jsonOrderObject.put("description", desc);
            jsonOrderObject.put("baby_seat", babySeat);
            jsonOrderObject.put("delivery", delivery);
            jsonOrderObject.put("car_type", carType);
            jsonOrderObject.put("phone", phone);


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_form", jsonOrderObject);
            jsonObject.put("_format", "json");

            RequestTask orderTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);


            orderTask.execute(context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_create), prefLoader.getToken()));

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Order actions share one shape: a PUT whose body holds only "_format", with the order id then
     * the token formatted into the URL. Only the endpoint resource differs between call, cancel,
     * start, passenger error and close.
     */
    public void callOrder (int orderId, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            String urlString = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_call), orderId, prefLoader.getToken());

            RequestTask callOrderTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            callOrderTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same shape as callOrder, using the request_order_cancel resource.
     */
    public void cancelOrder (int orderId, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            String urlString = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_cancel), orderId, prefLoader.getToken());

            RequestTask cancelOrderTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            cancelOrderTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same shape as callOrder, using the request_order_start resource.
     */
    public void startOrder (int orderId, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            String urlString = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_start), orderId, prefLoader.getToken());

            RequestTask startOrderTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            startOrderTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same shape as callOrder, using the request_order_error resource.
     */
    public void passengerErrorOrder (int orderId, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            String urlString = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_error), orderId, prefLoader.getToken());

            RequestTask passengerErrorTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            passengerErrorTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * GET with a null body and only the token in the URL. Unlike getProfile, the dialog flag is
     * left at RequestTask's default.
     */
    public void getSelfOrder (RequestTask.OnRequestObtainedListener requestListener) {
        try {
            RequestTask selfTask = new RequestTask(context, requestListener, null, RequestTask.RequestType.GET);

            selfTask.execute(context.getString(R.string.server_name) + String.format(context.getString(R.string.request_order_self), prefLoader.getToken()));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Here "state" sits at the top level beside "_format" instead of inside a named object. It
     * hits the same request_busy_state URL as getBusyState, and because the three-argument
     * constructor is used, the method sent is RequestTask's default.
     */
    public void changeBusyState(int newBusyState, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");
            jsonObject.put("state", newBusyState);

            String urlString = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_busy_state), prefLoader.getToken());

            RequestTask busyStateTask = new RequestTask(context, requestListener, jsonObject);

            busyStateTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Reads the state back from the same URL with a GET and a null body, with the dialog flag set
     * to false.
     */
    public void getBusyState(RequestTask.OnRequestObtainedListener requestListener) {
        try {
            String urlString = context.getString(R.string.server_name) + String.format(context.getString(R.string.request_busy_state), prefLoader.getToken());

            RequestTask busyStateTask = new RequestTask(context, requestListener, null, RequestTask.RequestType.GET);
            busyStateTask.setNeedDialog(false);

            busyStateTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public void closeOrder (int orderId, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            String urlString = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_close), orderId, prefLoader.getToken());

            RequestTask closeOrderTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            closeOrderTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Registers a device token under "device_form"; "os" is always the literal "android", and a
     * null devToken drops the "token" key.
     */
    public void regDevice (String devToken, RequestTask.OnRequestObtainedListener requestListener) {
        JSONObject jsonRegObject = new JSONObject();

        try {
            jsonRegObject.put("os", "android");
            jsonRegObject.put("token", devToken);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_form", jsonRegObject);
            jsonObject.put("_format", "json");

            RequestTask regDeviceTask = new RequestTask(context, requestListener, jsonObject);
            regDeviceTask.setNeedDialog(false);

            regDeviceTask.execute(context.getString(R.string.server_name) + String.format(context.getString(R.string.request_reg_device), prefLoader.getToken()));

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Both the rated id and the point value go into the URL, in that order, before the token; the
     * body holds only "_format".
     */
    public void userRating(int id, int point, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            String urlString = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_user_rating), id, point, prefLoader.getToken());

            RequestTask userRatingTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            userRatingTask.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The format receives orderId before driverId even though the parameters are declared driverId
     * first, so the request_order_confirm_driver placeholders follow the order id, driver id,
     * token order.
     */
    public void confirmDriver(int driverId, int orderId, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            String urlString = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_confirm_driver), orderId, driverId, prefLoader.getToken());

            RequestTask confirmDriver = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);

            confirmDriver.execute(urlString);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Unlike confirmDriver, both ids travel in the body as top-level "driver" and "order" keys and
     * the URL holds only the token; the three-argument constructor leaves the method to
     * RequestTask's default.
     */
    public void rejectDriver(int driverId, int orderId, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("driver", driverId);
            jsonObject.put("order", orderId);
            jsonObject.put("_format", "json");

            RequestTask rejectDriver = new RequestTask(context, requestListener, jsonObject);

            String url = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_reject_driver), prefLoader.getToken());

            rejectDriver.execute(url);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The only call that lets the caller choose the dialog flag, passed straight to setNeedDialog;
     * order id then token fill the URL.
     */
    public void getOrderDrivers(int orderId, RequestTask.OnRequestObtainedListener requestListener, boolean isNeedDialog) {
        try {
            RequestTask getOrderDrivers = new RequestTask(context, requestListener, null, RequestTask.RequestType.GET);
            getOrderDrivers.setNeedDialog(isNeedDialog);

            String url = context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_order_drivers), orderId, prefLoader.getToken());

            getOrderDrivers.execute(url);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Radius is a double here, unlike the int in searchDrivers; a NaN or infinite value makes put
     * throw, so nothing is sent and the error is only logged.
     */
    public void pushRadius(double radius, RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");
            jsonObject.put("radius", radius);

            RequestTask pushRadiusTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);
            pushRadiusTask.setNeedDialog(false);

            pushRadiusTask.execute(context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_push_set_radius), prefLoader.getToken()));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * PUT with only "_format" in the body and the token in the URL, with the dialog flag set to
     * false; pushOff mirrors it with its own resource.
     */
    public void pushOn(RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            RequestTask pushOnTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);
            pushOnTask.setNeedDialog(false);

            pushOnTask.execute(context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_push_on), prefLoader.getToken()));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same as pushOn except for the request_push_off resource.
     */
    public void pushOff(RequestTask.OnRequestObtainedListener requestListener) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("_format", "json");

            RequestTask pushOffTask = new RequestTask(context, requestListener, jsonObject, RequestTask.RequestType.PUT);
            pushOffTask.setNeedDialog(false);

            pushOffTask.execute(context.getString(R.string.server_name)
                    + String.format(context.getString(R.string.request_push_off), prefLoader.getToken()));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Implements PostImageTask's listener with an empty callback, so an image request given this
     * listener has its result ignored. Being a non-static inner class, each instance needs an
     * enclosing BaseRequests.
     */
    public class PhotoListener implements PostImageTask.OnRequestObtainedListener {

        @Override
        public void onRequestObtained() {}
    }

}
