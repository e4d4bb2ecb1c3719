/* Stand-in for the Xiaomi push SDK (not served by any registry): a received notification. */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;

    public String getContent() {
        return content;
    }
}
