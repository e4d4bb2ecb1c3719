/* Stand-in for the Meizu push SDK (not served by any registry): a status report. */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private String pushId;
    private int expireTime;

    public String getPushId() {
        return pushId;
    }

    public int getExpireTime() {
        return expireTime;
    }
}
