package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface FriendContract {

    interface PersonListPresenter : BasePresenter<FriendView> {
        fun loadFriends(context: Context)
        fun deleteFriends(context: Context, mid: String, fid: String)
    }

    /**
     * Shows either a list of persons or the empty state.
     */
    interface FriendView : MvpView {
        fun showFriends(persons: ArrayList<PersonBean>)
        fun showDeleteLoading()
        fun onDeleteSuccess() {}
        fun onDeleteError()
        /** After a delete the server confirmed: leave delete mode, drop the local copies, reload. */
        fun resetState()
    }
}
