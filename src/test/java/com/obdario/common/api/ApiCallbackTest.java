/*
 * Tests how ApiCallback sorts a raw body into onSuccess, onSuccessArray or onFailure. deliver
 * pushes bytes through deliverSuccess, runs the queued main-looper work, and returns the one-line
 * summary the Recorder wrote. Status code 0 passes the body on with the HTTP code. Status code 2
 * also reaches onSuccess, but with 2 where the HTTP code would be. Any other code fails with the
 * server's message. Bodies with no status, empty bodies and non-JSON bodies fail as well.
 */
package com.obdario.common.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** The response rules every API call rests on, as ResponseCallback hands a body on. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    private static class Recorder extends ApiCallback {
        /**
         * The result starts empty, so a callback that never fires shows up as an empty string in
         * the failed assertion.
         */
        String result = "";

        @Override
        public void onSuccess(int statusCode, ApiHeader[] headers, JSONObject json) {
            result = "object " + statusCode + " " + json.optJSONObject("data");
        }

        @Override
        public void onSuccessArray(int statusCode, ApiHeader[] headers, JSONArray json) {
            result = "array " + statusCode + " " + json.length();
        }

        @Override
        public void onFailure(int statusCode, ApiHeader[] headers, String message, Throwable throwable) {
            result = "failure " + statusCode + " " + message;
        }
    }

    private static String deliver(int httpCode, String body) {
        Recorder recorder = new Recorder();
        recorder.deliverSuccess(httpCode, new ApiHeader[0], body.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.result;
    }

    @Test
    public void statusCodeDecidesBetweenSuccessAndFailure() {
        assertEquals("object 200 {\"a\":1}", deliver(200, "{\"status\":{\"code\":0,\"msg\":\"\"},\"data\":{\"a\":1}}"));
        assertEquals("object 2 null", deliver(200, "{\"status\":{\"code\":2,\"msg\":\"token\"}}"));
        assertEquals("failure 200 wrong code", deliver(200, "{\"status\":{\"code\":5,\"msg\":\"wrong code\"}}"));
    }

    @Test
    public void bodiesWithoutStatusOrContentFail() {
        // A body with no status fails, and its whole text becomes the failure message.
        assertEquals("failure 200 {\"data\":{}}", deliver(200, "{\"data\":{}}"));
        assertEquals("failure 204 ", deliver(204, ""));
        assertEquals("failure 200 not json", deliver(200, "not json"));
    }

    @Test
    public void topLevelArrayGoesToArrayCallback() {
        assertEquals("array 200 2", deliver(200, "[1,2]"));
    }
}
