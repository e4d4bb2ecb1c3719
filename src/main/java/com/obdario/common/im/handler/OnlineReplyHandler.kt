/*
 * Consumes online-check replies. It logs the round-trip time as the current time minus the control
 * payload's sendTime; a sendTime of 1000 read at 1250 gives 250 ms. It then cancels the sender's
 * pending push in HeartbeatManager and always reports the message handled.
 */
package com.obdario.common.im.handler

import android.util.Log
import com.obdario.common.heartbeat.HeartbeatManager
import com.obdario.common.im.message.ControlMessage
import com.obdario.common.im.message.SocketMessage
import com.tencent.TIMCustomElem
import com.tencent.TIMMessage

class OnlineReplyHandler : MessageHandler() {
    override fun acceptsSubType(type: Int): Boolean {
        return type == replyType
    }

    override fun handle(message: TIMMessage): Boolean {
        val sender = message.getSender()
        val timestamp = message.timestamp()
        val element = message.getElement(0) as TIMCustomElem

        val customString = String(element.getData())
        val socketMessage = SocketMessage(customString)
        val controlMessage = ControlMessage(socketMessage.data)
        Log.i("ONLINE_CHECK", "Received $sender reply online heartbeat, RTT for " + (System.currentTimeMillis() - controlMessage.sendTime))
        // A reply from this sender is what clears its pending push entry in HeartbeatManager.
        HeartbeatManager.cancelPush(sender)
        return true
    }
}
