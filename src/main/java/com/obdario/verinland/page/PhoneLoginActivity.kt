/*
 * Runs a phone-number and SMS-code login screen with a phone field, a code field, a get-code
 * button that counts down from 60, and a login button. Text watchers on both fields and the button
 * clicks drive the screen through numbered states in setLoginState, which enables, disables and
 * clears the views. Requesting a code starts one-second countdown ticks posted through
 * LoginHandler and calls ApiClient.verifyPhone, whose object reply is kept in registerInfo.
 * submitLogin needs that info to call ApiClient.createUser with the typed code, then saves the
 * user, logs into IM and navigates onward.
 */
package com.obdario.verinland.page

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.router.RouterHelper
import com.obdario.common.im.IMHelper
import com.obdario.common.im.session.ImLoginCallback
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.InputUtils
import com.obdario.common.ui.Logger
import com.obdario.common.ui.PHONE_LOGIN_WAY
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.WeakHandler
import com.obdario.common.userprefs.UserPrefs
import com.obdario.common.weiget.BackEventDetectEditText
import com.obdario.verinland.R.color
import com.obdario.verinland.R.drawable
import com.obdario.verinland.R.id
import com.obdario.verinland.R.layout
import com.obdario.verinland.R.string

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers this screen under a router path, so other code can open it by path string instead of
 * by class.
 */
@Route(
    path = "/ver/login"
)
class PhoneLoginActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Opened in the in-app web page by the clickable span over the service phrase in the policy
     * text.
     */
    private val serviceUrl = "http://img.app-service.example/web/service.html"
    private val privacyUrl = "http://img.app-service.example/web/protocol.html"
    private var resumed:Boolean = false
    /**
     * Seconds left on the get-code button; set to 60 by resetCountdown and STATE_DISABLE, and
     * lowered by one on each tick in updateCountdown.
     */
    private var countdown = 60
    /**
     * Null until verifyPhone answers with a JSON object; submitLogin refuses to log in while it is
     * null or not valid, and its null-ness picks which stat event a code request reports.
     * STATE_INVALID does not clear it.
     */
    private var registerInfo: PhoneVerifyInfo? = null
    /**
     * Delivers the delayed MSG_COUNTDOWN ticks that drive updateCountdown.
     */
    private val handler = LoginHandler(this@PhoneLoginActivity)

    companion object {
        // States 0 to 5 are named here; setLoginState also takes the bare values 6 (start IM
        // login) and 7 (show login failure).
        private const val STATE_INVALID = 0
        private const val STATE_VALID = 1
        private const val STATE_DISABLE = 2
        private const val STATE_GET = 3
        private const val STATE_REGET = 4
        private const val STATE_LOGIN = 5

        // Only message LoginHandler acts on; cancelCountdown removes pending ones by this value.
        private const val MSG_COUNTDOWN = 0x10
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout.activity_phone_login)
        registerKeyboardListener()

        // Touching the page hides the keyboard and drops focus from edtName; returning false lets
        // the ScrollView still scroll with the touch.
        findViewById<ScrollView>(id.root).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                InputUtils.hideKeyboard(this@PhoneLoginActivity)
                findViewById<ScrollView>(id.root)?.findViewById<BackEventDetectEditText>(id.edtName)?.clearFocus()
                return false
            }
        })

        initViews()

        // Starts from a clean screen: no countdown, both fields empty, focus on the phone field
        // and both buttons without listeners.
        setLoginState(STATE_INVALID)
    }

    private fun initViews() {
        findViewById<ImageView>(id.imgDelete).setOnClickListener(this)
        findViewById<ImageView>(id.imgDeleteVerifyCode).setOnClickListener(this)
        val strServer = getString(string.login_policy_server)
        val strPrivacy = getString(string.login_policy_privacy)
        val tvSource = SpannableString(getString(string.login_policy1))
        // indexOf gives -1 when a phrase is absent; the > 0 checks below link a phrase only when
        // it is found past the first character.
        val serverIdx = tvSource.indexOf(strServer)
        val privacyIdx = tvSource.indexOf(strPrivacy)
        if (serverIdx > 0) {
            tvSource.setSpan(object : NoUnderlineClickableSpan() {
                override fun onClick(widget: View) {
                    openWebPage(strServer, serviceUrl)
                }
            }, serverIdx, serverIdx + strServer.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (privacyIdx > 0) {
            tvSource.setSpan(object : NoUnderlineClickableSpan() {
                override fun onClick(widget: View) {
                    openWebPage(strPrivacy, privacyUrl)
                }
            }, privacyIdx, privacyIdx + strPrivacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is what forwards taps to the ClickableSpans; without it the policy
        // phrases show but do not react.
        findViewById<TextView>(id.tvPrivacyAndService).let {
            it.text = tvSource
            it.movementMethod = LinkMovementMethod.getInstance()
        }

        // The get-code button is enabled only while the phone text is exactly 11 characters and
        // passes isValidPhone; any other length grays it and removes its listener. Typing the 10th
        // digit leaves it gray, the 11th enables it if valid, and deleting one grays it again.
        findViewById<BackEventDetectEditText>(id.edtPhoneNum).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                s ?: return
                if (s.isNotEmpty()) {
                    findViewById<ImageView>(id.imgDelete).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(id.imgDelete).visibility = View.INVISIBLE
                }
                if (s.length == 11) {
                    if (InputUtils.isValidPhone(s.toString())) {
                        setLoginState(STATE_VALID)
                        // Overwrites the re-request label that STATE_VALID just set, so a freshly
                        // typed number shows the first-time label.
                        findViewById<TextView>(id.tvGetVerifyCode).setText(string.txt_get_verify_code)
                    } else {
                        // At length 11 with a bad format only a toast is shown; the button keeps
                        // whatever state it had.
                        Toast.makeText(this@PhoneLoginActivity, getString(string.txt_phone_format_error), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    findViewById<TextView>(id.tvGetVerifyCode).setBackgroundResource(drawable.verify_code_bg_round_normal)
                    findViewById<TextView>(id.tvGetVerifyCode).setOnClickListener(null)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })


        // The login button turns active only when the code is exactly 6 characters and the phone
        // field passes isPhoneInputValid, which shows its own toast on failure; any other length
        // makes it gray and unclickable.
        findViewById<BackEventDetectEditText>(id.edtVerifyCode).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                s ?: return
                if (s.isNotEmpty()) {
                    findViewById<ImageView>(id.imgDeleteVerifyCode).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(id.imgDeleteVerifyCode).visibility = View.INVISIBLE
                }
                if (s.length == 6) {
                    if (isPhoneInputValid()) {
                        setLoginState(STATE_LOGIN)
                    }
                } else {
                    findViewById<TextView>(id.tvlogin).setBackgroundResource(drawable.phone_login_btn_normal_bg)
                    findViewById<TextView>(id.tvlogin).setTextColor(ContextCompat.getColor(this@PhoneLoginActivity, color.txt_color_gray))
                    findViewById<TextView>(id.tvlogin).setOnClickListener(null)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()
        StatEx.report("page_user_phone_login")
        resumed = true
        // Logs the length of the current phone text, not the number, each time the page resumes.
        Log.e("xxnjdlys", "phone length = " + findViewById<BackEventDetectEditText>(id.edtPhoneNum).text.length)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * 0 输入无效手机,不可获取验证码
     * 1 输入有效手机，可获取验证码
     * 2 禁用获取验证码按钮，按钮文字展示倒计时
     * 3 清空验证码，重置登录按钮
     * 4 验证码获取失败
     * 5 输入验证码，可登录
     */
    private fun setLoginState(state: Int) {
        setLoginState(state, "")
    }
    /**
     * errText is read only by state 7; the one-argument overload passes an empty string, which
     * makes state 7 show the default failure text.
     */
    private fun setLoginState(state: Int, errText: String) {
        when (state) {
        // 清空并重置手机号、验证码
            STATE_INVALID -> {
                // Cancels any pending tick first so a running countdown cannot re-enable the
                // button after the reset.
                resetCountdown()
                findViewById<TextView>(id.tvlogin).setOnClickListener(null)
                findViewById<TextView>(id.tvGetVerifyCode).setBackgroundResource(drawable.verify_code_bg_round_normal)
                findViewById<TextView>(id.tvGetVerifyCode).setOnClickListener(null)
                findViewById<TextView>(id.tvGetVerifyCode).setText(string.txt_get_verify_code)
                // Clearing the text fires the phone watcher with length 0, which hides the delete
                // icon and grays the get-code button.
                findViewById<BackEventDetectEditText>(id.edtPhoneNum).setText("")
                findViewById<BackEventDetectEditText>(id.edtPhoneNum).requestFocus()
                // Clearing the code likewise fires its watcher, which grays the login button; that
                // is why this branch only removes its listener directly.
                findViewById<BackEventDetectEditText>(id.edtVerifyCode).setText("")
                findViewById<BackEventDetectEditText>(id.edtVerifyCode).clearFocus()
            }

            // 输入有效手机，可获取验证码
            STATE_VALID -> {
                findViewById<TextView>(id.tvGetVerifyCode).setBackgroundResource(drawable.verify_code_bg_round)

                findViewById<TextView>(id.tvGetVerifyCode).setTextColor(ContextCompat.getColor(this, color.white))
                findViewById<TextView>(id.tvGetVerifyCode).setText(getString(string.txt_reverify_code))
                findViewById<TextView>(id.tvGetVerifyCode).setOnClickListener(this)
            }

            // 禁用获取验证码按钮，按钮文字展示倒计时
            STATE_DISABLE -> {
                // Only resets the counter; the button text changes on the first tick one second
                // later, and requestVerifyCode posts that tick right after this state.
                countdown = 60
                findViewById<BackEventDetectEditText>(id.edtPhoneNum).clearFocus()
                findViewById<BackEventDetectEditText>(id.edtVerifyCode).requestFocus()

                findViewById<TextView>(id.tvGetVerifyCode).setBackgroundResource(drawable.verify_code_bg_round_normal)
                findViewById<TextView>(id.tvGetVerifyCode).setTextColor(ContextCompat.getColor(this, color.txt_grey))
                findViewById<TextView>(id.tvGetVerifyCode).setOnClickListener(null)
            }

            // 清空验证码，重置登录按钮
            STATE_GET -> {
                findViewById<TextView>(id.tvlogin).setBackgroundResource(drawable.phone_login_btn_normal_bg)
                findViewById<TextView>(id.tvlogin).setTextColor(ContextCompat.getColor(this, color.txt_color_gray))
                findViewById<TextView>(id.tvlogin).setOnClickListener(null)
                findViewById<BackEventDetectEditText>(id.edtVerifyCode).setText("")
            }

            // 验证码获取失败
            STATE_REGET -> {

            }

            // 输入验证码，可登录
            STATE_LOGIN -> {
                // Reached from the code watcher once 6 characters are entered and the phone is
                // valid.
                findViewById<TextView>(id.tvlogin).setBackgroundResource(drawable.phone_login_btn_select_bg)
                findViewById<TextView>(id.tvlogin).setTextColor(ContextCompat.getColor(this, android.R.color.white))
                findViewById<TextView>(id.tvlogin).setOnClickListener(this)
            }

            // Set after createUser succeeds; the loading view stays shown until the IM login
            // callback hides it.
            6 -> {
                loginIm()
            }

            // Shows the server's error text when there is one, otherwise the default failure
            // message, and drops focus from both fields.
            7 -> {
                if (!TextUtils.isEmpty(errText)) {
                    Toast.makeText(this, errText, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, getString(string.txt_phone_login_fail), Toast.LENGTH_SHORT).show()
                }
                findViewById<BackEventDetectEditText>(id.edtPhoneNum).clearFocus()
                findViewById<BackEventDetectEditText>(id.edtVerifyCode).clearFocus()
            }
        }
    }

    /**
     * The Activity itself is the click listener for the delete icons, the get-code button and the
     * login button; the watchers and states attach and detach it.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            id.tvGetVerifyCode -> {
                // 获取验证码具体操作
                requestVerifyCode()
            }

            id.imgDelete -> {
                setLoginState(STATE_INVALID)
            }

            // Clears only the code field and disables login, keeping the phone and any countdown.
            id.imgDeleteVerifyCode -> {
                setLoginState(STATE_GET)
            }

            id.tvlogin -> submitLogin()

            id.tvPrivacyAndService -> {
                val bundle = Bundle()
                bundle.putString("web_url", "http://www.app-service.example/TermsOfService.html")
                bundle.putString("web_title", getString(string.txt_title_service_and_privacy))
                RouterHelper.navigateWithBundle(this, "/app/h5", bundle)
            }

            else -> {
            }
        }
    }

    /**
     * Opens the in-app web page route, passing the address and the title through the web_url and
     * web_title bundle keys.
     */
    private fun openWebPage(title: String, url: String) {
        val bundle = Bundle()
        bundle.putString("web_url", url)
        bundle.putString("web_title", title)
        RouterHelper.navigateWithBundle(this, "/app/h5", bundle)
    }

    /**
     * Treats a drop of more than 200 px between the root view height and the visible frame bottom
     * as an open keyboard. Example: root 1920, visible bottom 1100 gives 820; with a 1920
     * ScrollView and a 1400 container, scrollY is 520 and the page scrolls to 300. Runs on every
     * layout pass.
     */
    private fun registerKeyboardListener() {
        findViewById<ScrollView>(id.root).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                //r is populated with the coordinates of your view's vision area.
                findViewById<ScrollView>(id.root).getWindowVisibleDisplayFrame(r)
                //Height of the view's root minus the bottom of the visible area
                val heightDiff = findViewById<ScrollView>(id.root).rootView.height - r.bottom
                //A difference of more than 200 means that the keyboard is shown
                if (heightDiff > 200) {
                    // Free space below the login container; the keyboard only needs the part of
                    // its height that exceeds this.
                    val scrollY = findViewById<ScrollView>(id.root).height - findViewById<LinearLayout>(id.loginContainer).height
                    if (heightDiff - scrollY > 0) {
                        findViewById<ScrollView>(id.root).smoothScrollTo(0, heightDiff - scrollY)
                    }
                } else {
                    //Keyboard is now hidden
                    findViewById<ScrollView>(id.root).smoothScrollTo(0, 0)
                }
            }
        })
    }

    /**
     * Disables the button and starts the countdown before the phone is checked or the request is
     * sent, so the countdown runs even when the toast below reports a bad format.
     */
    private fun requestVerifyCode() {
        setLoginState(STATE_DISABLE) // 禁用获取验证码按钮，按钮文字展示倒计时
        // Removes a pending tick so that a repeated request does not run two tick chains at once.
        cancelCountdown()
        handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000)
        if (registerInfo == null) {
            StatEx.report("request_register_code")
        } else {
            StatEx.report("request_register_code_again")
        }
        val etPhoneNum = findViewById<BackEventDetectEditText>(id.edtPhoneNum)
        if (etPhoneNum == null) {
        } else {
            val strPhone = etPhoneNum.text.toString()

            if (InputUtils.isValidPhone(strPhone)) {
                ApiClient.verifyPhone(this, strPhone, object : ApiCallback() {
                    override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                        // Replaced on each successful reply; submitLogin later uses its phone and
                        // token.
                        registerInfo = PhoneVerifyInfo(response)
                    }

                    override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                        // STATE_REGET changes nothing on screen, so after a failed request the
                        // countdown keeps running and the button comes back only when it ends.
                        setLoginState(STATE_REGET) // 验证码获取失败
                    }

                    override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseString: String?, throwable: Throwable?) {
                        setLoginState(STATE_REGET) // 验证码获取失败
                    }
                })
            } else {
                Toast.makeText(this, getString(string.txt_phone_format_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows a different toast for an empty field than for a badly formatted number, and returns
     * true only when isValidPhone accepts the text.
     */
    private fun isPhoneInputValid(): Boolean {
        val edtPhoneNum = findViewById<BackEventDetectEditText>(id.edtPhoneNum)
        val phone = edtPhoneNum?.text.toString()
        if (phone.isEmpty()) {
            Toast.makeText(this, getString(string.txt_input_phone_num), Toast.LENGTH_SHORT).show()
            return false
        } else if (!InputUtils.isValidPhone(phone)) {
            Toast.makeText(this, getString(string.txt_phone_format_error), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Swaps the login button for the progress view, so login cannot be tapped again while a
     * request runs.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            findViewById<FrameLayout>(id.loadingProgress).visibility = View.VISIBLE
            findViewById<TextView>(id.tvlogin).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(id.loadingProgress).visibility = View.GONE
            findViewById<TextView>(id.tvlogin).visibility = View.VISIBLE
        }
    }

    private fun resetCountdown() {
        cancelCountdown()
        countdown = 60
    }

    private fun cancelCountdown() {
        handler.removeMessages(MSG_COUNTDOWN)
    }

    /**
     * Without a valid registerInfo the get-code button is re-enabled and the user is asked for a
     * correct code; otherwise the code is sent with the phone and token from the verify reply, not
     * with the current phone field.
     */
    private fun submitLogin() {
        val info = registerInfo
        if (info == null || !info.isValid) {
            findViewById<TextView>(id.tvGetVerifyCode).setText(string.txt_reverify_code)
            setLoginState(STATE_VALID)
            Toast.makeText(this, getString(string.txt_input_right_verify_code), Toast.LENGTH_SHORT).show()
        } else {
            setLoading(true)
            clearInputFocus()
            InputUtils.hideKeyboard(this)
            // Stops the countdown, and STATE_VALID below re-enables the get-code button right
            // away.
            resetCountdown()
            setLoginState(STATE_VALID)
            // Read after STATE_VALID, which leaves the code field untouched.
            val verifyCode = findViewById<BackEventDetectEditText>(id.edtVerifyCode).text.toString()
            ApiClient.createUser(this, info.phone, info.verifyToken, verifyCode, object : ApiCallback() {
                override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                    Logger.log("loginByPhoneNumber onSuccess")
                    // optJSONObject gives null when the reply has no data object, and that null is
                    // passed on to saveUserInfo.
                    val user = response?.optJSONObject("data")
                    UserPrefs.saveUserInfo(user, this@PhoneLoginActivity)
                    setLoginState(6)
                }
                // An array reply is handled as a failure, with the default message.
                override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                    setLoading(false)
                    setLoginState(7)
                }

                override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseString: String?, throwable: Throwable?) {
                    setLoading(false)
                    // A null response body becomes an empty string, which makes state 7 fall back
                    // to the default message.
                    setLoginState(7, responseString ?: "")
                }
            })
        }
    }

    private fun clearInputFocus() {
        findViewById<BackEventDetectEditText>(id.edtPhoneNum).clearFocus()
        findViewById<BackEventDetectEditText>(id.edtVerifyCode).clearFocus()
    }

    /**
     * Reads the IM id and sign from UserPrefs after submitLogin has saved the user info, then
     * hides loading once IM answers either way.
     */
    private fun loginIm() {
        val imId = UserPrefs.getUserImId(this)
        val imSign = UserPrefs.getUserImSign(this)
        IMHelper.getInstance().login(this, imId, imSign, object : ImLoginCallback {
            override fun onSuccess() {
                setLoading(false)
                // The login flag is written before navigation; the main screen opens when the user
                // has languages or is marked old, otherwise the profile form opens.
                PrefsUtil.putValue(this@PhoneLoginActivity, "user_is_login", true)
                if (UserPrefs.hasLanguages(this@PhoneLoginActivity) || UserPrefs.getUserIsOld(this@PhoneLoginActivity)) {
                    RouterHelper.navigate(this@PhoneLoginActivity, "/app/main")
                } else {
                    this@PhoneLoginActivity.startActivity(Intent(this@PhoneLoginActivity, FillInUserInfoActivity::class.java))
                }
                UserPrefs.setUserLoginWay(this@PhoneLoginActivity, PHONE_LOGIN_WAY)
            }

            override fun onError(errCode: Int, errorInfo: String) {
                setLoading(false)
                // Any exception from showing the error toast is ignored.
                try {
                    Toast.makeText(this@PhoneLoginActivity, "登录 IM 失败 $errCode : $errorInfo", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }
            }
        })
    }

    /**
     * Each tick lowers the counter and posts the next one until it reaches 1. From 60, ticks show
     * 59 down to 1 over 59 seconds, and the 60th tick restores the re-request label and the
     * listener.
     */
    private fun updateCountdown() {
        if (countdown > 1) {
            countdown--
            findViewById<TextView>(id.tvGetVerifyCode).text = getString(string.count_down, countdown)
            handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000)
        } else {
            findViewById<TextView>(id.tvGetVerifyCode).text = getString(string.txt_reverify_code)
            findViewById<TextView>(id.tvGetVerifyCode).setBackgroundResource(drawable.verify_code_bg_round)
            findViewById<TextView>(id.tvGetVerifyCode).setTextColor(ContextCompat.getColor(this, color.white))
            findViewById<TextView>(id.tvGetVerifyCode).setOnClickListener(this)
        }
    }

    /**
     * Reaches the activity through ref and drops messages once it has been released.
     */
    class LoginHandler(activity: PhoneLoginActivity) : WeakHandler<PhoneLoginActivity>(activity) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            ref.get() ?: return
            msg ?: return
            val act = ref.get()!!
            when (msg.what) {
                MSG_COUNTDOWN -> act.updateCountdown()
            }
        }
    }

    /**
     * Keeps ClickableSpan's link drawing but turns off the underline; each use supplies its own
     * onClick.
     */
    abstract class NoUnderlineClickableSpan : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint?) {
            super.updateDrawState(ds)
            ds?.isUnderlineText = false
        }
    }
}
