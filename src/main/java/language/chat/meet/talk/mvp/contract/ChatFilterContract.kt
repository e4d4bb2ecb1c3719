package language.chat.meet.talk.mvp.contract

import com.obdario.common.model.Label
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.MatchConditionBean

interface ChatFilterContract {

    interface ChatFilterContractPresenter : BasePresenter

    /**
     * The view receives match conditions, the label list, and a notice after the labels are
     * updated.
     */
    interface ChatFilterView : MvpView {
        fun showLabelInfo(info: MatchConditionBean)
        fun showLabels(labelList: ArrayList<Label>)
        fun onLabelsUpdated()
    }
}
