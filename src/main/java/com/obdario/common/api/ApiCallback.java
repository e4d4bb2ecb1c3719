/*
 * Interprets a decoded success body as JSON and routes it. onSuccessText rejects a 204, parses the
 * text with parseJson and, for an object, reads status.code: 0 and 2 go to onSuccess, and other
 * codes go to the String onFailure with the server's msg. A top-level array goes to
 * onSuccessArray; any other text, or an object without a status, fails with the raw body.
 */
package com.obdario.common.api;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Success text must be JSON. An object must carry a "status" object whose code decides between
 * onSuccess and onFailure.
 */
public abstract class ApiCallback extends BaseApiHandler {

    @Override
    public final void onSuccessText(int statusCode, ApiHeader[] headers, String responseBody) {
        // A 204 fails even though it is 2xx, as there is no JSON to parse.
        if (statusCode != 204) {
            try {
                Object jsonResponse = parseJson(responseBody);
                if (jsonResponse != null) {
                    if (jsonResponse instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonResponse;
                        JSONObject statusObject = jsonObject.optJSONObject("status");
                        if (statusObject != null) {
                            // optInt gives 0 when code is missing or not a number, so
                            // {"status":{}} counts as success.
                            int statusCodeTip = statusObject.optInt("code");
                            switch (statusCodeTip) {
                                case 0:
                                    onSuccess(statusCode, headers, (JSONObject) jsonResponse);
                                    break;
                                case 2:
                                    // onSuccess receives 2 here, not the HTTP status, which
                                    // lets a handler tell this case apart.
                                    onSuccess(statusCodeTip, headers, (JSONObject) jsonResponse);
                                    break;
                                default:
                                    // E.g. {"status":{"code":5,"msg":"x"}} with HTTP 200 calls
                                    // onFailure(200, headers, "x", ...); a missing msg gives an
                                    // empty string.
                                    onFailure(statusCode, headers, statusObject.optString("msg"), new RuntimeException("Parse json failed"));
                            }
                        } else {
                            // The byte[] onFailure is the final override in BaseApiHandler. It
                            // decodes again and calls the String onFailure directly on this thread.
                            onFailure(statusCode, headers, responseBody.getBytes(), new RuntimeException("Parse json failed"));
                        }
                    } else if (jsonResponse instanceof JSONArray) {
                        onSuccessArray(statusCode, headers, (JSONArray) jsonResponse);
                    } else {
                        onFailure(statusCode, headers, responseBody.getBytes(), new RuntimeException("Parse json failed"));
                    }
                } else {
                    onFailure(statusCode, headers, responseBody.getBytes(), new RuntimeException("Parse json failed"));
                }
            } catch (JSONException e) {
                onFailure(statusCode, headers, responseBody.getBytes(), e);
            }
        } else {
            onFailure(statusCode, headers, responseBody.getBytes(), new RuntimeException("Response has no content"));
        }
    }

    private Object parseJson(String responseBody) throws JSONException {
        // Returns null for empty text, for text not starting with a brace or bracket such as "42",
        // and for unparsable JSON, whose exception is swallowed.
        if (TextUtils.isEmpty(responseBody)) {
            return null;
        }
        // Trimming first lets "  [1,2]" pass the prefix check below as an array.
        responseBody = responseBody.trim();
        if (responseBody.startsWith("\ufeff")) {
            responseBody = responseBody.substring(1);
        }
        if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
            try {
                return new JSONTokener(responseBody).nextValue();
            } catch (Exception ex) {
                // ignored
            }
        }
        return null;
    }

    /**
     * Receives either the server's msg or the full raw body, depending on which check failed.
     */
    @Override
    public abstract void onFailure(int statusCode, ApiHeader[] headers, String responseBody, Throwable throwable);


    /**
     * statusCode is the HTTP code for status code 0, and the value 2 for status code 2.
     */
    public abstract void onSuccess(int statusCode, ApiHeader[] headers, JSONObject jsonResponse);


    public abstract void onSuccessArray(int statusCode, ApiHeader[] headers, JSONArray jsonResponse);
}
