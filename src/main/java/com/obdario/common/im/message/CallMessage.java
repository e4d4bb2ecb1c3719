/*
 * Wraps a call record message; own messages report type 8 and received ones 7, and it uses the
 * base summary and revoke handling.
 */
package com.obdario.common.im.message;

import com.tencent.TIMMessage;

/**
 * 通话记录消息
 *
 */
public class CallMessage extends AbstractMessage {

    public CallMessage(TIMMessage message) {
        this.message = message;
    }

    @Override
    public int getMessageType() {
        if (isRead()) {
            return 8;
        } else {
            return 7;
        }
    }
}
