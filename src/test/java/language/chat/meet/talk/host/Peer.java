package language.chat.meet.talk.host;

import android.content.Context;

import com.obdario.common.api.ApiClient;
import com.obdario.common.model.MessageCorrection;
import com.obdario.common.model.PersonBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The other user, on another phone: a user of the stand-in server who talks through its IM relay
 * endpoints directly.
 */
public class Peer {
    public final int id;
    public final String identify;
    public final String token;
    private final String sig;
    private final List<JSONObject> received = new ArrayList<>();

    public Peer(JSONObject login) throws JSONException {
        // The id is read from info.user_info.id in the login answer; a missing level throws
        // JSONException.
        id = login.getJSONObject("info").getJSONObject("user_info").getInt("id");
        identify = login.getString("identify");
        token = login.getString("token");
        sig = login.getString("sig");
    }

    /** A new user of the server named Pat, made without changing whom the app is logged in as. */
    public static Peer create(Context context) throws JSONException {
        // person() always says "Pat", whatever profile a Peer was created with.
        return create(context, new JSONObject().put("name", "Pat"));
    }

    /** A new user of the server with that profile (usercenter/update's fields). */
    public static Peer create(Context context, JSONObject profile) throws JSONException {
        JSONObject login = Backend.newUser(context, Backend.phone());
        // Going through callAs keeps the app's own token in place while the peer's profile is set.
        Backend.callAs(context, login.getString("token"), cb -> ApiClient.INSTANCE.updateUserCenter(context, profile.toString(), cb));
        return new Peer(login);
    }

    /** This user as the app keeps a person. */
    public PersonBean person() {
        PersonBean bean = new PersonBean();
        bean.setPid(id);
        bean.setIdentify(identify);
        bean.setName("Pat");
        return bean;
    }

    private JSONObject post(String path, String... form) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.server().baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        // identify and sig go in as they are. form holds name, value pairs, and only the values
        // are URL-encoded; an odd count throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder("identify=" + identify + "&sig=" + sig);
        for (int i = 0; i < form.length; i += 2) {
            body.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A 4xx or 5xx status makes getInputStream throw IOException.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Sends a message of one element to the user with that IM identifier. */
    public void send(String to, JSONObject elem) throws IOException, JSONException {
        JSONObject message = new JSONObject().put("id", System.nanoTime()).put("elems", new JSONArray().put(elem));
        post("im/send", "to", to, "online", "false", "msg", message.toString());
    }

    public static JSONObject custom(String data) throws JSONException {
        // The data is Base64 of the UTF-8 bytes, e.g. "hi" becomes "aGk=".
        return new JSONObject().put("type", "Custom").put("data", encode(data.getBytes(StandardCharsets.UTF_8))).put("desc", "");
    }

    /** A chat text as the app sends it: a correction with only its primary text. */
    public static JSONObject text(String text) throws JSONException {
        MessageCorrection correction = new MessageCorrection();
        correction.setPrimaryText(text);
        return custom(correction.toJsonString());
    }

    public static JSONObject image(byte[] bytes) throws JSONException {
        // Every image the peer sends carries the same uuid.
        return new JSONObject().put("type", "Image").put("uuid", "peer-image").put("data", encode(bytes));
    }

    public static JSONObject sound(byte[] bytes, long seconds) throws JSONException {
        // The duration is given in seconds.
        return new JSONObject().put("type", "Sound").put("data", encode(bytes)).put("duration", seconds);
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] data(JSONObject elem) {
        // A missing "data" decodes to an empty array.
        return Base64.getDecoder().decode(elem.optString("data"));
    }

    /**
     * Polls the relay until a message's first element is of that type (so this user counts as
     * online), running this phone's main looper meanwhile.
     */
    public JSONObject awaitElem(String type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each poll drains the server's queue into received. Messages that do not match stay
            // there for later awaits.
            JSONArray messages = post("im/poll").getJSONObject("data").getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                received.add(messages.getJSONObject(i));
            }
            for (JSONObject message : received) {
                // Only a message's first element is matched.
                JSONObject elem = message.getJSONArray("elems").getJSONObject(0);
                if (type.equals(elem.getString("type"))) {
                    // The return must follow the remove straight away; iterating further would
                    // throw ConcurrentModificationException.
                    received.remove(message);
                    return elem;
                }
            }
            // The condition never holds, so this runs this phone's main looper for 100 ms between
            // polls.
            Backend.waitFor(() -> false, 100);
        }
        // Null means no matching message arrived before the deadline.
        return null;
    }
}
