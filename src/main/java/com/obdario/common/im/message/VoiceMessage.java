/*
 * Wraps a voice message, either received or built from a recorded file and its duration, and
 * fetches its audio into a temp file. downloadAudio asks the first element for the sound bytes,
 * writes them out and hands the path to AudioSavedCallback. It then marks the message played
 * through the custom int, which getSendState reports as 14.
 */
package com.obdario.common.im.message;

import android.content.Context;

import com.obdario.common.heartbeat.FileUtil;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;
import com.tencent.TIMSoundElem;
import com.tencent.TIMValueCallBack;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 语音消息
 *
 */
public class VoiceMessage extends AbstractMessage {


    public VoiceMessage(TIMMessage message) {
        this.message = message;
    }

    public VoiceMessage(long duration, String path) {
        message = new TIMMessage();
        TIMSoundElem e = new TIMSoundElem();
        e.setPath(path);
        e.setDuration(duration);
        message.addElement(e);
    }

    public interface AudioSavedCallback {
        /**
         * 回调音频保存的地址
         * @param path 音频文件的绝对路径
         */
        void onAudioSaved(String path);
    }

    @Override
    public String getSummary() {
        String summary = getRevokeNotice();
        if (summary != null) return summary;
        summary = "[语音]";
        return summary;
    }

    public void downloadAudio(final Context context, final AudioSavedCallback callback){
        // Without a context nothing happens and the callback is not called.
        if (context == null) return;

        TIMSoundElem e = (TIMSoundElem) message.getElement(0);
        e.getSound(new TIMValueCallBack<byte[]>(){

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onSuccess(byte[] bytes) {
                saveAudio(bytes);
            }

            public void saveAudio(byte[] data) {
                try {
                    File file = FileUtil.createTempFile(context, FileUtil.FileType.AUDIO);
                    FileOutputStream os = new FileOutputStream(file);
                    os.write(data);
                    os.close();
                    // The callback runs before markPlayed. Any exception from creating or writing
                    // the file, or from the callback itself, is only printed and leaves the
                    // message unmarked.
                    callback.onAudioSaved(file.getAbsolutePath());
                    //自身语音已读
                    markPlayed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public int getMessageType() {
        if (isRead()) {
            return 10;
        } else {
            return 9;
        }
    }

    public int getSendState() {
        // Maps SDK status to row codes: Sending 12, SendFail 13, SendSucc 10, or 14 once played.
        // E.g. after downloadAudio a SendSucc message returns 14 instead of 10. Any other status
        // gives 100.
        if (message.status() == TIMMessageStatus.Sending) {
            return 12;
        } else if (message.status() == TIMMessageStatus.SendFail) {
            return 13;
        }else if (message.status() == TIMMessageStatus.SendSucc){
            // 14 表示语音已播放
            if (message.getCustomInt() == 14) {
                return 14;
            }else {
                return 10;
            }
        }

        return 100;
    }

    public boolean isSendSucceeded(){
        return message.status() == TIMMessageStatus.SendSucc;
    }

    public void markPlayed(){
        // Sets the custom int on the wrapped message; 14 is the value getSendState checks for.
        message.setCustomInt(14);
    }

}
