package language.chat.meet.talk.mvp.contract

import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean

interface TranslateContract {

    interface OnlineStatusPresenter : BasePresenter

    /**
     * One view receives both online status (LanguageResultBean) and user info
     * (TranslationTextBean).
     */
    interface TranslateView : MvpView {
        fun showStatus(resultBean: LanguageResultBean)
        fun showUserInfo(translationTextBean: TranslationTextBean)
    }
}
