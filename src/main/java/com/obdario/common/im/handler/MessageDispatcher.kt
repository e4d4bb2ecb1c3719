/*
 * Routes incoming custom IM messages to the first registered handler that accepts their socket
 * subtype and reports the message handled. registerHandlers must run before dispatching, and its
 * order matters: UnknownSenderHandler accepts every type, so it only sees messages the two
 * online-check handlers left unhandled.
 */
package com.obdario.common.im.handler

import com.obdario.common.im.message.SocketMessage
import com.tencent.TIMCustomElem
import com.tencent.TIMElemType
import com.tencent.TIMMessage
import org.json.JSONException

object MessageDispatcher {
    private var handlers = ArrayList<MessageHandler>()

    /**
     * Each call appends another set of handlers, so calling it twice makes the same handlers run
     * twice.
     */
    fun registerHandlers() {
        handlers.add(OnlineCheckHandler())
        handlers.add(OnlineReplyHandler())
        handlers.add(UnknownSenderHandler())
    }

    fun dispatchMessage(message: TIMMessage): Boolean {
        // Only the first element decides routing; a non-custom first element means the message is
        // not dispatched.
        val elem = message.getElement(0)

        if (elem.getType() !== TIMElemType.Custom) {
            return false
        }

        val timCustomElem = elem as TIMCustomElem
        val strData = String(timCustomElem.getData())
        // Custom data that is not a JSON object, such as a user action's empty data, carries no
        // socket message.
        val socketMessage = try { SocketMessage(strData) } catch (e: JSONException) { return false }

        // Returning false from handle lets later handlers try; the first true stops the loop.
        for (handler in handlers) {
            if (handler.acceptsSubType(socketMessage.type)
                    && handler.handle(message)) {
                return true
            }
        }
        return false
    }
}
