package language.chat.meet.talk.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.StandInServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.obdario.common.api.ApiCallback;
import com.obdario.common.api.ApiClient;
import com.obdario.common.api.ApiHeader;
import com.obdario.common.im.IMHelper;
import com.obdario.common.im.session.ImLoginCallback;
import com.obdario.common.userprefs.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The stand-in server in this process, with the app pointed at it, and API calls made through the
 * app's ApiClient and waited for.
 */
public final class Backend {

    private static StandInServer server;
    private static final AtomicInteger phones = new AtomicInteger();
    private static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private static HttpServer front;

    public static synchronized StandInServer server() {
        if (server == null) {
            server = new StandInServer();
            try {
                // Port 0 lets the system pick any free port.
                server.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each Robolectric sandbox (one per graphics mode) loads this class, and so its server,
        // anew: the app in this one talks to this one.
        System.setProperty("api.base.url", front == null ? server.baseUrl() : "http://127.0.0.1:" + front.getAddress().getPort() + "/");
        return server;
    }

    /**
     * Until closed, the app's calls to that path get this HTTP status and body, as from a server
     * that answers otherwise; the other paths still reach the stand-in server.
     */
    public static AutoCloseable answer(String path, int status, String body) throws IOException {
        return change(path, new Object[]{status, body, 0L});
    }

    /** Until closed, the stand-in server's answers on that path come this many milliseconds late. */
    public static AutoCloseable late(String path, long millis) throws IOException {
        // A null body means the request is still forwarded, only after the delay.
        return change(path, new Object[]{0, null, millis});
    }

    private static synchronized AutoCloseable change(String path, Object[] answer) throws IOException {
        if (front == null) {
            front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The thread pool lets a delayed answer on one path not hold up requests on other
            // paths.
            front.setExecutor(Executors.newCachedThreadPool());
            front.createContext("/", Backend::relay);
            front.start();
        }
        // This runs after the relay exists so api.base.url now points at the relay's port.
        server();
        // There is one change per path. A later change replaces the earlier one, and closing
        // either removes whatever change that path has.
        answers.put(path, answer);
        return () -> answers.remove(path);
    }

    private static void relay(HttpExchange exchange) throws IOException {
        // Changes are keyed by the path without its leading slash and without the query, e.g.
        // "/im/poll?x=1" looks up "im/poll".
        Object[] answer = answers.get(exchange.getRequestURI().getPath().substring(1));
        int status;
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (answer != null) {
            // The delay applies to both kinds of change; canned answers from answer() carry 0.
            sleep((Long) answer[2]);
        }
        if (answer != null && answer[1] != null) {
            status = (Integer) answer[0];
            bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        } else {
            // The forwarded URL keeps the query string and drops the leading slash of the path.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + exchange.getRequestURI().toString().substring(1)).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            for (String name : new String[]{"Content-Type", "X-Token"}) {
                if (exchange.getRequestHeaders().getFirst(name) != null) {
                    connection.setRequestProperty(name, exchange.getRequestHeaders().getFirst(name));
                }
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            status = connection.getResponseCode();
            type = connection.getContentType();
            // HttpURLConnection throws from getInputStream on 4xx and 5xx, so error bodies are
            // read from the error stream.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                bytes = in.readAllBytes();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The calls from here on go to a new, empty server: none of the earlier tests' users are there. */
    public static synchronized void newServer() {
        // The next server() call makes and starts a new server. The relay forwards to whichever
        // one the field holds when a request comes in.
        server = null;
    }

    /** What one call answered. */
    public static class Answer extends ApiCallback {
        /**
         * done is volatile and set last in each callback, so a waiter that sees it true also sees
         * the fields written before it.
         */
        public volatile boolean done;
        public int code;
        public JSONObject json;
        public JSONArray array;
        public String failure;

        @Override
        public void onSuccess(int statusCode, ApiHeader[] headers, JSONObject response) {
            code = statusCode;
            json = response;
            done = true;
        }

        @Override
        public void onSuccessArray(int statusCode, ApiHeader[] headers, JSONArray response) {
            code = statusCode;
            array = response;
            done = true;
        }

        @Override
        public void onFailure(int statusCode, ApiHeader[] headers, String message, Throwable throwable) {
            code = statusCode;
            failure = message;
            done = true;
        }

        public JSONObject data() {
            // This works only after onSuccess with an object. json stays null after a failure or
            // an array answer.
            return json.optJSONObject("data");
        }
    }

    /** Makes the call and runs the main looper until its answer arrives. */
    public static Answer call(Consumer<ApiCallback> request) {
        server();
        Answer answer = new Answer();
        request.accept(answer);
        // The call has 10 s to answer.
        if (!waitFor(() -> answer.done, 10000)) {
            throw new AssertionError("no answer");
        }
        return answer;
    }

    /** Makes the call as the user with that token, as another phone would; the app's own token stays. */
    public static Answer callAs(Context context, String token, Consumer<ApiCallback> request) {
        String mine = UserPrefs.INSTANCE.getServerToken(context);
        UserPrefs.INSTANCE.setServerToken(context, token);
        try {
            return call(request);
        } finally {
            // The app's own token is put back even when the call times out.
            UserPrefs.INSTANCE.setServerToken(context, mine);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper in real time until the condition holds; false if it never did. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is always checked at least once, and false is returned only after the
            // deadline has passed.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
            // idle() runs the main-looper tasks that are due, which is where the API and IM
            // callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** Logs the phone number in as the login screen does: verify, then create with the code. */
    public static JSONObject newUser(Context context, String phone) {
        String token = call(cb -> ApiClient.INSTANCE.verifyPhone(context, phone, cb)).data().optString("verifytoken");
        String code = server().store.lastCode(phone);
        return call(cb -> ApiClient.INSTANCE.createUser(context, phone, token, code, cb)).data();
    }

    /** A phone number no other test has used. */
    public static String phone() {
        // The counter only grows, e.g. the 1st call gives "13500000001" and the 12th
        // "13500000012". It is unique within one loading of this class.
        return "1350000" + String.format("%04d", phones.incrementAndGet());
    }

    /** "" when the app's IM login succeeds, else the error code and text. */
    public static String imLogin(Context context, String identify, String sig) {
        // result[0] stays null until a callback runs; success is "" so it can be told apart from
        // no answer.
        String[] result = new String[1];
        IMHelper.getInstance().login(context, identify, sig, new ImLoginCallback() {
            @Override
            public void onSuccess() {
                result[0] = "";
            }

            @Override
            public void onError(int code, String msg) {
                result[0] = code + " " + msg;
            }
        });
        if (!waitFor(() -> result[0] != null, 5000)) {
            throw new AssertionError("no IM login answer");
        }
        return result[0];
    }

    /** Logs the app out of the IM, whatever the answer. */
    public static void imLogout() {
        // This does not wait; the callback's answer is ignored.
        IMHelper.getInstance().logout(new ImLoginCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    /** A new user of the app on this phone, logged in to the server and the IM as the login screen leaves it. */
    public static JSONObject me(Context context) throws Exception {
        JSONObject login = newUser(context, phone());
        UserPrefs.INSTANCE.saveUserInfo(login, context);
        // The login answer must carry identify and sig, or getString throws JSONException.
        String failure = imLogin(context, login.getString("identify"), login.getString("sig"));
        if (!failure.isEmpty()) {
            throw new AssertionError(failure);
        }
        return login;
    }
}
