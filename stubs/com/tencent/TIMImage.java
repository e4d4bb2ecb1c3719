/* Stand-in for the Tencent IM SDK (not served by any registry): one size of a sent image, with its bytes. */
package com.tencent;

public class TIMImage {
    private final TIMImageType type;
    private final String uuid;
    private final byte[] data;

    public TIMImage(TIMImageType type, String uuid, byte[] data) {
        this.type = type;
        this.uuid = uuid;
        this.data = data;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    /** Read from the image's own header; 0 when the bytes are not an image. */
    public long getHeight() {
        return bounds().outHeight;
    }

    public long getWidth() {
        return bounds().outWidth;
    }

    private android.graphics.BitmapFactory.Options bounds() {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options;
    }

    byte[] data() {
        return data;
    }

    public void getImage(final TIMValueCallBack<byte[]> cb) {
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(data);
            }
        });
    }
}
