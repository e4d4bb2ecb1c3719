/*
 * Wraps an ArrayList of ChatMessage, or starts one from a single message.
 */
package com.obdario.common.model

class ChatMessageList(messages: ArrayList<ChatMessage>) {
    public val messages: ArrayList<ChatMessage> = messages

    constructor(msg: ChatMessage) : this(ArrayList()) {
        messages.add(msg)
    }
}
