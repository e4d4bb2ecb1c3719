package com.obdario.common.api;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Success text must be JSON. An object must carry a "status" object whose code decides between
 * onJsonObject and onFailureText.
 */
public abstract class ApiCallback extends BaseApiHandler {

    @Override
    public final void onSuccessText(int statusCode, ApiHeader[] headers, String responseBody) {
        // A 204 is routed to failure even though it is an HTTP success, because there is no body
        // to parse.
        if (statusCode != 204) {
            try {
                Object jsonResponse = parseJson(responseBody);
                if (jsonResponse != null) {
                    if (jsonResponse instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonResponse;
                        JSONObject statusObject = jsonObject.optJSONObject("status");
                        if (statusObject != null) {
                            // optInt gives 0 when "code" is missing or not numeric, so such a
                            // status counts as success.
                            int statusCodeTip = statusObject.optInt("code");
                            switch (statusCodeTip) {
                                case 0:
                                    onJsonObject(statusCode, headers, (JSONObject) jsonResponse);
                                    break;
                                case 2:
                                    // onJsonObject receives 2 here, not the HTTP status, which
                                    // lets a handler tell this case apart.
                                    onJsonObject(statusCodeTip, headers, (JSONObject) jsonResponse);
                                    break;
                                default:
                                    // The status "msg", not the raw body, becomes the failure
                                    // text.
                                    onFailureText(statusCode, headers, statusObject.optString("msg"), new RuntimeException("Parse json failed"));
                            }
                        } else {
                            // onFailure is the final override in BaseApiHandler. It decodes again
                            // and calls onFailureText directly on this thread.
                            onFailure(statusCode, headers, responseBody.getBytes(), new RuntimeException("Parse json failed"));
                        }
                    } else if (jsonResponse instanceof JSONArray) {
                        onJsonArray(statusCode, headers, (JSONArray) jsonResponse);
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

    /**
     * Returns null for empty text, text not starting with "{" or "[", or unparsable JSON. Bare
     * numbers or strings therefore become failures.
     */
    private Object parseJson(String responseBody) throws JSONException {
        if (TextUtils.isEmpty(responseBody)) {
            return null;
        }
        // Trimming runs before the byte order mark is stripped, so whitespace after the mark stays
        // in place.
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

    @Override
    public abstract void onFailureText(int statusCode, ApiHeader[] headers, String responseBody, Throwable throwable);


    public abstract void onJsonObject(int statusCode, ApiHeader[] headers, JSONObject jsonResponse);


    public abstract void onJsonArray(int statusCode, ApiHeader[] headers, JSONArray jsonResponse);
}
