/* Stand-in for the Tencent IM SDK (not served by any registry): conversation kinds. */
package com.tencent;

public enum TIMConversationType {
    Invalid, C2C, Group, System
}
