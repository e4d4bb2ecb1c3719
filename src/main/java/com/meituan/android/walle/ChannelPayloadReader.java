/*
 * Reads a flat JSON object stored in the APK under a fixed block id, decodes it as UTF-8 and turns
 * it into string pairs; readChannelInfo then splits the channel entry from the rest. Every failure
 * along this chain surfaces as null rather than as an exception.
 */
package com.meituan.android.walle;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelPayloadReader {

    public static ChannelInfo readChannelInfo(File apkFile) {
        Map<String, String> map = readPayloadMap(apkFile);
        if (map == null) {
            return null;
        }

        // Removing after reading keeps channel out of the extras: for {"channel":"a","k":"v"} this
        // gives channel a and extras {k=v}.
        String channel = map.get("channel");
        map.remove("channel");
        return new ChannelInfo(channel, map);
    }

    public static Map<String, String> readPayloadMap(File apkFile) {
        try {
            String fileContent = readFileAsString(apkFile);
            if (fileContent == null) {
                return null;
            }
            JSONObject origin = new JSONObject(fileContent);
            Iterator keys = origin.keys();

            Map<String, String> retMap = new HashMap<>();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                String value = origin.getString(key);
                retMap.put(key, value);
            }
            return retMap;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String readFileAsString(File file) {
        // 1903654775 is the id of the payload block inside the APK signing block
        byte[] bytes = ApkBytesReader.readBytes(file, 1903654775);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
