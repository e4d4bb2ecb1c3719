/* Stand-in for the Tencent IM SDK (not served by any registry): an offline push notification. */
package com.tencent;

public class TIMOfflinePushNotification {
    private final String senderIdentifier;
    private final String senderNickName;
    private final String content;
    private String title = "";

    public TIMOfflinePushNotification(String senderIdentifier, String senderNickName, String content) {
        this.senderIdentifier = senderIdentifier;
        this.senderNickName = senderNickName;
        this.content = content;
    }

    public TIMGroupReceiveMessageOpt getGroupReceiveMsgOpt() {
        // Always ReceiveAndNotify in this stub, unlike the SDK, which reports the group's own
        // receive option.
        return TIMGroupReceiveMessageOpt.ReceiveAndNotify;
    }

    public String getSenderIdentifier() {
        return senderIdentifier;
    }

    public String getSenderNickName() {
        return senderNickName;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
