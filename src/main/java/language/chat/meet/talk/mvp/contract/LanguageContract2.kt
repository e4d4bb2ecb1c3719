package language.chat.meet.talk.mvp.contract

import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean

interface LanguageContract2 {

    interface CallPresenter : BasePresenter

    /**
     * Apart from LanguageContract, this view shows call info and the end of a call.
     */
    interface LanguageView : MvpView {
        fun showCallEnded()
        fun showCallInfo(languageResultBean: LanguageResultBean)
    }
}
