// Stand-in for Toway's backend (which exists nowhere): the in-memory users, codes, tokens, positions and orders, one lock.
package com.dalsarex.towayserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/** Every public method is synchronized and answers the JSON object the app reads. */
class Model {
    static final int MAX_ITEMS = 50; // keeps every WAMP answer well under Autobahn's 64 KiB frame limit

    static class User {
        int id; String phone; String code; String deviceToken = "";
        Integer role; // null until chosen: 0 passenger, 1 driver
        String name = "", birthday, city = "", price = "", carColor = "", carName = "", carModel = "", carNum = "", photo;
        int gender = 1, region = -1, carType = 1, carReg = -1, ratingSum, ratingCount, radius = 100;
        boolean babySeat, delivery, verified, push, manualBusy;
        Double lat, lon; // last ws set_place; null = unknown
    }

    static class Order {
        int id, ownerId, carType, driverId = -1, state = 1;
        String from, to, price, description, phone;
        boolean babySeat, delivery, closed;
        long createAt, stateSince; Long callAt, startAt, closeAt;
        Double lat, lon;
        final Set<Integer> responders = new LinkedHashSet<Integer>(); // called and not rejected/withdrawn
        final Set<Integer> dropped = new LinkedHashSet<Integer>();    // rejected by the passenger or withdrew
    }

    private final long timeoutMillis;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final Map<String, Integer> phones = new HashMap<String, Integer>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final Map<String, String> smsInbox = new HashMap<String, String>();
    private final TreeMap<Integer, Order> orders = new TreeMap<Integer, Order>();
    private int nextUserId = 1, nextOrderId = 1, photoCounter;

    Model(long timeoutMillis) { this.timeoutMillis = timeoutMillis; }

    // ---------- JSON helpers ----------
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return o;
    }
    static JSONObject ok(Object... kv) {
        Object[] all = new Object[kv.length + 2];
        all[0] = "error_code"; all[1] = "OK";
        System.arraycopy(kv, 0, all, 2, kv.length);
        return obj(all);
    }
    static JSONObject err(String code, String text) { return obj("error_code", code, "error_text", text); }
    static String date(Long millis) {
        if (millis == null) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
    /** Phone key: digits only, a leading 8 of a Russian 11-digit number read as 7 (the app accepts "+7..." and "8..."). */
    static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("8") ? "7" + d.substring(1) : d;
    }
    static JSONObject sub(JSONObject body, String key) {
        JSONObject o = body == null ? null : body.optJSONObject(key);
        return o == null ? (body == null ? new JSONObject() : body) : o; // tolerate the fields at top level too
    }
    private static JSONObject auth() { return err("AUTH_REQUIRED", "Требуется авторизация"); }
    private static JSONObject noOrder() { return err("ORDER_NOT_FOUND", "Заказ не найден"); }

    // ---------- SMS and login ----------
    private void sendSms(String phone, String text) {
        System.out.println("SMS to " + phone + ": " + text);
        smsInbox.put(digits(phone), text);
    }
    synchronized String lastSms(String phone) { return smsInbox.get(digits(phone)); }
    synchronized String deviceToken(String phone) { Integer id = phones.get(digits(phone)); return id == null ? null : users.get(id).deviceToken; }

    synchronized JSONObject check(JSONObject body) {
        String phone = sub(body, "check_user").optString("phone", "").trim();
        if (digits(phone).length() < 10) return err("BAD_PHONE", "Неверный номер телефона");
        Integer id = phones.get(digits(phone));
        User u;
        if (id == null) {
            u = new User(); u.id = nextUserId++; u.phone = phone;
            users.put(u.id, u); phones.put(digits(phone), u.id);
        } else u = users.get(id);
        u.code = String.format(Locale.US, "%04d", random.nextInt(10000));
        sendSms(u.phone, "Toway code " + u.code);
        return ok("user_id", u.id, "exists", u.role != null);
    }

    synchronized JSONObject login(JSONObject body) {
        JSONObject l = sub(body, "login_user");
        User u = users.get(l.optInt("id", -1));
        if (u == null) return err("USER_NOT_FOUND", "Пользователь не найден");
        if (u.code == null || !u.code.equals(l.optString("pass", "").trim())) return err("WRONG_CODE", "Неверный код из SMS");
        u.code = null; // one use
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, u.id);
        return ok("token", token, "user_id", u.id, "exists", u.role != null, "data", profile(u));
    }

    synchronized User user(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    // ---------- profile ----------
    JSONObject photo(User u) { return u.photo == null ? null : obj("path", u.photo); }

    JSONObject profile(User u) {
        return obj("id", u.id, "phone", u.phone, "role", u.role, "name", u.name,
                "birthday", u.birthday == null ? null : u.birthday + "T00:00:00+0000", "gender", u.gender,
                "region", u.region, "city", u.city, "photo", photo(u), "car_type", u.carType, "car_color", u.carColor,
                "car_name", u.carName, "car_model", u.carModel, "car_num", u.carNum, "car_reg", u.carReg, "price", u.price,
                "baby_seat", u.babySeat, "delivery", u.delivery, "verified", u.verified, "busy", busy(u), "push", u.push,
                "radius", u.radius, "rating_sum", u.ratingSum, "rating_count", u.ratingCount,
                "lat", u.lat == null ? 0 : u.lat, "lon", u.lon == null ? 0 : u.lon);
    }

    synchronized JSONObject getProfile(String token, int id) {
        User u = user(token);
        if (u == null) return auth();
        User target = users.get(id);
        return target == null ? err("USER_NOT_FOUND", "Пользователь не найден") : ok("data", profile(target));
    }

    synchronized JSONObject setProfile(String token, int id, JSONObject body) {
        User u = user(token);
        if (u == null) return auth();
        if (u.id != id) return err("FORBIDDEN", "Нельзя изменить чужой профиль");
        JSONObject p = sub(body, "profile_driver");
        u.name = p.optString("name", u.name);
        String bd = p.optString("birthday", "");
        if (bd.matches("\\d{4}-\\d{2}-\\d{2}.*")) u.birthday = bd.substring(0, 10);
        else if (p.has("birthday")) u.birthday = null;
        u.gender = p.optInt("gender", u.gender); u.region = p.optInt("region", u.region);
        u.city = p.optString("city", u.city); u.price = p.optString("price", u.price);
        u.carType = p.optInt("car_type", u.carType); u.carColor = p.optString("car_color", u.carColor);
        u.carName = p.optString("car_name", u.carName); u.carReg = p.optInt("car_reg", u.carReg);
        u.carModel = p.optString("car_model", u.carModel); u.carNum = p.optString("car_num", u.carNum);
        u.babySeat = flag(p, "baby_seat", u.babySeat); u.delivery = flag(p, "delivery", u.delivery);
        return ok("data", profile(u));
    }
    static boolean flag(JSONObject o, String k, boolean def) {
        Object v = o.opt(k);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v == null ? def : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    synchronized JSONObject setRole(String token, int role) {
        User u = user(token);
        if (u == null) return auth();
        if (role != 0 && role != 1) return err("BAD_ROLE", "Неизвестная роль");
        u.role = role;
        return ok("data", role);
    }

    synchronized JSONObject regDevice(String token, JSONObject body) {
        User u = user(token);
        if (u == null) return auth();
        u.deviceToken = sub(body, "device_form").optString("token", "");
        return ok();
    }

    synchronized JSONObject push(String token, Boolean on, JSONObject body) {
        User u = user(token);
        if (u == null) return auth();
        if (on != null) u.push = on;
        else u.radius = (int) body.optDouble("radius", u.radius);
        return ok("push", u.push, "radius", u.radius);
    }

    synchronized JSONObject rate(String token, int driverId, int points) {
        if (user(token) == null) return auth();
        User d = users.get(driverId);
        if (d == null) return err("USER_NOT_FOUND", "Водитель не найден");
        if (points < 1 || points > 5) return err("BAD_RATING", "Оценка должна быть от 1 до 5");
        d.ratingSum += points; d.ratingCount++;
        return ok("rating_sum", d.ratingSum, "rating_count", d.ratingCount);
    }

    synchronized JSONObject busyState(String token, Integer newState) {
        User u = user(token);
        if (u == null) return auth();
        if (newState != null) u.manualBusy = newState != 0;
        return ok("data", busy(u));
    }

    /** File name for a new upload of this user ("<userId>_<n>.png"), or null for a bad token. */
    synchronized String newPhotoName(String token) {
        User u = user(token);
        return u == null ? null : u.id + "_" + (++photoCounter) + ".png";
    }
    synchronized void setPhoto(String token, String path) { User u = user(token); if (u != null) u.photo = path; }

    // ---------- positions and drivers ----------
    synchronized JSONObject setPlace(String token, JSONObject args) {
        User u = user(token);
        if (u == null) return auth();
        double lat = args.optDouble("lat", 0), lon = args.optDouble("lon", 0);
        if (!Double.isNaN(lat) && !Double.isNaN(lon) && !(lat == 0 && lon == 0)) { u.lat = lat; u.lon = lon; } // 0,0 = the app knows nothing
        return ok();
    }

    static boolean unlimited(int radius) { return radius <= 0 || radius >= 999; }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Free drivers with a known position within radius km of (lat, lon); plus the chosen driver of the caller's own order in carriage. */
    private JSONArray drivers(User caller, double lat, double lon, int radius) {
        final Map<Integer, Double> dist = new HashMap<Integer, Double>();
        List<User> found = new ArrayList<User>();
        for (User d : users.values()) {
            if (d.role == null || d.role != 1 || d.lat == null || busy(d)) continue;
            double k = km(lat, lon, d.lat, d.lon);
            if (unlimited(radius) || k <= radius) { found.add(d); dist.put(d.id, k); }
        }
        found.sort((a, b) -> Double.compare(dist.get(a.id), dist.get(b.id)));
        JSONArray arr = new JSONArray();
        for (Order o : orders.values()) {
            if (o.ownerId == caller.id && o.state == 5 && users.get(o.driverId).lat != null) arr.put(profile(users.get(o.driverId)));
        }
        for (int i = 0; i < found.size() && arr.length() < MAX_ITEMS; i++) arr.put(profile(found.get(i)));
        return arr;
    }

    synchronized JSONObject getDrivers(String token, JSONObject args, boolean asString) {
        User u = user(token);
        if (u == null) return auth();
        JSONObject s = sub(args, "search_driver");
        JSONArray arr = drivers(u, s.optDouble("lat", 0), s.optDouble("lon", 0), s.optInt("radius", 0));
        return ok("data", asString ? arr.toString() : arr);
    }

    // ---------- orders ----------
    private void enter(Order o, int state) { o.state = state; o.stateSince = System.currentTimeMillis(); }

    private void refresh(Order o) {
        if (!o.closed && (o.state == 1 || o.state == 2) && System.currentTimeMillis() - o.stateSince >= timeoutMillis) {
            o.closed = true; o.closeAt = System.currentTimeMillis();
        }
    }

    private boolean activeFor(Order o, int uid) {
        refresh(o);
        return !o.closed && ((o.state == 2 && o.responders.contains(uid)) || (o.state == 5 && o.driverId == uid));
    }

    private Order activeOrderOfDriver(int uid) {
        for (Order o : orders.values()) if (activeFor(o, uid)) return o;
        return null;
    }

    boolean busy(User u) { return u.manualBusy || activeOrderOfDriver(u.id) != null; }

    private Double[] orderPlace(Order o) {
        User owner = users.get(o.ownerId);
        return o.lat != null ? new Double[]{o.lat, o.lon} : new Double[]{owner.lat, owner.lon};
    }

    JSONObject orderJson(Order o) {
        refresh(o);
        User owner = users.get(o.ownerId);
        Double[] p = orderPlace(o);
        JSONObject ownerJson = obj("id", owner.id, "name", owner.name, "photo", photo(owner),
                "lat", p[0] == null ? 0 : p[0], "lon", p[1] == null ? 0 : p[1]);
        return obj("id", o.id, "from_place", o.from, "to_place", o.to, "description", o.description, "price", o.price,
                "baby_seat", o.babySeat, "delivery", o.delivery, "car_type", o.carType, "phone", o.phone, "state", o.state,
                "close", o.closed, "create_at", date(o.createAt), "call_at", date(o.callAt), "start_at", date(o.startAt),
                "close_at", date(o.closeAt), "driver_id", o.driverId > 0 ? o.driverId : null, "owner", ownerJson);
    }

    synchronized JSONObject createOrder(String token, JSONObject body) {
        User u = user(token);
        if (u == null) return auth();
        JSONObject f = sub(body, "order_form");
        Order o = new Order();
        o.from = f.optString("from_place", "").trim(); o.to = f.optString("to_place", "").trim();
        o.price = f.optString("price", "").trim();
        if (o.from.isEmpty() || o.to.isEmpty() || o.price.isEmpty()) return err("EMPTY_FIELDS", "Заполните адреса и цену");
        for (Order old : orders.values()) { // one active order per passenger: a new one replaces the old
            if (old.ownerId == u.id && (old.state == 1 || old.state == 2 || old.state == 5)) { enter(old, 0); old.closeAt = old.stateSince; }
        }
        o.id = nextOrderId++; o.ownerId = u.id;
        o.description = f.optString("description", ""); o.carType = f.optInt("car_type", 1);
        o.babySeat = flag(f, "baby_seat", false); o.delivery = flag(f, "delivery", false);
        o.phone = f.optString("phone", "").trim();
        if (o.phone.isEmpty()) o.phone = u.phone;
        o.lat = u.lat; o.lon = u.lon;
        o.createAt = System.currentTimeMillis();
        enter(o, 1);
        orders.put(o.id, o);
        return ok("data", orderJson(o));
    }

    synchronized JSONObject callOrder(String token, int orderId) {
        User u = user(token);
        if (u == null) return auth();
        Order o = orders.get(orderId);
        if (o == null) return noOrder();
        refresh(o);
        if (o.ownerId == u.id) return err("OWN_ORDER", "Нельзя откликнуться на свой заказ");
        if (u.role == null || u.role != 1) return err("NOT_DRIVER", "Откликаться на заказы могут только водители");
        if (o.state == 0) return err("ORDER_CANCELLED", "Пассажир отменил заказ");
        if (o.state == 9) return err("ORDER_DONE", "Заказ уже выполнен");
        if (o.state == 5) return o.driverId == u.id ? ok() : err("ORDER_TAKEN", "Заказ уже взял другой водитель");
        if (o.closed) return err("ORDER_CLOSED", "Заказ закрыт");
        if (o.dropped.contains(u.id)) return err("REJECTED", "Пассажир отказался от вашего предложения");
        if (o.responders.contains(u.id)) return ok();
        if (activeOrderOfDriver(u.id) != null) return err("HAS_ORDER", "У вас уже есть активный заказ");
        o.responders.add(u.id);
        if (o.state == 1) { enter(o, 2); o.callAt = o.stateSince; }
        return ok();
    }

    private JSONObject ownOrder(User u, Order o) {
        if (o == null) return noOrder();
        refresh(o);
        return o.ownerId == u.id ? null : err("FORBIDDEN", "Это не ваш заказ");
    }

    synchronized JSONObject confirm(String token, int orderId, int driverId) {
        User u = user(token);
        if (u == null) return auth();
        Order o = orders.get(orderId);
        JSONObject e = ownOrder(u, o);
        if (e != null) return e;
        if (o.state == 5 && o.driverId == driverId) return ok();
        if (o.state != 2 || o.closed) return err("BAD_STATE", "Заказ уже нельзя подтвердить");
        if (!o.responders.contains(driverId)) return err("NOT_RESPONDED", "Этот водитель не откликался на заказ");
        o.driverId = driverId;
        enter(o, 5); o.startAt = o.stateSince;
        return ok();
    }

    synchronized JSONObject reject(String token, JSONObject body) {
        User u = user(token);
        if (u == null) return auth();
        Order o = orders.get(body.optInt("order", -1));
        JSONObject e = ownOrder(u, o);
        if (e != null) return e;
        if (o.state != 1 && o.state != 2) return err("BAD_STATE", "Заказ уже нельзя изменить");
        if (!drop(o, body.optInt("driver", -1))) return err("NOT_RESPONDED", "Этот водитель не откликался на заказ");
        return ok();
    }

    /** A responder leaves the order (rejected or withdrew); with none left it waits for drivers again (2 → 1). */
    private boolean drop(Order o, int driverId) {
        if (!o.responders.remove(driverId)) return false;
        o.dropped.add(driverId);
        if (o.responders.isEmpty() && o.state == 2 && !o.closed) enter(o, 1);
        return true;
    }

    /** Driver withdraws: at 2 he leaves the responders, at 5 the order goes back to 1 without a driver. */
    private JSONObject driverCancel(User u, Order o) {
        if (o.state == 5 && o.driverId == u.id) {
            o.driverId = -1; o.responders.clear(); o.dropped.add(u.id); o.startAt = null;
            enter(o, 1);
            return ok();
        }
        if ((o.state == 1 || o.state == 2) && drop(o, u.id)) return ok();
        return err("NOT_YOUR_ORDER", "Вы не выполняете этот заказ");
    }

    synchronized JSONObject cancelByDriver(String token, int orderId) {
        User u = user(token);
        if (u == null) return auth();
        Order o = orders.get(orderId);
        if (o == null) return noOrder();
        refresh(o);
        return driverCancel(u, o);
    }

    /** request_order_error: the passenger cancels (0); a driver of the order sending it withdraws as with cancel. */
    synchronized JSONObject cancelByPassenger(String token, int orderId) {
        User u = user(token);
        if (u == null) return auth();
        Order o = orders.get(orderId);
        if (o == null) return noOrder();
        refresh(o);
        if (o.ownerId != u.id) return driverCancel(u, o);
        if (o.state == 0) return ok();
        if (o.state == 9) return err("ORDER_DONE", "Заказ уже выполнен");
        enter(o, 0); o.closeAt = o.stateSince;
        return ok();
    }

    synchronized JSONObject close(String token, int orderId) {
        User u = user(token);
        if (u == null) return auth();
        Order o = orders.get(orderId);
        if (o == null) return noOrder();
        if (o.ownerId != u.id && o.driverId != u.id) return err("FORBIDDEN", "Это не ваш заказ");
        if (o.state == 9) return ok();
        if (o.state != 5) return err("BAD_STATE", "Заказ ещё не принят водителем");
        enter(o, 9); o.closeAt = o.stateSince;
        return ok();
    }

    synchronized JSONObject selfOrder(String token) {
        User u = user(token);
        if (u == null) return auth();
        Order o = activeOrderOfDriver(u.id);
        return ok("data", o == null ? null : orderJson(o));
    }

    /** Responders waiting for the choice; once chosen, just the chosen driver. */
    synchronized JSONObject orderDrivers(String token, int orderId, boolean asString) {
        User u = user(token);
        if (u == null) return auth();
        Order o = orders.get(orderId);
        JSONObject e = ownOrder(u, o);
        if (e != null) return e;
        JSONArray arr = new JSONArray();
        if (o.state == 2) for (int d : o.responders) if (arr.length() < MAX_ITEMS) arr.put(profile(users.get(d)));
        if ((o.state == 5 || o.state == 9) && o.driverId > 0) arr.put(profile(users.get(o.driverId)));
        return ok("data", asString ? arr.toString() : arr);
    }

    /** Orders a driver may respond to, oldest first (the app reverses the list). */
    synchronized JSONObject openOrders(String token, int radius) {
        User u = user(token);
        if (u == null) return auth();
        JSONArray arr = new JSONArray();
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders.values()) {
            refresh(o);
            if (o.closed || (o.state != 1 && o.state != 2) || o.ownerId == u.id
                    || o.responders.contains(u.id) || o.dropped.contains(u.id)) continue;
            Double[] p = orderPlace(o);
            if (!unlimited(radius) && u.lat != null && p[0] != null && km(u.lat, u.lon, p[0], p[1]) > radius) continue;
            list.add(o);
        }
        for (int i = Math.max(0, list.size() - MAX_ITEMS); i < list.size(); i++) arr.put(orderJson(list.get(i)));
        return ok("data", arr.toString());
    }

    /** ws_get_order, flat, per viewer. */
    synchronized JSONObject orderState(String token, int orderId) {
        User u = user(token);
        JSONObject base = obj("create_at", date(System.currentTimeMillis()), "busy", u != null && busy(u));
        Order o = orders.get(orderId);
        if (u == null || o == null) {
            JSONObject e = u == null ? auth() : noOrder();
            try { base.put("error_code", e.get("error_code")); base.put("error_text", e.get("error_text")); } catch (JSONException x) { throw new IllegalStateException(x); }
            return base;
        }
        refresh(o);
        User owner = users.get(o.ownerId);
        int state = o.state;
        boolean close = o.closed;
        Integer driverId = o.driverId > 0 ? o.driverId : null;
        Double lat = null, lon = null;
        if (u.id == o.ownerId) {
            if (driverId != null) { lat = users.get(driverId).lat; lon = users.get(driverId).lon; }
        } else {
            Double[] p = owner.lat != null ? new Double[]{owner.lat, owner.lon} : orderPlace(o);
            lat = p[0]; lon = p[1];
            if (state == 0 || (driverId != null && driverId == u.id)) close = false;          // cancelled, or he is the chosen driver
            else if (driverId != null) { state = 5; close = false; }                          // another driver was chosen
            else if (!(state == 2 && o.responders.contains(u.id))) { state = 1; close = false; } // rejected, withdrew or never called
        }
        JSONObject r = ok("state", state, "close", close, "create_at", date(o.createAt), "busy", busy(u),
                "owner_name", owner.name, "id", o.id);
        try {
            if (driverId != null) r.put("driver_id", driverId);
            if (lat != null) { r.put("lat", lat); r.put("lon", lon); }
        } catch (JSONException x) { throw new IllegalStateException(x); }
        return r;
    }
}
