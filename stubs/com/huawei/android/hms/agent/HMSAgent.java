/* Stand-in for Huawei's HMSAgent kit (not served by any registry): push registration. There is no
 * HMS core on this machine, so no token ever arrives; the callback is kept for the receiver. */
package com.huawei.android.hms.agent;

import android.content.Context;

public class HMSAgent {

    public interface HwPushCallback extends HuaweiPushRevicer.IPushCallback {
    }

    public static void registerHuaweiPush(Context context, HwPushCallback callback) {
        HuaweiPushRevicer.registerPushCallback(callback);
    }
}
