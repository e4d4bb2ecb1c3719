package language.chat.meet.talk.mvp.contract

import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface FriendRequestCodes {

    interface PersonPagePresenter : BasePresenter

    interface GreetAllView : MvpView {
        fun showLoadMoreEnd()
        fun showError(code: Int, message: String)
        /**
         * Each batch of persons arrives together with its key string.
         */
        fun showPersons(personBeans: ArrayList<PersonBean>, key: String)
    }

    /**
     * Shared constants, shortLimit 200 and longLimit 500, read as FriendRequestCodes.shortLimit
     * and longLimit.
     */
    companion object PageLimitConfig {
        val shortLimit = 200
        val longLimit = 500
    }
}
