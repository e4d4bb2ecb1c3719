/*
 * Decodes the byte bodies from ResponseCallback as UTF-8 and forwards them, on the same thread, to
 * the two text callbacks that subclasses implement; both byte callbacks are final.
 */
package com.obdario.common.api;

public abstract class BaseApiHandler extends ResponseCallback {

    @Override
    public final void onSuccess(int statusCode, ApiHeader[] headers, byte[] responseBody) {
        onSuccessText(statusCode, headers, decode(responseBody, "UTF-8"));
    }

    @Override
    public final void onFailure(int statusCode, ApiHeader[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, decode(responseBody, "UTF-8"), error);
    }

    /**
     * Strips a leading byte-order mark; if decoding throws, as for a null array, it returns an
     * empty string, so the text is never null.
     */
    public static String decode(byte[] bytes, String charset) {
        try {
            String json = new String(bytes, charset);
            if (json.startsWith("\ufeff")) {
                json = json.substring(1);
            }
            return json;
        } catch (Throwable ex) {
        }
        return "";
    }

    public abstract void onSuccessText(int statusCode, ApiHeader[] headers, String responseBody);

    public abstract void onFailure(int statusCode, ApiHeader[] headers, String responseBody, Throwable error);
}
