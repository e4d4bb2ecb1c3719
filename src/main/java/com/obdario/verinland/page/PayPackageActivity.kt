/*
 * Shows the in-app package purchase screen: it loads a banner list and product list from the
 * server, lets the user pick one of three package images, and pays for the picked package through
 * WeChatPayHelper. A tap on the picked package or on the pay button creates an order whose
 * out_trade_no is kept in outTradeNo. The payment result comes back through onNewIntent, which
 * asks the server for the order status and stores the new expiry time and VIP flag. The companion
 * methods warm and clear Glide's caches for these images, so the screen can show them quickly.
 */
package com.obdario.verinland.page

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.systembar.StatusBarHelper
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.DateUtils
import com.obdario.common.ui.GlideImageLoader
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.UserPrefs
import com.obdario.verinland.R
import com.obdario.verinland.model.GoodsItem
import com.obdario.verinland.pay.WeChatPayHelper
import kotlinx.android.synthetic.main.activity_pay_package.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Registered with ARouter, so other code can open this screen by the path "/ver/pay".
 */
@Route(path = "/ver/pay")
class PayPackageActivity : FragmentActivity() {

    companion object {

        /**
         * Drops the images that preloadPayData put in Glide's caches.
         */
        fun clearCache(context: Context) {
            Glide.get(context).clearMemory()
            // Glide's disk cache may not be cleared on the main thread, so that step gets its own
            // thread, while clearMemory runs on the caller's thread.
            Thread { Glide.get(context).clearDiskCache() }.start()
        }

        /**
         * Calls the same endpoint as loadProducts and loads each banner pic, each product pic and
         * each chosenPic into an empty target, so the files are on disk before the screen asks for
         * them. Failure and array responses are ignored.
         */
        fun preloadPayData(context: Context) {
            ApiClient.productsInland(context, object : ApiCallback() {
                override fun onSuccess(code: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                    if (json == null) return

                    val data = json.optJSONObject("data")

                    val productBanner = data.optJSONArray("productBanner")
                    // Target that only warms the image cache
                    val target = object : SimpleTarget<GlideDrawable>() {
                        override fun onResourceReady(resource: GlideDrawable?, glideAnimation: GlideAnimation<in GlideDrawable>?) {
                        }
                    }
                    if (productBanner != null) {
                        for (index in 0 until productBanner.length()) {
                            val banner = productBanner.optJSONObject(index).optString("pic")
                            if (banner != null) {
                                val builder = Glide.with(context).load(banner)
                                // SOURCE is the strategy bindPackageImages also uses, so its loads
                                // can be served from what is cached here.
                                builder.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(target)
                            }
                        }
                    }

                    val productList = data.optJSONArray("productList")
                    if (productList != null) {
                        for (index in 0 until productList.length()) {
                            val jsonObject = productList.optJSONObject(index)
                            val goods = GoodsItem(jsonObject)
                            // Both images of a product are warmed because bindPackageImages shows
                            // chosenPic for the selected package and pic for the others, and the
                            // selection can change.
                            var builder = Glide.with(context).load(goods.pic)
                            builder.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(target)
                            builder = Glide.with(context).load(goods.chosenPic)
                            builder.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(target)
                        }
                    }

                }

                override fun onFailure(code: Int, headers: Array<out ApiHeader>?, message: String?, t: Throwable?) {
                }

                override fun onSuccessArray(code: Int, headers: Array<out ApiHeader>?, json: JSONArray?) {
                }
            })
        }
    }

    /**
     * Passed to bannerView.setDelayTime before the banner starts.
     */
    private val bannerDelay = 3000

    private lateinit var toolbar: Toolbar

    private lateinit var titleBar: ToolbarHelper

    /**
     * Null until a successful product response has a productBanner array.
     */
    private var bannerImages: ArrayList<String>? = null
    private var packageImageViews: ArrayList<ImageView>? = null
    /**
     * Null until a successful response has a productList array; createOrder and bindPackageImages
     * do nothing while it is null.
     */
    private var productList: ArrayList<GoodsItem>? = null
    /**
     * Index into both packageImageViews and productList; 1 starts the screen on the middle of the
     * three packages.
     */
    private var selectedIndex = 1

    /**
     * Set by createOrder from the server reply and read by handlePayResult; empty until an order
     * has been created.
     */
    private var outTradeNo = ""

    /**
     * initViews must run before loadProducts, because the product callback calls
     * bindPackageImages, which reads packageImageViews with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.with(this).setDarkFont(true, 0.2f).init()
        setContentView(R.layout.activity_pay_package)

        // Registered before any order can be created, so WeChatPayHelper.pay has something to work
        // with.
        WeChatPayHelper.register(this)

        initViews()
        loadProducts()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // The pay result arrives as a new intent to this activity; a missing extra gives -100,
        // which handlePayResult ignores.
        handlePayResult(intent.getIntExtra("ARG_PAY_STATUS", -100))
    }

    /**
     * Only a result of 0 goes on to check the order on the server with outTradeNo. Any other
     * value, a failed status request or an array response leaves the screen open and unchanged.
     */
    private fun handlePayResult(result: Int) {
        if (result == 0) {
            ApiClient.getPayStatus(this, outTradeNo, object : ApiCallback() {
                override fun onSuccess(code: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                    if (json == null) return

                    val data = json.optJSONObject("data")

                    // optLong gives 0 when the field is missing. showOvertime multiplies the
                    // stored value by 1000, so it is handled as seconds.
                    val serviceExpiredAt = data.optLong("over_time")
                    UserPrefs.setOverTimeVip(this@PayPackageActivity, serviceExpiredAt)
                    PrefsUtil.putValue(this@PayPackageActivity, "IS_VIP", true)

                    Toast.makeText(this@PayPackageActivity, R.string.get_vip_pay, Toast.LENGTH_SHORT).show()

                    // Closing the screen ends the flow once the VIP data has been stored.
                    finish()
                }

                override fun onFailure(code: Int, headers: Array<out ApiHeader>?, message: String?, t: Throwable?) {

                }

                override fun onSuccessArray(code: Int, headers: Array<out ApiHeader>?, json: JSONArray?) {
                }

            })
        }
    }

    /**
     * Converts the stored expiry to milliseconds and shows it only while it lies after today. For
     * example, a stored 0 gives 0, which is never after today, so the label is hidden.
     */
    private fun showOvertime() {
        val overtime = UserPrefs.getOverTimeVip(this) * 1000

        if (DateUtils.today.time < overtime) {
            val text = DateUtils.formatDate("yyyy-MM-dd", Date(overtime))
            tvPayOvertime.text = getString(R.string.vip_over_time, text)
            tvPayOvertime.visibility = View.VISIBLE
        } else {
            tvPayOvertime.visibility = View.GONE
        }
    }

    /**
     * Shows the loading overlay, and each of the three callbacks hides it again. A successful
     * object response fills bannerImages and productList, binds the package images and starts the
     * banner.
     */
    private fun loadProducts() {
        lyLoading.visibility = View.VISIBLE
        ApiClient.productsInland(this, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                lyLoading.visibility = View.GONE
                if (json == null) return

                val data = json.optJSONObject("data")

                val productBanner = data.optJSONArray("productBanner")
                if (productBanner != null) {
                    bannerImages = ArrayList()
                    for (index in 0 until productBanner.length()) {
                        val banner = productBanner.optJSONObject(index).optString("pic")
                        if (banner != null) {
                            bannerImages?.add(banner)
                        }
                    }
                }

                val productList = data.optJSONArray("productList")
                if (productList != null) {
                    this@PayPackageActivity.productList = ArrayList()
                    for (index in 0 until productList.length()) {
                        val jsonObject = productList.optJSONObject(index)
                        this@PayPackageActivity.productList?.add(GoodsItem(jsonObject))
                    }
                }
                // Runs even when productList is missing, since bindPackageImages returns early in
                // that case.
                bindPackageImages()

                bannerView.setImages(bannerImages)
                bannerView.setDelayTime(bannerDelay)
                bannerView.start()
            }

            override fun onSuccessArray(code: Int, headers: Array<out ApiHeader>?, json: JSONArray?) {
                lyLoading.visibility = View.GONE
            }

            override fun onFailure(code: Int, headers: Array<out ApiHeader>?, message: String?, t: Throwable?) {
                lyLoading.visibility = View.GONE
            }
        })
    }

    /**
     * Loads chosenPic into the view at selectedIndex and pic into the others. With selectedIndex
     * 1, views 0 and 2 get pic and view 1 gets chosenPic. dontAnimate keeps the swap instant when
     * the selection changes.
     */
    private fun bindPackageImages() {
        if (productList == null) return
        for (position in 0 until packageImageViews!!.size) {
            val goods = productList?.get(position)
            val url = if (position == selectedIndex) goods?.chosenPic else goods?.pic
            (Glide.with(this).load(url)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(packageImageViews!![position])
        }
    }

    override fun onResume() {
        super.onResume()

        // Reports a page view on each resume, not only on first creation.
        StatEx.report("page_vip_pay")

        // Autoplay follows the resume/pause cycle so the banner does not rotate while the screen
        // is not in front.
        bannerView.startAutoPlay()
    }

    override fun onPause() {
        super.onPause()

        bannerView.stopAutoPlay()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar) as Toolbar
        titleBar = ToolbarHelper(toolbar).setTitle(getString(R.string.open_vip_title))
                .setTitleColor(R.color.btn_cancel_color)
                .hideRightViews()
                .setListener(object : ToolbarHelper.ToolbarListener {
                    override fun onLeftClick() {
                        finish()
                    }

                    override fun onRightClick() {

                    }

                })

        // The order in this list sets the mapping: payPackage0 is productList[0], payPackage1 is
        // productList[1], payPackage2 is productList[2].
        packageImageViews = ArrayList()
        packageImageViews?.add(payPackage0)
        packageImageViews?.add(payPackage1)
        packageImageViews?.add(payPackage2)

        // Tapping the selected package orders it, tapping another one selects it
        val onClickListener = View.OnClickListener { v ->
            if (packageImageViews!![selectedIndex] == v) {
                // A second tap on the already selected package orders it straight away.
                createOrder()
                return@OnClickListener
            }
            // The tapped view's position in the list becomes the selection, and a rebind swaps
            // which view shows chosenPic.
            selectedIndex = packageImageViews!!.indexOf(v)
            bindPackageImages()
        }
        payPackage0.setOnClickListener(onClickListener)
        payPackage1.setOnClickListener(onClickListener)
        payPackage2.setOnClickListener(onClickListener)

        bannerView.setImageLoader(GlideImageLoader())

        // The button always orders whichever package is currently selected.
        btnPayPackage.setOnClickListener { createOrder() }

        btnPayPackage.text = if (UserPrefs.isVip(this)) getString(R.string.open_vip) else getString(R.string.open_vip)

        // Runs during onCreate from the stored expiry, and does not wait for the server.
        showOvertime()
    }

    /**
     * Does nothing until products have loaded. It asks the server for a WeChat order for the
     * selected goods, keeps out_trade_no for the later status check and hands the reply data to
     * WeChatPayHelper.pay. The outcome returns through onNewIntent.
     */
    private fun createOrder() {
        if (productList == null) return
        lyLoading.visibility = View.VISIBLE
        val goods = productList!![selectedIndex]

        ApiClient.createWxOrder(this, goods.id, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                // The overlay is hidden first so it is cleared even when the reply body is null.
                lyLoading.visibility = View.GONE
                if (json == null) return

                val data = json.optJSONObject("data")
                outTradeNo = data.optString("out_trade_no")

                WeChatPayHelper.pay(data)
            }

            override fun onSuccessArray(code: Int, headers: Array<out ApiHeader>?, json: JSONArray?) {
                lyLoading.visibility = View.GONE
            }

            override fun onFailure(code: Int, headers: Array<out ApiHeader>?, message: String?, t: Throwable?) {
                lyLoading.visibility = View.GONE
            }

        })
    }
}
