/*
 * Runs the "meet" screen. On create it styles the status bar, builds the toolbar (close, gender
 * picker, user avatar) and fetches meet data through ApiClient.getAcrossPic into meetData. After a
 * successful fetch, every URL in picList is downloaded through Glide on IO threads, and the local
 * file paths are collected into picBuffer. Only when that stream completes does the meet button
 * get its click listener. The button text depends on VIP status and the remaining daily count
 * acrossNum; a click either routes to the pay page or starts MeetLoadingActivity and lowers the
 * local count by one.
 */
package language.chat.meet.talk.ui.meet

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.router.RouterHelper
import com.obdario.common.systembar.StatusBarHelper
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.UserPrefs

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import language.chat.meet.talk.R
import language.chat.meet.talk.constant.GenderValues
import language.chat.meet.talk.profile.MeetData
import language.chat.meet.talk.widget.CornerTransform

import org.json.JSONArray
import org.json.JSONObject

@Route(path = "/app/meet")
class MeetActivity : FragmentActivity(), View.OnClickListener {

    /**
     * Getters expose the extra names, so other screens can read the same keys that onClick writes.
     */
    companion object {
        private const val EXTRA_IMAGES = "arg_images"
        private const val EXTRA_MEET = "arg_meet"
        private const val EXTRA_MEET_GENDER = "arg_meet_gender"

        val imagesKey get() = EXTRA_IMAGES
        val meetKey get() = EXTRA_MEET
        val meetGenderKey get() = EXTRA_MEET_GENDER
    }

    private var toolbarBuilder: ToolbarHelper? = null
    private lateinit var toolbar: Toolbar

    /**
     * Stays null until getAcrossPic succeeds; the click listener is attached only after that,
     * which is why onClick and preloadImages dereference it with !!.
     */
    private var meetData: MeetData? = null

    /**
     * Starts at GenderValues.defaultGender(), is changed by the toolbar's gender dialog and is
     * sent as an extra on each meet click.
     */
    private var genderType = GenderValues.defaultGender()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.with(this).setDarkFont(true, 0.2f).init()
        setContentView(R.layout.activity_meet)
        initToolbar()
        loadMeetInfo()
    }

    override fun onResume() {
        super.onResume()
        StatEx.report("page_meet_start")
        // Refreshing on every resume picks up a VIP change made elsewhere, such as after returning
        // from the pay route.
        refreshMeetButton()
    }

    private fun loadMeetInfo() {
        ApiClient.getAcrossPic(this, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>?, response: JSONObject?) {
                // The data object becomes meetData; image preloading and the button refresh both
                // depend on it being set first.
                val jsonData = response!!.optJSONObject("data")
                meetData = MeetData(jsonData)
                //加载数据成功后，预加载图片
                preloadImages()
                refreshMeetButton()
            }

            override fun onFailure(statusCode: Int, headers: Array<ApiHeader>?, responseString: String?, throwable: Throwable?) {
                // Shows the server's text when there is any, otherwise the generic
                // network-disconnected string.
                Toast.makeText(this@MeetActivity, if (responseString.isNullOrEmpty()) getString(R.string.network_disconnected) else responseString, Toast.LENGTH_SHORT).show()
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>?, response: JSONArray?) {
            }
        })
    }

    private fun refreshMeetButton() {
        // For a non-VIP user whose data has not loaded yet, the button becomes visible but keeps
        // the layout's default texts, because of the early return below.
        findViewById<FrameLayout>(R.id.btnMeet).visibility = View.VISIBLE
        val vip = UserPrefs.isVip(this)
        if (vip) {
            findViewById<ImageView>(R.id.ivVipDiamond).visibility = View.GONE
            findViewById<ImageView>(R.id.ivVipDiamondHint).visibility = View.VISIBLE
            val tvMeetBtn = findViewById<TextView>(R.id.tvMeetBtn)
            tvMeetBtn.visibility = View.VISIBLE
            tvMeetBtn.text = getString(R.string.start_match)
            findViewById<TextView>(R.id.tvVipHint).text = getString(R.string.meet_vip_hint)
        } else {
            if (meetData == null) return
            // Example: acrossNum 2 gives the start-match label with today_surplus showing 2;
            // acrossNum 0 shows the diamond icon and the jump_wait and today_num_done texts.
            val todayLeftNum = meetData?.acrossNum ?: 3   //遇见的次数
            if (todayLeftNum > 0) {
                findViewById<ImageView>(R.id.ivVipDiamond).visibility = View.GONE
                findViewById<TextView>(R.id.tvMeetBtn).text = getString(R.string.start_match)
                findViewById<TextView>(R.id.tvVipHint).text = getString(R.string.today_surplus, todayLeftNum)
            } else {
                findViewById<ImageView>(R.id.ivVipDiamond).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvMeetBtn).text = getString(R.string.jump_wait)
                findViewById<TextView>(R.id.tvVipHint).text = getString(R.string.today_num_done)
            }
        }
    }

    private fun preloadImages() {
        // flatMap runs the downloads concurrently, so paths reach picBuffer in completion order
        // rather than picList order.
        Observable
                .create(ObservableOnSubscribe<String> { emitter ->
                    //遍历所有图片的Url，然后分发给下一个调用链
                    meetData!!.picList.forEach { emitter.onNext(it) }
                    // An empty picList completes at once, so the button still becomes clickable
                    // with no buffered pictures.
                    emitter.onComplete()
                })
                .flatMap { url ->
                    //使用下载及缓存的方式，预加载图片
                    Observable.create(ObservableOnSubscribe<String> { em ->
                        val path = Glide.with(this)
                                .load(url)
                                .downloadOnly(-1, -1) //第一个参数为width，第二个为height
                                .get()
                                .absolutePath
                        // downloadOnly(...).get() blocks until the file is cached, which is why
                        // each inner stream is subscribed on Schedulers.io().
                        em.onNext(path)
                        em.onComplete()
                    })
                            .subscribeOn(Schedulers.io())
                            .onErrorResumeNext(Observable.empty<String>())   // a picture that fails is left out
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: String) {
                        //图片预加载成功
                        meetData!!.picBuffer.add(t)
                    }

                    override fun onComplete() {
                        // Because failed pictures are turned into empty streams, this runs even if
                        // every download fails.
                        findViewById<FrameLayout>(R.id.btnMeet).setOnClickListener(this@MeetActivity)
                    }

                    // Only failures outside the per-picture streams, such as an exception in the
                    // outer emitter, arrive here, and in that case the button never gets its
                    // listener.
                    override fun onError(e: Throwable) {
                    }
                })
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.toolbar)
        // Left click closes the screen; right click opens GenderSelectDialog, whose choice is
        // stored in genderType for the next meet click.
        toolbarBuilder = ToolbarHelper(toolbar)
                .setTitle("").hideRightViews()
                .setRightIcon(R.drawable.icon_male_and_female)
                .setListener(object : ToolbarHelper.ToolbarListener {
                    override fun onLeftClick() {
                        finish()
                    }

                    override fun onRightClick() {
                        GenderSelectDialog().apply {
                            setListener(object : GenderSelectDialog.OnGenderSelectListener {
                                override fun onGenderSelected(gender: Int) {
                                    genderType = gender
                                }
                            })
                        }.show(supportFragmentManager, "gender_dialog")
                    }
                })
        Glide.with(this)
                .load(UserPrefs.getUserPic(this))
                .transform(CornerTransform(this, 4, ResourcesCompat.getColor(resources, R.color.white, null)))
                .into(findViewById<ImageView>(R.id.ivMeetUserIcon))
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.btnMeet) {
            val mVipAdv = UserPrefs.isVip(this)
            val surplusNum = this.meetData!!.acrossNum
            // A VIP user passes regardless of the count; a non-VIP user at 0 or below is sent to
            // "/ver/pay" and the count is left unchanged.
            if (surplusNum <= 0 && !mVipAdv) {
                RouterHelper.navigate(this, "/ver/pay")
                return
            }
            val intent = Intent(this, MeetLoadingActivity::class.java).apply {
                putExtra(meetGenderKey, genderType)
                // The whole MeetData is passed along, including the picBuffer paths filled during
                // preloading.
                putExtra(imagesKey, meetData)
            }
            startActivity(intent)
            //减少遇见的次数
            this.meetData!!.acrossNum = this.meetData!!.acrossNum - 1
            refreshMeetButton()
        }
    }

}
