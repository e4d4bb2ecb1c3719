/*
 * Wraps a file message; it shows the revoke notice when revoked and a fixed file label otherwise,
 * and always reports type 0.
 */
package com.obdario.common.im.message;

import com.tencent.TIMMessage;

/**
 * 文件消息
 *
 */
public class FileMessage extends AbstractMessage {


    public FileMessage(TIMMessage message) {
        this.message = message;
    }


    @Override
    public String getSummary() {
        String revokeNotice = getRevokeNotice();
        if (revokeNotice != null) return revokeNotice;
        return  "[文件]";
    }

    @Override
    public int getMessageType() {
        return 0;
    }
}
