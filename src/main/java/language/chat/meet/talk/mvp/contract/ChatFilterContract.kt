/*
 * Pairs a filter presenter with its view through BasePresenter's type parameter. The presenter
 * loads rules and options and applies a TextItemBean. The view receives a MatchConditionBean, a
 * label list and notice that a filter was applied.
 */
package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.model.Label
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.MatchConditionBean
import language.chat.meet.talk.mvp.model.bean.TextItemBean

interface ChatFilterContract {

    interface ChatFilterContractPresenter : BasePresenter<ChatFilterView> {
        fun loadFilterRules(context: Context)
        fun loadFilterOptions(context: Context)
        fun applyFilter(context: Context, filterBean: TextItemBean)
    }

    interface ChatFilterView : MvpView {
        fun showFilter(info: MatchConditionBean)
        fun showLabels(labelList: ArrayList<Label>)
        fun onFilterApplied()
    }
}
