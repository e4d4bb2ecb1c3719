/* Stand-in for the Meizu push SDK (not served by any registry): a status report. */
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
    public String message;
}
