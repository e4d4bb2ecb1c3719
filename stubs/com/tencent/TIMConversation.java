/* Stand-in for the Tencent IM SDK (not served by any registry): the history with one peer, kept on this device; oldest message first. */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    private final List<TIMMessage> messages = new ArrayList<>();
    private long unread;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    /** Sends the message and keeps it in the history. */
    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        send(msg, true, cb);
    }

    /** Sends the message only to a peer that is online now; it is not kept. */
    public void sendOnlineMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        send(msg, false, cb);
    }

    private void send(final TIMMessage msg, boolean keep, final TIMValueCallBack<TIMMessage> cb) {
        final TIMManager manager = TIMManager.getInstance();
        String me = manager.getLoginUser();
        if (me.isEmpty()) {
            msg.setStatus(TIMMessageStatus.SendFail);
            manager.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(6014, "not logged in");
                }
            });
            return;
        }
        msg.prepareSend(me);
        if (keep) {
            synchronized (messages) {
                messages.add(msg);
            }
        }
        msg.setStatus(TIMMessageStatus.SendSucc);
        manager.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(msg);
            }
        });
    }

    /** Up to count messages older than lastMsg (the newest when null), newest first. */
    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> cb) {
        getLocalMessage(count, lastMsg, cb);
    }

    public void getLocalMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> cb) {
        final List<TIMMessage> page = page(count, lastMsg);
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(page);
            }
        });
    }

    public List<TIMMessage> getLastMsgs(long count) {
        return page((int) count, null);
    }

    public long getUnreadMessageNum() {
        return unread;
    }

    public void setReadMessage() {
        unread = 0;
    }

    void receive(TIMMessage msg) {
        synchronized (messages) {
            messages.add(msg);
        }
        unread++;
    }

    private List<TIMMessage> page(int count, TIMMessage lastMsg) {
        synchronized (messages) {
            int end = messages.size();
            if (lastMsg != null) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getMsgUniqueId() == lastMsg.getMsgUniqueId()) {
                        end = i;
                        break;
                    }
                }
            }
            List<TIMMessage> page = new ArrayList<>();
            for (int i = end - 1; i >= 0 && page.size() < count; i--) {
                page.add(messages.get(i));
            }
            return page;
        }
    }
}
