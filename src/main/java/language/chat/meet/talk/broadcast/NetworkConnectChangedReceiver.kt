/*
 * Logs every delivered broadcast and, when both context and intent are non-null, posts
 * IMStatusEvent(1, "") on the default EventBus for its subscribers.
 */
package language.chat.meet.talk.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.obdario.common.model.IMStatusEvent
import com.obdario.common.ui.Logger
import org.greenrobot.eventbus.EventBus

class NetworkConnectChangedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.log("xxnjdlys", "NetworkConnectChangedReceiver...")
        // A null context or intent returns here, so no event is posted.
        if (intent == null || context == null) return
        val connectionManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectionManager?.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected && networkInfo.type != ConnectivityManager.TYPE_WIFI && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
        }
        EventBus.getDefault().post(IMStatusEvent(1, ""))
    }
}
