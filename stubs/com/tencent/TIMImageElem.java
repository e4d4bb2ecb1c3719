/* Stand-in for the Tencent IM SDK (not served by any registry): an image element; sending it turns its file into the sized images. */
package com.tencent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

public class TIMImageElem extends TIMElem {
    private String path = "";
    private int level;
    private final ArrayList<TIMImage> imageList = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** 0 sends the original, 1 a compressed copy; the stand-in keeps the original either way. */
    public void setLevel(int level) {
        this.level = level;
    }

    public ArrayList<TIMImage> getImageList() {
        return imageList;
    }

    static TIMImageElem received(String uuid, byte[] bytes) {
        TIMImageElem elem = new TIMImageElem();
        elem.fill(uuid, bytes);
        return elem;
    }

    /** The sizes of one image; the stand-in keeps the original bytes in each. */
    private void fill(String uuid, byte[] bytes) {
        for (TIMImageType type : TIMImageType.values()) {
            imageList.add(new TIMImage(type, uuid, bytes));
        }
    }

    void upload() {
        if (!imageList.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return;
        }
        fill(UUID.randomUUID().toString(), bytes);
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
