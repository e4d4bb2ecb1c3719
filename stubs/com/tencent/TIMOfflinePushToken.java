/* Stand-in for the Tencent IM SDK (not served by any registry): a push vendor's token for offline push. */
package com.tencent;

public class TIMOfflinePushToken {
    private String token;
    private long bussid;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getBussid() {
        return bussid;
    }

    public void setBussid(long bussid) {
        this.bussid = bussid;
    }
}
