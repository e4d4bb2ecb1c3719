package language.chat.meet.talk.ui.my.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.model.LanguageBean
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.UserPrefs
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.contract.LanguageEditContract
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import language.chat.meet.talk.mvp.presenter.LanguageEditPresenter
import language.chat.meet.talk.ui.login.adapter.LanguageListAdapter
import language.chat.meet.talk.widget.pinnedheaderlistview.PinnedHeaderListView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lets the user edit either the native or the target language list, chosen by an int extra (0
 * native, 1 target). The presenter supplies grouped languages, taps move a language between its
 * home group and the selected group, and Save sends the selected ids to the presenter. On success
 * the selection is stored in user prefs and the activity closes.
 */
@Route(path = "/app/language_edit")
class LanguageEditActivity : BaseActivity<LanguageEditPresenter, LanguageEditContract.LanguageView>(), View.OnClickListener, LanguageEditContract.LanguageView {


    companion object {
        /**
         * The langType passed here is stored under "language_key", which initView reads back with
         * a default of 0 (native).
         */
        fun start(activity: Activity?, langType: Int) {
            val intent = Intent(activity, LanguageEditActivity::class.java)
            intent.putExtra("language_key", langType)
            activity?.startActivity(intent)
        }
    }

    /**
     * 0. native language
     * 1. target language
     */
    private var langType: Int = 0
    private lateinit var mAdapter: LanguageListAdapter
    private lateinit var toolbar: Toolbar

    private var selectedLanguages: JSONArray? = null

    override fun createPresenter(): LanguageEditPresenter = LanguageEditPresenter()

    override val layoutId: Int
        get() = R.layout.activity_choose_language


    /**
     * Section keys in adapter order; toggleLanguage appends a key when it recreates a missing
     * group.
     */
    private var groupKeys = ArrayList<String>()
    /**
     * Maps each group key to its languages; the list under currentGroupKey holds the user's
     * current selection.
     */
    private var languageGroups = HashMap<String, ArrayList<LanguageBean>>()

    /**
     * Stays empty when langType is neither 0 nor 1, so no selected list is found.
     */
    private var currentGroupKey = ""

    /**
     * Reads langType, which initView sets from the intent, so this must run after initView.
     */
    override fun initListener() {
        when (langType) {
            0 -> currentGroupKey = getString(R.string.native_language)
            1 -> currentGroupKey = getString(R.string.target_language)
        }
        ToolbarHelper(toolbar)
                .setTitle(currentGroupKey)
                .setRightText(getString(R.string.txt_btn_save))
                .setListener(this)
                .reset()

        setSupportActionBar(toolbar)
    }

    override fun initView() {
        toolbar = findViewById(R.id.toolbar)
        langType = intent.getIntExtra("language_key", 0)
        when (langType) {
            0 -> StatEx.report("user_edit_native_language_page")
            1 -> StatEx.report("user_edit_target_language_page")
        }

        // Receives this activity as the click listener, so row taps reach onClick.
        mAdapter = LanguageListAdapter(this, this)
        val plv = findViewById<PinnedHeaderListView>(R.id.lvChooseLanguage)
        plv.setAdapter(mAdapter)
    }

    /**
     * Native loads through loadRecommends and target through refreshRecommends; any other type
     * loads nothing.
     */
    override fun initData() {
        when (langType) {
            0 ->  //native
                presenter?.loadRecommends(this, 0)
            1 ->  //target
                presenter?.refreshRecommends(this, 1)
        }
    }

    /**
     * Keeps the result's own list and map, so the adapter and toggleLanguage work on the same
     * instances.
     */
    override fun showRecommends(resultBean: LanguageResultBean) {
        groupKeys = resultBean.mKeyList
        languageGroups = resultBean.mLangMap
        mAdapter.setData(languageGroups, groupKeys, true)
    }

    /**
     * Native sends the ids in the "native" field plus the AB key; target sends the ids in "target"
     * with an empty key.
     */
    override fun onRightClick() {
        super.onRightClick()
        when (langType) {
            0 -> //native language
                presenter?.saveLanguages(this, buildLanguageJson(getSelectedIds(), "", getAbCode()))
            1 -> //target language
                presenter?.saveLanguages(this, buildLanguageJson("", getSelectedIds(), ""))
        }
    }

    /**
     * Saves the JSON of the current selection under the matching side, then sets the changed flag
     * before finishing.
     */
    override fun onSaveSuccess() {
        when (langType) {
            0 -> //native language
                UserPrefs.setUserNativeLang(this, getSelectedLanguagesJson())
            1 -> //target language
                UserPrefs.setUserTargetLang(this, getSelectedLanguagesJson())
        }
        PrefsUtil.putValue(this, "user_language_changed", true)
        finish()
    }

    override fun onClick(view: View?) {
        // Only language rows react; their tag is cast to LanguageBean, and that cast throws if the
        // tag holds anything else.
        if (R.id.rl_lang == view?.id) {
            val tag = view.tag as LanguageBean
            toggleLanguage(tag)
        }
    }

    private fun toggleLanguage(bean: LanguageBean) {
        // The selected languages live in languageGroups under currentGroupKey, the toolbar title,
        // so initListener must have run before any toggle.
        val cur = languageGroups[currentGroupKey]
        // The bean's home group, or null when its key is not in the map.
        val group = languageGroups[bean.group]
        if (bean.isSelected) { //unselect, put it back into its group
            // Keeps at least one language selected: unselecting the last one does nothing.
            if ((cur?.size ?: 0) <= 1) {
                return
            }
            var i = 0
            cur?.run {
                while (i < size) {
                    val beanItem = this[i]
                    if (beanItem.id == bean.id) {
                        remove(beanItem)
                        break
                    }
                    i++
                }
            }
            group ?: let {
                val list = ArrayList<LanguageBean>().apply {
                    add(bean)
                }
                groupKeys.add(bean.group)
                languageGroups[bean.group] = list
            }
            bean.isSelected = false
            group?.add(bean)

        } else {
            // Rejects a language already saved for the other side, with a toast naming that side.
            if (isExcludedLanguage(bean)) {  //Native language and target language cannot be the same.
                when (langType) {
                    0 -> Toast.makeText(this, getString(R.string.select_except_target), Toast.LENGTH_SHORT).show()
                    1 -> Toast.makeText(this, getString(R.string.select_except_native), Toast.LENGTH_SHORT).show()
                }
                return
            }
            // With two already selected, a third is refused.
            if (cur!=null&&cur.size == 2) {  //Selected two languages maximum.
                Toast.makeText(this, getString(R.string.txt_language_selected_limit), Toast.LENGTH_SHORT).show()
                return
            }
            // Removes the bean from its home group by id before adding it to the selected list.
            var i = 0
            group?.run {
                while (i < size) {
                    val beanItem = this[i]
                    if (beanItem.id == bean.id) {
                        remove(beanItem)
                        break
                    }
                    i++
                }
            }
            bean.isSelected = true
            cur?.add(bean)

        }
        // Every accepted toggle ends here and redraws the list; early returns skip it.
        mAdapter.notifyDataSetChanged()
    }

    private fun isExcludedLanguage(bean: LanguageBean): Boolean {

        // The other side's saved list is parsed once and cached for the life of the activity; an
        // empty pref string counts as an empty list, a malformed one makes JSONArray throw.
        if (null == selectedLanguages) { //load the languages saved for the other side.
            val str: String = when (langType) {
                0 -> PrefsUtil.getValue(this, "user_target_lang", "") as String
                1 -> PrefsUtil.getValue(this, "user_native_lang", "") as String
                else -> ""
            }
            selectedLanguages = JSONArray(str.ifEmpty { "[]" })
        }
        selectedLanguages?.let {
            val size = it.length()
            for (i in 0 until size) {
                // Each saved entry must be a JSONObject; a missing "id" reads as 0.
                val jo = it[i] as JSONObject
                val id = jo.optInt("id")
                if (bean.id == id) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * get user selected abcode
     */
    private fun getAbCode(): String {
        // Returns "AB" if any selected language has key "AB", otherwise an empty string.
        var ab = ""
        val cur = languageGroups[currentGroupKey]
        cur?.run selected@ {
            for (bean in this) {
                if (bean.key=="AB"){
                    ab = bean.key
                }
            }
        }
        return ab
    }

    /**
     * get user selected language id list
     */
    private fun getSelectedIds(): String {
        // Joins selected ids in list order, e.g. beans 3 then 7 give "3,7"; no selection gives "".
        var selectedIds = ""
        val cur = languageGroups[currentGroupKey]
        cur?.run selected@{
            for (bean in this) {
                if (!TextUtils.isEmpty(selectedIds)) {
                    selectedIds += ","
                }
                selectedIds += bean.id
            }
        }
        return selectedIds
    }

    /**
     * get user selected language json array string
     */
    private fun getSelectedLanguagesJson(): String {
        // Joins each selected bean's toJsonString into an array; a missing selected group yields
        // "[]".
        val languageSb = StringBuilder()
        val cur = languageGroups[currentGroupKey]
        languageSb.append("[")
        cur?.run selected@{
            for (i in 0..size - 1) {
                if (i != 0) languageSb.append(",")
                languageSb.append(this[i].toJsonString())
            }
        }
        languageSb.append("]")
        return languageSb.toString()
    }


    /**
     * Values are inserted as-is, e.g. ("3,7", "", "AB") gives {"native":"3,7","target":"",
     * "key":"AB"}.
     */
    private fun buildLanguageJson(nativeIds: String, targetIds: String, abKey: String): String {
        return "{\"native\":\"$nativeIds\",\"target\":\"$targetIds\", \"key\":\"$abKey\"}"
    }

}
