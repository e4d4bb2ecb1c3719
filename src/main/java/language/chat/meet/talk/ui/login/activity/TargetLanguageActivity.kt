/*
 * Second step of language setup: shows the native choice passed in the intent, a grouped list of
 * languages and a side index of group keys. showRecommends fills both the list adapter and the
 * index adapter from the presenter's result. Picking a language other than the native one stores
 * it in targetLanguage and sends a JSON pair to the presenter. onSaveSuccess then writes the
 * target to UserPrefs and starts GreetAllActivity in a fresh task. targetLanguage must be set
 * before buildSelectionJson and onSaveSuccess run, since both read it.
 */
package language.chat.meet.talk.ui.login.activity

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.model.LanguageBean
import com.obdario.common.provider.StatEx
import com.obdario.common.userprefs.UserPrefs
import kotlinx.android.synthetic.main.activity_target_language.*
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.contract.LanguageContract
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import language.chat.meet.talk.mvp.presenter.LanguagePresenter
import language.chat.meet.talk.ui.login.adapter.LanguageListAdapter
import language.chat.meet.talk.widget.TextArrayAdapter

@Route(path = "/app/target_language")
class TargetLanguageActivity : BaseActivity<LanguagePresenter, LanguageContract.LanguageView>(), View.OnClickListener, AdapterView.OnItemClickListener, LanguageContract.LanguageView {


    private lateinit var mAdapter: LanguageListAdapter
    private lateinit var mKeyAdapter: TextArrayAdapter<String>

    private var languageKeys = ArrayList<String>()
    private var languageGroups = HashMap<String, ArrayList<LanguageBean>>()
    private var targetLanguage: LanguageBean? = null

    override fun showLoading() {
        showListLoading()
    }

    override fun hideLoading() {
        hideListLoading()
    }

    override val layoutId: Int get() {
        return R.layout.activity_target_language
    }

    override fun initView() {
        StatEx.report("login_target_select_page")
        // Read under NativeLanguageActivity's key; if the extra is absent, nativeLanguage stays
        // null and the label is set to null text.
        nativeLanguage = intent.getParcelableExtra<LanguageBean>(NativeLanguageActivity.getExtraKey())
        tvSelectedNative.text = nativeLanguage?.language
        mAdapter = LanguageListAdapter(this, this)
        lvTargetLanguage.adapter = mAdapter
        mKeyAdapter = TextArrayAdapter<String>(this, R.layout.item_label_key, R.id.tvLanguageKey)

        keyList.adapter = mKeyAdapter
        keyList.setOnItemClickListener(this)

        ivTargetBack.setOnClickListener(this)
        rlTargetBack.setOnClickListener(this)

    }



    override fun initData() {

        presenter?.refreshRecommendLanguages(this, getString(R.string.popular_language))

    }

    override fun createPresenter(): LanguagePresenter {
        return LanguagePresenter()
    }

    fun showListLoading() {
        if (lvTargetLanguage != null) {
            lvTargetLanguage.visibility = View.GONE
        }

        if (targetLanLoadingView != null) {
            targetLanLoadingView.visibility = View.VISIBLE
            targetLanLoadingView.playAnimation()
        }

    }

    fun hideListLoading() {
        if (lvTargetLanguage != null) {
            lvTargetLanguage.visibility = View.VISIBLE
        }

        if (targetLanLoadingView != null) {
            targetLanLoadingView.visibility = View.GONE
            targetLanLoadingView.cancelAnimation()
        }


    }

    override fun initListener() {

    }

    override fun showError(code: Int, errorMsg: String) {
        Toast.makeText(this, "$code: $errorMsg", Toast.LENGTH_SHORT).show()
    }

    override fun showRecommends(resultBean: LanguageResultBean) {
        languageKeys = resultBean.mKeyList
        languageGroups = resultBean.mLangMap
        mAdapter.setData(languageGroups, languageKeys)
        mKeyAdapter.setItems(languageKeys)
    }


    private var nativeLanguage: LanguageBean? = null

    /**
     * Scrolls the list to the tapped key's group by counting the rows of all groups before it: one
     * row per item plus one more per group. With keys A, B, C of sizes 3, 5 and 2, tapping C
     * (position 2) gives (5+1)+(3+1) = 10. Keys missing from the map add nothing, and positions
     * past the end of the key list are ignored.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (languageKeys.size > position) {
            var count = 0
            for (index in position - 1 downTo 0) {
                val key = languageKeys.get(index)
                if (languageGroups.containsKey(key)) {
                    val list = languageGroups[key]
                    if (list != null) {
                        count += list.size + 1
                    }
                }
            }

            lvTargetLanguage.setSelection(count)
            mKeyAdapter.setSelectedPosition(position)
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rl_lang -> {
                val language = v?.tag as LanguageBean
                // Languages are compared by id; choosing the native language again only shows a
                // hint.
                if (nativeLanguage != null && nativeLanguage!!.id == language.id) {
                    Toast.makeText(this, getString(R.string.target_language_hint), Toast.LENGTH_SHORT).show()
                } else {
                    saveTargetLanguage(language)
                }
            }
            R.id.ivTargetBack -> finish()
            R.id.rlTargetBack -> finish()
        }
    }

    private fun saveTargetLanguage(language: LanguageBean) {
        // Must be set before buildSelectionJson, and it is read again in onSaveSuccess.
        this.targetLanguage = language
        val json = buildSelectionJson()
        presenter?.saveLanguages(this, json)
    }

    override fun onSaveSuccess() {
        val language = targetLanguage
        if (language != null) {
            UserPrefs.setUserTargetLang(this, "[" + language.toJsonString() + "]")
        }
        val intent = Intent(this, GreetAllActivity::class.java)
        // Clearing the task drops the language screens so Back cannot return to them.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun buildSelectionJson(): String {
        var key = ""
        // A null bean yields the text "null" here, since toString is called on the nullable id.
        val nativeId = nativeLanguage?.id.toString()
        val targetId = targetLanguage?.id.toString()

        // Only a native id whose text is exactly "AB" sends the native bean's key; otherwise key
        // stays empty.
        if (nativeId == "AB") {
            key = nativeLanguage?.key ?: ""
        }

        // Values are concatenated as they are, e.g. native 3 and target 5 give
        // {"native":"3","target":"5", "key":""}.
        return "{\"native\":\"" + nativeId +
                "\",\"target\":\"" + targetId +
                "\", \"key\":\"" + key +
                "\"}"
    }


}
