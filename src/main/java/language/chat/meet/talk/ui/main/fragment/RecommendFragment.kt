/*
 * Shows a two-column grid of recommended users from the server and switches between loading, list
 * and retry layouts. The first load (guessLike) builds the MeetAdapter, span lookup and spacing.
 * Later loads (anotherLike, through refreshLikes) only swap the adapter's users. A positive
 * countDown in a response starts a one-second timer that pushes the remaining seconds into the
 * adapter and fetches a new list when it ends. onResume and onSkip can also trigger that fetch,
 * gated by the resumed, counting and likesLoading flags. An EventBus subscriber, active only
 * between onResume and onPause, drives an IM status banner that retries login when tapped.
 */
package language.chat.meet.talk.ui.main.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.im.IMHelper
import com.obdario.common.model.IMStatusEvent
import com.obdario.common.provider.StatEx
import com.obdario.common.recycler.SpaceItemDecoration
import com.obdario.common.mvp.BaseRecyclerAdapter.SpanSizeLookup
import com.obdario.common.systembar.StatusBarHelper
import com.obdario.common.ui.DisplayUtil
import com.obdario.common.ui.Logger
import com.obdario.common.ui.NetworkUtil
import com.obdario.common.userprefs.UserPrefs

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.model.MeetListData
import language.chat.meet.talk.ui.base.DebouncedClickListener
import language.chat.meet.talk.ui.adapter.MeetAdapter
import language.chat.meet.talk.ui.adapter.MeetAdapter.OnSkipListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

class RecommendFragment : Fragment(), View.OnClickListener, OnSkipListener {


    /**
     * Latest parsed list; the span size lookup reads this field at layout time, and
     * shouldRefreshLikes requires it to be non-null.
     */
    private var recommendData: MeetListData? = null
    /**
     * Set by startCountdown and never reset to null, so after the first countdown it stays
     * non-null even once disposed or completed.
     */
    private var countdownDisposable: Disposable? = null
    /**
     * True only between onResume and onPause; refreshLikes does nothing while it is false, so a
     * countdown that ends in the background fetches nothing until the next resume.
     */
    private var resumed = false

    private lateinit var rootView: View
    /**
     * Stays null until a first load returns a "data" object.
     */
    private var adapter: MeetAdapter? = null
    /**
     * Set on every timer tick and cleared on completion, cancel or error, so it is true only while
     * a timer is running.
     */
    private var counting = false
    /**
     * True while an anotherLike request is in flight; onSkip checks it, but refreshLikes itself
     * does not.
     */
    private var likesLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.with(requireActivity()).setDarkFont(true, 0.2f).init()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_main, container, false)

        bindViews()
        // Each view creation starts a fresh first load with the loading layout shown.
        loadHelloTalkList(true)
        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            StatEx.report("page_main_chat")
        }
    }

    override fun onResume() {
        // Registration is paired with the unregister in onPause, so IM status events posted while
        // paused never reach onIMStatusChanged.
        EventBus.getDefault().register(this)
        super.onResume()
        resumed = true
        if (userVisibleHint) {
            StatEx.report("page_main_chat")
        }

        // This covers a countdown that finished while paused: its completion called refreshLikes,
        // which returned early because resumed was false. Example: with a 30 s countdown and a
        // pause at 10 s, the timer still completes. On resume counting is false and the disposable
        // is non-null, so the list is fetched here.
        if (shouldRefreshLikes()) {
            refreshLikes()
        }
        adapter?.refreshCountdown()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only for this request code, and only when UserPrefs reports the privilege, does the
        // adapter redraw its countdown.
        if (requestCode == 1101) {
            if (UserPrefs.hasVipPrivilege(this.activity!!)) {
                adapter?.refreshCountdown()
            }
        }
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
        resumed = false
    }

    private fun bindViews() {
        // Two columns; each user's spanSize, through the lookup set in handleHelloTalkData,
        // decides how many of them a cell takes.
        rootView.findViewById<RecyclerView>(R.id.rvRecommendList).layoutManager = GridLayoutManager(this.activity!!, 2)
        // A zero change duration makes the per-second notifyItemChanged-style updates redraw
        // without a change animation.
        rootView.findViewById<RecyclerView>(R.id.rvRecommendList).itemAnimator!!.changeDuration = 0

        // Only a double tap on the title bar acts, and it scrolls the grid back to the top.
        rootView.findViewById<FrameLayout>(R.id.rlTalkTitle).setOnClickListener(object : DebouncedClickListener() {
            override fun onSingleClick(v: View) {
                //Nothing to do.
            }

            override fun onDoubleClick(v: View) {
                scrollToTop()
            }
        })

        // Both the empty and the network layouts retry the first load through onClick.
        rootView.findViewById<View>(R.id.lyEmpty).setOnClickListener(this)
        rootView.findViewById<View>(R.id.lyNetWork).setOnClickListener(this)

    }


    private fun scrollToTop() {
        // The cast succeeds because GridLayoutManager, set in bindViews, extends
        // LinearLayoutManager.
        val recyclerView: RecyclerView? = view?.findViewById(R.id.rvRecommendList)
        (recyclerView?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
    }

    /**
     * With showLoading true, the loading layout is shown first and a failure switches to state 2,
     * whose empty layout is clickable for a retry. With false, a failure leaves the screen as it
     * is. Success always goes through the first-load path, so every call builds a new adapter.
     */
    private fun loadHelloTalkList(showLoading: Boolean) {
        if (showLoading) {
            setViewState(0)
        }


        ApiClient.guessLike(this.activity!!, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>?, response: JSONObject?) {
                handleHelloTalkData(response, true)
                Logger.debug("xxnjdlys", "getHelloTalkList onSuccess")
            }

            // A JSON array body is treated like a failure.
            override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>?, errorResponse: JSONArray?) {
                if (showLoading) {
                    setViewState(2)
                }
                Logger.debug("xxnjdlys", "getHelloTalkList : " + statusCode + "  on error.")
            }

            override fun onFailure(statusCode: Int, headers: Array<ApiHeader>?, responseString: String?, throwable: Throwable?) {
                Logger.debug("xxnjdlys", "getHelloTalkList : " + statusCode + "  " + throwable?.message)
                if (showLoading) {
                    setViewState(2)
                }

            }
        })
    }

    /**
     * The result goes through handleHelloTalkData with isFirstLoad false, so the existing adapter
     * is updated in place. Every callback outcome clears likesLoading.
     */
    private fun refreshLikes() {
        if (!resumed) {
            Logger.debug("xxnjdlys", "refreshLikes return")
            return
        }
        Logger.debug("xxnjdlys", "refreshLikes start")

        likesLoading = true

        ApiClient.anotherLike(this.activity!!, object : ApiCallback() {

            override fun onSuccess(statusCode: Int, headers: Array<ApiHeader>?, response: JSONObject?) {
                handleHelloTalkData(response, false)
                Logger.debug("xxnjdlys", "getHelloTalkList onSuccess")
                likesLoading = false
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<ApiHeader>?, errorResponse: JSONArray?) {

                Logger.debug("xxnjdlys", "getHelloTalkList : " + statusCode + "  on error.")
                likesLoading = false
            }

            override fun onFailure(statusCode: Int, headers: Array<ApiHeader>?, responseString: String?, throwable: Throwable?) {

                Logger.debug("xxnjdlys", "getHelloTalkList : " + statusCode + "  " + throwable?.message)
                likesLoading = false
            }
        })

    }


    private fun handleHelloTalkData(response: JSONObject?, isFirstLoad: Boolean) {
        if (response != null && activity != null) {
            // Only the nested "data" object is parsed; MeetListData supplies both the users and
            // countDown.
            val data = response.optJSONObject("data")
            if (data != null) {
                recommendData = MeetListData(data)
                if (isFirstLoad) {
                    // The fragment is passed as the OnSkipListener, so skips in the adapter come
                    // back to onSkip.
                    adapter = MeetAdapter(this.activity!!, recommendData, this)
                    adapter!!.setSpanSizeLookup(object : SpanSizeLookup() {
                        override fun getSpanSize(gridLayoutManager: GridLayoutManager?, position: Int): Int {
                            // The lookup reads the field, not a captured list, so after a refresh
                            // it uses the new users at the same positions.
                            return recommendData!!.users[position]!!.spanSize
                        }

                    })
                    rootView.findViewById<RecyclerView>(R.id.rvRecommendList).adapter = adapter
                    val spacing = DisplayUtil.dpToPx(this.activity!!, 14f)
                    // 14dp of spacing for a 2-column grid.
                    rootView.findViewById<RecyclerView>(R.id.rvRecommendList).addItemDecoration(SpaceItemDecoration(spacing, 2))

                } else {
                    // Refreshes keep the adapter and its decoration and only replace the users; if
                    // no adapter exists yet, nothing is shown.
                    adapter?.setData(recommendData?.users!!)
                }

                val countDown = recommendData?.countDown!!
                // Zero or a negative value starts nothing and leaves any running timer going; a
                // positive value replaces the running timer.
                if (countDown > 0) {
                    startCountdown(countDown)
                }
            }
            // A response without "data" still switches to the list state; a null response, or one
            // that arrives after the fragment left its activity, leaves the current state as it is.
            setViewState(1)
        }
    }

    /**
     * Delivered on the main thread, so the banner views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onIMStatusChanged(status: IMStatusEvent) {
        // Each listed code sets the banner's visibility, text and whether tapping it retries
        // login. Codes 6208 and 512 make it tappable, 1 and 6200 show it untappable, and 200 hides
        // and clears it. Unlisted codes leave it unchanged.
        when (status.status) {
            1 -> {
                rootView.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(null)
                if (NetworkUtil.isNetworkAvailable(this.activity!!)) {
                    rootView.findViewById<View>(R.id.includeImStatus)?.visibility = View.GONE
                } else {
                    rootView.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.tvImDesc)?.text = getString(R.string.network_disconnected)
                }
            }
            6208 -> {
                rootView.findViewById<View>(R.id.includeImStatus)?.apply {
                    // Inside apply, this is the banner view, so the qualified receiver is needed
                    // to register the fragment as its click listener.
                    setOnClickListener(this@RecommendFragment)
                }
                rootView.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.tvImDesc)?.text = getString(R.string.txt_login_tips)
            }
            512 -> {
                rootView.findViewById<View>(R.id.includeImStatus)?.apply {
                    setOnClickListener(this@RecommendFragment)
                    visibility = View.VISIBLE
                }
                rootView.findViewById<TextView>(R.id.tvImDesc)?.text = getString(R.string.txt_login_tips)
            }
            6200 -> {
                rootView.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(null)
                rootView.findViewById<TextView>(R.id.tvImDesc)?.text = getString(R.string.network_disconnected)
            }
            200 -> {
                rootView.findViewById<View>(R.id.includeImStatus)?.visibility = View.GONE
                rootView.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(null)
                rootView.findViewById<TextView>(R.id.tvImDesc)?.text = ""
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.lyNetWork, R.id.lyEmpty -> {
                loadHelloTalkList(true)
            }

            R.id.includeImStatus -> {
                // The relogin text appears immediately, before any result; a later status event
                // overwrites it.
                IMHelper.getInstance().loginIfNeeded(activity)
                view?.findViewById<TextView>(R.id.tvImDesc)?.text = getString(R.string.txt_relogin_tips)
            }
            R.id.tvTitle -> scrollToTop()
        }
    }

    /**
     * Each state sets all four layouts, so the result does not depend on the previous state; state
     * 2 keeps the list visible beneath the empty layout. Values outside 0–3 change nothing.
     */
    private fun setViewState(state: Int) {
        try {
            when (state) {
                0 -> {//loading
                    rootView.findViewById<RecyclerView>(R.id.rvRecommendList).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyLoading).visibility = View.VISIBLE
                    rootView.findViewById<View>(R.id.lyNetWork).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyEmpty).visibility = View.GONE
                }
                1 -> {//网络正常
                    rootView.findViewById<RecyclerView>(R.id.rvRecommendList).visibility = View.VISIBLE
                    rootView.findViewById<View>(R.id.lyLoading).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyNetWork).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyEmpty).visibility = View.GONE
                }

                2 -> {//空数据
                    rootView.findViewById<RecyclerView>(R.id.rvRecommendList).visibility = View.VISIBLE
                    rootView.findViewById<View>(R.id.lyLoading).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyNetWork).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyEmpty).visibility = View.VISIBLE
                }

                3 -> {//网络错误
                    rootView.findViewById<RecyclerView>(R.id.rvRecommendList).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyLoading).visibility = View.GONE
                    rootView.findViewById<View>(R.id.lyNetWork).visibility = View.VISIBLE
                    rootView.findViewById<View>(R.id.lyEmpty).visibility = View.GONE
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * intervalRange(0, countdown + 1) emits 0..countdown, the first at once and then one per
     * second. Example: with countdown 3 it emits 0, 1, 2, 3 over three seconds, the adapter shows
     * 3, 2, 1, 0, and completion then calls refreshLikes.
     */
    private fun startCountdown(countdown: Int) {
        // Disposing the previous timer first means only one timer writes to the adapter and to
        // counting.
        cancelCountdown()
        countdownDisposable = io.reactivex.Flowable.intervalRange(0, countdown + 1L, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Consumer<Long> { elapsed ->
                    counting = true
                    adapter?.updateCountdown((countdown - elapsed).toInt())
                })
                .doOnComplete(Action {
                    Logger.debug("xxnjdlys", "倒计时完成.")
                    counting = false
                    // The fetched response may carry a new countDown, which starts the next cycle
                    // through handleHelloTalkData.
                    refreshLikes()
                })
                .doOnCancel(Action {
                    // Runs when cancelCountdown disposes the subscription, since disposing cancels
                    // the upstream Flowable.
                    counting = false
                    Logger.debug("xxnjdlys", "倒计时取消.")
                })
                .doOnError(Consumer<Throwable> {
                    counting = false
                    Logger.debug("xxnjdlys", "倒计时出错.")
                })
                .subscribe()
    }

    private fun cancelCountdown() {
        // The field keeps the disposed reference, so shouldRefreshLikes still counts it as a
        // started countdown.
        countdownDisposable?.dispose()
    }

    override fun onSkip() {
        // Ignores skips while an anotherLike request is pending, so repeated taps do not stack
        // requests.
        if (!likesLoading) {
            refreshLikes()
        }
    }

    /**
     * True once any countdown has been started, data is loaded and no timer is ticking. Example:
     * after a completed countdown all three hold, so the next onResume fetches again even if a
     * fetch already ran.
     */
    private fun shouldRefreshLikes() = countdownDisposable != null && recommendData != null && !counting

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
