package language.chat.meet.talk.mvp.contract

import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean

interface LanguageContract {

    interface MatchPresenter : BasePresenter

    /**
     * Three outcomes: a match result, no match, or an error with its code and message.
     */
    interface LanguageView : MvpView {
        fun showNoMatch()
        fun showMatch(languageResultBean: LanguageResultBean)
        fun showError(code: Int, message: String)
    }
}
