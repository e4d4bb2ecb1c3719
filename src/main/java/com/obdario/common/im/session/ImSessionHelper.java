/*
 * Drives the account's IM session: login and logout against TIMManager, plus a sign-out that logs
 * out, routes to the login page and resets stored account state. It also registers one vendor push
 * channel. Tokens from the Mi, Huawei and Meizu agents are uploaded to the IM server as offline
 * push tokens, while the FCM token goes to ApiClient. Those three vendor callbacks open the main
 * page on a notification click and show a local notification for arriving pass-through content.
 * isLoggedIn reads the SDK's current login user.
 */
package com.obdario.common.im.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.evvedor.android.push.agent.FcmPushAgent;
import com.evvedor.android.push.agent.MyFirebaseMessagingService;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.HuaweiPushRevicer;
import com.meizu.android.push.agent.MeiZuPushAgent;
import com.meizu.android.push.agent.MeizuPushMessageReceiver;
import com.obdario.common.R;
import com.obdario.common.api.ApiClient;
import com.obdario.common.im.IMHelper;
import com.obdario.common.im.NotificationHelper;
import com.obdario.common.provider.AccountEx;
import com.obdario.common.provider.IAccountProvider;
import com.obdario.common.provider.params.Params;
import com.obdario.common.router.RouterHelper;
import com.obdario.common.ui.AppContext;
import com.obdario.common.ui.Logger;
import com.obdario.common.ui.LoginWays;
import com.obdario.common.userprefs.UserPrefs;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMOfflinePushToken;
import com.tencent.TIMUser;
import com.xiaomi.android.push.agent.MiPushAgent;
import com.xiaomi.android.push.agent.MiPushMessageReceiver;

/**
 * 帐号相关会话操作辅助类
 */
public class ImSessionHelper {

    /**
     * 使用默认方式登陆腾讯服务器
     *
     * @param identifier 账户：userId
     * @param userSig    登录签名
     * @param callback   登陆回调
     */
    public static void login(String identifier, String userSig, ImLoginCallback callback) {
        // A missing callback throws at once, before any other check. A null identifier or
        // signature is reported through the callback as error 500 instead.
        if (callback == null) {
            throw new IllegalStateException("callBack must not be null...");
        }

        if (identifier == null || userSig == null) {
            callback.onError(500, "no id or no sig");
            return;
        }
        //开始登陆
        TIMUser user = new TIMUser();
        // The account type and app id are fixed numbers; the app id given to setAppIdAt3rd is the
        // same one passed to login below.
        user.setAccountType(String.valueOf(36862));
        user.setAppIdAt3rd(String.valueOf(1400153604));
        user.setIdentifier(identifier);

        //发起登陆请求
        TIMManager.getInstance().login(1400153604, user, userSig,
                new TIMCallBack() {
                    @Override
                    public void onError(int code, String desc) {
                        // SDK error codes and descriptions are passed through unchanged.
                        callback.onError(code, desc);
                    }

                    @Override
                    public void onSuccess() {
                        callback.onSuccess();
                    }
                });
    }

    /**
     * 登出腾讯服务器
     *
     * @param callback 回调接口
     */
    public static void logout(ImLoginCallback callback) {
        // callback must be non-null, since both outcomes call it.
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    /**
     * 退出登录：登出IM，回到登录页
     */
    public static void signOut(final Activity activity, String token) {
        // A null activity skips everything, including the IM logout.
        if (activity == null) {
            return;
        }

        //登出Im服务器
        IMHelper.getInstance().logout(new ImLoginCallback() {
            // Both outcomes are ignored, and the rest of signOut runs at once without waiting for
            // the logout to finish.
            @Override
            public void onSuccess() {
                //我不需要什么实现方法
            }

            @Override
            public void onError(int code, String msg) {
                //我不需要什么实现方法
            }
        });

        //检测当前用户登陆方式
        int loginWay = UserPrefs.getUserLoginWay(activity);
        // Login ways 1, 2, the phone login and any other value all end on the same login route.
        switch (loginWay) {
            case 1:
            case 2:
                //跳转到登陆器
                navigateToLogin(activity);
                break;
            case LoginWays.PHONE_LOGIN_WAY:
                redirectToLogin(activity);
                break;
            default:
                navigateToLogin(activity);
                break;
        }

        //保存用户登陆token
        Params params = new Params();
        // The given token is stored under the CLIENT_ID key through AccountEx.login after
        // navigation has started. The login way was read before UserPrefs.INSTANCE.logout runs.
        params.put(IAccountProvider.Constants.getCLIENT_ID(), token);
        AccountEx.INSTANCE.login(activity, params);
        UserPrefs.INSTANCE.logout(activity);
    }

    /**
     * 登陆器主入口
     *
     * @param context 上下文：Activity or Application
     */
    public static void navigateToLogin(Context context) {
        RouterHelper.INSTANCE.navigate(context, "/ver/login");
    }

    /**
     * 跳转到登陆器主入口
     *
     * @param context 上下文：Activity or Application
     */
    public static void redirectToLogin(Context context) {
        RouterHelper.INSTANCE.navigate(context, "/ver/login");
    }

    /**
     * 注册推送通道
     *
     * @param context 上下文
     */
    public static void registerPush(final Context context) {
        //注册小米推送
        String manufacturer = Build.MANUFACTURER;
        // Checks run in the order Xiaomi, FCM, Huawei, Meizu, and each matching branch returns, so
        // at most one channel is registered per call. Manufacturer names compare
        // case-insensitively. A Xiaomi device outside the main process falls through to the later
        // checks.
        if ("xiaomi".equalsIgnoreCase(manufacturer) && IMHelper.getInstance().isMainProcess(context)) {
            MiPushAgent.registerXiaoMiPush(context.getApplicationContext(),
                    new MiPushAgent.IPushCallback() {
                        @Override
                        public void onReceive(Intent intent) {
                            Logger.debug("mi push onReceive");
                        }

                        @Override
                        public void onToken(MiPushMessageReceiver.PushModel model) {
                            Logger.debug("mi push onToken: " + model.getToken());
                            // The token reaches the IM server through uploadOfflinePushToken; the
                            // FCM branch below hands its token to the app's server instead.
                            uploadOfflinePushToken(model.getToken(), model.getBussid());
                        }

                        @Override
                        public void onNotificationClick() {
                            Logger.debug("mi push onNotificationClick... ");
                            openMainPage(context);
                        }

                        @Override
                        public void onNotificationArrived(MiPushMessageReceiver.PassThrough model) {
                            Logger.debug("mi push onNotificationArrived: " + model.getContent());
                            // Pass-through content from the agent is shown as a local notification
                            // titled with the txt_new_msg_title string.
                            NotificationHelper.showNotification(context.getString(R.string.txt_new_msg_title), model.getContent());
                        }
                    });
            return;
        }

        //注册Google推送
        if (FcmPushAgent.isGooglePixelDevice(context) &&
                FcmPushAgent.isPlayServicesAvailable(context)) {
            // The FCM token goes to the app's server, which pushes through FCM when the IM
            // cannot reach this user (ApiClient.fcmPush).
            FcmPushAgent.fetchToken(context, new FcmPushAgent.PushCallback() {
                // Click and intent callbacks are empty and pass-through only logs its sender, so
                // the token is the only FCM value acted on.
                @Override
                public void onClick() {

                }

                @Override
                public void onIntent(Intent intent) {

                }

                @Override
                public void onToken(MyFirebaseMessagingService.TokenMessage token) {
                    Logger.debug("FCM Token: " + token.getToken());
                    ApiClient.INSTANCE.saveFcmToken(context, token.getToken());
                }

                @Override
                public void onPassThrough(MyFirebaseMessagingService.MessageEvent message) {
                    Logger.debug("FCM onNotificationArrived..." + message.getMessage().getFrom());
                }
            });
            return;
        }

        //注册华为推送
        if ("huawei".equalsIgnoreCase(manufacturer)) {
            // Huawei registration receives the caller's context as given rather than the
            // application context, and it has no main-process check.
            HMSAgent.registerHuaweiPush(context, new HMSAgent.HwPushCallback() {
                @Override
                public void onToken(HuaweiPushRevicer.PushModel model) {
                    uploadOfflinePushToken(model.getToken(), model.getBussid());
                }

                @Override
                public void onNotificationClick() {
                    openMainPage(context);
                }

                @Override
                public void onNotificationArrived(HuaweiPushRevicer.PassThrough model) {
                    NotificationHelper.showNotification(context.getString(R.string.txt_new_msg_title), model.getContent());
                }

                @Override
                public void onReceive(Intent intent) {

                }
            });
            return;
        }

        //注册魅族推送
        if (MeiZuPushAgent.isMzDevice(context)) {
            // Meizu is the last check, so a device matching none of the four conditions registers
            // no push channel.
            MeiZuPushAgent.registerMeiZuPush(context, new MeiZuPushAgent.IPushCallback() {
                @Override
                public void onToken(MeizuPushMessageReceiver.PushModel model) {
                    uploadOfflinePushToken(model.getToken(), model.getBussid());
                }

                @Override
                public void onNotificationClick() {
                    openMainPage(context);
                }

                @Override
                public void onNotificationArrived(MeizuPushMessageReceiver.PassThrough model) {
                    NotificationHelper.showNotification(context.getString(R.string.txt_new_msg_title), model.getContent());
                }

                @Override
                public void onReceive(Intent intent) {

                }
            });
        }
    }

    private static void openMainPage(Context context) {
        // The new-task flag lets the route start from the non-Activity contexts that these push
        // callbacks may hold.
        RouterHelper.INSTANCE.navigateWithBundleFlags(context, "/app/main", null, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static void uploadOfflinePushToken(final String token, final long bid) {
        // The token and bussid from the vendor agent go to the SDK unchanged; failures are only
        // logged and the upload is not retried.
        TIMOfflinePushToken timOfflinePushToken = new TIMOfflinePushToken();
        timOfflinePushToken.setToken(token);
        timOfflinePushToken.setBussid(bid);
        TIMManager.getInstance().setOfflinePushToken(timOfflinePushToken, new TIMCallBack() {
            @Override
            public void onError(int code, String msg) {
                Logger.debug("setOfflinePushToken failed, code: " + code + "|msg: " + msg);
            }

            @Override
            public void onSuccess() {
                Logger.debug("setOfflinePushToken succ: " + token + " , " + bid);
            }
        });
    }

    public static void enableMiPushLog(Context context) {
        // Mi push logging is turned on only when AppContext reports a debug build.
        if (!AppContext.INSTANCE.getDebug()) {
            return;
        }
        MiPushAgent.enableLog(context);
    }

    /**
     * 判断当前腾讯云服务器是否已登陆
     *
     * @return true已登陆，false未登陆
     */
    public static boolean isLoggedIn() {
        // Logged in means the SDK returns a non-empty login user; null and empty both count as
        // logged out.
        return !TextUtils.isEmpty(TIMManager.getInstance().getLoginUser());
    }
}
