/* Stand-in for the Tencent IM SDK (not served by any registry): a voice element; sending it reads its file. */
package com.tencent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TIMSoundElem extends TIMElem {
    private String path = "";
    private long duration;
    private byte[] data;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Answers only bytes already held in memory, unlike the SDK, which downloads the sound.
     */
    public void getSound(final TIMValueCallBack<byte[]> cb) {
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    cb.onError(6004, "no sound data");
                } else {
                    cb.onSuccess(data);
                }
            }
        });
    }

    byte[] data() {
        return data;
    }

    static TIMSoundElem received(byte[] data, long duration) {
        TIMSoundElem elem = new TIMSoundElem();
        elem.data = data;
        elem.duration = duration;
        return elem;
    }

    void upload() {
        if (data != null || path == null || path.isEmpty()) {
            return;
        }
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            data = null;
        }
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Sound;
    }
}
