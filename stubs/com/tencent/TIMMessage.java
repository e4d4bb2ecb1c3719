/* Stand-in for the Tencent IM SDK (not served by any registry): a message: its elements, sender, time and send state. */
package com.tencent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TIMMessage {
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    private final List<TIMElem> elements = new ArrayList<>();
    private long msgUniqueId = lastId.incrementAndGet();
    private String sender = "";
    private boolean self;
    private long timestamp = System.currentTimeMillis() / 1000;
    private TIMMessageStatus status = TIMMessageStatus.Sending;
    private String customStr = "";
    private int customInt;
    TIMConversation conversation;

    /**
     * Always 0 here; the SDK returns a nonzero code when it cannot add the element.
     */
    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    /** Null past the last element. */
    public TIMElem getElement(int i) {
        return i < elements.size() ? elements.get(i) : null;
    }

    public long getElementCount() {
        return elements.size();
    }

    public String getSender() {
        return sender;
    }

    /** No profiles are cached here, so callers fall back to the sender id. */
    public TIMUserProfile getSenderProfile() {
        return null;
    }

    public boolean isSelf() {
        return self;
    }

    /** Seconds since the epoch. */
    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public long getMsgUniqueId() {
        return msgUniqueId;
    }

    public String getMsgId() {
        return String.valueOf(msgUniqueId);
    }

    /** Takes the message out of its conversation's history. */
    public boolean remove() {
        if (conversation != null) {
            conversation.forget(this);
        }
        return true;
    }

    /** The history lives only in memory here, so this is the same as remove. */
    public boolean DeleteFromStorage() {
        return remove();
    }

    public String getCustomStr() {
        return customStr;
    }

    public int getCustomInt() {
        return customInt;
    }

    public void setCustomInt(int customInt) {
        this.customInt = customInt;
    }

    /** Stamps an outgoing message and uploads its image and sound files. */
    void prepareSend(String sender) {
        this.sender = sender;
        this.self = true;
        this.timestamp = System.currentTimeMillis() / 1000;
        for (TIMElem elem : elements) {
            if (elem instanceof TIMImageElem) {
                ((TIMImageElem) elem).upload();
            } else if (elem instanceof TIMSoundElem) {
                ((TIMSoundElem) elem).upload();
            }
        }
    }

    void setStatus(TIMMessageStatus status) {
        this.status = status;
    }

    /** Marks a message the relay brought in from another user. */
    void received(String sender, long timestamp, long msgUniqueId) {
        this.sender = sender;
        this.self = false;
        this.timestamp = timestamp;
        this.msgUniqueId = msgUniqueId;
        this.status = TIMMessageStatus.SendSucc;
    }
}
