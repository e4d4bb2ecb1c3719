/* Stand-in for the Tencent IM SDK (not served by any registry): login, the conversations of this device, listeners, and the poll of the relay for new messages. */
package com.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private static final long POLL_MILLIS = 300;

    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newCachedThreadPool();
    private volatile String loginUser = "";
    private volatile String loginSig = "";
    private volatile Thread poller;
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

    /**
     * Does nothing in this stub, unlike the SDK, whose init prepares it before the other calls.
     */
    public void init(Context context) {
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
        done(cb, 0, "");
    }

    public void addMessageListener(TIMMessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void setMessageRevokedListener(TIMMessageRevokedListener listener) {
        revokedListener = listener;
    }

    /**
     * Ignored in this stub, unlike the SDK, where it turns the local friendship cache on or off.
     */
    public void enableFriendshipStorage(boolean enable) {
    }

    public void setFriendshipProxyListener(TIMFriendshipProxyListener listener) {
        friendshipListener = listener;
    }

    public void setRefreshListener(TIMRefreshListener listener) {
        refreshListener = listener;
    }

    /** Signs in with the identifier and signature the server issued, then polls for messages. */
    public void login(int sdkAppId, final TIMUser user, final String userSig, final TIMCallBack cb) {
        // The sdkAppId argument is ignored in this stub, unlike the SDK, which logs in to that
        // app.
        if (TextUtils.isEmpty(user.getIdentifier()) || TextUtils.isEmpty(userSig)) {
            done(cb, 6017, "identifier or sig is empty");
            return;
        }
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = TIMRelay.post("im/login", "identify", user.getIdentifier(), "sig", userSig);
                    if (TIMRelay.code(answer) != 0) {
                        done(cb, TIMRelay.code(answer), TIMRelay.message(answer));
                        return;
                    }
                } catch (Exception e) {
                    done(cb, 6200, "network unavailable: " + e.getMessage());
                    return;
                }
                loginUser = user.getIdentifier();
                loginSig = userSig;
                startPolling();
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
        });
    }

    public void logout(TIMCallBack cb) {
        loginUser = "";
        loginSig = "";
        poller = null;
        done(cb, 0, "");
    }

    public void initStorage(int sdkAppId, TIMUser user, String userSig, TIMCallBack cb) {
        // Reports success at once without loading any local data, unlike the SDK, which opens the
        // user's local storage here.
        done(cb, 0, "");
    }

    /** The logged-in user's identifier, "" when nobody is logged in. */
    public String getLoginUser() {
        return loginUser;
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = loginUser + "/" + type + "/" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }

    public synchronized boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        return conversations.remove(loginUser + "/" + type + "/" + peer) != null;
    }

    /** Calls the relay as the logged-in user. */
    JSONObject relay(String path, String... form) throws Exception {
        if (loginUser.isEmpty()) {
            throw new IllegalStateException("not logged in");
        }
        String[] all = new String[form.length + 4];
        all[0] = "identify";
        all[1] = loginUser;
        all[2] = "sig";
        all[3] = loginSig;
        System.arraycopy(form, 0, all, 4, form.length);
        return TIMRelay.post(path, all);
    }

    private void startPolling() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean first = true;
                while (poller == Thread.currentThread()) {
                    try {
                        JSONArray array = relay("im/poll").getJSONObject("data").getJSONArray("messages");
                        List<TIMMessage> messages = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            messages.add(TIMRelay.fromJson(array.getJSONObject(i)));
                        }
                        if (!messages.isEmpty()) {
                            deliver(messages, first);
                        }
                        first = false;
                        Thread.sleep(POLL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        disconnected(e);
                        return;
                    }
                }
            }
        }, "TIM relay poll");
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    /**
     * Keeps the messages in their conversations and hands them to the listeners on the main
     * thread, newest first as the SDK does; the ones that waited on the server while this device was away also go to the
     * offline push listener.
     */
    private void deliver(final List<TIMMessage> messages, final boolean waited) {
        for (TIMMessage message : messages) {
            getConversation(TIMConversationType.C2C, message.getSender()).receive(message);
        }
        final List<TIMMessage> newestFirst = new ArrayList<>(messages);
        Collections.reverse(newestFirst);
        post(new Runnable() {
            @Override
            public void run() {
                for (TIMMessageListener listener : messageListeners) {
                    listener.onNewMessages(new ArrayList<>(newestFirst));
                }
                if (waited && offlinePushListener != null && offlinePushSettings.isEnabled()) {
                    for (TIMMessage message : messages) {
                        offlinePushListener.handleNotification(new TIMOfflinePushNotification(
                                message.getSender(), message.getSender(), summary(message)));
                    }
                }
            }
        });
    }

    /** What a push shows of a message: its text or description, else its kind. */
    private static String summary(TIMMessage message) {
        TIMElem elem = message.getElement(0);
        if (elem instanceof TIMTextElem) {
            return ((TIMTextElem) elem).getText();
        }
        if (elem instanceof TIMCustomElem && !((TIMCustomElem) elem).getDesc().isEmpty()) {
            return ((TIMCustomElem) elem).getDesc();
        }
        return elem == null ? "" : "[" + elem.getType() + "]";
    }

    private void disconnected(final Exception e) {
        poller = null;
        post(new Runnable() {
            @Override
            public void run() {
                if (connListener != null) {
                    connListener.onDisconnected(6200, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /** Runs r on the main thread, where the SDK reports its results. */
    void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    void background(Runnable r) {
        worker.execute(r);
    }

    /** Reports the outcome on the main thread: the value when code is 0, else the error. */
    <T> void done(final TIMValueCallBack<T> cb, final int code, final String desc, final T value) {
        post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    cb.onSuccess(value);
                } else {
                    cb.onError(code, desc);
                }
            }
        });
    }

    private void done(final TIMCallBack cb, final int code, final String desc) {
        post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    cb.onSuccess();
                } else {
                    cb.onError(code, desc);
                }
            }
        });
    }
}
