/* Stand-in for the app's backend server (not to be had here): a small HTTP server with every
 * endpoint ApiClient calls, answering from the data it keeps in memory (Store). Start it with
 * main(port) or, in-process, with start(port); point the app at it with the system property
 * api.base.url. Phone codes are printed to this server's log; translation only marks the text
 * with the target language; an order stays unpaid unless a test's own call marks it paid. */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {

    private interface Endpoint {
        Object answer(Request request) throws Exception;
    }

    /** One call: its parameters (query and form), its user (from X-Token) and its body. */
    static class Request {
        final Map<String, String> params = new HashMap<>();
        Store.User user;
        byte[] body;
        String contentType;

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        int getInt(String name) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** A failure answer: a status code other than 0, with its message. */
    static class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** An answer given as it is, without the status envelope. */
    static class Raw {
        final String contentType;
        final byte[] bytes;

        Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public final Store store = new Store();
    private final Map<String, Endpoint> open = new HashMap<>();
    private final Map<String, Endpoint> withUser = new HashMap<>();
    private HttpServer http;
    private String baseUrl;

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stand-in server] listening at " + server.baseUrl());
    }

    public StandInServer() {
        routes();
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one). */
    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            for (JSONObject language : store.languages) {
                language.put("img", baseUrl + "img/flag.png");
            }
            for (JSONObject product : store.products) {
                String tile = baseUrl + "img/product_" + product.optInt("id");
                product.put("pic", tile + ".png").put("choosed_pic", tile + "_chosen.png");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** The URL the app's api.base.url is set to. */
    public String baseUrl() {
        return baseUrl;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Request request = new Request();
        parse(exchange.getRequestURI().getRawQuery(), request.params);
        request.contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        request.body = Store.readAll(exchange.getRequestBody());
        if (request.contentType.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        request.user = store.byToken(exchange.getRequestHeaders().getFirst("X-Token"));
        if (request.user != null) {
            request.user.lastSeen = System.currentTimeMillis();
        }
        if (path.isEmpty() && request.params.containsKey("im_from")) {
            path = "imstate";
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        try {
            Object answer;
            if (path.startsWith("uploads/") && store.uploads.containsKey(path.substring(8))) {
                answer = new Raw("image/png", store.uploads.get(path.substring(8)));
            } else if (open.containsKey(path)) {
                answer = open.get(path).answer(request);
            } else if (withUser.containsKey(path)) {
                if (request.user == null) {
                    throw new Failure(2, "token is not known, please log in");
                }
                synchronized (store) {
                    answer = withUser.get(path).answer(request);
                }
            } else {
                answer = null;
            }
            if (answer == null) {
                status = 404;
                bytes = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof Raw) {
                type = ((Raw) answer).contentType;
                bytes = ((Raw) answer).bytes;
            } else {
                bytes = envelope(0, "", answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure f) {
            bytes = envelope(f.code, f.getMessage(), null).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            bytes = envelope(500, String.valueOf(e), null).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(int code, String msg, Object data) {
        try {
            JSONObject json = new JSONObject().put("status", new JSONObject().put("code", code).put("msg", msg));
            if (data instanceof RootAnswer) {
                JSONObject root = ((RootAnswer) data).json;
                for (java.util.Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    json.put(key, root.get(key));
                }
            } else if (data != null) {
                json.put("data", data);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An answer whose fields stand at the root beside the status, not under "data". */
    static class RootAnswer {
        final JSONObject json;

        RootAnswer(JSONObject json) {
            this.json = json;
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ----- endpoints -----

    private void routes() {
        open.put("api/v2/tool/setting", r -> new RootAnswer(new JSONObject(store.settings.toString())));
        open.put("api/user/phoneverify", r -> {
            String phone = r.get("number");
            if (phone.isEmpty()) {
                throw new Failure(1, "Please enter your phone number");
            }
            return new JSONObject().put("phone", phone).put("verifytoken", store.verifyPhone(phone)[0]);
        });
        open.put("api/user/create", r -> {
            Store.User user = store.login(r.get("phone"), r.get("verifytoken"), r.get("verifycode"));
            if (user == null) {
                throw new Failure(1001, "Wrong verification code");
            }
            user.country = r.get("country_code");
            return store.profile(user);
        });
        open.put("api/v2/getnative", r -> languageLists());
        open.put("api/v2/gettarget", r -> languageLists());
        open.put("api/v2/productsinland", r -> new JSONObject()
                .put("productBanner", new JSONArray().put(new JSONObject().put("pic", baseUrl + "img/banner.png")))
                .put("productList", new JSONArray(store.products)));
        open.put("api/v2/google/translate", r -> new JSONObject().put("source", "auto")
                .put("input", r.get("from")).put("text", "[" + r.get("target") + "] " + r.get("from")));
        open.put("img/flag.png", r -> image("flag.png"));
        for (JSONObject product : store.products) {   // each names its months and price; the chosen one in a second colour
            for (String tile : new String[]{"product_" + product.optInt("id") + ".png", "product_" + product.optInt("id") + "_chosen.png"}) {
                open.put("img/" + tile, r -> image(tile));
            }
        }
        open.put("img/banner.png", r -> image("banner.png"));

        withUser.put("api/v2/usercenter", r -> store.profile(r.user));
        withUser.put("api/v2/usercenter/update", this::updateUser);
        withUser.put("api/v2/savelanguage", r -> {   // a side sent empty stays as it is
            JSONObject info = new JSONObject(r.get("info"));
            if (!info.optString("native").isEmpty()) {
                setIds(r.user.natives, Store.ids(info.optString("native")));
            }
            if (!info.optString("target").isEmpty()) {
                setIds(r.user.targets, Store.ids(info.optString("target")));
            }
            return store.profile(r.user);
        });
        withUser.put("api/v2/alllabel", r -> {   // all_label: the ones not chosen, as the edit screen lists them
            JSONArray chosen = new JSONArray(), others = new JSONArray();
            for (int id : r.user.labelIds) {
                chosen.put(store.label(id));
            }
            for (JSONObject label : store.labels) {
                if (!r.user.labelIds.contains(label.optInt("id"))) {
                    others.put(label);
                }
            }
            return new JSONObject().put("choosed", chosen).put("all_label", others);
        });
        withUser.put("api/v2/saveuserlabel", r -> {
            setIds(r.user.labelIds, Store.ids(new JSONObject(r.get("info")).optString("label_ids")));
            return new JSONObject().put("label_ids", new JSONArray(r.user.labelIds));
        });
        withUser.put("api/v2/get/infobyid", r -> {
            Store.User user = store.byIdentify(r.get("identify"));
            if (user == null) {
                throw new Failure(404, "No such user");
            }
            return store.person(user, r.user);
        });
        withUser.put("api/v2/user/uploadavatar", this::upload);
        withUser.put("api/v2/sayhellonew", this::strangers);
        withUser.put("api/v2/guesslike", r -> likes(r.user));
        withUser.put("api/v2/anotherlike", r -> likes(r.user));
        withUser.put("api/v2/screen1", this::screen);
        withUser.put("api/v2/add/userfriend", this::addFriends);
        withUser.put("api/v2/update/userfriend", r -> {   // receive_uid is the one who accepts
            Store.User other = store.users.get(r.getInt("send_uid"));
            if (other == null || other == r.user) {
                throw new Failure(404, "No such user");
            }
            store.befriend(r.user, other);
            return store.person(other, r.user);
        });
        withUser.put("api/v2/del/userfriend", r -> {   // friend_uid: the ids, comma-joined
            for (int id : Store.ids(new JSONObject(r.get("info")).optString("friend_uid"))) {
                Store.User other = store.users.get(id);
                if (other != null) {
                    store.unfriend(r.user, other);
                }
            }
            return new JSONObject();
        });
        withUser.put("api/v2/get/userfriendnew", r -> {
            JSONArray friends = new JSONArray();
            for (int id : r.user.relations.keySet()) {
                friends.put(store.person(store.users.get(id), r.user));
            }
            return new JSONObject().put("friend_list", friends);
        });
        withUser.put("api/v2/selectrule", r -> selectRule(r.user));
        withUser.put("api/v2/saveselectrule", r -> {
            r.user.selectRule = new JSONObject(r.get("info"));
            return selectRule(r.user);
        });
        withUser.put("api/v2/get/acrosspic", this::acrossPictures);
        withUser.put("api/v2/get/across", this::across);
        withUser.put("api/pay/wxorder", this::wxOrder);
        withUser.put("api/get/paystatus", r -> {
            Store.Order order = store.orders.get(r.get("orderid"));
            if (order == null || order.user != r.user) {
                throw new Failure(404, "No such order");
            }
            if (!order.paid) {
                throw new Failure(1, "The order is not paid");
            }
            return new JSONObject().put("over_time", r.user.vipUntil);
        });
        withUser.put("api/v2/save/fcmtoken", r -> {
            r.user.fcmToken = r.get("fcm_token");
            return new JSONObject();
        });
        withUser.put("api/v2/fcmpush", r -> {   // kept with the receiver's FCM token, as FCM would be asked
            Store.User to = store.users.get(r.getInt("push_uid"));
            JSONObject push = new JSONObject().put("push_uid", r.getInt("push_uid")).put("fcm_token", to == null ? "" : to.fcmToken)
                    .put("title", r.get("title")).put("msg", r.get("msg")).put("from", r.user.id);
            store.pushes.add(push);
            return push;
        });
        open.put("im/login", r -> {
            imUser(r);
            return new JSONObject();
        });
        open.put("im/send", r -> {
            Store.User me = imUser(r);
            Store.User peer = store.byIdentify(r.get("to"));
            if (peer == null) {
                throw new Failure(6011, "No such user: " + r.get("to"));
            }
            JSONObject message = new JSONObject(r.get("msg")).put("from", me.identify).put("time", System.currentTimeMillis() / 1000);
            synchronized (store) {
                if (!Boolean.parseBoolean(r.get("online")) || store.online(peer)) {
                    peer.inbox.add(message);
                }
            }
            return message;
        });
        open.put("im/poll", r -> {
            Store.User me = imUser(r);
            synchronized (store) {
                JSONArray messages = new JSONArray(me.inbox);
                me.inbox.clear();
                return new JSONObject().put("messages", messages);
            }
        });
        open.put("im/friend", r -> {
            Store.User me = imUser(r);
            Store.User peer = store.byIdentify(r.get("peer"));
            if (peer == null) {
                throw new Failure(6011, "No such user: " + r.get("peer"));
            }
            if (Boolean.parseBoolean(r.get("add"))) {
                store.request(me, peer);
            } else {
                store.unfriend(me, peer);
            }
            return new JSONObject();
        });
        withUser.put("imstate", r -> {
            JSONObject state = new JSONObject().put("im_from", r.get("im_from")).put("im_to", r.get("im_to"))
                    .put("send", Boolean.parseBoolean(r.get("send")));
            store.imStates.add(state);
            return state;
        });
    }

    /** The IM relay's caller: the user and signature that api/user/create issued. */
    private Store.User imUser(Request r) throws Failure {
        Store.User user = store.byIdentify(r.get("identify"));
        if (user == null || !user.sig.equals(r.get("sig"))) {
            throw new Failure(70001, "The user or signature is not valid");
        }
        user.lastSeen = System.currentTimeMillis();
        return user;
    }

    private static void setIds(List<Integer> into, List<Integer> ids) {
        into.clear();
        into.addAll(ids);
    }

    private Raw image(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("img/" + name)) {
            return new Raw("image/png", Store.readAll(in));
        }
    }

    /** The recommended languages and the others, each list in the order of its groups (A-F, G-L, M-R, S-Z). */
    private JSONObject languageLists() throws JSONException {
        List<JSONObject> byGroup = new ArrayList<>(store.languages);
        byGroup.sort(Comparator.comparing(language -> language.optString("group")));
        JSONArray recommends = new JSONArray(), others = new JSONArray();
        for (JSONObject language : byGroup) {
            ("1".equals(language.optString("recommend")) ? recommends : others).put(language);
        }
        return new JSONObject().put("recommends", recommends).put("languages", others);
    }

    /** Profile fields the app edits; absent fields stay as they were. */
    private Object updateUser(Request r) throws JSONException {
        JSONObject info = new JSONObject(r.get("info"));
        Store.User user = r.user;
        user.name = info.optString("name", user.name);
        user.age = info.optString("age", user.age);
        user.sex = info.optString("sex", user.sex);
        user.pic = info.optString("photo", user.pic);
        user.summary = info.optString("abstract", user.summary);
        if (info.has("native_id")) {
            setIds(user.natives, Store.ids(info.optString("native_id")));
        }
        if (info.has("target_id")) {
            setIds(user.targets, Store.ids(info.optString("target_id")));
        }
        if (!info.optString("labels").isEmpty()) {
            setIds(user.labelIds, Store.ids(info.optString("labels")));
        }
        return store.profile(user);
    }

    /** A multipart upload's part "file", the user's picture from now on; it is served back at the URL answered. */
    private Object upload(Request r) throws Failure, JSONException {
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int boundaryAt = r.contentType.indexOf("boundary=");
        int partStart = body.indexOf("\r\n\r\n");
        if (boundaryAt < 0 || partStart < 0) {
            throw new Failure(1, "No file");
        }
        String boundary = "\r\n--" + r.contentType.substring(boundaryAt + 9).replace("\"", "");
        int partEnd = body.indexOf(boundary, partStart);
        byte[] file = body.substring(partStart + 4, partEnd < 0 ? body.length() : partEnd).getBytes(StandardCharsets.ISO_8859_1);
        String name = "u" + r.user.id + "_" + store.randomHex(6) + ".png";
        store.uploads.put(name, file);
        r.user.pic = baseUrl + "uploads/" + name;
        return new JSONObject().put("url", r.user.pic);
    }

    private List<JSONObject> persons(List<Store.User> users, Store.User viewer) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Store.User user : users) {
            list.add(store.person(user, viewer));
        }
        return list;
    }

    /** The people to greet, ten a page; nextPage stands at the root, "" after the last page. */
    private Object strangers(Request r) throws JSONException {
        List<Store.User> others = store.others(r.user);
        int page = Math.max(1, r.getInt("flag"));
        int from = Math.min(others.size(), (page - 1) * 10), to = Math.min(others.size(), page * 10);
        JSONObject data = new JSONObject().put("info", new JSONArray(persons(others.subList(from, to), r.user)));
        return new RootAnswer(new JSONObject().put("data", data).put("nextPage", to < others.size() ? String.valueOf(page + 1) : ""));
    }

    private Object likes(Store.User me) throws JSONException {
        List<Store.User> others = store.others(me);
        Collections.shuffle(others);
        return new JSONObject().put("count_down", Store.secondsToMidnight())
                .put("info", new JSONArray(persons(others.subList(0, Math.min(6, others.size())), me)));
    }

    /** People filtered by the chosen language (native), country, genders (0 is anyone) and ages "min,max", ten a page. */
    private Object screen(Request r) throws JSONException {
        int lang = r.getInt("lang");
        String country = r.get("country");
        List<Integer> genders = Store.ids(r.get("gender")), ages = Store.ids(r.get("ages"));
        List<Store.User> found = new ArrayList<>();
        JSONArray langIndex = new JSONArray(), countryIndex = new JSONArray();
        List<Integer> seenLangs = new ArrayList<>();
        List<String> seenCountries = new ArrayList<>();
        for (Store.User user : store.others(r.user)) {
            for (int id : user.natives) {
                if (!seenLangs.contains(id) && store.language(id) != null) {
                    seenLangs.add(id);
                    langIndex.put(new JSONObject().put("id", String.valueOf(id)).put("name", store.language(id).optString("language")));
                }
            }
            if (!user.country.isEmpty() && !seenCountries.contains(user.country)) {
                seenCountries.add(user.country);
                countryIndex.put(new JSONObject().put("id", user.country).put("name", user.country));
            }
            List<Integer> age = Store.ids(user.age);
            if ((lang == 0 || user.natives.contains(lang)) && (country.isEmpty() || country.equals(user.country))
                    && (genders.isEmpty() || genders.contains(0) || !Collections.disjoint(genders, Store.ids(user.sex)))
                    && (ages.size() < 2 || !age.isEmpty() && age.get(0) >= ages.get(0) && age.get(0) <= ages.get(1))) {
                found.add(user);
            }
        }
        int page = Math.max(1, r.getInt("page"));
        int from = Math.min(found.size(), (page - 1) * 10), to = Math.min(found.size(), page * 10);
        String next = "";
        if (to < found.size()) {
            next = baseUrl + "api/v2/screen1?page=" + (page + 1);
            for (String key : new String[]{"lang", "country", "gender", "ages"}) {
                next += r.get(key).isEmpty() ? "" : "&" + key + "=" + r.get(key);
            }
        }
        return new JSONObject().put("hello", store.hello(r.user))
                .put("info", new JSONArray(persons(found.subList(from, to), r.user))).put("nextPage", next)
                .put("srceenIndex", new JSONObject().put("lang", langIndex).put("country", countryIndex));
    }

    /** Greets each receiver (a friend request each), within the day's free greetings. */
    private Object addFriends(Request r) throws Failure, JSONException {
        JSONObject info = new JSONObject(r.get("info"));
        store.resetQuotaIfNewDay(r.user);
        for (int id : Store.ids(info.optString("receive_uid"))) {
            Store.User other = store.users.get(id);
            if (other == null || other == r.user) {
                continue;
            }
            if (!store.isVip(r.user) && r.user.hellosUsed >= Store.HELLOS_PER_DAY) {
                throw new Failure(3, "No greetings left today");
            }
            r.user.hellosUsed++;
            store.request(r.user, other);
        }
        return new JSONObject().put("hello", store.hello(r.user));
    }

    private Object selectRule(Store.User user) throws JSONException {
        JSONObject rule = user.selectRule == null ? new JSONObject() : user.selectRule;
        List<Integer> chosenLanguages = Store.ids(rule.optString("language_ids"));
        List<Integer> chosenLabels = Store.ids(rule.optString("labels"));
        JSONArray sexes = new JSONArray();
        for (int sex : Store.ids(rule.optString("sex"))) {
            sexes.put(String.valueOf(sex));
        }
        JSONArray languageIds = new JSONArray();
        for (JSONObject language : store.languages) {
            int id = language.optInt("id");
            languageIds.put(new JSONObject().put("language_id", id).put("language", language.optString("language"))
                    .put("img", language.optString("img")).put("choosed", chosenLanguages.contains(id)));
        }
        JSONArray labelList = new JSONArray();
        for (int id : chosenLabels) {
            if (store.label(id) != null) {
                labelList.put(store.label(id));
            }
        }
        return new JSONObject().put("id", user.id).put("mix_age", rule.optString("mix_age", "18"))
                .put("max_age", rule.optString("max_age", "60")).put("sex", sexes)
                .put("language_ids", languageIds).put("labels", labelList);
    }

    private Object acrossPictures(Request r) throws JSONException {
        store.resetQuotaIfNewDay(r.user);
        JSONArray pictures = new JSONArray();
        for (Store.User user : store.others(r.user)) {
            if (!user.pic.isEmpty() && pictures.length() < 9) {
                pictures.put(user.pic);
            }
        }
        int left = store.isVip(r.user) ? Store.MEETS_PER_DAY : Math.max(0, Store.MEETS_PER_DAY - r.user.meetsUsed);
        return new JSONObject().put("pic_list", pictures).put("across_num", left)
                .put("across_msg", left > 0 ? "Meet someone new" : "No more meetings today");
    }

    /**
     * Meets someone of the chosen sex (1 male, 2 female, any other code anyone); the score counts
     * the languages each can teach the other.
     */
    private Object across(Request r) throws Failure, JSONException {
        store.resetQuotaIfNewDay(r.user);
        if (!store.isVip(r.user) && r.user.meetsUsed >= Store.MEETS_PER_DAY) {
            throw new Failure(3, "No more meetings today");
        }
        String sex = String.valueOf(r.getInt("sex"));
        List<Store.User> candidates = new ArrayList<>();
        for (Store.User user : store.others(r.user)) {
            if (sex.equals(user.sex) || !("1".equals(sex) || "2".equals(sex))) {
                candidates.add(user);
            }
        }
        if (candidates.isEmpty()) {
            throw new Failure(404, "No one to meet now");
        }
        Collections.shuffle(candidates);
        Store.User met = candidates.get(0);
        r.user.meetsUsed++;
        int score = 50;
        for (int id : met.natives) {
            score += r.user.targets.contains(id) ? 25 : 0;
        }
        for (int id : r.user.natives) {
            score += met.targets.contains(id) ? 25 : 0;
        }
        return new JSONObject().put("score", Math.min(99, score)).put("user_info", store.person(met, r.user));
    }

    private Object wxOrder(Request r) throws Failure, JSONException {
        JSONObject product = null;
        for (JSONObject p : store.products) {
            if (p.optInt("id") == r.getInt("pid")) {
                product = p;
            }
        }
        if (product == null) {
            throw new Failure(404, "No such product");
        }
        Store.Order order = store.order(r.user, product);
        // prepayid, noncestr and sign are random hex, not an order placed with WeChat Pay and
        // signed over these fields with a merchant key, so a WeChat client could not pay it.
        return new JSONObject().put("partnerid", "stand-in").put("prepayid", "wx" + store.randomHex(8))
                .put("package", "Sign=WXPay").put("noncestr", store.randomHex(8))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("sign", store.randomHex(16)).put("out_trade_no", order.id);
    }
}
