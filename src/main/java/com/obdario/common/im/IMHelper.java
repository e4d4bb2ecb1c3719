/*
 * Wraps the TIM instant-messaging SDK in one lazily created singleton that initializes the SDK,
 * logs users in, sends and fetches messages, and adds or removes friends. init stores a weak
 * Application reference and initializes the SDK; until it runs, getApplication returns null, and
 * the send paths pass that value to ApiClient. login registers this object as the SDK's message,
 * revoke, friendship and refresh listener, and posts an IMStatusEvent on EventBus with the
 * outcome. Incoming messages go to MessageDispatcher first; those it does not consume are parsed,
 * passed through clearSenderUnread and posted on EventBus as one ChatMessageList.
 */
package com.obdario.common.im;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obdario.common.R;
import com.obdario.common.api.ApiClient;
import com.obdario.common.im.config.ImDefaults;
import com.obdario.common.im.handler.MessageDispatcher;
import com.obdario.common.im.message.AbstractMessage;
import com.obdario.common.im.message.CustomMessage;
import com.obdario.common.im.message.ImageMessage;
import com.obdario.common.im.message.UserActionMessage;
import com.obdario.common.im.message.VoiceMessage;
import com.obdario.common.im.session.ImLoginCallback;
import com.obdario.common.im.session.ImSessionHelper;
import com.obdario.common.model.ChatMessage;
import com.obdario.common.model.ChatMessageList;
import com.obdario.common.model.IMStatusEvent;
import com.obdario.common.model.MessageCorrection;
import com.obdario.common.provider.StatEx;
import com.obdario.common.ui.Logger;
import com.obdario.common.userprefs.UserPrefs;
import com.tencent.TIMAddFriendRequest;
import com.tencent.TIMCallBack;
import com.tencent.TIMConnListener;
import com.tencent.TIMConversation;
import com.tencent.TIMConversationType;
import com.tencent.TIMDelFriendType;
import com.tencent.TIMFriendGroup;
import com.tencent.TIMFriendResult;
import com.tencent.TIMFriendshipManager;
import com.tencent.TIMFriendshipProxyListener;
import com.tencent.TIMFriendshipProxyStatus;
import com.tencent.TIMGroupAssistantListener;
import com.tencent.TIMGroupCacheInfo;
import com.tencent.TIMGroupMemberInfo;
import com.tencent.TIMGroupReceiveMessageOpt;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessageListener;
import com.tencent.TIMMessageLocator;
import com.tencent.TIMMessageRevokedListener;
import com.tencent.TIMOfflinePushListener;
import com.tencent.TIMOfflinePushNotification;
import com.tencent.TIMOfflinePushSettings;
import com.tencent.TIMRefreshListener;
import com.tencent.TIMSNSChangeInfo;
import com.tencent.TIMUser;
import com.tencent.TIMUserProfile;
import com.tencent.TIMValueCallBack;
import com.tencent.qalsdk.sdk.MsfSdkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import language.chat.lifecycle.AppForegroundTracker;

/**
 * <p>IM SDK功能映射类
 */
public class IMHelper implements
        TIMFriendshipProxyListener,
        TIMGroupAssistantListener,
        TIMMessageListener,
        TIMMessageRevokedListener,
        TIMRefreshListener {
    /**
     * Created on the first getInstance call and then reused, so the constructor's handler
     * registration runs once for the life of the process.
     */
    private static IMHelper instance = null;
    /**
     * Held weakly so the helper does not keep the Application alive; getApplication returns null
     * before init has run or after the Application has been collected.
     */
    private WeakReference<Application> appRef;
    private TIMConversation conversation = null;
    /**
     * Guard for fetchLocalMessages: it is set when a local load starts and cleared in the success
     * and error callbacks of both fetch methods.
     */
    private boolean loadingMessages = false;

    /**
     * Registers MessageDispatcher's handlers before the SDK can deliver messages, because
     * onNewMessages relies on dispatchMessage to pick out the messages those handlers consume.
     */
    private IMHelper() {
        MessageDispatcher.INSTANCE.registerHandlers();
    }

    /**
     * Returns the shared instance, building it on first use; loginIfNeeded also goes through this
     * method instead of this.
     */
    public static IMHelper getInstance() {
        if (instance == null) {
            instance = new IMHelper();
        }
        return instance;
    }

    /**
     * 初始化腾讯云IM SDK
     */
    private void initIMSdk(Context context) {
        //1. 关闭SDK自动上报功能
        TIMManager.getInstance().disableAutoReport();
        //2. 注册连接变化监听回调
        registerConnectionListener();
        //3. 初始化SDK
        Logger.debug("initIMsdk");
        // Runs after the connection listener is set, so connection changes raised while the SDK
        // starts up are already logged; it is given the application context rather than the
        // caller's context.
        TIMManager.getInstance().init(context.getApplicationContext());
    }

    private void registerConnectionListener() {
        // The listener only logs connected, disconnected (with code and description) and Wi-Fi
        // authentication events; it does not reconnect or notify any other part of the app.
        TIMManager.getInstance().setConnectionListener(new TIMConnListener() {
            @Override
            public void onConnected() {
                Log.i("im_connect", "connected.");
            }

            @Override
            public void onDisconnected(int i, String s) {
                Log.i("im_connect", "deisconnected. code : " + i + " desc :" + s);
            }

            @Override
            public void onWifiNeedAuth(String s) {
                Log.i("im_connect", "WifiNeedAuth. desc:" + s);
            }
        });
    }

    /**
     * 初始化IM SDK.
     */
    public void init(final Application application) {
        // Registers the foreground tracker on every call, whichever process is running init.
        AppForegroundTracker.register(application);

        // The offline push listener is installed only in the main process, as judged by
        // MsfSdkUtils; other processes still store the Application and initialize the SDK below.
        if (MsfSdkUtils.isMainProcess(application)) {
            TIMManager.getInstance().setOfflinePushListener(new TIMOfflinePushListener() {
                @Override
                public void handleNotification(TIMOfflinePushNotification notification) {
                    // Only notifications whose group option is ReceiveAndNotify are shown; each
                    // one gets the app's new-message string as its title, and that same string
                    // with the notification content goes to NotificationHelper.
                    if (notification.getGroupReceiveMsgOpt() == TIMGroupReceiveMessageOpt.ReceiveAndNotify) {//消息被设置为需要提醒
                        Logger.debug(notification.getSenderNickName() + " " + notification.getContent() + " " +
                                notification.getSenderIdentifier() + " " + notification.getTitle());
                        notification.setTitle(application.getString(R.string.txt_new_msg_title));
                        NotificationHelper.showNotification(application.getString(R.string.txt_new_msg_title), notification.getContent());
                    }
                }
            });
        }
        // Stored before the SDK is initialized, so getApplication already returns the Application
        // when SDK callbacks start.
        this.appRef = new WeakReference<>(application);
        initIMSdk(application);
    }

    public Application getApplication() {
        if (this.appRef == null) {
            return null;
        }
        return this.appRef.get();
    }

    /**
     * 腾讯云IM用户登录
     *
     * @param identifier  用户登录信息
     * @param sign        Sign
     * @param loginCallBack 登录回调监听
     */
    public void login(final Context ctx, final String identifier, final String sign, final ImLoginCallback loginCallBack) {
        // Listeners are registered before the login request goes out, so messages the SDK delivers
        // right after login reach onNewMessages.
        registerListeners();
        ImSessionHelper.login(identifier, sign, new ImLoginCallback() {
            @Override
            public void onError(int i, String s) {
                // On failure the caller is told first, then local SDK storage is opened with the
                // same identifier and signature, and finally an IMStatusEvent with code 512 and
                // the SDK's description is posted.
                loginCallBack.onError(i, s);
                initStorage(identifier, sign);
                org.greenrobot.eventbus.EventBus.getDefault().post(new IMStatusEvent(512, s));
            }

            @Override
            public void onSuccess() {
                // On success, push registration and offline push (with the message sound) are set
                // up before the caller's onSuccess runs, and the IMStatusEvent with code 200 is
                // posted last.
                ImSessionHelper.registerPush(ctx);
                setOfflinePushEnabled(ctx, true);
                loginCallBack.onSuccess();
                org.greenrobot.eventbus.EventBus.getDefault().post(new IMStatusEvent(200, "login im successfully"));
            }
        });
    }

    /**
     * 腾讯云IM用户退出登录
     *
     * @param loginCallBack 退出回调监听
     */
    public void logout(final ImLoginCallback loginCallBack) {
        ImSessionHelper.logout(loginCallBack);
    }

    /**
     * 获取会话对象
     *
     * @param type     会话类型
     * @param receiver 会话接收方ID
     * @return TIMConversation
     */
    private TIMConversation getConversation(TIMConversationType type, String receiver) {
        // Passes straight to the SDK; every send, fetch and count method looks its conversation up
        // again here instead of using a cached one.
        return TIMManager.getInstance().getConversation(type, receiver);
    }

    /**
     * 初始化SDK存储
     */
    private void initStorage(String identifier, String sign) {
        // Builds the user for local storage from the fixed account type, a third-party app id of
        // "0" and the given identifier.
        TIMUser user = new TIMUser();
        user.setAccountType(String.valueOf(36862));
        user.setAppIdAt3rd(String.valueOf(0));
        user.setIdentifier(identifier);
        // The result is only logged; login's error path does not wait for it or pass it on.
        TIMManager.getInstance().initStorage(0, user, sign, new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Logger.debug("initStorage onError() ... " + i + "  " + s);
            }

            @Override
            public void onSuccess() {
                Logger.debug("initStorage onSuccess() ... ");
            }
        });
    }

    /**
     * 当前登录用户是否同identifier所指定的用户
     *
     * @param identifier 用户ID
     * @return 当前登录用户是否同identifier所指定的用户
     */
    public boolean isLoggedIn(String identifier) {
        // Compares with the SDK's current login user; an empty or null identifier yields false
        // even when no one is logged in.
        String userOnLine = TIMManager.getInstance().getLoginUser();
        Logger.debug("checkIsLogin ... " + userOnLine);
        return !TextUtils.isEmpty(identifier) && identifier.equals(userOnLine);
    }

    /**
     * 设置是否支持离线消息推送
     *
     * @param ctx       用于设置消息提示音
     * @param enabled 是否开启离线推送
     */
    public void setOfflinePushEnabled(Context ctx, boolean enabled) {
        Logger.debug("setOfflineIm() ... " + enabled);
        // A new settings object is built on each call, so whatever is set here is what gets passed
        // to configOfflinePushSettings.
        TIMOfflinePushSettings settings = new TIMOfflinePushSettings();
        settings.setEnabled(enabled);

        // With a null context the sound URIs are not set, and only the enabled flag is configured.
        if (ctx != null) {
            settings.setC2cMsgRemindSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.msg_sound));
            settings.setGroupMsgRemindSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.msg_sound));
        }
        TIMManager.getInstance().configOfflinePushSettings(settings);
    }

    /**
     * 注册监听器
     */
    private void registerListeners() {
        // 添加消息监听器
        TIMManager.getInstance().addMessageListener(this);
        // 添加消息撤回监听器
        TIMManager.getInstance().setMessageRevokedListener(this);
        // 启动好友关系链本地缓存
        TIMManager.getInstance().enableFriendshipStorage(true);
        // Makes this object receive the friendship proxy callbacks (OnAddFriends and the rest),
        // each of which only logs.
        TIMManager.getInstance().setFriendshipProxyListener(this);

        // onRefresh and onRefreshConversation are delivered here and only logged.
        TIMManager.getInstance().setRefreshListener(this);
    }

    //--------------------------------------发送消息----------------------------------------------------//

    /**
     * 调用该接口将消息发送到服务器，并更新本地的消息缓存
     * @param uid     接收user的id
     * @param imagePath 图片的本地路径
     * @param callBack 发送消息完成的回调
     */
    public void sendImage(String uid, String imagePath, final AbstractMessage.MessageCallback callBack) {
        // Uses the default conversation type from ImDefaults; sendImageTo does the sending.
        sendImageTo(ImDefaults.conversationType, uid, imagePath, callBack);
    }

    public void sendCustomMessage(String uid, final AbstractMessage.MessageCallback callBack) {
        // Sends a UserActionMessage built with 2000; the success result is parsed with
        // message.MessageParser rather than the friend-state aware im.MessageParser.
        TIMMessage message = new UserActionMessage(2000).getMessage();
        getConversation(ImDefaults.conversationType, uid).sendMessage(message, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The callback is a raw TIMValueCallBack, so the result arrives as Object and is
                // cast to the sent TIMMessage.
                handleMessage((TIMMessage) o);
            }

            @Override
            public void onError(int i, String s) {
                if (callBack != null) callBack.onError(i, s);
            }

            public void handleMessage(TIMMessage msg) {
                if (callBack != null) {
                    callBack.onSuccess(com.obdario.common.im.message.MessageParser.parse(msg));
                }
            }
        });
    }

    /**
     * Sends text built from a MessageCorrection: ApiClient is told first with true for dest, then
     * the custom message is sent; failures are logged, reported to StatEx and passed to the
     * caller.
     */
    private void sendTextTo(TIMConversationType conversationType, final String dest, MessageCorrection correction, final AbstractMessage.MessageCallback callBack) {
        ApiClient.INSTANCE.sendImState(getApplication(), dest, true);

        // The message body comes from the correction through CustomMessage.
        TIMMessage msg = buildMessage(dest, correction);

        getConversation(conversationType, dest).sendMessage(msg, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                handleMessage((TIMMessage) o);
            }

            @Override
            public void onError(int i, String s) {
                Logger.debug("sendText onError() ... " + i + "  " + s);
                StatEx.INSTANCE.report("chat_send_message_error_and_reason");
                if (callBack != null) callBack.onError(i, s);
            }

            public void handleMessage(TIMMessage msg) {
                Logger.debug("onSuccess() ... " + msg.getElement(0));

                if (callBack != null) {
                    // The echoed message is converted with this package's MessageParser, the same
                    // parser the image, voice and fetch paths use.
                    callBack.onSuccess(MessageParser.INSTANCE.parseMessage(msg));
                }
            }
        });
    }

    public void sendOnlineMessage(TIMConversationType type, String uid, TIMMessage timMessage, final AbstractMessage.MessageCallback callBack) {
        // Uses the SDK's online send instead of sendMessage; unlike the text, image and voice
        // paths it does not call sendImState or report errors to StatEx.
        getConversation(type, uid).sendOnlineMessage(timMessage, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                handleMessage((TIMMessage) o);
            }

            @Override
            public void onError(int i, String s) {
                if (callBack != null) callBack.onError(i, s);
            }

            public void handleMessage(TIMMessage msg) {
                if (callBack != null) {
                    callBack.onSuccess(MessageParser.INSTANCE.parseMessage(msg));
                }
            }
        });
    }

    /**
     * Routes through sendOnlineMessage with the default conversation type, so this path uses the
     * SDK's online send.
     */
    public void sendMessage(String uid, TIMMessage timMessage, final AbstractMessage.MessageCallback callBack) {
        sendOnlineMessage(ImDefaults.conversationType, uid, timMessage, callBack);
    }

    /**
     * Entry point for correction messages in the default conversation type; sendTextTo does the
     * work.
     */
    public void sendChatMessage(String receiver, MessageCorrection correction, AbstractMessage.MessageCallback callback) {
        sendTextTo(ImDefaults.conversationType, receiver, correction, callback);
    }

    /**
     * Builds an ImageMessage from imagePath and sends it to uid.
     */
    private void sendImageTo(TIMConversationType convType, String uid, String imagePath, final AbstractMessage.MessageCallback callBack) {
        // Tells ApiClient with true for the receiver before the image is built and sent, matching
        // the text and voice paths.
        ApiClient.INSTANCE.sendImState(getApplication(), uid, true);

        // ImageMessage wraps the local file at imagePath into the SDK message.
        TIMMessage msg = new ImageMessage(imagePath).getMessage();

        getConversation(convType, uid).sendMessage(msg, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                handleMessage((TIMMessage) o);
            }

            @Override
            public void onError(int i, String s) {
                StatEx.INSTANCE.report("chat_send_message_error_and_reason");
                if (callBack != null) callBack.onError(i, s);
            }

            public void handleMessage(TIMMessage msg) {
                if (callBack != null) {
                    callBack.onSuccess(MessageParser.INSTANCE.parseMessage(msg));
                }
            }
        });
    }

    /**
     * Delegates with the default conversation type and returns the VoiceMessage that sendMediaTo
     * builds.
     */
    public VoiceMessage sendMediaMessage(String uid, Long duration, String mediaPath, final AbstractMessage.MessageCallback callBack) {
        return sendMediaTo(ImDefaults.conversationType, uid, duration, mediaPath, callBack);
    }

    /**
     * Returns the VoiceMessage as soon as the send has been started, before the SDK answers; the
     * caller's callback later receives a separately parsed ChatMessage built from the echoed
     * message.
     */
    public VoiceMessage sendMediaTo(TIMConversationType convType, String uid, Long duration, String mediaPath, final AbstractMessage.MessageCallback callBack) {
        VoiceMessage message = new VoiceMessage(duration, mediaPath);

        ApiClient.INSTANCE.sendImState(getApplication(), uid, true);

        getConversation(convType, uid).sendMessage(message.getMessage(), new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                handleMessage((TIMMessage) o);
            }

            @Override
            public void onError(int i, String s) {
                Logger.debug("sendText onError() ... " + i + "  " + s);
                StatEx.INSTANCE.report("chat_send_message_error_and_reason");
                if (callBack != null) callBack.onError(i, s);
            }

            public void handleMessage(TIMMessage msg) {
                Logger.debug("onSuccess() ... " + msg.getElement(0));

                if (callBack != null) {
                    callBack.onSuccess(MessageParser.INSTANCE.parseMessage(msg));
                }
            }
        });
        // The send is not finished at this point; success or failure arrives only through
        // callBack.
        return message;
    }

    public void fetchMessages(TIMConversationType type, String receiver, TIMMessage lastMessage, final AbstractMessage.MessageListCallback callBack) {
        // Requests a page of at most 20 messages, using lastMessage as the anchor for paging;
        // unlike fetchLocalMessages, it does not consult loadingMessages first.
        getConversation(type, receiver).getMessage(20, lastMessage, new TIMValueCallBack() {//获取此会话的消息
            @Override
            public void onSuccess(Object o) {
                handleMessages((List<TIMMessage>) o);
            }

            @Override
            public void onError(int i, String s) {
                // The flag is cleared on every outcome, so a later fetchLocalMessages is never
                // left blocked by this call.
                loadingMessages = false;
                Logger.debug("get message error:" + s);
                if (callBack != null) callBack.onError(i, s);
            }

            public void handleMessages(List<TIMMessage> msgs) {
                loadingMessages = false;
                if (callBack != null) {
                    callBack.onSuccess(MessageParser.INSTANCE.parseList(msgs));
                }
            }
        });
    }

    public void fetchLocalMessages(TIMConversationType type, String receiver, TIMMessage lastMessage, final AbstractMessage.MessageListCallback callBack) {
        // While a local load is in flight, a second call returns at once without touching
        // callBack, so that caller gets neither result nor error.
        if (!loadingMessages) {
            loadingMessages = true;
            // Reads up to 20 messages from local storage only, anchored at lastMessage as in
            // fetchMessages.
            getConversation(type, receiver).getLocalMessage(20, lastMessage, new TIMValueCallBack() {//获取此会话的消息
                @Override
                public void onSuccess(Object o) {
                    handleMessages((List<TIMMessage>) o);
                }

                @Override
                public void onError(int i, String s) {
                    loadingMessages = false;
                    Logger.debug("get message error:" + s);
                    if (callBack != null) callBack.onError(i, s);
                }

                public void handleMessages(List<TIMMessage> msgs) {
                    // Cleared before the callback runs, so the callback itself may start the next
                    // page.
                    loadingMessages = false;
                    if (callBack != null) {
                        callBack.onSuccess(MessageParser.INSTANCE.parseList(msgs));
                    }
                }
            });
        }
    }

    public ArrayList<ChatMessage> getRecentMessages(TIMConversationType type, String receiver) {
        // Takes at most one message, the latest, and returns it as a list of zero or one parsed
        // entries.
        List<TIMMessage> msgs = getConversation(type, receiver).getLastMsgs(1);
        return MessageParser.INSTANCE.parseList(msgs);
    }

    public Long getUnreadCount(TIMConversationType type, String receiver) {
        // Read from the SDK's conversation object for the given type and receiver.
        return getConversation(type, receiver).getUnreadMessageNum();
    }

    /**
     * 将会话标记为已读
     */
    public void markRead(TIMConversationType type, String receiver) {
        TIMConversation conversation = getConversation(type, receiver);
        // Marks the conversation as read through the SDK.
        conversation.setReadMessage();
    }

    //删除单聊会话及本地消息
    public void deleteConversation(String identify) {
        // Always uses C2C, whatever ImDefaults.conversationType holds, and removes the local
        // messages as well.
        TIMManager.getInstance().deleteConversationAndLocalMsgs(TIMConversationType.C2C, identify);
    }

    /**
     * 添加好友
     * @param identify        用户标识
     * @param userRemark      用户备注
     * @param userGroup       用户分组
     * @param recommendWord   推荐语
     */
    public void addFriend(String identify, final String userRemark, String userGroup, String recommendWord) {
        // Sends a one-entry request list built from the arguments as given; the per-user results
        // are only logged by count and never passed to a caller.
        List<TIMAddFriendRequest> users = new ArrayList<>();
        TIMAddFriendRequest user = new TIMAddFriendRequest();
        user.setAddWording(recommendWord);
        user.setIdentifier(identify);
        user.setRemark(userRemark);
        user.setFriendGroup(userGroup);
        users.add(user);

        //异步添加好友
        TIMFriendshipManager.getInstance().addFriend(users, new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int i, String s) {
                Logger.info("addFriend onError code: " + i + " msg:" + s);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> result) {
                handleFriendResults(result);
            }

            public void handleFriendResults(List<TIMFriendResult> result) {
                Logger.info("addFriend onSuccess() ... " + result.size());
            }
        });
    }

    /**
     * 删除好友
     * @param users 需要删除的用户 id 集合
     */
    public void deleteFriends(ArrayList<String> users) {
        // Null or empty ids are skipped; a null or empty list still reaches delFriend, with an
        // empty request list.
        ArrayList<TIMAddFriendRequest> requestUsers = new ArrayList<TIMAddFriendRequest>();
        if (users != null && users.size() > 0) {
            for (String identify : users) {
                if (!TextUtils.isEmpty(identify)) {
                    TIMAddFriendRequest user = new TIMAddFriendRequest();
                    user.setIdentifier(identify);
                    requestUsers.add(user);
                }
            }
        }

        //异步删除好友
        TIMFriendshipManager.getInstance().delFriend(TIMDelFriendType.TIM_FRIEND_DEL_BOTH, requestUsers, new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int i, String s) {
                Logger.info("delFriend: " + s);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> result) {
                handleFriendResults(result);
            }

            public void handleFriendResults(List<TIMFriendResult> result) {
                Logger.info("delFriend onSuccess() ... ");
            }
        });
    }

    /**
     * IM 当前是否未登录
     *
     * @return 未登录时返回 true
     */
    public boolean isNotLoggedIn() {
        // Inverts ImSessionHelper's login state; loginIfNeeded uses this to decide whether to log
        // in.
        return !ImSessionHelper.isLoggedIn();
    }

    /**
     * Returns true only when a running process has this process's pid and a name equal to the
     * package name; a null context or missing ActivityManager yields false.
     */
    public boolean isMainProcess(Context ctx) {
        if (ctx == null) return false;
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        String mainProcessName = ctx.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // Both checks are needed: the pid picks this process, and the name tells the main
            // process apart from secondary processes, which carry a suffix.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The friendship proxy callbacks below only log the event; their arguments are not read.
     */
    @Override
    public void OnProxyStatusChange(TIMFriendshipProxyStatus timFriendshipProxyStatus) {
        Logger.info("IMHelper", "OnProxyStatusChange() ... ");
    }

    @Override
    public void OnAddFriends(List<TIMUserProfile> list) {
        Logger.info("IMHelper", "OnAddFriends() ... ");
    }

    @Override
    public void OnDelFriends(List<String> list) {
        Logger.info("IMHelper", "OnDelFriends() ... ");
    }

    @Override
    public void OnFriendProfileUpdate(List<TIMUserProfile> list) {
        Logger.info("IMHelper", "OnFriendProfileUpdate() ... ");
    }

    @Override
    public void OnAddFriendReqs(List<TIMSNSChangeInfo> list) {
        Logger.info("IMHelper", "OnAddFriendReqs() ... ");
    }

    @Override
    public void OnAddFriendGroups(List<TIMFriendGroup> list) {
        Logger.info("IMHelper", "OnAddFriendGroups() ... ");
    }

    @Override
    public void OnDelFriendGroups(List<String> list) {
        Logger.info("IMHelper", "OnDelFriendGroups() ... ");
    }

    @Override
    public void OnFriendGroupUpdate(List<TIMFriendGroup> list) {
        Logger.info("IMHelper", "OnFriendGroupUpdate() ... ");
    }

    /**
     * The group assistant callbacks below only log the event; member and group data is not read.
     */
    @Override
    public void onMemberJoin(String s, List<TIMGroupMemberInfo> list) {
        Logger.info("IMHelper", "onMemberJoin() ... ");
    }

    @Override
    public void onMemberQuit(String s, List<String> list) {
        Logger.info("IMHelper", "onMemberQuit() ... ");
    }

    @Override
    public void onMemberUpdate(String s, List<TIMGroupMemberInfo> list) {
        Logger.info("IMHelper", "onMemberUpdate() ... ");
    }

    @Override
    public void onGroupAdd(TIMGroupCacheInfo timGroupCacheInfo) {
        Logger.info("IMHelper", "onGroupAdd() ... ");
    }

    @Override
    public void onGroupDelete(String s) {
        Logger.info("IMHelper", "onGroupDelete() ... ");
    }

    @Override
    public void onGroupUpdate(TIMGroupCacheInfo timGroupCacheInfo) {
        Logger.info("IMHelper", "onGroupUpdate() ... ");
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        // A null or empty batch returns false; every other batch returns true, including one whose
        // messages were all consumed by handlers.
        if (list == null || list.isEmpty()) return false;

        List<TIMMessage> messages = new ArrayList<>();

        for (TIMMessage msg : list) {
            // dispatchMessage returning true means a registered handler consumed the message; only
            // unconsumed messages go on to the chat list.
            if (!MessageDispatcher.INSTANCE.dispatchMessage(msg)) {
                messages.add(msg);
            }
        }

        // Example: 3 incoming messages with 1 consumed by a handler leaves 2 to parse; these go to
        // clearSenderUnread and are posted. If every message was consumed, an empty
        // ChatMessageList is still posted.
        ArrayList<ChatMessage> messageArrayList = MessageParser.INSTANCE.parseMessages(messages, true);
        clearSenderUnread(messageArrayList);
        org.greenrobot.eventbus.EventBus.getDefault().post(new ChatMessageList(messageArrayList));

        return true;
    }

    @Override
    public void onMessageRevoked(TIMMessageLocator timMessageLocator) {
        // The revoked message's locator is not used; the event is only logged.
        Logger.info("IMHelper", "onMessageRevoked() ... ");
    }

    @Override
    public void onRefresh() {
        // Both refresh callbacks only log; no conversation state is reloaded here.
        Logger.info("IMHelper", "IMHelper onRefresh() ... ");
    }

    @Override
    public void onRefreshConversation(List<TIMConversation> list) {
        Logger.info("IMHelper", "onRefreshConversation() ... ");
    }

    private TIMMessage buildMessage(String receiver, MessageCorrection correction) {
        // Only the correction is used to build the message payload.
        CustomMessage customMessage = new CustomMessage(correction);
        return customMessage.getMessage();
    }

    /**
     * IM 登录检查
     * 检查 IM 是否已经登录，没有则登录
     */
    public void loginIfNeeded(final Context ctx) {
        // A null context ends the call, since the stored credentials are read through it.
        if (ctx == null) {
            return;
        }
        // Returns at once when a session already exists, so repeated calls do not start a second
        // login.
        if (!getInstance().isNotLoggedIn()) {
            return;
        }
        // Credentials come from UserPrefs and are passed to login without an emptiness check;
        // failures are only logged.
        String id = UserPrefs.INSTANCE.getUserImId(ctx);
        String sign = UserPrefs.INSTANCE.getUserImSign(ctx);

        getInstance().login(ctx, id, sign, new ImLoginCallback() {
            @Override
            public void onError(int errCode, String errorInfo) {
                Logger.info("IMHelper", "loginIMIfNeeded onError() Code:" + errCode + " " + errorInfo);
            }

            @Override
            public void onSuccess() {
                Logger.debug("IMHelper", "loginIMIfNeeded onSuccess() ... ");
            }
        });
    }

    /**
     * For every parsed message that is an AbstractMessage with a non-empty sender, calls
     * sendImState with false for that sender, the counterpart of the true sent by the send paths;
     * other entries are skipped.
     */
    private void clearSenderUnread(ArrayList<ChatMessage> messageList) {
        if (messageList == null || messageList.isEmpty()) {
            return;
        }

        for (ChatMessage msg: messageList) {
            if (!(msg instanceof AbstractMessage)) {
                continue;
            }

            AbstractMessage abstractMessage = (AbstractMessage)msg;

            String sender = abstractMessage.getMessage().getSender();
            if (!TextUtils.isEmpty(sender)) {
                ApiClient.INSTANCE.sendImState(getApplication(), sender, false);
            }
        }
    }
}
