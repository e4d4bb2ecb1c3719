/*
 * Drives IM login from a long-lived service. onCreate logs in once with error reporting on, then a
 * Timer thread posts message 1 to a main-looper Handler, which repeats the same check with
 * reporting off. loginIm reads the stored IM id and signature from UserPrefs and calls
 * IMHelper.login only when that id is not already logged in. LoginCallback only logs the result,
 * and reports a stat event on error when asked to.
 */
package language.chat.meet.talk

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import com.obdario.common.im.IMHelper
import com.obdario.common.im.session.ImLoginCallback
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.Logger
import com.obdario.common.userprefs.UserPrefs
import java.util.Timer
import java.util.TimerTask

/**
 * Keeps the IM session logged in: one login on create, then a periodic re-check from a timer for
 * as long as the service lives; destroying it stops the timer.
 */
class ImLoginService : Service() {

    /**
     * Timer ticks run on the Timer's own thread, so they go through this main-looper Handler and
     * every periodic loginIm call runs on the main thread.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> loginIm(false)
            }
            super.handleMessage(msg)
        }
    }

    private val timer = Timer()

    override fun onBind(intent: Intent?): IBinder = Binder()

    override fun onCreate() {
        super.onCreate()
        loginIm(true)
        // re-check the IM login every 3 seconds on the main thread
        timer.schedule(object : TimerTask() {
            override fun run() {
                val message = Message()
                message.what = 1
                handler.sendMessage(message)
            }
        }, 1000, 3000)
    }

    override fun onDestroy() {
        timer.cancel()
        // Drops what=1 messages already queued by earlier ticks, so none reach loginIm after
        // destruction.
        handler.removeMessages(1)
        super.onDestroy()
    }

    /**
     * reportError is true only for the onCreate attempt, so a periodic retry that keeps failing
     * every 3 s does not report the stat event each time.
     */
    private class LoginCallback(private val reportError: Boolean) : ImLoginCallback {

        override fun onSuccess() {
            Logger.log("xxnjdlys", "loginIm onSuccess() ... ")
        }

        override fun onError(code: Int, message: String) {
            Logger.log("xxnjdlys", "loginIm onError() ... $code,  $message")
            if (reportError) StatEx.report("talks_im_login_error_and_reason")
        }
    }

    private fun loginIm(reportError: Boolean) {
        val userId = UserPrefs.getUserImId(this)
        // Skipping an already logged-in id keeps each 3-second tick from starting a new login.
        if (!IMHelper.getInstance().isLoggedIn(userId)) {
            Logger.log("xxnjdlys", "loginImService need login()  ... ")
            val userSig = UserPrefs.getUserImSign(this)
            IMHelper.getInstance().login(this, userId, userSig, LoginCallback(reportError));
        } else {
            Logger.log("xxnjdlys", "loginImService not need login() ... ")
        }
    }
}
