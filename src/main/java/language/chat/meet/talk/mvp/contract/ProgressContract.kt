/*
 * Declares a presenter with no requests of its own and a view whose only callback dismisses a
 * dialog.
 */
package language.chat.meet.talk.mvp.contract

import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface ProgressContract {

    interface ProgressPresenter : BasePresenter<ProgressView>

    interface ProgressView : MvpView {
        fun dismissDialog()
    }
}
