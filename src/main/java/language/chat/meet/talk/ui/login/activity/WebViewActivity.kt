/*
 * Shows one web page in a WebView, taking its URL and toolbar title from the "web_url" and
 * "web_title" intent extras, and is reachable through the "/app/h5" route. initView attaches the
 * link-handling client, registers the safe-browsing allowlist, applies the WebView settings and
 * then loads the URL. If the URL is empty, the activity closes instead. The settings turn on
 * JavaScript, DOM storage and an app cache in cacheDir, and they enable database storage only
 * while the data partition has at least 10 MiB free.
 */
package language.chat.meet.talk.ui.login.activity

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import com.obdario.common.ui.ToolbarHelper

import kotlinx.android.synthetic.main.activity_web_view.*

import language.chat.meet.talk.R

@Route(path = "/app/h5")
class WebViewActivity : BaseActivity<BasePresenter<MvpView>, MvpView>() {
    companion object {
        //默认10M
        private const val minFreeSpace = (1 shl 20) * 10.toLong()
    }

    private lateinit var toolbar: Toolbar
    /**
     * One client instance is created with the activity and attached in initView before the first
     * load, so its link rules also apply to the first page's navigations.
     */
    private val webClient: WebViewClientImpl = WebViewClientImpl()

    override val layoutId: Int get() {
        return R.layout.activity_web_view
    }

    override fun initData() {
        // toolbar is lateinit and only assigned in initView, so reading it here throws if initView
        // has not run first.
        val title = intent.getStringExtra("web_title")
        ToolbarHelper(toolbar).setTitle(title).setListener(this).reset()
        setSupportActionBar(toolbar)
    }

    override fun createPresenter(): BasePresenter<MvpView>? {
        return null
    }

    override fun initListener() {
    }

    @SuppressLint("NewApi")
    override fun initView() {
        toolbar = findViewById(R.id.toolbar)
        mWebView!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        mWebView!!.webViewClient = webClient
        // WebView.setSafeBrowsingWhitelist exists from API 27, so older devices skip the allowlist
        // entirely.
        if (Build.VERSION.SDK_INT >= 27) {
            val list = ArrayList<String>()
            list.add("img.media.example")
            WebView.setSafeBrowsingWhitelist(list, SafeBrowsingCallback())
        }
        configureWebSettings()
        val url = intent.getStringExtra("web_url")
        // A missing or empty URL closes the screen before anything is loaded.
        if (TextUtils.isEmpty(url)) {
            finish()
            return
        }
        // url is known to be non-empty here, so the "" fallback only satisfies nullability.
        loadUrl(url ?: "")

    }

    // Lets the WebView load http(s) and wktv links and swallows any other scheme.
    private class WebViewClientImpl : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself, and true drops the navigation; for
         * example "tel:123" returns true and nothing opens, while an empty URL is left to the
         * WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (TextUtils.isEmpty(url)) {
                return false
            }
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("wktv")) {
                return false
            }
            return true
        }

        /**
         * This request-based overload adds no rules of its own and hands the decision to
         * WebViewClient's default.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    private class SafeBrowsingCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
            onSafeBrowsingResult(value)
        }

        fun onSafeBrowsingResult(value: Boolean?) {

        }
    }

    private fun configureWebSettings() {
        if (mWebView == null) return

        mWebView?.let {
            mWebView.settings?.let { settings ->
                try {
                    settings.textSize = WebSettings.TextSize.NORMAL
                    settings.domStorageEnabled = true
                    settings.setAppCachePath(cacheDir.absolutePath)
                    settings.allowFileAccess = false
                    settings.setAppCacheEnabled(true)
                    settings.builtInZoomControls = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.javaScriptEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    }
                    // For example, 2,000 free blocks of 4,096 bytes is 8,192,000 bytes, which is
                    // below 10,485,760, so database storage stays off.
                    val availableSpace = availableStorage
                    settings.setDatabaseEnabled(availableSpace >= minFreeSpace)
                    enableWebDebugging()
                } catch (e: Exception) {
                }
            }
            CookieSyncManager.createInstance(this)
        }
    }

    private fun loadUrl(url: String) {
        if (mWebView == null || TextUtils.isEmpty(url)) return
        mWebView!!.loadUrl(url)
    }

    private fun enableWebDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val applicationInfo = applicationInfo
            // Remote debugging is switched on only when the app's flags carry FLAG_DEBUGGABLE;
            // this method never switches it off.
            val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            if (debuggable) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }
    }

    /**
     * Both factors are widened to Long before multiplying, because 1,000,000 blocks × 4,096 =
     * 4,096,000,000 would overflow Int.
     */
    val availableStorage: Long
        get() {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSize.toLong()
            val availableBlocks = stat.availableBlocks.toLong()
            return availableBlocks * blockSize
        }
}
