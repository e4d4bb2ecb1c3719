package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface FriendRequestCodes {

    interface PersonPagePresenter : BasePresenter<GreetAllView> {
        fun loadHelloTalkList(context: Context, page: Int, pullDownRefresh: Boolean)
        fun removeTalkByIds(context: Context, ids: String)
    }

    interface GreetAllView : MvpView {
        fun showLoadFailed()
        fun showError(code: Int, message: String?)
        /**
         * Each batch of persons arrives together with the next page's marker.
         */
        fun showTalkList(personBeans: ArrayList<PersonBean>, nextPage: String)
    }

    /**
     * Outcome codes of a friend request, 200 on success and 500 on failure.
     */
    companion object {
        fun successCode() = 200
        fun failureCode() = 500
    }
}
