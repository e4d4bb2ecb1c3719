package language.chat.meet.talk

import android.app.Application
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import com.alibaba.android.arouter.launcher.ARouter
import com.obdario.common.api.ApiClient
import com.obdario.common.api.HttpClient
import com.obdario.common.im.IMHelper
import com.obdario.common.provider.AccountEx
import com.obdario.common.provider.PayCacheEx
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.AppContext
import com.orm.SugarContext
import com.tencent.qalsdk.sdk.MsfSdkUtils
import language.chat.meet.talk.broadcast.NetworkConnectChangedReceiver

/**
 * Sets up the shared parts before any screen starts: app info, routing and the providers found
 * through it, HTTP, the local database, the IM SDK and the network watch.
 */
class TalkApplication : Application() {

    /**
     * Runs in every process of the app, so anything here that must run once belongs behind the
     * main-process check below.
     */
    override fun onCreate() {
        super.onCreate()
        val info = packageManager.getPackageInfo(packageName, 0)
        // Debug comes from the manifest's debuggable flag of the installed build.
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        AppContext.init(this, info.versionCode, info.versionName, FLAVOR, debug)
        // ARouter's log and debug mode take effect only when opened before ARouter.init.
        if (debug) {
            ARouter.openLog()
            ARouter.openDebug()
        }
        // Must run before the Ex providers below, which are found through the router.
        ARouter.init(this)
        StatEx.init(this)
        AccountEx.init(this)
        PayCacheEx.init(this)
        HttpClient.getLazyInstance().init(this)
        ApiClient.initDeviceInfo(this)
        SugarContext.init(this)
        // The IM SDK is set up in the main process only.
        if (MsfSdkUtils.isMainProcess(this)) {
            IMHelper.getInstance().init(this)
        }
        // A manifest receiver gets no CONNECTIVITY_ACTION from Android 7 on.
        registerReceiver(NetworkConnectChangedReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    companion object {
        /** This build carries the phone login and WeChat pay of the inland edition. */
        const val FLAVOR = "inland"
    }
}
