/*
 * Serves as the routed entry point for notification taps: on create it logs into IM with the
 * user's stored IM id and signature. It then opens the main screen, adds the notified chat on top
 * only when login succeeds, and closes itself.
 */
package language.chat.meet.talk.ui.chat.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.im.IMHelper
import com.obdario.common.im.session.ImLoginCallback
import com.obdario.common.router.RouterHelper
import com.obdario.common.userprefs.UserPrefs
import com.obdario.common.ui.Logger

@Route(path = "/app/notification")
class NotificationFilterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ownerId = UserPrefs.getUserImId(this)
        val sign = UserPrefs.getUserImSign(this)
        // Each callback routes first and then finishes the activity, whatever the login result.
        IMHelper.getInstance().login(this, ownerId, sign, object : ImLoginCallback {

            override fun onSuccess() {
                Logger.info("xxnjdlys", "loginIm onSuccess() ... ")
                navigateToMainAndChat(true)
                finish()

            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                Logger.info("xxnjdlys", "loginIm onError() ... $errorCode,  $errorMessage")
                navigateToMainAndChat(false)
                finish()

            }
        })


    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a newer notification's chat_identify extra is the one
        // navigateToMainAndChat reads when the login callback arrives.
        setIntent(intent)
    }

    /**
     * 打开主页，IM 登录成功时再进入通知对应的会话页面
     */
    private fun navigateToMainAndChat(isLoginChat: Boolean) {
        RouterHelper.navigate(this, "/app/main")
        if (isLoginChat){
            val imIdentify = intent.getStringExtra("chat_identify")
            ChatMessageActivity.startChatFromNotification(this@NotificationFilterActivity, imIdentify)
        }
    }

}
