/*
 * Picks the app's first screen at launch. onCreate records launch statistics in preferences.
 * routeOnLaunch then sends a first-time user to the guide and a user without a server token to
 * login, and otherwise asks the user-center API; its answer or failure leads to routeAfterLogin.
 * That method needs both the stored login flag and UserPrefs.isLogin before loginImAndRoute arms a
 * 5-second timer and starts IM login. navigateToMain, run by that timer or directly, cancels the
 * timer, picks the next screen and finishes the activity, as the other navigate methods do.
 */
package language.chat.meet.talk.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.im.IMHelper
import com.obdario.common.im.session.ImLoginCallback
import com.obdario.common.im.session.ImSessionHelper
import com.obdario.common.router.RouterHelper
import com.obdario.common.ui.Logger
import com.obdario.common.ui.PHONE_LOGIN_WAY
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.userprefs.UserPrefs
import language.chat.meet.talk.R
import language.chat.meet.talk.ui.login.activity.NativeLanguageActivity
import org.json.JSONArray
import org.json.JSONObject

@Route(path = "/app/splash")
class SplashActivity : FragmentActivity() {

    /**
     * Runs the timeout on the main thread; cancelSplashTimeout clears every callback on this
     * handler, so it must hold nothing but that timer.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     创建活动
     */
    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // 记录应用启动的次数和首次启动时间
        recordLaunch()
        // 根据首次启动设置进行不同的路由处理
        routeOnLaunch()
    }

    /**
     记录启动的次数和第一次启动的时间
     */
    private fun recordLaunch() {
        // A missing key reads as 0, so the first launch stores 1, and a launch that finds 2 stores
        // 3; the cast throws if the key holds a non-Int value.
        val launchCounts = PrefsUtil.getValue(this, "APP_LAUNCH_COUNTS", 0) as Int + 1
        PrefsUtil.putValue(this, "APP_LAUNCH_COUNTS", launchCounts)
        // Written only when absent, so the timestamp (milliseconds since the epoch) stays that of
        // the first launch.
        if (!PrefsUtil.hasKey(this, "APP_FIRST_LAUNCH_TIME")) {
            PrefsUtil.putValue(
                this,
                "APP_FIRST_LAUNCH_TIME",
                System.currentTimeMillis()
            )
        }
    }

    /**
     根据首次启动设置进行不同的路由处理
     */
    private fun routeOnLaunch() {
        // Requested before any branch, so every launch path, the guide one included, triggers it.
        ApiClient.fetchToolSetting(this)
        // A missing flag reads as true, so a fresh install always goes to the guide; nothing in
        // this activity sets the flag to false.
        val isFirstLaunch = PrefsUtil.getValue(this, "IS_FIRST_LAUNCH", true)
        if (isFirstLaunch as Boolean) {
            navigateToGuide()
        } else {
            val token = UserPrefs.getServerToken(this)
            if (TextUtils.isEmpty(token)) {
                navigateToLogin()
            } else {
                ApiClient.userCenter(
                    this,
                    object : ApiCallback() {
                        override
                        fun onSuccess(code: Int, headers: Array<ApiHeader>?, response: JSONObject?) {
                            if (response != null) {
                                // Only code 200 with a "data" object can send the user to login
                                // for missing profile data; code 2 also forces login, and every
                                // other answer (200 without "data", other codes, arrays, failures)
                                // falls through to the local login check.
                                when (code) {
                                    200 -> {
                                        val dataObj = response.optJSONObject("data")
                                        if (dataObj != null) {
                                            // For example, data {"info":{}} counts as missing,
                                            // marks the user as not old and opens login, while
                                            // data whose info holds a user_info object marks the
                                            // user old, saves the data and continues.
                                            val shouldLogout = checkUserInfoMissing(dataObj)
                                            // navigateToMain reads this flag later: an old user
                                            // goes straight to the main screen.
                                            UserPrefs.setUserIsOld(this@SplashActivity, shouldLogout.not())
                                            if (shouldLogout) {
                                                navigateToLogin()
                                            } else {
                                                UserPrefs.saveUserInfo(dataObj, this@SplashActivity)
                                                routeAfterLogin()
                                            }
                                        } else {
                                            routeAfterLogin()
                                        }
                                    }

                                    2 -> {
                                        navigateToLogin()
                                    }

                                    1 -> {
                                        routeAfterLogin()
                                    }

                                    else -> {
                                        routeAfterLogin()
                                    }
                                }
                            }
                        }

                        override
                        fun onSuccessArray(code: Int, headers: Array<ApiHeader>?, messages: JSONArray?) {
                            routeAfterLogin()
                        }

                        override
                        fun onFailure(
                            statusCode: Int,
                            headers: Array<ApiHeader>?,
                            errorMsg: String?,
                            exception: Throwable?
                        ) {
                            // A failed request, for example with no network, still lets a stored
                            // session go on to IM login.
                            routeAfterLogin()
                        }
                    })
            }
        }
    }

    /**
     * optJSONObject yields null both for an absent key and for a value that is not an object, so a
     * data.info.user_info that holds a string also counts as missing.
     */
    private fun checkUserInfoMissing(dataObj: JSONObject?): Boolean {
        if (dataObj == null) return true // If dataObj is null, consider it as missing

        val infoObj = dataObj.optJSONObject("info") ?: return true // If infoObj is null, consider it as missing

        return infoObj.optJSONObject("user_info") == null // Return true if user_info is null, otherwise false
    }

    // 检查是否已登录并根据情况路由到相应页面
    private fun routeAfterLogin() {
        // The cast throws if the key holds a non-Boolean value; if either check fails, the user is
        // sent to login.
        val isLoggedFlag = PrefsUtil.getValue(this, "user_is_login", false) as Boolean
        if (isLoggedFlag && UserPrefs.isLogin(this)) {
            loginImAndRoute()
        } else {
            navigateToLogin()
        }
    }

    /**
     导航至登录页面
     */
    private fun navigateToLogin() {
        // Finishing keeps the splash off the back stack, so Back from the next screen does not
        // return here.
        RouterHelper.navigate(this, "/ver/login")
        finish()
    }

    /**
     导航至新手引导页面
     */
    private fun navigateToGuide() {
        RouterHelper.navigate(this, "/app/guide")
        finish()
    }

    /**
     开始超时计时
     */
    private fun scheduleSplashTimeout() {
        // After 5000 ms navigateToMain runs even if IM login has not answered; since
        // LoginImCallback only logs, this timer is what moves on after a fresh IM login.
        handler.postDelayed({ this@SplashActivity.navigateToMain() }, 5000)
    }

    /**
     取消超时任务
     */
    private fun cancelSplashTimeout() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     导航到主页
     */
    private fun navigateToMain() {
        // Cancelling first stops the pending timer from running this method a second time when
        // loginImAndRoute calls it directly.
        cancelSplashTimeout()
        // Users with languages set, or marked old by the user-center check, go to main; others go
        // to native-language setup for login ways 1 and 2, or to a login route otherwise.
        if (UserPrefs.hasLanguages(this)
            || UserPrefs.getUserIsOld(this)
        ) {
            RouterHelper.navigate(this, "/app/main")
        } else {
            val loginWay = UserPrefs.getUserLoginWay(this)
            when (loginWay) {
                1,
                2 ->
                    startActivity(Intent(this, NativeLanguageActivity::class.java))
                PHONE_LOGIN_WAY ->
                    ImSessionHelper.redirectToLogin(this)
                else ->
                    ImSessionHelper.navigateToLogin(this)
            }
        }
        finish()
    }

    /**
     开始超时计时并登录IM，已登录时直接导航到主页。
     */
    private fun loginImAndRoute() {
        // The timer is armed before the login attempt, so navigation still happens if the callback
        // never fires; the already-logged-in branch cancels it right away.
        scheduleSplashTimeout()
        if (IMHelper.getInstance().isNotLoggedIn()) {
            // 未登录，使用IM ID和IM签名进行登录
            val imId = UserPrefs.getUserImId(this)
            val imSign = UserPrefs.getUserImSign(this)
            IMHelper.getInstance().login(this, imId, imSign, LoginImCallback())
        } else {
            // 已登录，直接导航到主页
            navigateToMain()
        }
    }

    /**
     * A nested, not inner, class, so it holds no reference to the activity and can only log the
     * outcome.
     */
    class LoginImCallback : ImLoginCallback {
        override fun onError(errorCode: Int, desc: String?) {
            Logger.log("devuser", "loginIm onError() ... $errorCode,  $desc")
        }

        override fun onSuccess() {
            Logger.log("devuser", "loginIm onSuccess() ... ")
        }

    }

    private val layoutId: Int
        /**
         配置布局ID
         */
        get() = R.layout.activity_splash
}
