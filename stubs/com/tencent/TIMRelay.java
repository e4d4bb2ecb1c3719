/* Stand-in for the Tencent IM SDK (not served by any registry): the link to the stand-in server's IM relay (system property api.base.url) and the messages' form there. */
package com.tencent;

import android.util.Base64;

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

final class TIMRelay {

    static boolean available() {
        return System.getProperty("api.base.url") != null;
    }

    /** Posts the form (key, value, ...) to the relay and answers its JSON. */
    static JSONObject post(String path, String... form) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.base.url") + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    static int code(JSONObject answer) {
        return answer.optJSONObject("status").optInt("code");
    }

    static String message(JSONObject answer) {
        return answer.optJSONObject("status").optString("msg");
    }

    static JSONObject toJson(TIMMessage message) throws JSONException {
        JSONArray elems = new JSONArray();
        for (int i = 0; i < message.getElementCount(); i++) {
            TIMElem elem = message.getElement(i);
            JSONObject json = new JSONObject().put("type", elem.getType().name());
            if (elem instanceof TIMTextElem) {
                json.put("text", ((TIMTextElem) elem).getText());
            } else if (elem instanceof TIMCustomElem) {
                json.put("data", encode(((TIMCustomElem) elem).getData())).put("desc", ((TIMCustomElem) elem).getDesc());
            } else if (elem instanceof TIMFaceElem) {
                json.put("data", encode(((TIMFaceElem) elem).getData()));
            } else if (elem instanceof TIMImageElem && !((TIMImageElem) elem).getImageList().isEmpty()) {
                TIMImage image = ((TIMImageElem) elem).getImageList().get(0);
                json.put("uuid", image.getUuid()).put("data", encode(image.data()));
            } else if (elem instanceof TIMSoundElem) {
                json.put("data", encode(((TIMSoundElem) elem).data())).put("duration", ((TIMSoundElem) elem).getDuration());
            }
            elems.put(json);
        }
        return new JSONObject().put("id", message.getMsgUniqueId()).put("elems", elems);
    }

    static TIMMessage fromJson(JSONObject json) throws JSONException {
        TIMMessage message = new TIMMessage();
        JSONArray elems = json.getJSONArray("elems");
        for (int i = 0; i < elems.length(); i++) {
            JSONObject elem = elems.getJSONObject(i);
            byte[] data = decode(elem.optString("data"));
            switch (TIMElemType.valueOf(elem.getString("type"))) {
                case Text:
                    TIMTextElem text = new TIMTextElem();
                    text.setText(elem.optString("text"));
                    message.addElement(text);
                    break;
                case Custom:
                    TIMCustomElem custom = new TIMCustomElem();
                    custom.setData(data);
                    custom.setDesc(elem.optString("desc"));
                    message.addElement(custom);
                    break;
                case Face:
                    TIMFaceElem face = new TIMFaceElem();
                    face.setData(data);
                    message.addElement(face);
                    break;
                case Image:
                    message.addElement(TIMImageElem.received(elem.optString("uuid"), data));
                    break;
                case Sound:
                    message.addElement(TIMSoundElem.received(data, elem.optLong("duration")));
                    break;
                default:
                    break;
            }
        }
        message.received(json.getString("from"), json.getLong("time"), json.getLong("id"));
        return message;
    }

    private static String encode(byte[] bytes) {
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
