/* Stand-in for the Tencent IM SDK (not served by any registry): the history with one peer on this device, oldest message first; sending goes through the relay. */
package com.tencent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    /**
     * The history lives only in this list and lasts as long as this object, while the Tencent SDK
     * keeps local messages in storage across restarts.
     */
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
        send(msg, false, cb);
    }

    /** Sends the message only to a peer that is online now; it is not kept. */
    public void sendOnlineMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        send(msg, true, cb);
    }

    private void send(final TIMMessage msg, final boolean online, final TIMValueCallBack<TIMMessage> cb) {
        final TIMManager manager = TIMManager.getInstance();
        manager.background(new Runnable() {
            @Override
            public void run() {
                int code;
                String desc;
                try {
                    msg.prepareSend(manager.getLoginUser());
                    JSONObject answer = manager.relay("im/send", "to", peer, "online", String.valueOf(online),
                            "msg", TIMRelay.toJson(msg).toString());
                    code = TIMRelay.code(answer);
                    desc = TIMRelay.message(answer);
                } catch (Exception e) {
                    code = 6200;
                    desc = String.valueOf(e.getMessage());
                }
                if (code == 0) {
                    msg.setStatus(TIMMessageStatus.SendSucc);
                    if (!online) {
                        synchronized (messages) {
                            messages.add(msg);
                        }
                        msg.conversation = TIMConversation.this;
                    }
                } else {
                    msg.setStatus(TIMMessageStatus.SendFail);
                }
                manager.done(cb, code, desc, msg);
            }
        });
    }

    /** Up to count messages older than lastMsg (the newest when null), newest first. */
    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> cb) {
        // This reads only the history on this device; the Tencent SDK's getMessage also fetches
        // roaming messages from its server.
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
        msg.conversation = this;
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

    void forget(TIMMessage msg) {
        synchronized (messages) {
            messages.remove(msg);
        }
    }
}
