/* Stand-in for the Tencent IM SDK (not served by any registry): login, conversations and listeners of this device. */
package com.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();

    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final Set<String> friends = new HashSet<>();
    private Context context;
    private String loginUser = "";
    private TIMConnListener connListener;
    private TIMOfflinePushListener offlinePushListener;
    private TIMOfflinePushSettings offlinePushSettings = new TIMOfflinePushSettings();
    private TIMOfflinePushToken offlinePushToken;
    private TIMMessageRevokedListener revokedListener;
    private TIMFriendshipProxyListener friendshipListener;
    private TIMRefreshListener refreshListener;

    public static TIMManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void disableAutoReport() {
    }

    public void setConnectionListener(TIMConnListener listener) {
        connListener = listener;
    }

    public void setOfflinePushListener(TIMOfflinePushListener listener) {
        offlinePushListener = listener;
    }

    public void configOfflinePushSettings(TIMOfflinePushSettings settings) {
        offlinePushSettings = settings;
    }

    public void setOfflinePushToken(TIMOfflinePushToken token, TIMCallBack cb) {
        offlinePushToken = token;
        succeed(cb);
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void setMessageRevokedListener(TIMMessageRevokedListener listener) {
        revokedListener = listener;
    }

    public void enableFriendshipStorage(boolean enable) {
    }

    public void setFriendshipProxyListener(TIMFriendshipProxyListener listener) {
        friendshipListener = listener;
    }

    public void setRefreshListener(TIMRefreshListener listener) {
        refreshListener = listener;
    }

    /** Signs in the user: both the identifier and the signature must be given. */
    public void login(int sdkAppId, TIMUser user, String userSig, final TIMCallBack cb) {
        if (TextUtils.isEmpty(user.getIdentifier()) || TextUtils.isEmpty(userSig)) {
            fail(cb, 6017, "identifier or sig is empty");
            return;
        }
        loginUser = user.getIdentifier();
        post(new Runnable() {
            @Override
            public void run() {
                if (connListener != null) {
                    connListener.onConnected();
                }
                cb.onSuccess();
            }
        });
    }

    public void logout(TIMCallBack cb) {
        loginUser = "";
        succeed(cb);
    }

    public void initStorage(int sdkAppId, TIMUser user, String userSig, TIMCallBack cb) {
        succeed(cb);
    }

    /** The logged-in user's identifier, "" when nobody is logged in. */
    public String getLoginUser() {
        return loginUser;
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + "/" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    public synchronized boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        return conversations.remove(type + "/" + peer) != null;
    }

    synchronized void setFriend(String identifier, boolean friend) {
        if (friend) {
            friends.add(identifier);
        } else {
            friends.remove(identifier);
        }
    }

    /** Runs r on the main thread, where the SDK reports its results. */
    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void succeed(final TIMCallBack cb) {
        post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess();
            }
        });
    }

    private void fail(final TIMCallBack cb, final int code, final String desc) {
        post(new Runnable() {
            @Override
            public void run() {
                cb.onError(code, desc);
            }
        });
    }
}
