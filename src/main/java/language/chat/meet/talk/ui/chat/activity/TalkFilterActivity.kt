/*
 * Lets the user edit a chat match filter (languages, age range, sexes and labels) and submit it
 * through ChatFilterPresenter. A rule saved as JSON in prefs is shown first if it parses, and then
 * the presenter is asked for label options. When the labels arrive, the presenter is asked for the
 * rule, and each rule that arrives redraws the screen through refreshUi. filterRule is the shared
 * state that language tag clicks, sex toggles and the seek bar all write into. submitFilter
 * flattens it, with the checked labels, into a TextItemBean. finishWithResult closes the screen
 * with result code 1.
 */
package language.chat.meet.talk.ui.chat.activity

import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.obdario.common.base.BaseActivity
import com.obdario.common.base.BasePresenter
import com.obdario.common.model.Label
import com.obdario.common.provider.StatEx
import com.obdario.common.router.RouterHelper
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.UserPrefs

import language.chat.meet.talk.IdRes
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.contract.ChatFilterContract
import language.chat.meet.talk.mvp.model.bean.LanguageRule
import language.chat.meet.talk.mvp.model.bean.MatchConditionBean
import language.chat.meet.talk.mvp.model.bean.TextItemBean
import language.chat.meet.talk.mvp.presenter.ChatFilterPresenter
import language.chat.meet.talk.ui.adapter.LabelFilterAdapter
import language.chat.meet.talk.ui.adapter.LanguageFilterAdapter
import language.chat.meet.talk.widget.RangeSeekBar
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagFlowLayout

import org.json.JSONObject

class TalkFilterActivity : BaseActivity(), View.OnClickListener, ChatFilterContract.ChatFilterView, RangeSeekBar.OnRangeChangedListener{
    private lateinit var toolbar: Toolbar
    /**
     * Null until a saved or loaded rule arrives; refreshUi and the sex branches of onClick
     * dereference it with !!, and both only run once it is set.
     */
    private var filterRule: MatchConditionBean? = null
    var languageAdapter: LanguageFilterAdapter? = null
    /**
     * Backing list for the language tag adapter, refilled on each refreshUi, so a tag position
     * indexes straight into it.
     */
    private val languages = ArrayList<LanguageRule>()
    /**
     * All label options shown. It is filled from presenter results and from the rule's labels
     * through mergeLabels, matched by id, and its isChecked flags, not the rule's, decide which
     * label ids submitFilter sends.
     */
    private val labels = ArrayList<Label>()


    override fun createPresenter(): BasePresenter<*> {
        return newPresenter()
    }

    protected fun newPresenter(): ChatFilterPresenter {
        return ChatFilterPresenter()
    }

    override fun initToolbar() {
        ToolbarHelper(toolbar)
            .setTitle(getString(R.string.chat_filter_title))
            .setListener(this@TalkFilterActivity)
            .reset()
        setSupportActionBar(toolbar)
    }

    override fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        // Shows a default age text of 14 to 56 until a rule supplies its own range.
        findViewById<TextView>(IdRes.ViewIds.tvFilterAge).text =
            String.format(getString(R.string.filter_age), 14, 56)
        findViewById<RangeSeekBar>(IdRes.ViewIds.rsbTalkFilter).setOnRangeChangedListener(this@TalkFilterActivity)
        findViewById<ImageView>(IdRes.ViewIds.ivFilterVip).setOnClickListener(this)
        findViewById<TextView>(IdRes.ViewIds.tvFilterSure).setOnClickListener(this)
        findViewById<View>(IdRes.ViewIds.vVipFilter).setOnClickListener(this)
        findViewById<TextView>(IdRes.ViewIds.tvFiltermale).setOnClickListener(this)
        findViewById<TextView>(IdRes.ViewIds.tvFilterFemale).setOnClickListener(this)
        findViewById<TextView>(IdRes.ViewIds.tvFilterOther).setOnClickListener(this)
    }

    private fun updateVipVisibility() {
        // Non-VIP users see the VIP icon and overlay, whose clicks open the pay route; VIP users
        // see neither.
        if (UserPrefs.hasVipPrivilege(this)) {
            findViewById<ImageView>(IdRes.ViewIds.ivFilterVip).visibility = View.GONE
            findViewById<View>(IdRes.ViewIds.vVipFilter).visibility = View.GONE
        } else {
            findViewById<ImageView>(IdRes.ViewIds.ivFilterVip).visibility = View.VISIBLE
            findViewById<View>(IdRes.ViewIds.vVipFilter).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecking here picks up a VIP change made while another screen, such as the pay route,
        // was on top.
        updateVipVisibility()
    }

    override fun loadFilterRules() {
        // An empty string, or JSON that fails to parse, is ignored and leaves filterRule as it
        // was; the options load below runs in every case.
        val rule = PrefsUtil.getValue(this, "FILTER_RULES", "") as String
        if (!TextUtils.isEmpty(rule)) {
            try {
                val ruleJson = JSONObject(rule)
                val ruleBean = MatchConditionBean(ruleJson)
                filterRule = ruleBean
                refreshUi()
            } catch (e: Exception) {
            }
        }
        (presenter as ChatFilterPresenter?)?.loadFilterOptions(this@TalkFilterActivity)
    }

    override fun onLabelsLoaded(items: ArrayList<Label>) {
        // Labels arrive before the rule so that mergeLabels can mark saved labels as checked in
        // the full list; one already there from the saved rule is not added again.
        labels.addAll(items.filter { findLabel(it) == null })
        (presenter as ChatFilterPresenter?)?.loadFilterRules(this@TalkFilterActivity)
    }

    override fun onRuleLoaded(ruleBean: MatchConditionBean) {
        filterRule = ruleBean
        refreshUi()
    }

    private fun submitFilter() {
        val bean = TextItemBean()
        // Does nothing if no rule has loaded yet, for example when confirm is tapped before either
        // load finishes.
        val rule = filterRule ?: return
        // Joins the ids of chosen languages with commas; for example, ids 3 and 7 chosen give
        // "3,7", because a comma is added only before the second and later ids.
        var languagesStr = ""
        for (language in rule.languages) {
            if (language.choosed) {
                if (!TextUtils.isEmpty(languagesStr)) {
                    languagesStr += ","
                }
                languagesStr += language.languageId
            }
        }
        // At least one language is required, otherwise a toast is shown and nothing is sent; the
        // label and sex strings may stay empty.
        if (TextUtils.isEmpty(languagesStr)) {
            Toast.makeText(this@TalkFilterActivity, getString(R.string.txt_select_one_lan), Toast.LENGTH_LONG).show()
            return
        }
        var labelsStr = ""
        for (label in labels) {
            if (label.isChecked) {
                if (!TextUtils.isEmpty(labelsStr)) {
                    labelsStr += ","
                }
                labelsStr += label.id
            }
        }
        var sexesStr = ""
        for (sex in rule.sexes) {
            if (!TextUtils.isEmpty(sexesStr)) {
                sexesStr += ","
            }
            sexesStr += sex
        }
        // TextItemBean's generic fields carry the request; for example, ages 18 to 30 become
        // subtitle "18" and content "30".
        bean.title = languagesStr
        bean.subtitle = rule.minAge.toString()
        bean.content = rule.maxAge.toString()
        bean.extra = labelsStr
        bean.type = sexesStr
        (presenter as ChatFilterPresenter?)?.applyFilter(this@TalkFilterActivity, bean)
    }

    override fun finishWithResult() {
        // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so a caller must check
        // for 1.
        setResult(1)
        finish()
    }

    /**
     * Rebuilds every section from filterRule, so it may only run once filterRule is non-null;
     * adapters and tag listeners are created anew on each call.
     */
    private fun refreshUi() {
        updateVipVisibility()
        languages.clear()
        languages.addAll(filterRule!!.languages)
        val lanAdapter = LanguageFilterAdapter(this@TalkFilterActivity, languages)
        languageAdapter = lanAdapter
        findViewById<TagFlowLayout>(IdRes.ViewIds.rvFilterLanguage)
            .setOnTagClickListener(object : TagFlowLayout.OnTagClickListener{
                override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                    // languages holds the same LanguageRule objects as the rule, so flipping
                    // choosed here is what submitFilter later sees in rule.languages; a position
                    // past the list is ignored.
                    if (languages.size > position) {
                        val languageItem = languages[position]
                        languageItem.choosed = !languageItem.choosed
                    }
                    languageAdapter?.notifyDataChanged()
                    return true
                }

            })

        findViewById<TagFlowLayout>(IdRes.ViewIds.rvFilterLanguage).adapter = lanAdapter
        val rule: MatchConditionBean = filterRule!!
        val min: Float = rule.maxAge.toFloat()
        val max: Float = rule.minAge.toFloat()
        // min holds maxAge and max holds minAge, so setRange receives (minAge, maxAge) and the
        // text shows them in that order; for example, a rule of 18 to 30 sets the bar and text to
        // 18 and 30.
        findViewById<RangeSeekBar>(IdRes.ViewIds.rsbTalkFilter).setRange(max, min)
        findViewById<TextView>(IdRes.ViewIds.tvFilterAge).text = String.format(
            getString(R.string.filter_age),
            max.toInt(),
            min.toInt()
        )
        // Codes "1", "2" and "3" select the tvFiltermale, tvFilterFemale and tvFilterOther views;
        // any other code is skipped.
        for (sex in rule.sexes) {
            when (sex) {
                "1" -> findViewById<TextView>(IdRes.ViewIds.tvFiltermale).setSelected(true)
                "2" -> findViewById<TextView>(IdRes.ViewIds.tvFilterFemale).setSelected(true)
                "3" -> findViewById<TextView>(IdRes.ViewIds.tvFilterOther).setSelected(true)
            }
        }

        // Merging before the adapter is built puts labels known only to the rule at the front and
        // marks labels already listed as checked.
        mergeLabels(rule.labels)
        val label = LabelFilterAdapter(this@TalkFilterActivity, labels)
        findViewById<TagFlowLayout>(IdRes.ViewIds.rvFilterlabel).setOnTagClickListener(object : TagFlowLayout.OnTagClickListener{
            override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                // Flips isChecked on the shared Label object, which submitFilter reads from
                // labels; a position past the list is ignored.
                if (labels.size > position) {
                    val labelItem = labels[position]
                    labelItem.isChecked = !labelItem.isChecked
                }
                label.notifyDataChanged()
                return true
            }

        })
        findViewById<TagFlowLayout>(IdRes.ViewIds.rvFilterlabel).adapter = label
    }

    override fun onClick(v: View?) {
        // A sex tag does nothing until a rule has loaded.
        if (filterRule == null && v?.id in arrayOf(R.id.tvFiltermale, R.id.tvFilterFemale, R.id.tvFilterOther)) return
        when (v?.id) {
            // Both VIP views report the same stat and open the pay route.
            R.id.ivFilterVip, R.id.vVipFilter -> {
                StatEx.report("talks_filter_vip_click_num")
                RouterHelper.navigate(this@TalkFilterActivity, "/ver/pay")
            }
            R.id.tvFilterSure -> {
                StatEx.report("talks_filter_sure_click_num")
                submitFilter()
            }
            R.id.tvFiltermale -> {
                // Clicking a sex toggles its code in the rule and the view's selected state
                // together, so both stay the same.
                if (filterRule!!.sexes.contains("1")) {
                    filterRule!!.sexes.remove("1")
                    findViewById<TextView>(IdRes.ViewIds.tvFiltermale).setSelected(false)
                } else {
                    filterRule!!.sexes.add("1")
                    findViewById<TextView>(IdRes.ViewIds.tvFiltermale).setSelected(true)
                }
            }
            R.id.tvFilterFemale -> {
                if (filterRule!!.sexes.contains("2")) {
                    filterRule!!.sexes.remove("2")
                    findViewById<TextView>(IdRes.ViewIds.tvFilterFemale).setSelected(false)
                } else {
                    filterRule!!.sexes.add("2")
                    findViewById<TextView>(IdRes.ViewIds.tvFilterFemale).setSelected(true)
                }
            }
            R.id.tvFilterOther -> {
                if (filterRule!!.sexes.contains("3")) {
                    filterRule!!.sexes.remove("3")
                    findViewById<TextView>(IdRes.ViewIds.tvFilterOther).isSelected = false
                } else {
                    filterRule!!.sexes.add("3")
                    findViewById<TextView>(IdRes.ViewIds.tvFilterOther).isSelected = true
                }
            }
        }
    }

    override fun onRangeChanged(
        view: RangeSeekBar?,
        min: Float,
        max: Float
    ) { findViewById<TextView>(IdRes.ViewIds.tvFilterAge).text =
        String.format(getString(R.string.filter_age), min.toInt(), max.toInt())
        // Before a rule loads only the text changes. After that, these are the ages submitFilter
        // sends, truncated from floats, so 18.7 becomes 18.
        filterRule?.minAge = min.toInt()
        filterRule?.maxAge = max.toInt()
    }
    /**
     * 混合原选项和新加的项
     */
    private fun mergeLabels(list: ArrayList<Label>) {
        // Walks the rule's labels. An unknown id is inserted at index 0, so rule labels [a, b] end
        // up as b, a ahead of the existing options; a known id only has the listed copy marked
        // checked.
        for (i in list.indices) {
            val item = list[i]
            val olditem = findLabel(item)
            if (null == olditem) {
                labels.add(0, item)
            } else {
                olditem.isChecked = true
            }
        }
    }

    private fun findLabel(item: Label): Label? {
        // Linear search by id that returns the first match, or null when none matches; ids are
        // compared with ==, so equal values match across different Label objects.
        for (i in labels.indices) {
            val find = labels[i]
            if (find?.id == item?.id) {
                return find
            }
        }
        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_talk_filter
    }


    companion object
}
