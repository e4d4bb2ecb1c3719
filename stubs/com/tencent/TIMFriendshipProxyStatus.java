/* Stand-in for the Tencent IM SDK (not served by any registry): friendship cache state. */
package com.tencent;

public enum TIMFriendshipProxyStatus {
    TIM_FRIENDSHIP_STATUS_NONE, TIM_FRIENDSHIP_STATUS_SYNCING, TIM_FRIENDSHIP_STATUS_SYNCED, TIM_FRIENDSHIP_STATUS_FAILED
}
