/* Stand-in for the app's backend (not to be had here): the data the stand-in server keeps in
 * memory, users, phone codes, languages, labels, friends, orders, uploads and the IM relay's
 * inboxes, and the JSON shapes the app reads. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {

    /** Friend states, as the app's PersonBean reads them: asked by me, or by the other. */
    static final int FRIEND = 1, PENDING = 2, ASKED = 3;
    static final int HELLOS_PER_DAY = 10, MEETS_PER_DAY = 3;

    final JSONObject settings;
    final List<JSONObject> languages = new ArrayList<>();
    final List<JSONObject> labels = new ArrayList<>();
    final List<JSONObject> products = new ArrayList<>();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, String[]> phoneCodes = new HashMap<>();   // phone -> {verifytoken, code}
    final Map<String, Order> orders = new HashMap<>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Pushes asked for through api/v2/fcmpush and IM-state beacons, newest last. */
    public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();
    public final List<JSONObject> imStates = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private int lastOrder;

    static class User {
        int id;
        String identify, sig, token, phone;
        String name = "", age = "", sex = "", pic = "", summary = "", country = "", fcmToken = "";
        final List<Integer> natives = new ArrayList<>(), targets = new ArrayList<>(), labelIds = new ArrayList<>();
        /** Other user's id to this user's friend state with them. */
        final Map<Integer, Integer> relations = new HashMap<>();
        JSONObject selectRule;
        long vipUntil;           // seconds
        int hellosUsed, meetsUsed, quotaDay;
        boolean registeredBefore;
        final List<JSONObject> inbox = new ArrayList<>();
        long lastSeen;
    }

    static class Order {
        String id;
        int months;
        User user;
        boolean paid;
    }

    Store() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            settings = seed.getJSONObject("settings");
            addAll(languages, seed.getJSONArray("languages"));
            addAll(labels, seed.getJSONArray("labels"));
            addAll(products, seed.getJSONArray("products"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the seed data", e);
        }
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ----- phone login -----

    /** Makes a code for the number; it is printed to the server's log, as an SMS would carry it. */
    synchronized String[] verifyPhone(String phone) {
        String[] entry = {randomHex(8), String.format("%06d", random.nextInt(1000000))};
        phoneCodes.put(phone, entry);
        System.out.println("[stand-in server] verification code for " + phone + ": " + entry[1]);
        return entry;
    }

    /** The last code sent to the number, as the phone would have received it. */
    public synchronized String lastCode(String phone) {
        String[] entry = phoneCodes.get(phone);
        return entry == null ? null : entry[1];
    }

    /** Logs the number in, creating its user on first use; null when the token or code is wrong. */
    synchronized User login(String phone, String verifyToken, String code) {
        String[] entry = phoneCodes.get(phone);
        if (entry == null || !entry[0].equals(verifyToken) || !entry[1].equals(code)) {
            return null;
        }
        phoneCodes.remove(phone);
        for (User user : users.values()) {
            if (phone.equals(user.phone)) {
                user.registeredBefore = true;
                user.token = randomHex(16);
                return user;
            }
        }
        User user = new User();
        user.id = users.size() + 1;
        user.phone = phone;
        user.identify = "im_" + user.id;
        user.sig = randomHex(24);
        user.token = randomHex(16);
        users.put(user.id, user);
        return user;
    }

    synchronized User byToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User user : users.values()) {
            if (token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    synchronized User byIdentify(String identify) {
        for (User user : users.values()) {
            if (user.identify.equals(identify)) {
                return user;
            }
        }
        return null;
    }

    // ----- languages and labels -----

    JSONObject language(int id) {
        for (JSONObject language : languages) {
            if (language.optInt("id") == id) {
                return language;
            }
        }
        return null;
    }

    JSONObject label(int id) {
        for (JSONObject label : labels) {
            if (label.optInt("id") == id) {
                return label;
            }
        }
        return null;
    }

    static List<Integer> ids(String commaSeparated) {
        List<Integer> ids = new ArrayList<>();
        for (String part : commaSeparated == null ? new String[0] : commaSeparated.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return ids;
    }

    // ----- quotas -----

    boolean isVip(User user) {
        return user.vipUntil > System.currentTimeMillis() / 1000;
    }

    void resetQuotaIfNewDay(User user) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (user.quotaDay != day) {
            user.quotaDay = day;
            user.hellosUsed = 0;
            user.meetsUsed = 0;
        }
    }

    static long secondsToMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        return (midnight.getTimeInMillis() - System.currentTimeMillis()) / 1000;
    }

    JSONObject hello(User user) throws JSONException {
        resetQuotaIfNewDay(user);
        int left = isVip(user) ? HELLOS_PER_DAY : Math.max(0, HELLOS_PER_DAY - user.hellosUsed);
        return new JSONObject().put("left_count", left).put("count_down", secondsToMidnight()).put("is_hi", user.hellosUsed > 0);
    }

    // ----- other users -----

    /** Everyone but the user, the ones not yet greeted first. */
    synchronized List<User> others(User me) {
        List<User> list = new ArrayList<>();
        for (User user : users.values()) {
            if (user != me) {
                list.add(user);
            }
        }
        Collections.sort(list, (a, b) -> Boolean.compare(me.relations.containsKey(a.id), me.relations.containsKey(b.id)));
        return list;
    }

    boolean online(User user) {
        return System.currentTimeMillis() - user.lastSeen < 30000;
    }

    /** A user as others see it (the app's PersonBean). */
    JSONObject person(User user, User viewer) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", user.id).put("sig", "").put("identify", user.identify)
                .put("name", user.name).put("age", user.age).put("sex", user.sex).put("pic", user.pic)
                .put("online", online(user) ? 1 : 0).put("position", 0)
                .put("status", viewer == null ? 0 : viewer.relations.getOrDefault(user.id, 0))
                .put("timezone", "").put("fb_id", "");
        JSONObject nativeLanguage = user.natives.isEmpty() ? null : language(user.natives.get(0));
        json.put("native", nativeLanguage == null ? new JSONObject() : keyAndName(nativeLanguage));
        json.put("img", nativeLanguage == null ? "" : nativeLanguage.optString("img"));
        JSONArray targets = new JSONArray();
        for (int id : user.targets) {
            JSONObject language = language(id);
            if (language != null) {
                targets.put(keyAndName(language));
            }
        }
        json.put("target", targets);
        JSONArray userLabels = new JSONArray();
        for (int id : user.labelIds) {
            JSONObject label = label(id);
            if (label != null) {
                userLabels.put(new JSONObject().put("tag", label.optString("tag")).put("color", label.optString("color")));
            }
        }
        return json.put("label", userLabels);
    }

    private static JSONObject keyAndName(JSONObject language) throws JSONException {
        return new JSONObject().put("key", language.optString("key")).put("language", language.optString("language"));
    }

    /** The logged-in user's own profile, as login and the user center answer it. */
    JSONObject profile(User user) throws JSONException {
        JSONObject userInfo = person(user, null).put("abstract", user.summary);
        JSONArray natives = new JSONArray(), targets = new JSONArray(), userLabels = new JSONArray();
        for (int id : user.natives) {
            natives.put(language(id));
        }
        for (int id : user.targets) {
            targets.put(language(id));
        }
        for (int id : user.labelIds) {
            userLabels.put(label(id));
        }
        JSONObject info = new JSONObject().put("user_info", userInfo).put("labels", userLabels)
                .put("native", natives).put("target", targets);
        return new JSONObject().put("sig", user.sig).put("identify", user.identify)
                .put("old_user", user.registeredBefore).put("token", user.token)
                .put("is_vip", isVip(user)).put("over_time", user.vipUntil).put("info", info);
    }

    // ----- friends -----

    /** A greeting: the receiver sees a request (asked), the sender waits for the answer (pending). */
    synchronized void request(User from, User to) {
        if (from.relations.getOrDefault(to.id, 0) != FRIEND) {
            from.relations.put(to.id, PENDING);
            to.relations.put(from.id, ASKED);
        }
    }

    synchronized void befriend(User a, User b) {
        a.relations.put(b.id, FRIEND);
        b.relations.put(a.id, FRIEND);
    }

    synchronized void unfriend(User a, User b) {
        a.relations.remove(b.id);
        b.relations.remove(a.id);
    }

    // ----- orders -----

    synchronized Order order(User user, JSONObject product) {
        Order order = new Order();
        order.id = "T" + System.currentTimeMillis() + (++lastOrder);
        order.months = product.optInt("months", 1);
        order.user = user;
        orders.put(order.id, order);
        return order;
    }

    /** Pays an order. No endpoint calls this: only a test's own call does. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order != null && !order.paid) {
            order.paid = true;
            Calendar until = Calendar.getInstance();
            until.setTimeInMillis(Math.max(order.user.vipUntil * 1000, System.currentTimeMillis()));
            until.add(Calendar.MONTH, order.months);
            order.user.vipUntil = until.getTimeInMillis() / 1000;
        }
    }
}
