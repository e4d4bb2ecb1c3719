package language.chat.meet.talk.mvp.contract

import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LabelResultBean

interface LabelContract {

    interface LabelContractPresenter : BasePresenter

    /**
     * Three outcomes: records, an error with its code and message, or the empty state.
     */
    interface LabelView : MvpView {
        fun showRecords(labelResultBean: LabelResultBean)
        fun showError(code: Int, message: String)
        fun showEmptyState()
    }
}
