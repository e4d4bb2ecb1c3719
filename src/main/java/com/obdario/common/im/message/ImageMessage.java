/*
 * Wraps an image message, either received or built from a local path for sending, and resolves its
 * original-size image to a local file. Both lookup helpers and download scan the first element's
 * image list for the Original entry. download fills the public file field and reports through
 * FileCallback whether the image was found locally or fetched. progress and loadState are public
 * fields with no logic in this class.
 */
package com.obdario.common.im.message;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obdario.common.heartbeat.FileUtil;
import com.tencent.TIMImage;
import com.tencent.TIMImageElem;
import com.tencent.TIMImageType;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片消息
 *
 */
public class ImageMessage extends AbstractMessage {

    /**
     * 原始图片的本地文件
     */
    public File file;

    /**
     * Starts at 0; nothing in this class updates it.
     */
    public int progress = 0;

    /**
     * State of the picture's row: 10 shown, 11 loading, 13 failed to send (retry).
     */
    public int loadState = 10;

    public ImageMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * Builds an outgoing message with a single image element at the given path.
     */
    public ImageMessage(String file, boolean original) {
        message = new TIMMessage();
        TIMImageElem e = new TIMImageElem();
        e.setPath(file);
        //setLevel影响上传图片的画质
        e.setLevel(original ? 0 : 1);
        message.addElement(e);
    }

    public ImageMessage(String file) {
        this(file, false);
    }

    public String getLocalPath(Context context) {
        if (message != null) {
            // Assumes the first element is an image element. Returns the FileUtil path for
            // <uuid>.jpg when an Original entry exists, else null, and does not check that the
            // file exists.
            TIMImageElem e = (TIMImageElem) message.getElement(0);
            ArrayList<TIMImage> list = e.getImageList();
            for (int i = 0; i < list.size(); ++i) {
                TIMImage image = list.get(i);
                if (image.getType() == TIMImageType.Original) {
                    return FileUtil.getFilePath(context, image.getUuid() + ".jpg");
                }
            }
        }
        return null;
    }

    /**
     * 获取原始图片
     *
     * @return 原始图片对象
     */
    public TIMImage getOriginalImage() {
        // Same scan as getLocalPath, but returns the TIMImage itself so callers can read its uuid
        // or fetch its data.
        if (message != null) {
            TIMImageElem e = (TIMImageElem) message.getElement(0);
            ArrayList<TIMImage> list = e.getImageList();
            for (int i = 0; i < list.size(); ++i) {
                TIMImage image = list.get(i);
                if (image.getType() == TIMImageType.Original) {
                    return image;
                }
            }
        }
        return null;
    }

    @Override
    public int getMessageType() {
        if (isRead()) {
            return 4;
        } else {
            return 3;
        }
    }

    @Override
    public String getSummary() {
        String revokeNotice = getRevokeNotice();
        if (revokeNotice != null) return revokeNotice;
        // Images have no text summary, so the empty string is returned unless the message was
        // revoked.
        return  "";
    }

    /**
     * 下载原始图片
     *
     * @param context 上下文:用于管理图片保存到外部存储的目录
     * @param callback 数据下载回调
     */
    public void download(final Context context, final FileCallback callback) {
        // Without a context nothing is checked and the callback is never called.
        if (context == null) return;
        // 如果已下载，直接通知
        if (file != null && file.exists()) {
            callback.onResult(true);
            return;
        }

        //获取cash file
        final String cacheFile = message.getCustomStr();
        // A cached path in the custom string reports success, and nothing more is looked up.
        if (!TextUtils.isEmpty(cacheFile)) {
            // The custom string is taken as a path without checking that the file exists.
            file = new File(cacheFile);
            callback.onResult(true);
            return;
        }

        //开始注意原图下载
        TIMImageElem e = (TIMImageElem) message.getElement(0);
        ArrayList<TIMImage> list = e.getImageList();
        // Only the Original entry is fetched; every other entry in the list is skipped.
        for (int i = 0; i < list.size(); ++i) {
            final TIMImage image = list.get(i);
            if (image.getType() == TIMImageType.Original) {
                final String fileName = image.getUuid() + ".jpg";
                // Looks in the external Downloads directory first, so an image saved earlier is
                // reused without a network call.
                File saveFile = FileUtil.findExternalFile(context, fileName, Environment.DIRECTORY_DOWNLOADS);
                if (saveFile != null && saveFile.exists()) {
                    file = saveFile;
                    callback.onResult(true);
                    return;
                }
                //目录下没有此图，重新从服务器下载
                image.getImage(new TIMValueCallBack<byte[]>() {
                    @Override
                    public void onSuccess(byte[] data) {
                        saveDownloadedImage(data);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        // Download failures are logged and handed to the callback.
                        Log.e("ImageMessage", "getFile failed. code: " + code + " errmsg: " + desc);
                        if (callback != null) callback.onError(code, desc);
                    }

                    public void saveDownloadedImage(byte[] data) {
                        // With a null callback the downloaded bytes are not saved and file is left
                        // unchanged.
                        if (callback != null) {
                            // The file may have appeared in Downloads since the earlier check, so
                            // it is checked again and the bytes are dropped if it is there. Both
                            // outcomes report false because the data came from the server.
                            if (FileUtil.isFileExists(context, fileName, Environment.DIRECTORY_DOWNLOADS)) {
                                //如果已经存在，直接返回地址
                                file = new File(FileUtil.getFilePath(context, fileName));
                                callback.onResult(false);
                            } else {
                                // A null result from FileUtil.saveFile means the write failed,
                                // which is reported as error 403 with "save_fail".
                                file = FileUtil.saveFile(context, data, fileName, Environment.DIRECTORY_DOWNLOADS);
                                if (file != null) {
                                    callback.onResult(false);
                                } else {
                                    callback.onError(403, "save_fail");
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads only the image bounds: inJustDecodeBounds makes decodeFile fill outWidth, outHeight
     * and outMimeType without allocating a bitmap. A null or empty path, or any exception, gives
     * null. A file that cannot be decoded still returns options, with outWidth and outHeight left
     * at -1.
     */
    public static BitmapFactory.Options readImageOptions(String path){
        if (TextUtils.isEmpty(path)){
            return null;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            return options;
        }catch (Exception e){
            return null;
        }
    }

}
