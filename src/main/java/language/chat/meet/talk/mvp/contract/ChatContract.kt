/*
 * Pairs a presenter, bound to ChatUserView through BasePresenter, with that view's callbacks. The
 * presenter's four requests each take a Context. The view receives a person, a translation, two
 * kinds of error, and status success or failure.
 */
package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean

interface ChatContract {

    interface ChatUserContractPresenter : BasePresenter<ChatUserView> {
        fun loadPersonDetail(context: Context, identify: String)
        fun translateText(context: Context, text: String, target: String)
        fun sendFriendRequest(context: Context, fromId: Int, toId: Int)
        fun loadUserStatus(context: Context, userId: Int, status: Int)
    }

    interface ChatUserView : MvpView {
        fun showPersonDetail(personBean: PersonBean)
        fun showTranslation(result: TranslationTextBean)
        fun showFormatError(code: Int, message: String)
        fun showError(code: Int, value: String)
        fun onStatusUpdated()
        fun onStatusFailed()
    }
}
