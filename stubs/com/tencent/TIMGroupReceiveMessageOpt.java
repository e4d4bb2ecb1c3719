/* Stand-in for the Tencent IM SDK (not served by any registry): how a message is received. */
package com.tencent;

public enum TIMGroupReceiveMessageOpt {
    ReceiveAndNotify, NotReceive, ReceiveNotNotify
}
