package language.chat.meet.talk.mvp.contract

import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

/**
 * Person-info screen contract; the presenter adds nothing beyond BasePresenter.
 */
interface PersonInfoContract {

    interface PersonInfoContractPresenter : BasePresenter

    interface PersonInfoView : MvpView {

        fun showPerson(personBean: PersonBean)

        fun showEmptyState()
    }
}
