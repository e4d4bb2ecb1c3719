/*
 * Base class for custom message handlers. acceptsSubType filters on the socket message type, and
 * handle returns true when the message is consumed. The companion fixes request type 100 and reply
 * type 101.
 */
package com.obdario.common.im.handler

import com.tencent.TIMMessage

abstract class MessageHandler {

    abstract fun acceptsSubType(type: Int): Boolean

    abstract fun handle(message: TIMMessage): Boolean

    companion object {

        private val REQUEST_TYPE = 100
        private val REPLY_TYPE = 101

        val requestType: Int
            get() = REQUEST_TYPE

        val replyType: Int
            get() = REPLY_TYPE
    }
}
