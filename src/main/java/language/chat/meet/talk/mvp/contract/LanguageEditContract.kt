/*
 * Pairs a presenter that loads or refreshes recommendations by an integer type, and saves a choice
 * as a string, with a view that gets LanguageResultBean results.
 */
package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean

interface LanguageEditContract {

    /**
     * LanguageView here is the nested one, not LanguageContract's, despite the shared name.
     */
    interface LanguageEditContractPresenter : BasePresenter<LanguageView> {
        fun loadRecommends(context: Context, type: Int)
        fun refreshRecommends(context: Context, type: Int)
        fun saveLanguages(context: Context, saveLanguageInfo: String)
    }

    /**
     * Unlike LanguageContract's view, it is told of no errors.
     */
    interface LanguageView : MvpView {
        fun showRecommends(languageResultBean: LanguageResultBean)
        fun onSaveSuccess()
    }
}
