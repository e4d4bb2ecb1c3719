/*
 * Wraps one IM SDK TIMMessage in the ChatMessage shape used by the chat screen. Each subclass sets
 * the message field in its constructor and supplies getMessageType, and most override getSummary.
 * The base reads timestamp, read state and sender straight from the wrapped message. It also
 * builds the revoke texts that subclasses check before their own summary. The three nested
 * interfaces carry results back from message operations and file downloads.
 */
package com.obdario.common.im.message;

import android.text.TextUtils;

import com.obdario.common.model.ChatMessage;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageStatus;

import java.util.ArrayList;

/**
 * 消息基类，描述自己与对方发送的一条消息，用于聊天界面显示
 *
 */
public abstract class AbstractMessage implements ChatMessage {
    protected final String logTag = "Message";

    /**
     * Set by the subclass constructors; every accessor below reads it without a null check, so it
     * must be assigned before use.
     */
    TIMMessage message;

    public TIMMessage getMessage() {
        return message;
    }

    @Override
    public long getTimestamp() {
        return message.timestamp();
    }

    @Override
    public boolean isRead() {
        // True exactly when this account sent the message; subclasses use it to choose between
        // their two type codes.
        return message.isSelf();
    }

    public String getSummary() {
        // 撤回提示
        if (message.status() == TIMMessageStatus.HasRevoked) {
            // Kept as the name only when the sender has no profile nickname; for own messages the
            // notice text stays fixed and the name is not used.
            String name = getSenderName();
            String notice = "你的一条消息被撤回了";
            if (!message.isSelf()) {
                if (message.getSenderProfile() != null && !TextUtils.isEmpty(message.getSenderProfile().getNickName())) {
                    name = message.getSenderProfile().getNickName();
                }
                notice = String.format("'%1$s'的一条消息被撤回了", name);
            }
            return notice;
        }
        return "";
    }

    // 撤回提示
    String getRevokeNotice() {
        // Returns null when the message is not revoked, which is the signal for subclasses to fall
        // through to their own summary. Unlike getSummary, it names the sender by id, not by
        // nickname.
        if (message.status() == TIMMessageStatus.HasRevoked) {
            String name = message.getSender();
            String notice;
            if (message.isSelf()) {
                notice = "你撤回了一条消息";
            } else {
                notice = String.format("'%1$s'撤回了一条消息", name);
            }
            return notice;
        }
        return null;
    }

    public String getSenderName() {
        // A null sender id becomes an empty string, so callers can format it without checks.
        if (message.getSender() == null) return "";
        return message.getSender();
    }

    public interface MessageCallback {

        void onSuccess(ChatMessage message);

        void onError(int code, String desc);
    }

    public interface MessageListCallback {

        void onSuccess(ArrayList<ChatMessage> messageList);

        void onError(int code, String desc);
    }

    public interface FileCallback {
        //true-文件已缓存 false-文件是下载后得到的
        void onResult(boolean isFileChached);

        void onError(int code, String msg);

    }

}
