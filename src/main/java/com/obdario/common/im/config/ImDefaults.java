package com.obdario.common.im.config;

import com.tencent.TIMConversationType;
import com.tencent.TIMFriendAllowType;

/**
 * IM相关默认参数配置等
 */
public class ImDefaults {

    /**
     * 会话类型：默认 C2C
     */
    public static TIMConversationType conversationType = TIMConversationType.C2C;

    /**
     * 好友验证方式
     */
    public static TIMFriendAllowType friendAllowType = TIMFriendAllowType.TIM_FRIEND_ALLOW_ANY;
}
