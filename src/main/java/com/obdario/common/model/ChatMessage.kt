package com.obdario.common.model

/**
 * Implementations provide the time, read state and type of a message.
 */
interface ChatMessage {
    /**
     * 获取消息时间戳
     */
    fun getTimestamp(): Long

    /**
     * 获取消息的阅读状态
     * @return true，如果已阅读
     */
    fun isRead(): Boolean

    /**
     * 获取消息类型
     */
    fun getMessageType(): Int
}
