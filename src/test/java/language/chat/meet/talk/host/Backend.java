package language.chat.meet.talk.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import backend.StandInServer;

import com.obdario.common.api.ApiCallback;
import com.obdario.common.api.ApiClient;
import com.obdario.common.api.ApiHeader;
import com.obdario.common.im.IMHelper;
import com.obdario.common.im.session.ImLoginCallback;
import com.obdario.common.userprefs.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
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

    public static synchronized StandInServer server() {
        if (server == null) {
            server = new StandInServer();
            try {
                server.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each Robolectric sandbox (one per graphics mode) loads this class, and so its server,
        // anew: the app in this one talks to this one.
        System.setProperty("api.base.url", server.baseUrl());
        return server;
    }

    /** The calls from here on go to a new, empty server: none of the earlier tests' users are there. */
    public static synchronized void newServer() {
        server = null;
    }

    /** What one call answered. */
    public static class Answer extends ApiCallback {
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
            return json.optJSONObject("data");
        }
    }

    /** Makes the call and runs the main looper until its answer arrives. */
    public static Answer call(Consumer<ApiCallback> request) {
        server();
        Answer answer = new Answer();
        request.accept(answer);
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
            UserPrefs.INSTANCE.setServerToken(context, mine);
        }
    }

    /** Runs the main looper in real time until the condition holds; false if it never did. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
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
        return "1350000" + String.format("%04d", phones.incrementAndGet());
    }

    /** "" when the app's IM login succeeds, else the error code and text. */
    public static String imLogin(Context context, String identify, String sig) {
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

    /** A new user of the app on this phone, logged in to the server and the IM as the login screen leaves it. */
    public static JSONObject me(Context context) throws Exception {
        JSONObject login = newUser(context, phone());
        UserPrefs.INSTANCE.saveUserInfo(login, context);
        String failure = imLogin(context, login.getString("identify"), login.getString("sig"));
        if (!failure.isEmpty()) {
            throw new AssertionError(failure);
        }
        return login;
    }
}
