/*
 * Lets the user pick a native language from a grouped list loaded by the LanguagePresenter.
 * initData requests the recommended languages, and showRecommends stores the key list and the
 * key-to-languages map and hands both to LanguageListAdapter. While loading, the screen swaps the
 * list for a loading animation. A tap on a language row saves that bean to UserPrefs and opens
 * TargetLanguageActivity with the bean as a parcelable extra under the key this class exposes.
 */
package language.chat.meet.talk.ui.login.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.model.LanguageBean
import com.obdario.common.provider.StatEx
import com.obdario.common.userprefs.UserPrefs
import kotlinx.android.synthetic.main.activity_native_language.*
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.contract.LanguageContract
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import language.chat.meet.talk.mvp.presenter.LanguagePresenter
import language.chat.meet.talk.ui.login.adapter.LanguageListAdapter

@Route(path = "/app/native_language")
class NativeLanguageActivity : BaseActivity<LanguagePresenter, LanguageContract.LanguageView>(), View.OnClickListener, LanguageContract.LanguageView {

    private lateinit var mAdapter: LanguageListAdapter

    private var languageKeys = ArrayList<String>()
    private var languageGroups = HashMap<String, ArrayList<LanguageBean>>()

    override fun showLoading() {
        showListLoading()
    }

    override fun hideLoading() {
        hideListLoading()
    }

    /**
     * No save goes through the presenter on this screen; the choice is written straight to
     * UserPrefs in onClick.
     */
    override fun onSaveSuccess() {
    }

    override val layoutId: Int get() {
        return R.layout.activity_native_language
    }

    override fun initView() {
        StatEx.report("login_native_select_page")
        mAdapter = LanguageListAdapter(this, this)
        lvNativeLanguage.adapter = mAdapter
        ivNativeBack.setOnClickListener { finish() }
    }

    override fun initData() {
        presenter?.loadRecommendLanguages(this, getString(R.string.popular_language))
    }

    override fun createPresenter(): LanguagePresenter {
        return LanguagePresenter()
    }

    /**
     * Hides the list and shows the animation; hideListLoading reverses both, each step guarded
     * against a missing view.
     */
    fun showListLoading() {
        if (lvNativeLanguage != null) {
            lvNativeLanguage.visibility = View.GONE
        }

        if (lanLoadingView != null) {
            lanLoadingView.visibility = View.VISIBLE
            lanLoadingView.playAnimation()
        }

    }

    fun hideListLoading() {

        if (lvNativeLanguage != null) {
            lvNativeLanguage.visibility = View.VISIBLE
        }

        if (lanLoadingView != null) {
            lanLoadingView.visibility = View.GONE
            lanLoadingView.cancelAnimation()
        }


    }

    override fun initListener() {

    }

    override fun showError(code: Int, errorMsg: String) {
        Toast.makeText(this, "$code: $errorMsg", Toast.LENGTH_SHORT).show()
    }

    /**
     * Replaces both fields with the result's own collections instead of filling the existing ones.
     */
    override fun showRecommends(resultBean: LanguageResultBean) {
        languageKeys = resultBean.mKeyList
        languageGroups = resultBean.mLangMap
        mAdapter.setData(languageGroups, languageKeys)
    }


    override fun onClick(v: View?) {
        if (v?.id == R.id.rl_lang) {
            // The cast needs the clicked row's tag to hold its LanguageBean.
            val language = v?.tag as LanguageBean
            // Stored as a one-element JSON array: if the bean's JSON text is X, the saved value is
            // [X].
            UserPrefs.setUserNativeLang(this, "[" + language.toJsonString() + "]")
            val nativeToTarget = Intent(this, TargetLanguageActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable(nativeLanguageKey, language)
            nativeToTarget.putExtras(bundle)
            startActivity(nativeToTarget)
        }

    }

    companion object {
        private const val nativeLanguageKey = "native_language_key"

        /**
         * Exposes the private key so TargetLanguageActivity reads the extra under the same name it
         * was written with.
         */
        fun getExtraKey(): String {
            return nativeLanguageKey
        }
    }


}
