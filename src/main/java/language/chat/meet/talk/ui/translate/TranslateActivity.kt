/*
 * Lets the user type text, translate it into a chosen target language through the presenter, and
 * hand the possibly edited translation back to the caller. initView takes the starting text from
 * the intent, restores the native and target languages from user prefs, and wires the listeners.
 * Tapping a language label opens an overlay list, which loadLanguages and showLanguages fill; a
 * pick from that list goes through onLanguageSelected and saveLanguage. submitTranslation leads to
 * requestTranslation, which either calls the presenter or sends the user to the pay screen, and
 * the presenter reports back through showTranslation and hideLoading.
 */
package language.chat.meet.talk.ui.translate

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.router.RouterHelper
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.model.LanguageBean
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.InputUtils
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.UserPrefs

import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.contract.TranslateContract
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean
import language.chat.meet.talk.mvp.presenter.TranslatePresenter
import language.chat.meet.talk.ui.login.adapter.LanguageListAdapter
import language.chat.meet.talk.widget.pinnedheaderlistview.PinnedHeaderListView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves as the click listener for every view it registers and as the view contract the presenter
 * calls back into, so one onClick dispatches on view id for all of them.
 */
@Route(path="/app/translate")
class TranslateActivity : BaseActivity<TranslatePresenter, TranslateContract.TranslateView>(),
        View.OnClickListener,
        TranslateContract.TranslateView {

    // 主语言（用户母语）
    private var nativeLanguage: LanguageBean? = null
    // 目标翻译语言
    private var targetLanguage: LanguageBean? = null
    // 当前是否在选择主语言（true=选主语言，false=选目标语言）
    private var selectingNative = false
    // 传入的初始输入文本
    private lateinit var initialInput: String

    /**
     * Created in initView, and showLanguages uses it, so a language result must not arrive before
     * initView has run.
     */
    private lateinit var languageAdapter: LanguageListAdapter
    private lateinit var toolbar: Toolbar
    /**
     * Caches the language list after the first load, so reopening the picker reuses it instead of
     * asking the presenter again.
     */
    private var translateResult: LanguageResultBean? = null
    private var languageNames: ArrayList<String> = ArrayList()
    private var languageMap: HashMap<String, ArrayList<LanguageBean>> = HashMap()

    override val layoutId: Int
        get() = R.layout.activity_translate

    /**
     * Reads the lateinit toolbar, which is assigned in initView, so this method only works after
     * initView has run; otherwise the access throws.
     */
    override fun initListener() {
        ToolbarHelper(toolbar)
                .setTitle(getString(R.string.translate_title))
                .setListener(this)
                .reset()
        setSupportActionBar(toolbar)
    }

    override fun initData() {
    }

    override fun initView() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        StatEx.report("chat_translate_page");

        // The caller must supply this extra, because a null string assigned to the non-null
        // lateinit property fails at once.
        initialInput = intent.getStringExtra(sTranslateInputKey)
        findViewById<EditText>(R.id.etTranslateNative).setText(initialInput)
        findViewById<EditText>(R.id.etTranslateNative).setSelection(initialInput.length)
        // Profile languages are the defaults and may be replaced by the last picks just below.
        var nativeJson = UserPrefs.getUserNativeLang(this)
        var targetJson = UserPrefs.getUserTargetLang(this)
        // the last languages picked on this screen take precedence over the profile languages
        val lastNativeJson = UserPrefs.getLastTranslateNative(this)
        if (!TextUtils.isEmpty(lastNativeJson)) {
            nativeJson = lastNativeJson
        }
        val lastTargetJson = UserPrefs.getLastTranslateTarget(this)
        if (!TextUtils.isEmpty(lastTargetJson)) {
            targetJson = lastTargetJson
        }
        if (!TextUtils.isEmpty(nativeJson)) {
            // Every element is parsed, but each one overwrites the previous, so only the last
            // entry counts: for [A, B] the result is B. An empty array leaves the language null.
            val nativeArray = JSONArray(nativeJson)
            for (i in 0 until nativeArray.length()) {
                nativeLanguage = LanguageBean(nativeArray.get(i) as JSONObject)
            }
        }
        if (!TextUtils.isEmpty(targetJson)) {
            val targetArray = JSONArray(targetJson)
            for (i in 0 until targetArray.length()) {
                targetLanguage = LanguageBean(targetArray.get(i) as JSONObject)
            }
        }

        // The upgrade banner shows only for users without the VIP privilege.
        if (UserPrefs.hasVipPrivilege(this)) {
            findViewById<LinearLayout>(R.id.llTranslateVip).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.llTranslateVip).visibility = View.VISIBLE
        }

        // A missing language shows as an empty label rather than the text "null".
        findViewById<TextView>(R.id.tvTranslateNative).text =
                nativeLanguage?.language ?: ""
        findViewById<TextView>(R.id.tvTranslateTarget).text =
                targetLanguage?.language ?: ""

        // The activity is passed in as both the context and the listener for the adapter.
        languageAdapter = LanguageListAdapter(this, this)
        findViewById<PinnedHeaderListView>(R.id.lvLanguage).adapter = languageAdapter

        findViewById<View>(R.id.ivTranslateByTarget).setOnClickListener(this)
        findViewById<View>(R.id.ivTranslateVip).setOnClickListener(this)
        findViewById<View>(R.id.tvTranslateNative).setOnClickListener(this)
        findViewById<View>(R.id.tvTranslateTarget).setOnClickListener(this)
        findViewById<EditText>(R.id.etTranslateNative).requestFocus()
        // Focusing the input again hides the previous result panel, so an old translation never
        // sits next to changed text.
        findViewById<EditText>(R.id.etTranslateNative)
                .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<LinearLayout>(R.id.llTranslateResult).visibility =
                        View.GONE
            }
        }
        findViewById<EditText>(R.id.etTranslateNative).imeOptions =
                EditorInfo.IME_ACTION_DONE
        findViewById<EditText>(R.id.etTranslateNative)
                .setRawInputType(InputType.TYPE_CLASS_TEXT)
        // The listener returns true for every action, so it consumes all of them, but only done,
        // send and the null action start a translation.
        findViewById<EditText>(R.id.etTranslateNative)
                .setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            actionId == EditorInfo.IME_NULL ||
                            actionId == EditorInfo.IME_ACTION_SEND
                    ) {
                        submitTranslation()
                    }
                    true
                }
        InputUtils.showKeyboard(
                this,
                findViewById<EditText>(R.id.etTranslateNative)
        )
        // Tints the spinner's indeterminate drawable with the selected tab color.
        findViewById<ProgressBar>(R.id.translateProgressbar).indeterminateDrawable
                .setColorFilter(
                        ContextCompat.getColor(this, R.color.tab_selected_color),
                        PorterDuff.Mode.MULTIPLY
                )
        findViewById<View>(R.id.ivTranslateByNative).setOnClickListener(this)
    }

    /**
     * Toggles the soft input through the input method manager instead of hiding it by window
     * token, so the outcome depends on the keyboard's current state.
     */
    private fun hideKeyboard(activity: Activity) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivTranslateByNative -> {
                submitTranslation()
            }
            // The flag has to be set before the list opens, because onLanguageSelected reads it
            // later to decide which side the pick applies to.
            R.id.tvTranslateNative -> {
                selectingNative = true
                findViewById<RelativeLayout>(R.id.rlTranslateLang).visibility =
                        View.VISIBLE
                loadLanguages()
            }
            R.id.tvTranslateTarget -> {
                selectingNative = false
                findViewById<RelativeLayout>(R.id.rlTranslateLang).visibility =
                        View.VISIBLE
                loadLanguages()
            }
            R.id.rl_lang -> {
                // The row's tag must hold a LanguageBean, since any other tag makes this cast
                // throw.
                val selected = view!!.tag as LanguageBean
                onLanguageSelected(selected)
                findViewById<RelativeLayout>(R.id.rlTranslateLang).visibility =
                        View.GONE
            }
            R.id.ivTranslateVip -> {
                StatEx.report("chat_translate_vip_click_num");
                RouterHelper.navigate(this, "/ver/pay")
            }
            // Returns the text from the result field, which the user may have edited, as the
            // activity result; when that field is empty nothing happens and the screen stays open.
            R.id.ivTranslateByTarget -> {
                val result = findViewById<EditText>(R.id.etTranslateTarget).text.toString()
                if (!TextUtils.isEmpty(result)) {
                    val intent = Intent()
                    intent.putExtra(sTranslateResultKey, result)
                    setResult(sTranslateResultOK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * Uses the cached list when there is one; otherwise the presenter loads it and reports back
     * through showLanguages.
     */
    private fun loadLanguages() {
        if (translateResult != null) {
            showLanguages(translateResult!!)
            return
        }
        presenter?.loadRecommendations(this)
    }

    /**
     * Keeps the keys and the grouped map, and wraps them in a new bean that loadLanguages reuses
     * later.
     */
    override fun showLanguages(result: LanguageResultBean) {
        languageNames = result.mKeyList
        languageMap = result.mLangMap
        translateResult = LanguageResultBean(languageNames, languageMap)
        languageAdapter.setData(languageMap, languageNames)
    }

    /**
     * A native pick is stored with isTarget false and a target pick with true, so each side keeps
     * its own last choice.
     */
    private fun onLanguageSelected(lang: LanguageBean) {
        if (selectingNative) {
            nativeLanguage = lang
            findViewById<TextView>(R.id.tvTranslateNative).text =
                    nativeLanguage?.language ?: ""
            saveLanguage(lang, false)
        } else {
            targetLanguage = lang
            findViewById<TextView>(R.id.tvTranslateTarget).text =
                    targetLanguage?.language ?: ""
            saveLanguage(lang, true)
        }
    }

    /**
     * Stores the language as a one-element JSON array, which matches the array format initView
     * parses. A null language does nothing, and any serialization failure is ignored, so the
     * preference keeps its old value.
     */
    private fun saveLanguage(lang: LanguageBean?, isTarget: Boolean) {
        try {
            lang?.let {
                val jsonObject = JSONObject(it.toJsonString())
                val jsonArray = JSONArray()
                jsonArray.put(jsonObject)
                if (isTarget) {
                    UserPrefs.setLastTranslateTarget(this, jsonArray.toString())
                } else {
                    UserPrefs.setLastTranslateNative(this, jsonArray.toString())
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Each result shown counts as one use in prefs. The HTML in the response is decoded and placed
     * in an editable buffer so the user can revise it before confirming.
     */
    override fun showTranslation(response: TranslationTextBean) {
        findViewById<LinearLayout>(R.id.llTranslateResult).visibility = View.VISIBLE
        UserPrefs.recordTranslateUse(this)
        findViewById<EditText>(R.id.etTranslateTarget)
                .setText(Html.fromHtml(response.text), TextView.BufferType.EDITABLE)
        findViewById<EditText>(R.id.etTranslateTarget).requestFocus()
        InputUtils.hideKeyboard(this)
    }

    /**
     * Sends the text even when it is empty, and then clears focus from the input and its
     * container.
     */
    private fun submitTranslation() {
        val text = findViewById<EditText>(R.id.etTranslateNative).text.toString()
        requestTranslation(text, targetLanguage)
        findViewById<EditText>(R.id.etTranslateNative).clearFocus()
        findViewById<FrameLayout>(R.id.flInput).clearFocus()
        hideKeyboard(this)
    }

    /**
     * The spinner is shown first. When the user may not translate, or no target language is set,
     * the spinner is hidden again, a premium prompt is shown and the pay screen opens. A null
     * target therefore also leads to the pay prompt.
     */
    private fun requestTranslation(text: String, target: LanguageBean?) {
        setProgressVisibility(View.VISIBLE)
        val act = this
        if (UserPrefs.canTranslate(act) && target != null) {
            presenter?.translateText(act, text, target.key)
        } else {
            Toast.makeText(
                    act,
                    act.getString(R.string.please_pruchase_premium),
                    Toast.LENGTH_SHORT
            ).show()
            setProgressVisibility(View.GONE)
            RouterHelper.navigate(act, "/ver/pay")
            StatEx.report("TRANSLATEED_MAX_TIMES_NEED_PAY");
        }
    }

    private fun setProgressVisibility(visibility: Int) {
        findViewById<ProgressBar>(R.id.translateProgressbar).visibility =
                visibility
    }

    /**
     * Called by the presenter when a request ends, and it is the only place the spinner is hidden
     * after a successful call.
     */
    override fun hideLoading() {
        setProgressVisibility(View.GONE)
    }

    /**
     * Back first closes the language overlay if it is open and consumes the key; only when the
     * overlay is already hidden does back get its normal behavior.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<RelativeLayout>(R.id.rlTranslateLang).visibility ==
                    View.VISIBLE) {
                findViewById<RelativeLayout>(R.id.rlTranslateLang).visibility =
                        View.GONE
                true
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else super.onKeyDown(keyCode, event)
    }

    override fun createPresenter(): TranslatePresenter? {
        return TranslatePresenter()
    }

    /**
     * Callers use these getters to build the intent extras and to compare the result code; the
     * constants themselves are private.
     */
    companion object {
        private const val sTranslateInputKey = "translate_input"
        private const val sTranslateTypeKey = "translate_type"
        private const val sTranslateResultOK = 1
        private const val sTranslateResultKey = "revise_result"
        private val sDefaultTranslateType = 1

        fun getTranslateInputKey(): String = sTranslateInputKey

        fun getTranslateTypeKey(): String = sTranslateTypeKey

        fun getResultOk(): Int = sTranslateResultOK

        fun getDefaultTranslateType(): Int = sDefaultTranslateType
    }
}
