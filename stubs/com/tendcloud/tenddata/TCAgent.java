/* Stand-in for the TalkingData analytics SDK (not served by any registry): events go to the log. */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {
    public static boolean LOG_ON = true;
    private static String channel = "";

    public static void init(Context context, String appId, String channelId) {
        channel = channelId;
    }

    /**
     * No effect here, unlike TalkingData.
     */
    public static void setReportUncaughtExceptions(boolean report) {
    }

    public static void onEvent(Context context, String eventId) {
        Log.i("TCAgent", channel + " event: " + eventId);
    }
}
