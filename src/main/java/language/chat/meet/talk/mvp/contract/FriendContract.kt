package language.chat.meet.talk.mvp.contract

import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface FriendContract {

    interface PersonListPresenter : BasePresenter

    /**
     * Shows either a list of persons or the empty state.
     */
    interface FriendView : MvpView {
        fun showEmpty()
        fun showPersons(persons: ArrayList<PersonBean>)
    }
}
