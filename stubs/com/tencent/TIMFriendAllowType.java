/* Stand-in for the Tencent IM SDK (not served by any registry): who may add a user as friend. */
package com.tencent;

public enum TIMFriendAllowType {
    TIM_FRIEND_ALLOW_ANY, TIM_FRIEND_DENY_ANY, TIM_FRIEND_NEED_CONFIRM
}
