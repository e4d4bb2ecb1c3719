/*
 * Pairs a presenter that translates text to a target and loads recommendations with a view that
 * receives both kinds of result.
 */
package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean

interface TranslateContract {

    /**
     * Both requests take a Context and return nothing, so their results reach the caller only
     * through the view's callbacks.
     */
    interface TranslateContractPresenter : BasePresenter<TranslateView> {
        fun translateText(context: Context, text: String, target: String)
        fun loadRecommendations(context: Context)
    }

    /**
     * One view receives both the language groups (LanguageResultBean) and a translation
     * (TranslationTextBean).
     */
    interface TranslateView : MvpView {
        fun showLanguages(resultBean: LanguageResultBean)
        fun showTranslation(translationTextBean: TranslationTextBean)
    }
}
