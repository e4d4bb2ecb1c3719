/* Stand-in for the Meizu push SDK (not served by any registry): a notification message. */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
