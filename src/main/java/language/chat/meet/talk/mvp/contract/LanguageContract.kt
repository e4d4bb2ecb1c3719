package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean

interface LanguageContract {

    interface LanguageContractPresenter : BasePresenter<LanguageView> {
        fun loadRecommendLanguages(context: Context, recommend: String)
        fun refreshRecommendLanguages(context: Context, recommend: String)
        fun saveLanguages(context: Context, saveLanguageInfo: String)
    }

    /**
     * Three outcomes: the grouped languages, an error with its code and message, or a saved choice.
     */
    interface LanguageView : MvpView {
        fun showRecommends(languageResultBean: LanguageResultBean)
        fun showError(code: Int, message: String)
        fun onSaveSuccess()
    }
}
