/*
 * Shows a paged list of people from a filter endpoint, lets the user narrow it by gender,
 * language, age and country through dropdown popups, and lets them greet or chat with a listed
 * person within a quota. onCreate loads the first page through initCallback, which parses the
 * response into mFilterModel, installs a new PersonAdapter and starts the countdown. A confirmed
 * popup choice writes into filterParams and reloads through refreshCallback, which replaces
 * mFilterModel but keeps the adapter. The adapter keeps no list of its own and reads rows from
 * mFilterModel.users, so greeting, paging and chat results edit that list and then notify the
 * adapter. The RxJava countdown shows the quota tip on each tick and reloads the page when it
 * completes.
 */
package language.chat.meet.talk.ui.chat.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import jp.wasabeef.glide.transformations.CropCircleTransformation
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.im.IMHelper
import com.obdario.common.heartbeat.HeartbeatManager
import com.obdario.common.im.message.AbstractMessage
import com.obdario.common.model.ChatMessage
import com.obdario.common.model.LanguageBean
import com.obdario.common.model.MessageCorrection
import com.obdario.common.model.PersonBean
import com.obdario.common.provider.StatEx
import com.obdario.common.router.RouterHelper
import com.obdario.common.ui.Logger
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.PersonCache
import com.obdario.common.userprefs.UserPrefs
import kotlinx.android.synthetic.main.activity_like_filter.*
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.model.MeetPageModel
import language.chat.meet.talk.ui.base.DebouncedClickListener
import language.chat.meet.talk.widget.EndlessScrollListener
import language.chat.meet.talk.widget.FilterPopup
import language.chat.meet.talk.widget.holder.ItemHolder
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Registers this activity with ARouter under this path, so other screens can open it by path
 * string, the same way this class opens "/ver/pay".
 */
@Route(path = "/app/talk_filter")
class LikeFilterActivity : AppCompatActivity(), View.OnClickListener, ToolbarHelper.ToolbarListener {

    /**
     * Assigned only by parseFilterModel when a response carries a "data" object. Reading it before
     * then throws, which is why popups and the adapter check hasFilterModel first.
     */
    private lateinit var mFilterModel: MeetPageModel
    /**
     * Set only by startCountdown. cancelCountdown disposes it but leaves the reference in place,
     * so canRefresh only learns from it that a countdown was started at some point.
     */
    private var countdownSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * The four popups are created on the first tap of their tab and then reused, so a selection
     * survives closing and reopening. Each is built with the mFilterModel that exists at that
     * first tap.
     */
    private var genderPopup: FilterPopup? = null
    private var languagePopup: FilterPopup? = null
    private var agePopup: FilterPopup? = null
    private var countryPopup: FilterPopup? = null
    private var isResumed = false
    /**
     * True from the first countdown tick until the countdown completes, is cancelled or fails.
     * canRefresh refuses to reload while it is true.
     */
    private var isCountingDown = false
    /**
     * Holds the keys "gender", "lang", "ages" and "country", written by popup confirms.
     * Pull-to-refresh, retry, resume reloads and the countdown reload all send it.
     */
    private val filterParams = HashMap<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_like_filter)
        initViews()
        // The first load passes a fresh empty map rather than filterParams and shows the loading
        // view.
        loadFilterPage(HashMap(), true, initCallback)
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        StatEx.report("page_find_like")
        // The first onResume after onCreate finds no countdown started yet and no model, so it
        // does not repeat the onCreate load. Later resumes, such as the return from a chat, reload
        // quietly only when no countdown is ticking.
        if (canRefresh()) {
            loadFilterPage(filterParams, false, initCallback)
        }
        // Run on every resume so that a change in VIP status, for example after paying, updates
        // the tips bar.
        updateTipsVisibility()
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    /**
     * 初始化UI
     */
    private fun initViews() {
        initToolbar()
        // Pull-to-refresh is on, but the layout's own load-more is off (and auto load-more below).
        // Paging is driven by the scroll listener on rv_list, which calls loadNextPage.
        this.filterRefresh.setEnableRefresh(true)
        this.filterRefresh.setEnableLoadMore(false)
        this.filterRefresh.setNoMoreData(false)
        val layoutManager = LinearLayoutManager(this)
        this.rv_list.layoutManager = layoutManager
        // The page number and item count passed by the listener are ignored. The next page is
        // whatever URL mFilterModel.nextPage holds.
        this.rv_list.addOnScrollListener(object : EndlessScrollListener(layoutManager){
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                loadNextPage()
            }
        })
        this.filterRefresh.setEnableAutoLoadMore(false)
        this.filterRefresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            // A pull reloads with the current filters through initCallback, which rebuilds the
            // adapter and restarts the countdown. The refresh spinner is stopped in
            // updateViewState by STATE_SUCCESS or STATE_ERROR.
            override fun onRefresh(refreshlayout: RefreshLayout) {
                loadFilterPage(filterParams, false, initCallback)
            }

            override fun onLoadMore(refreshlayout: RefreshLayout) {
                loadNextPage()
            }

        })
        // A single tap on the title does nothing. A double tap scrolls the list back to the first
        // row.
        findViewById<TextView>(R.id.toolbar_tittle).setOnClickListener(object : DebouncedClickListener(){
            override fun onSingleClick(v: View) {}
            override fun onDoubleClick(v: View) {
                scrollListToTop()
            }

        })
        // Every one of these views routes to this activity's onClick, which tells them apart by
        // identity.
        this.includeNetWork.setOnClickListener(this)
        this.tvSkipWait.setOnClickListener(this)
        this.llLanguage.setOnClickListener(this)
        this.llGender.setOnClickListener(this)
        this.llAge.setOnClickListener(this)
        this.llCountry.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the countdown here stops ticks from updating the tip, and stops completion
        // from starting a reload after the activity is gone.
        cancelCountdown()
    }

    /**
     * 初始化TOOLBAR
     */
    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarHelper(toolbar)
            .setTitle(getString(R.string.txt_find_like_title))
            .setListener(this)
            .reset()
        // ToolbarHelper is set up with this activity as listener first. The toolbar then becomes
        // the support action bar, and its left click ends the page through onLeftClick.
        setSupportActionBar(toolbar)
    }

    /**
     * The toolbar's left action closes the page.
     */
    override fun onLeftClick() {
        finish()
    }

    /**
     * The right toolbar action has no behavior on this page.
     */
    override fun onRightClick() {

    }

    /**
     * 查询页面加载回调。
     */
    val initCallback = object : ApiCallback(){
        // Each successful full load replaces mFilterModel and installs a brand-new adapter. Row
        // states held by the old adapter's views are dropped, and the countdown is started again
        // from the new model's countDown.
        override fun onSuccess(i: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
            Logger.debug("filter_tag", "filter onSuccess")
            parseFilterModel(jsonObject)
            val adapter = PersonAdapter()
            rv_list.adapter = adapter
            adapter.setItemClickListener(object : AdapterListeners.ItemClickListener{
                override fun onItemClick(holder: View?, position: Int) {
                    // Non-VIP users with no greetings left (leftCount zero or less) get a toast
                    // and the pay page instead of a chat. The pay page opens with request code
                    // 1101, which onActivityResult answers by refreshing the tips. A VIP user with
                    // leftCount 0 still opens the chat.
                    if (!UserPrefs.hasVipPrivilege(this@LikeFilterActivity) && mFilterModel.leftCount <= 0){
                        Toast.makeText(applicationContext, R.string.txt_filter_need_vip, Toast.LENGTH_SHORT).show()
                        RouterHelper.navigateForResult(this@LikeFilterActivity, "/ver/pay", 1101)
                        return
                    }
                    // bindItem stores the row's PersonBean as the tag of the clicked view. A view
                    // without a tag ends the click here.
                    val tag = holder?.tag ?: return
                    if (tag is PersonBean){
                        // Request code 2 is the one onActivityResult matches with result code 22
                        // to update or drop this person's row.
                        ChatMessageActivity.startChatForResult(this@LikeFilterActivity, tag, 2)
                    }
                }
            })
            // startCountdown reads mFilterModel.countDown, so it must run after parseFilterModel
            // has stored the new model.
            startCountdown()
            updateViewState(STATE_SUCCESS)
        }

        // The page expects a JSON object. An array answer is shown as the same network-error view
        // as a failure.
        override fun onSuccessArray(i: Int, headers: Array<ApiHeader>, jsonArray: JSONArray?) {
            Logger.debug("filter_tag", "filter : $i  on error.")
            updateViewState(STATE_ERROR)
        }

        // The error view is includeNetWork, whose click in onClick retries the full load with the
        // current filters.
        override fun onFailure(i: Int, headers: Array<ApiHeader>, s: String?, throwable: Throwable?) {
            Logger.debug("filter_tag", "filter : $i  ${throwable?.message}")
            updateViewState(STATE_ERROR)
        }

    }

    /**
     * 请求筛选条件加载回调
     */
    val refreshCallback = object : ApiCallback(){
        // Used only after a popup confirm. It swaps in the new model but keeps the existing
        // adapter; because the adapter reads mFilterModel through the activity,
        // notifyDataSetChanged is enough. The countdown is not restarted.
        override fun onSuccess(i: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
            parseFilterModel(jsonObject)
            // A filter that matches nobody shows the empty-match view with its own message instead
            // of a blank list.
            if (mFilterModel.users.isEmpty())
                updateViewState(STATE_EMPTY_MATCH)
            else
                updateViewState(STATE_SUCCESS)
            // The adapter is set by then: popups open only after mFilterModel exists, and its
            // first assignment comes from initCallback, which installs the adapter right after
            // parsing.
            rv_list.adapter!!.notifyDataSetChanged()
        }

        override fun onSuccessArray(i: Int, headers: Array<ApiHeader>, jsonArray: JSONArray?) {

        }

        override fun onFailure(i: Int, headers: Array<ApiHeader>, s: String?, throwable: Throwable?) {

        }

    }

    /**
     * 设置性别筛选高亮
     */
    private fun setGenderHighlight(isHighLight: Boolean){
        // true gives the tab the "options chosen" frame, selected text color and selected arrow.
        // false gives the normal frame and label color. Both set the holder back to white, undoing
        // the color_f4 applied while the popup is open.
        if (isHighLight){
            this.llRectGender.setBackgroundResource(R.drawable.rect_with_options)
            this.tvGenderHolder.setBackgroundResource(R.color.white)
            this.tvGender.setTextColor(ContextCompat.getColor(this, R.color.filter_text_color_selected))
            this.imgGender.setBackgroundResource(R.drawable.icon_arrow_down_selected)
        } else {
            this.llRectGender.setBackgroundResource(R.drawable.rect_normal)
            this.tvGenderHolder.setBackgroundResource(R.color.white)
            this.tvGender.setTextColor(ContextCompat.getColor(this, R.color.label_text))
            this.imgGender.setBackgroundResource(R.drawable.icon_filter_arrow_down)
        }
    }

    /**
     * 设置年龄筛选高亮
     */
    private fun setAgeHighlight(isHighLight: Boolean){
        // Same styling rules as setGenderHighlight, applied to the age tab.
        if (isHighLight){
            this.llRectAge.setBackgroundResource(R.drawable.rect_with_options)
            this.tvAgeHolder.setBackgroundResource(R.color.white)
            this.tvAge.setTextColor(ContextCompat.getColor(this, R.color.filter_text_color_selected))
            this.imgAge.setBackgroundResource(R.drawable.icon_arrow_down_selected)
        } else {
            this.llRectAge.setBackgroundResource(R.drawable.rect_normal)
            this.tvAgeHolder.setBackgroundResource(R.color.white)
            this.tvAge.setTextColor(ContextCompat.getColor(this, R.color.label_text))
            this.imgAge.setBackgroundResource(R.drawable.icon_filter_arrow_down)
        }
    }

    /**
     * 设置地区筛选高亮
     */
    private fun setCountryHighlight(isHighLight: Boolean){
        // Same styling rules as setGenderHighlight, applied to the country tab.
        if (isHighLight){
            this.llRectCountry.setBackgroundResource(R.drawable.rect_with_options)
            this.tvCountryHolder.setBackgroundResource(R.color.white)
            this.tvCountry.setTextColor(ContextCompat.getColor(this, R.color.filter_text_color_selected))
            this.imgCountry.setBackgroundResource(R.drawable.icon_arrow_down_selected)
        } else {
            this.llRectCountry.setBackgroundResource(R.drawable.rect_normal)
            this.tvCountryHolder.setBackgroundResource(R.color.white)
            this.tvCountry.setTextColor(ContextCompat.getColor(this, R.color.label_text))
            this.imgCountry.setBackgroundResource(R.drawable.icon_filter_arrow_down)
        }
    }

    /**
     * 设置语言筛选高亮
     */
    private fun setLanguageHighlight(isHighLight: Boolean){
        // Same styling rules as setGenderHighlight, applied to the language tab; its arrow view is
        // imgLanguageArrow.
        if (isHighLight){
            this.llRectLanguage.setBackgroundResource(R.drawable.rect_with_options)
            this.tvLanguageHolder.setBackgroundResource(R.color.white)
            this.tvLanguage.setTextColor(ContextCompat.getColor(this, R.color.filter_text_color_selected))
            this.imgLanguageArrow.setBackgroundResource(R.drawable.icon_arrow_down_selected)
        } else {
            this.llRectLanguage.setBackgroundResource(R.drawable.rect_normal)
            this.tvLanguageHolder.setBackgroundResource(R.color.white)
            this.tvLanguage.setTextColor(ContextCompat.getColor(this, R.color.label_text))
            this.imgLanguageArrow.setBackgroundResource(R.drawable.icon_filter_arrow_down)
        }
    }

    /**
     * UI点击处理。
     */
    override fun onClick(v: View?) {
        // Branches are tested in order and the first view that matches wins. A view that matches
        // none is ignored.
        when {
            // Throws if the view is null. This branch retries the full load, with the chosen
            // filters, with the loading state shown.
            v!! == includeNetWork -> {
                loadFilterPage(filterParams, true, initCallback)
            }
            // A popup is built from mFilterModel, so a tap before any successful load does
            // nothing.
            v == llGender -> {
                if (!hasFilterModel())
                    return
                if (genderPopup == null)
                    genderPopup = FilterPopup(this, mFilterModel, FilterPopup.FilterType.GENDER)
                genderPopup!!.run {
                    showAsDropDown(v)
                    // While the popup is open, the tab gets the "open" frame and a grey holder.
                    // The dismiss listener below replaces this look with either the highlighted or
                    // the normal style.
                    this@LikeFilterActivity.llRectGender.setBackgroundResource(R.drawable.rect_select)
                    this@LikeFilterActivity.tvGenderHolder.setBackgroundResource(R.color.color_f4)
                }
                genderPopup!!.run {
                    // The listener is set again on each tap, replacing the previous one. A
                    // non-null confirmed value is stored under "gender" and reloads the list
                    // quietly through refreshCallback. The refresh header shows until that
                    // callback sets a new state. A null value changes nothing.
                    setListener(object : FilterPopup.FilterListener {
                        override fun onConfirm(value: String?) {
                            value?.let {
                                filterParams["gender"] = it
                                loadFilterPage(filterParams, false, refreshCallback)
                                updateViewState(STATE_REFRESH_FILTER)
                            }
                        }

                        override fun onReset() {
                            // Reset clears the popup's choice and puts the tab back to its normal
                            // look.
                            genderPopup!!.clearSelection()
                            setGenderHighlight(false)
                        }
                    })
                }
                genderPopup!!.run {
                    // On close, the tab stays highlighted only while the popup still has a
                    // selection.
                    setOnDismissListener(object : PopupWindow.OnDismissListener{
                        override fun onDismiss() {
                            setGenderHighlight(genderPopup!!.hasSelection())
                        }
                    })
                }
            }
            // Same flow as the gender tab, storing the confirmed value under "lang".
            v == llLanguage -> {
                if (!hasFilterModel())
                    return
                if (languagePopup == null)
                    languagePopup = FilterPopup(this, mFilterModel, FilterPopup.FilterType.LANGUAGE)
                languagePopup!!.run {
                    showAsDropDown(v)
                    this@LikeFilterActivity.llRectLanguage.setBackgroundResource(R.drawable.rect_select)
                    this@LikeFilterActivity.tvLanguageHolder.setBackgroundResource(R.color.color_f4)
                }
                languagePopup!!.run {
                    setListener(object : FilterPopup.FilterListener {
                        override fun onConfirm(value: String?) {
                            value?.let {
                                // Only the "lang" entry is replaced. Filters chosen in the other
                                // tabs stay in filterParams and are sent with this reload.
                                filterParams["lang"] = it
                                loadFilterPage(filterParams, false, refreshCallback)
                                updateViewState(STATE_REFRESH_FILTER)
                            }
                        }

                        override fun onReset() {
                            languagePopup!!.clearSelection()
                            setLanguageHighlight(languagePopup!!.hasSelection())
                        }
                    })
                }
                languagePopup!!.run {
                    setOnDismissListener(object : PopupWindow.OnDismissListener{
                        override fun onDismiss() {
                            setLanguageHighlight(languagePopup!!.hasSelection())
                        }
                    })
                }
            }
            // Same flow as the gender tab, storing the confirmed value under "ages".
            v == llAge -> {
                if (!hasFilterModel())
                    return
                if (agePopup == null)
                    agePopup = FilterPopup(this, mFilterModel, FilterPopup.FilterType.AGE)
                agePopup!!.run {
                    showAsDropDown(v)
                    this@LikeFilterActivity.llRectAge.setBackgroundResource(R.drawable.rect_select)
                    tvAgeHolder.setBackgroundResource(R.color.color_f4)
                }
                agePopup!!.run {
                    setListener(object : FilterPopup.FilterListener {
                        override fun onConfirm(value: String?) {
                            value?.let {
                                // The popup's value string is sent as is. Its format comes from
                                // FilterPopup.
                                filterParams["ages"] = it
                                loadFilterPage(filterParams, false, refreshCallback)
                                updateViewState(STATE_REFRESH_FILTER)
                            }
                        }

                        override fun onReset() {
                            agePopup!!.clearSelection()
                            setAgeHighlight(agePopup!!.hasSelection())
                        }
                    })
                }
                agePopup!!.run {
                    setOnDismissListener(object : PopupWindow.OnDismissListener{
                        override fun onDismiss() {
                            setAgeHighlight(agePopup!!.hasSelection())
                        }
                    })
                }
            }
            // Same flow as the gender tab, storing the confirmed value under "country".
            v == llCountry -> {
                if (!hasFilterModel())
                    return
                if (countryPopup == null)
                    countryPopup = FilterPopup(this, mFilterModel, FilterPopup.FilterType.COUNTRY)
                countryPopup!!.run {
                    showAsDropDown(v)
                    this@LikeFilterActivity.llRectCountry.setBackgroundResource(R.drawable.rect_select)
                    tvCountryHolder.setBackgroundResource(R.color.color_f4)
                }
                countryPopup!!.run {
                    setListener(object : FilterPopup.FilterListener {
                        override fun onConfirm(value: String?) {
                            value?.let {
                                // As with the other tabs, the country value is added to the
                                // filters already chosen.
                                filterParams["country"] = it
                                loadFilterPage(filterParams, false, refreshCallback)
                                updateViewState(STATE_REFRESH_FILTER)
                            }
                        }

                        override fun onReset() {
                            countryPopup!!.clearSelection()
                            setCountryHighlight(countryPopup!!.hasSelection())
                        }
                    })
                }
                countryPopup!!.run {
                    setOnDismissListener(object : PopupWindow.OnDismissListener{
                        override fun onDismiss() {
                            setCountryHighlight(countryPopup!!.hasSelection())
                        }
                    })
                }
            }
            // Opened without a request code, so onActivityResult never sees this return. The tips
            // are refreshed by onResume instead.
            v == tvSkipWait -> {
                RouterHelper.navigate(this, "/ver/pay")
            }
        }
    }

    /**
     *  执行筛选查询
     */
    private fun loadFilterPage(params: HashMap<String, String>, showLoading: Boolean, cb: ApiCallback){
        // With showLoading, the tip is reset with the fixed count 10 and the loading view replaces
        // everything else. Without it, the current view stays up while the request runs.
        if (showLoading) {
            showTip(String.format(resources.getString(R.string.txt_tips_left_counts), 10))
            updateViewState(STATE_LOADING)
        }
        // The same request serves full loads and filter changes. Only the callback differs:
        // initCallback rebuilds the adapter and the countdown, while refreshCallback updates in
        // place.
        ApiClient.loadScreen(this, params, cb)
    }

    /**
     * 解析API返回的筛选JSON
     */
    private fun parseFilterModel(jsonObject: JSONObject?){
        // mFilterModel changes only when both the response and its "data" object exist. Otherwise
        // it keeps its previous value, or stays uninitialized on a first load.
        jsonObject?.run {
            jsonObject.optJSONObject("data")?.run {
                mFilterModel = MeetPageModel(this)
            }
        }
    }

    /**
     * 页面状态切换
     */
    private fun updateViewState(state: Int){
        // Any exception thrown while switching views is caught and dropped, so callers never see
        // an error from a state change.
        try {
            when(state){
                // States 0 to 4 each leave exactly one of the list, loading, network-error and
                // empty views visible.
                STATE_LOADING -> {
                    this.rv_list.visibility = View.GONE
                    this.includeLoading.visibility = View.VISIBLE
                    this.includeNetWork.visibility = View.GONE
                    this.includeEmpty.visibility = View.GONE
                    this.llTipsTop.visibility = View.GONE
                }
                STATE_SUCCESS -> {
                    this.rv_list.visibility = View.VISIBLE
                    this.includeLoading.visibility = View.GONE
                    this.includeNetWork.visibility = View.GONE
                    this.includeEmpty.visibility = View.GONE
                    // Tips follow VIP status through updateTipsVisibility. The finish calls stop
                    // the SmartRefresh spinners started by a pull or a load-more, and the filter
                    // refresh header is hidden.
                    updateTipsVisibility()
                    this.filterRefresh?.finishLoadMore()
                    this.filterRefresh?.finishRefresh()
                    this.llRefreshHeader.visibility = View.GONE
                }
                STATE_ERROR -> {
                    this.rv_list.visibility = View.GONE
                    this.includeLoading.visibility = View.GONE
                    this.includeNetWork.visibility = View.VISIBLE
                    this.includeEmpty.visibility = View.GONE
                    this.llTipsTop.visibility = View.GONE
                    this.filterRefresh?.finishLoadMore()
                    this.filterRefresh?.finishRefresh()
                    this.llRefreshHeader.visibility = View.GONE
                }
                STATE_EMPTY_COUNT -> {
                    this.rv_list.visibility = View.GONE
                    this.includeLoading.visibility = View.GONE
                    this.includeNetWork.visibility = View.VISIBLE
                    this.includeEmpty.visibility = View.GONE
                    if (UserPrefs.hasVipPrivilege(this))
                        this.llTipsTop.visibility = View.GONE
                    else
                        this.llTipsTop.visibility = View.VISIBLE
                    this.filterRefresh?.finishLoadMore()
                    this.filterRefresh?.finishRefresh()
                    this.llRefreshHeader.visibility = View.GONE
                }
                // Used by refreshCallback when the filtered list comes back empty. The tips bar
                // stays visible only for non-VIP users.
                STATE_EMPTY_MATCH -> {
                    this.rv_list.visibility = View.GONE
                    this.includeLoading.visibility = View.GONE
                    this.includeNetWork.visibility = View.GONE
                    this.includeEmpty.visibility = View.VISIBLE
                    // The description is set on each entry into this state, overriding whatever
                    // text the included empty layout carries.
                    includeEmpty.findViewById<TextView>(R.id.tvEmptyDesc).text = getString(R.string.txt_filter_empty)
                    if (UserPrefs.hasVipPrivilege(this))
                        this.llTipsTop.visibility = View.GONE
                    else
                        this.llTipsTop.visibility = View.VISIBLE
                    this.filterRefresh?.finishLoadMore()
                    this.filterRefresh?.finishRefresh()
                    this.llRefreshHeader.visibility = View.GONE
                }
                // Only the header is shown. The list and other views stay as they were until the
                // callback picks the next state.
                STATE_REFRESH_FILTER -> {
                    this.llRefreshHeader.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception){

        }
    }

    fun showTip(str: String){
        // The tip strings are parsed as HTML, so the formatted resources can carry markup such as
        // colored spans.
        this.tvTip.text = Html.fromHtml(str)
    }

    /**
     * 开始倒计时
     */
    fun startCountdown(){
        // A countdown already running is stopped first, so only one timer runs. A countDown of
        // zero or less starts no new timer.
        cancelCountdown()
        // Values read once here are used for all ticks. The leftCount check inside the ticks reads
        // mFilterModel again each time.
        val count = mFilterModel.countDown
        if (count <= 0)
            return
        // intervalRange(0, count + 1, 0, 1 s) emits 0 through count, the first at once, and is
        // observed on the main thread so views can be updated. For countDown 3, ticks at 0, 1, 2
        // and 3 seconds show 3, 2, 1 and 0 seconds left, and then the countdown completes.
        countdownSubscription = io.reactivex.Flowable.intervalRange(0, count + 1L, 0, 1, TimeUnit.SECONDS)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnNext(object : io.reactivex.functions.Consumer<Long> {
                override fun accept(t: Long) {
                    isCountingDown = true
                    Logger.debug("timer_tag", "倒计时(${count - t}) == $t")
                    // With no greetings left, the tip shows the time until reset as formatted by
                    // formatLeftTime. Otherwise it shows the remaining count, so a leftCount
                    // updated by addFriend appears on the next tick.
                    if (mFilterModel.leftCount <= 0)
                        showTip(String.format(resources.getString(R.string.txt_reset_left_counts), formatLeftTime(count - t)))
                    else
                        showTip(String.format(resources.getString(R.string.txt_tips_left_counts), mFilterModel.leftCount))
                }
            })
            .doOnComplete(object : io.reactivex.functions.Action {
                // When the countdown completes, the page reloads with the chosen filters through
                // initCallback, so the adapter is rebuilt and the countdown may start again.
                override fun run() {
                    // Clearing the flag here lets a later onResume pass canRefresh again.
                    isCountingDown = false
                    Logger.debug("timer_tag", "倒计时完成.")
                    showTip(String.format(resources.getString(R.string.txt_tips_left_counts), mFilterModel.leftCount))
                    loadFilterPage(filterParams, false, initCallback)
                }
            })
            .doOnCancel(object : io.reactivex.functions.Action {
                // Reached when cancelCountdown disposes the subscription, for example at the start
                // of the next startCountdown or in onDestroy.
                override fun run() {
                    isCountingDown = false
                    Logger.debug("timer_tag", "倒计时取消.")
                }
            })
            .doOnError(object : io.reactivex.functions.Consumer<Throwable> {
                // An error also ends the countdown state, so resume reloads are no longer blocked.
                override fun accept(t: Throwable) {
                    isCountingDown = false
                    Logger.debug("timer_tag", "倒计时出错.")
                }
            })
            .subscribe()
    }

    /**
     * 取消倒计时
     */
    fun cancelCountdown(){
        // Disposing stops further ticks and the completion reload. The field keeps pointing at the
        // disposed subscription.
        countdownSubscription?.let {
            it.dispose()
        }
    }

    private fun formatLeftTime(time: Long): String{
        val sb = StringBuilder()
        // Days and hours are written only when non-zero. Minutes and seconds are always written.
        // For 90061 s: 1 day, 25 − 24 = 1 hour, 1501 − 1500 = 1 minute, and 90061 − 90060 = 1
        // second. For 59 s, the result is 0 minutes and 59 seconds.
        val days = TimeUnit.SECONDS.toDays(time).toInt()
        if (days > 0)
            sb.append(days).append("").append(resources.getString(R.string.date_day)).append("")
        // Whole days are taken off, so hours stay in 0 to 23.
        val hours = TimeUnit.SECONDS.toHours(time) - TimeUnit.DAYS.toHours(days.toLong())
        if (hours > 0)
            sb.append(hours).append("").append(resources.getString(R.string.date_hour)).append("")
        // Minutes are taken modulo the hour and seconds modulo the minute, each from the full
        // total, so neither depends on the day or hour steps above.
        val minutes = TimeUnit.SECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(time))
        sb.append(minutes).append("")
            .append(resources.getString(R.string.date_minute)).append("")
            .append(TimeUnit.SECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(time)))
            .append(resources.getString(R.string.date_seconds)).append("")
        return sb.toString()
    }

    /**
     * 发送招呼语。
     */
    private fun sendGreeting(person: PersonBean?){
        // A null person sends nothing. Otherwise the default greeting text goes out over IM, and
        // the friend follow-up starts only after IM reports success.
        person ?: return
        val message = MessageCorrection()
        message.primaryText = getString(R.string.default_message)
        message.reviseText = ""
        IMHelper.getInstance().sendChatMessage(person.identify, message,
            object : AbstractMessage.MessageCallback {
                override fun onSuccess(message: ChatMessage?) {
                    // friendState 0 goes on to a friend request and 3 to sendHello. Any other
                    // state makes no further call after the greeting.
                    when(person.friendState){
                        0 -> addFriend(person)
                        3 -> sendHello(person)
                    }
                }

                // On an IM error, the row goes back to idle (status 0), so the greet button shows
                // again.
                override fun onError(code: Int, desc: String?) {
                    setItemLoadingStatus(person.pid, 0)
                }
            })
    }

    /**
     * 更新指定用户的打招呼按钮流程状态
     */
    private fun setItemLoadingStatus(pid: Int, status: Int){
        // A pid that is no longer listed changes nothing.
        val index = indexOfPerson(pid)
        if (index < 0) return
        // The status is stored on the model's PersonBean. notifyItemChanged rebinds the row, and
        // bindItem passes that status to updateHelloState.
        mFilterModel.users[index].loadingStatus = status
        rv_list.adapter!!.notifyItemChanged(index)
    }

    /**
     * 指定用户ID的索引。
     */
    fun indexOfPerson(pid: Int): Int{
        // Returns -1 when no person matches.
        mFilterModel.users.forEachIndexed { i, person ->
            if (pid == person.pid)
                // forEachIndexed is inline, so this return leaves indexOfPerson itself with the
                // first matching index, not just the lambda.
                return i
        }
        return -1
    }

    private fun addFriend(person: PersonBean?){
        // The request body carries the listed person as receiver and the current user as sender.
        // Any answer other than a JSON object, and any failure, puts the row back to idle.
        val pid = person?.pid ?: 0
        ApiClient.addUserFriend(this, buildFriendJson(pid.toString(), UserPrefs.getUserId(this).toString()),
            object : ApiCallback(){
                override fun onSuccess(i: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
                    Logger.log("add friend success fully")
                    PersonCache.markPending(person!!)
                    removePerson(person, true)
                    jsonObject?.run {
                        optJSONObject("data")?.run {
                            val filterModel = MeetPageModel(this)
                            // Only leftCount is copied from this response. Its users and nextPage
                            // are ignored so the shown list is not replaced, and the item-click
                            // gate and the countdown tip see the new count.
                            mFilterModel.leftCount = filterModel.leftCount
                            showTip(String.format(resources.getString(R.string.txt_tips_left_counts), mFilterModel.leftCount))
                        }
                    }
                }

                override fun onSuccessArray(i: Int, headers: Array<ApiHeader>, jsonArray: JSONArray?) {
                    setItemLoadingStatus(pid, 0)
                }

                override fun onFailure(i: Int, headers: Array<ApiHeader>, s: String?, throwable: Throwable?) {
                    setItemLoadingStatus(pid, 0)
                }

            })
    }

    private fun buildFriendJson(receiver: String, sender: String): String{
        // Built by string interpolation from two numeric ids. For pid 42 and user 7, the body is
        // {"receive_uid":"42","send_uid":"7"}.
        return "{\"receive_uid\":\"$receiver\",\"send_uid\":\"$sender\"}"
    }

    private fun sendHello(person: PersonBean?){
        val pid = person?.pid ?: 0
        // On success, the person is marked as a friend in PersonCache and the row is removed.
        // Array answers and failures leave the row as it is.
        ApiClient.updateUserFriend(this, UserPrefs.getUserId(this).toString(), pid.toString(),
            object : ApiCallback(){
                override fun onSuccess(i: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
                    PersonCache.markFriend(person!!)
                    removePerson(person, true)
                }
                override fun onSuccessArray(i: Int, headers: Array<ApiHeader>, jsonArray: JSONArray?) {

                }

                override fun onFailure(i: Int, headers: Array<ApiHeader>, s: String?, throwable: Throwable?) {

                }

            })
        // This IM friend call runs right away, without waiting for the server request above to
        // answer.
        IMHelper.getInstance().addFriend(person?.identify, "mark", "", "hello!")
    }

    private fun updateTipsVisibility(){
        // The tips bar is always shown. Only the inner flTopTips part depends on VIP status and is
        // hidden for VIP users. Called on resume, after each successful load and after returning
        // from the pay page.
        if (UserPrefs.hasVipPrivilege(this)){
            this.llTipsTop.visibility = View.VISIBLE
            this.flTopTips.visibility = View.GONE
        } else {
            this.llTipsTop.visibility = View.VISIBLE
            this.flTopTips.visibility = View.VISIBLE
        }
    }

    /**
     * 指定个体数据处理。
     */
    private fun removePerson(person: PersonBean?, shouldRemove: Boolean){
        // A null person, or one no longer in the list, changes nothing.
        person ?: return
        val index = indexOfPerson(person.pid)
        if (index < 0) return
        if (shouldRemove){
            // The same index is used for the model and the adapter notice, so both agree on which
            // row left.
            mFilterModel.users.removeAt(index)
            rv_list.adapter!!.notifyItemRemoved(index)
        } else {
            // The person stays in the list, so only her row is redrawn in place.
            rv_list.adapter!!.notifyItemChanged(index)
        }
    }

    /**
     * 判断是否能刷新数据
     */
    private fun canRefresh(): Boolean{
        // True only after a countdown has been started at least once, a model exists, and no
        // countdown is ticking. If every load returns a countDown of zero or less, no countdown is
        // ever started and resume never reloads.
        return countdownSubscription != null &&
                hasFilterModel() &&
                !isCountingDown
    }

    /**
     * 是否已经加载过数据
     */
    private fun hasFilterModel(): Boolean{
        // Checks the lateinit backing field without reading it, so it is the guard before any use
        // of mFilterModel from a tap.
        return ::mFilterModel.isInitialized
    }

    private fun scrollListToTop(){
        (rv_list?.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
    }

    private fun loadNextPage(){
        // nextPage is a full URL given by the server for the following page. An empty or null
        // value means there are no more pages.
        val next = mFilterModel.nextPage
        // With no next page, the user is told once, load-more is marked as finished and its
        // spinner is stopped.
        if (TextUtils.isEmpty(next)){
            Toast.makeText(this, getString(R.string.txt_no_more_data), Toast.LENGTH_SHORT).show()
            this.filterRefresh?.setNoMoreData(true)
            this.filterRefresh?.finishLoadMore()
            return
        }
        // Called from the scroll listener, from the refresh layout's load-more and from a greeting
        // when few rows remain. Results are appended to the current model.
        ApiClient.requestUrl(this, next, object : ApiCallback(){
            override fun onSuccess(i: Int, headers: Array<ApiHeader>, jsonObject: JSONObject?) {
                Logger.debug("filter_tag", "filter onSuccess")
                // A response without a "data" object appends nothing but still switches to the
                // success view.
                jsonObject?.run {
                    optJSONObject("data")?.let {
                        // A page already appended, asked for again before its answer came, is not
                        // appended twice.
                        if (next != mFilterModel.nextPage) return@let
                        val filterModel = MeetPageModel(it)
                        // The response's nextPage replaces the old one, so the following call goes
                        // one page further. An empty value ends paging on the next call.
                        mFilterModel.nextPage = filterModel.nextPage
                        // The old item count is read before addAll, so the inserted range starts at
                        // the first appended row. For 20 old rows and 10 new ones, the range is
                        // positions 20 to 29.
                        val currentSize = rv_list.adapter!!.itemCount
                        mFilterModel.users.addAll(filterModel.users)
                        rv_list.adapter!!.notifyItemRangeInserted(currentSize, filterModel.users.size)
                    }
                }
                // Runs for every object response, so load-more and refresh spinners are stopped
                // even when nothing was appended.
                updateViewState(STATE_SUCCESS)
            }

            override fun onSuccessArray(i: Int, headers: Array<ApiHeader>, jsonArray: JSONArray?) {
                Logger.debug("filter_tag", "filter : $i  on error.")
                updateViewState(STATE_ERROR)
            }

            override fun onFailure(i: Int, headers: Array<ApiHeader>, s: String?, throwable: Throwable?) {
                Logger.debug("filter_tag", "filter : $i  ${throwable?.message}")
                updateViewState(STATE_ERROR)
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result 22 from the chat opened with request code 2 carries the person's "pid". A missing
        // extra gives -1, which the check below ignores.
        if (requestCode == 2 && 22 == resultCode){// from chat activity
            val pid = data?.getIntExtra("pid", -1) as Int
            if (pid >= 0){
                val person = PersonCache.findByPid(pid)
                // A person missing from PersonCache is treated as friendState 0. States 1 and 2
                // drop the row from the list. States 0 and 3 keep the row and redraw it.
                when(person?.friendState ?: 0){
                    0 -> removePerson(person, false)
                    1 -> removePerson(person, true)
                    2 -> removePerson(person, true)
                    3 -> removePerson(person, false)
                }
            }
        } else if (requestCode == 1101){
            // Request 1101 is the pay page opened from an item click. Tips are refreshed whatever
            // the result code, since VIP status may have changed.
            updateTipsVisibility()
        }
    }

    /**
     * An inner class, so it reads the activity's current mFilterModel at each call. Replacing the
     * model in refreshCallback is picked up by notifyDataSetChanged alone.
     */
    inner class PersonAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        /**
         * Set by initCallback right after the adapter is built. While null, row taps do nothing.
         */
        private var itemClickListener: AdapterListeners.ItemClickListener? = null

        fun setItemClickListener(itemClickListener: AdapterListeners.ItemClickListener){
            this.itemClickListener = itemClickListener
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as ItemHolder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createItemHolder(parent, viewType)
        }

        fun createItemHolder(parent: ViewGroup, viewType: Int): ItemHolder{
            // viewType is ignored. Every row uses the item_filter layout.
            return ItemHolder.create(this@LikeFilterActivity, parent, R.layout.item_filter)
        }

        override fun getItemCount(): Int {
            // Before any model is loaded, the list reports no rows.
            if (hasFilterModel()){
                return mFilterModel.users.size
            }
            return 0
        }

        fun bindItem(helper: ItemHolder, position: Int){
            val person = mFilterModel.users[position]
            val clickableView = helper.findView<LinearLayout>(R.id.rl_talk_layout)
            // The person is stored on the row view so the item click handler can read it from the
            // view.
            clickableView.tag = person
            clickableView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    itemClickListener?.let {
                        itemClickListener!!.onItemClick(v, position)
                    }
                }

            })
            val talkHead = helper.findView<ImageView>(R.id.iv_talk_head)
            val name = helper.findView<TextView>(R.id.tv_stranger_name)
            name.text = person.name
            val imgCountry = helper.findView<ImageView>(R.id.imgCountry)
            val imgGenderWhite = helper.findView<ImageView>(R.id.imgGender)
            val llGender = helper.findView<LinearLayout>(R.id.llGaA)
            val llCountry = helper.findView<LinearLayout>(R.id.llCountry)
            val tvAge = helper.findView<TextView>(R.id.tvAge)
            val tvCountryName = helper.findView<TextView>(R.id.tvCountryName)
            val age = person.age
            // Set when an age is shown. The gender badge then stays visible even for sex "3" or an
            // empty sex, because it also holds the age text.
            var saveGender = false
            if (!TextUtils.isEmpty(age)){
                tvAge.visibility = View.VISIBLE
                tvAge.text = age
                saveGender = true
            } else {
                tvAge.visibility = View.GONE
            }

            // Sex "1", "2" and "3" each pick their own icon and badge background. Any other value
            // gets the country-style background and keeps whatever icon the view already has.
            when(person.sex){
                "1" -> {
                    imgGenderWhite.setImageResource(R.mipmap.icon_male_white)
                    llGender.setBackgroundResource(R.drawable.male_age_round_bg)
                }
                "2" -> {
                    imgGenderWhite.setImageResource(R.mipmap.icon_female_white)
                    llGender.setBackgroundResource(R.drawable.female_age_round_bg)
                }
                "3" -> {
                    imgGenderWhite.setImageResource(R.mipmap.icon_gender_other_white)
                    llGender.setBackgroundResource(R.drawable.other_age_round_bg)
                }
                else -> {
                    // The final visibility of the badge is decided again further down, after the
                    // country data is read.
                    llGender.visibility = View.VISIBLE
                    llGender.setBackgroundResource(R.drawable.country_round_bg)
                }
            }

            // The avatar is cropped to a circle, with the same placeholder used while loading and
            // on error.
            Glide.with(applicationContext)
                    .load(person?.pic)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .crossFade()
                    .transform(CropCircleTransformation(this@LikeFilterActivity))
                    .placeholder(R.mipmap.user_head_holder)
                    .error(R.mipmap.user_head_holder)
                    .transform(CropCircleTransformation(this@LikeFilterActivity))
                    .into(talkHead)

            // The country image from person.img gets the same circular treatment, with a default
            // flag as placeholder and on error.
            Glide.with(applicationContext)
                    .load(person.img)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .crossFade()
                    .transform(CropCircleTransformation(applicationContext))
                    .placeholder(R.drawable.ic_country_default)
                    .error(R.drawable.ic_country_default)
                    .transform(CropCircleTransformation(applicationContext))
                    .into(imgCountry)

            var hasCountry = true
            // native is expected to be a JSON object read through LanguageBean, whose key becomes
            // the label. Text that is not valid JSON is shown as is, and an empty value marks the
            // row as having no country.
            val countryJson = person.native
            if (!TextUtils.isEmpty(countryJson)){
                try {
                    val jsonObject = JSONObject(countryJson)
                    val country = LanguageBean(jsonObject)
                    tvCountryName.text = country.key
                } catch (e: Exception){
                    tvCountryName.text = countryJson
                }
            } else {
                hasCountry = false
            }

            // The badge is hidden only when there is no age and the sex is empty or "3". For
            // example, sex "3" with age "25" is shown, and sex "1" with no age is shown.
            if (!saveGender && (TextUtils.isEmpty(person.sex) || "3" == person.sex)){
                llGender.visibility = View.GONE
            } else {
                llGender.visibility = View.VISIBLE
            }
            // The country block is hidden only when both the native value and the country image
            // are empty.
            if (!hasCountry && TextUtils.isEmpty(person.img)){
                llCountry.visibility = View.GONE
            } else {
                llCountry.visibility = View.VISIBLE
            }
            val loadingView = helper.findView<ProgressBar>(R.id.sayHiLoadingView)
            val ivTalkHello = helper.findView<ImageView>(R.id.iv_talk_hello)
            ivTalkHello.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    when{
                        // VIP users, or users with greetings left, move the row to sending (status
                        // 1) and start the greeting. Otherwise the status becomes 2, which
                        // updateHelloState turns into a toast and the pay page.
                        UserPrefs.hasVipPrivilege(this@LikeFilterActivity) || mFilterModel.leftCount > 0 -> {
                            person.loadingStatus = 1
                            sendGreeting(person)
                            // Greeted rows are later removed from the list. With 8 or fewer rows,
                            // the next page is requested at once on a greeting tap.
                            if (itemCount <= 8)
                                loadNextPage()
                        }
                        else -> person.loadingStatus = 2
                    }
                    updateHelloState(helper, person.loadingStatus)
                    // The pay page opens for this tap only; a later rebind finds the row idle.
                    if (person.loadingStatus == 2) person.loadingStatus = 0
                    // Sent on every tap, whichever branch was taken above.
                    HeartbeatManager.sendHeartbeat(applicationContext, person)
                }
            })
            // Rows that are rebound while a greeting is still in flight keep showing the spinner,
            // because the status lives on the PersonBean and not on the view.
            updateHelloState(helper, person.loadingStatus)
        }

        /**
         * State 0 is idle, 1 is sending with a spinner, and 2 is blocked by quota, which also
         * opens the pay page; the tap that sets it puts the row back to 0 afterwards.
         */
        private fun updateHelloState(holder: ItemHolder, state: Int){
            val loadingView = holder.findView<ProgressBar>(R.id.sayHiLoadingView)
            val ivTalkHello = holder.findView<ImageView>(R.id.iv_talk_hello)
            when(state){
                0 -> {
                    ivTalkHello.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                }
                1 -> {
                    ivTalkHello.visibility = View.GONE
                    loadingView.visibility = View.VISIBLE
                }
                // Besides restoring the button, this state shows the VIP toast and opens the pay
                // page each time it is applied.
                2 -> {
                    ivTalkHello.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    Toast.makeText(applicationContext, R.string.txt_filter_need_vip, Toast.LENGTH_SHORT).show()
                    RouterHelper.navigate(this@LikeFilterActivity, "/ver/pay")
                }
            }
        }

    }

    companion object {
        /**
         * State codes passed to updateViewState. The values only need to be distinct.
         */
        const val STATE_LOADING = 0x00
        const val STATE_SUCCESS = 0x01
        const val STATE_ERROR = 0x02
        const val STATE_EMPTY_COUNT = 0x03
        const val STATE_EMPTY_MATCH = 0x04
        const val STATE_REFRESH_FILTER = 0x05
    }

}
