/* Stand-in for the Tencent IM SDK (not served by any registry): one-way or two-way friend removal. */
package com.tencent;

public enum TIMDelFriendType {
    TIM_FRIEND_DEL_SINGLE, TIM_FRIEND_DEL_BOTH
}
