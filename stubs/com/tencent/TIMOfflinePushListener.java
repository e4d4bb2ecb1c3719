/* Stand-in for the Tencent IM SDK (not served by any registry): offline push notification listener. */
package com.tencent;

public interface TIMOfflinePushListener {
    void handleNotification(TIMOfflinePushNotification notification);
}
