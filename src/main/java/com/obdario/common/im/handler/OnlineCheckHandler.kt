/*
 * Answers online checks. When a request-type socket message arrives, it reuses the request's
 * control data, switches the control type to the reply code and the socket type to replyType, and
 * sends the result back to the sender. The companion HeartbeatSender creates those requests,
 * stamping the send time so the reply can be timed.
 */
package com.obdario.common.im.handler

import android.util.Log
import com.obdario.common.im.IMHelper
import com.obdario.common.im.message.AbstractMessage
import com.obdario.common.im.message.ControlMessage
import com.obdario.common.im.message.SocketMessage
import com.obdario.common.model.ChatMessage
import com.tencent.TIMCustomElem
import com.tencent.TIMMessage

class OnlineCheckHandler : MessageHandler() {
    override fun acceptsSubType(type: Int): Boolean {
        return type == requestType
    }

    /**
     * The element is parsed again here because the dispatcher passes only the raw TIMMessage.
     */
    override fun handle(message: TIMMessage): Boolean {
        val sender = message.getSender()
        val timestamp = message.timestamp()
        val element = message.getElement(0)
        val custom = element as TIMCustomElem
        val strData = String(custom.getData())
        val socketMessage = SocketMessage(strData)
        val controlMessageData = socketMessage.data
        val controlMessage = ControlMessage(controlMessageData)
        controlMessage.type = ControlMessage.CODES.replyCode()
        socketMessage.data = controlMessage.toJson()
        // Setting replyType makes the requester's dispatcher route this message to
        // OnlineReplyHandler.
        socketMessage.type = replyType
        val newMessage = TIMMessage()
        val msgElem = TIMCustomElem()
        msgElem.setData(socketMessage.toBytes())
        newMessage.addElement(msgElem)
        Log.i("ONLINE_CHECK", "Get online to check from $sender message,and reply")
        // Always returns true, so no later handler, including the notification one, sees a check
        // request.
        IMHelper.getInstance().sendMessage(sender, newMessage, OnlineCheckCallback())
        return true
    }

    /**
     * Send results are ignored; both callbacks are empty.
     */
    internal class OnlineCheckCallback : AbstractMessage.MessageCallback {
        override fun onSuccess(message: ChatMessage?) {

        }

        override fun onError(errorCode: Int, errorMsg: String?) {

        }
    }

    companion object HeartbeatSender {
        /**
         * sendTime is taken in milliseconds for the reply side to subtract from its own clock. The
         * nonce is this ControlMessage's hash code.
         */
        fun sendHeartbeat(identity: String) {
            val controlMessage = ControlMessage()
            controlMessage.sendTime = System.currentTimeMillis()
            controlMessage.type = ControlMessage.CODES.requestCode()
            controlMessage.nonce = controlMessage.hashCode()
            val socketMessage = SocketMessage()
            socketMessage.type = MessageHandler.requestType
            socketMessage.data = controlMessage.toJson()
            val message = TIMMessage()
            val msgElem = TIMCustomElem()
            msgElem.setData(socketMessage.toBytes())
            message.addElement(msgElem)
            Log.i("ONLINE_CHECK", "Send $identity heartbeat check online")
            IMHelper.getInstance().sendMessage(identity, message, HeartbeatCallback())

        }

        internal class HeartbeatCallback : AbstractMessage.MessageCallback {
            override fun onSuccess(message: ChatMessage?) {

            }

            override fun onError(errorCode: Int, errorMsg: String?) {

            }
        }
    }

}
