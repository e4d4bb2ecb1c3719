package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.model.UserProfile
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

/**
 * The profile screen: one update call, and a view told only of its success.
 */
interface MyContract {

    interface Presenter : BasePresenter<MyView> {
        fun updateUserInfo(context: Context, userInfo: UserProfile.UserInfo)
    }

    /**
     * Told when the profile has been saved on the server.
     */
    interface MyView : MvpView {
        fun onUpdateSuccess()
    }
}
