package com.obdario.common.im.message;

/**
 * 通话记录消息
 *
 */
public class CallMessage extends AbstractMessage {

    @Override
    public int getMessageType() {
        // View type 8 is for self-sent messages and 7 for received ones.
        if (isRead()) {
            return 8;
        } else {
            return 7;
        }
    }
}
