/*
 * Pairs a presenter that loads labels, and updates them from an ids string, with a view that gets
 * a LabelResultBean, an error code and message, or update success.
 */
package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LabelResultBean

interface LabelContract {

    interface LabelContractPresenter : BasePresenter<LabelView> {
        fun loadLabels(context: Context)
        fun updateLabels(context: Context, ids: String)
    }

    interface LabelView : MvpView {
        fun showLabels(labelResultBean: LabelResultBean)
        fun showError(code: Int, message: String)
        fun onUpdateSuccess()
    }
}
