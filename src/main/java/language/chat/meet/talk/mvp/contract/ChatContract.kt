package language.chat.meet.talk.mvp.contract

import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean

interface ChatContract {

    interface ChatUserContractPresenter : BasePresenter

    /**
     * Success and failure both reach the view as a code plus a message; loading is shown through
     * the separate showLoading2 and hideLoading2 pair.
     */
    interface ChatUserView : MvpView {
        fun showDetail(result: TranslationTextBean)
        fun onRequestFailure(code: Int, message: String)
        fun showLoading2()
        fun hideLoading2()
        fun onRequestSuccess(code: Int, message: String)
        fun showPerson(personBean: PersonBean)
    }
}
