package com.obdario.common.im.message;

import com.tencent.TIMMessage;

public class VideoMessage extends AbstractMessage {


    public VideoMessage(TIMMessage message){
        this.message = message;
    }

    @Override
    public String getSummary() {
        String revokeNotice = getRevokeNotice();
        if (revokeNotice != null) return revokeNotice;
        // A revoke notice takes precedence over the video placeholder.
        return  "[小视频]";
    }

    @Override
    public int getMessageType() {
        return 0;
    }
}
