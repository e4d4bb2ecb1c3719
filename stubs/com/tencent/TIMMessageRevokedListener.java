/* Stand-in for the Tencent IM SDK (not served by any registry): revoked message listener. */
package com.tencent;

public interface TIMMessageRevokedListener {
    void onMessageRevoked(TIMMessageLocator locator);
}
