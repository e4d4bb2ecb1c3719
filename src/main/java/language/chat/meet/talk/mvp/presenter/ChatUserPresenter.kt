/*
 * Serves a one-to-one chat screen: loading the partner's profile, translating a message, sending a
 * friend request and changing a friendship status, each through one ApiClient call. Every call
 * shows the loading state first, and every callback branch hides it again. Friend requests send
 * all three outcomes through showError, which passes a FriendRequestCodes value and the sender id
 * to the view and then hides loading. Translation is the only path that also raises a Toast, with
 * the throwable's message or a fallback text.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import android.widget.Toast
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import com.obdario.common.model.PersonBean
import language.chat.meet.talk.mvp.contract.ChatContract
import language.chat.meet.talk.mvp.contract.FriendRequestCodes
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean
import org.json.JSONArray
import org.json.JSONObject

class ChatUserPresenter : BasePresenterImpl<ChatContract.ChatUserView>(), ChatContract.ChatUserContractPresenter {
    override fun loadPersonDetail(context: Context, identify: String) {
        view?.showLoading()
        ApiClient.getInfoById(context, identify, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                if (response != null) {
                    val obj = response.optJSONObject("data")
                    view?.showPersonDetail(PersonBean(obj))
                }
            }

            override fun onSuccessArray(code: Int, headers: Array<ApiHeader>, response: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(code: Int, headers: Array<ApiHeader>, body: String?, error: Throwable?) {
                view?.hideLoading()
            }
        })
    }

    override fun translateText(context: Context, text: String, target: String) {
        view?.showLoading()
        ApiClient.googleTranslate(context, text, target, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                if (response != null) {
                    val obj = response.optJSONObject("data")
                    view?.showTranslation(TranslationTextBean(obj))
                }
            }

            override fun onSuccessArray(code: Int, headers: Array<ApiHeader>, response: JSONArray?) {
                // An array where an object was expected is reported to the view with the
                // callback's code and a format message.
                view?.showFormatError(code, "json format error")
                view?.hideLoading()
            }

            override fun onFailure(code: Int, headers: Array<ApiHeader>, body: String?, error: Throwable?) {
                val errorMessage = error?.message ?: "translate error."
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                // The view gets the same message as for an array reply; the specific error text
                // reaches the user only through the Toast above.
                view?.showFormatError(code, "json format error")
                view?.hideLoading()
            }
        })
    }

    override fun sendFriendRequest(context: Context, fromId: Int, toId: Int) {
        view?.showLoading()
        ApiClient.addUserFriend(context, buildFriendRequestJson(fromId.toString(), toId.toString()), object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                // Any JSON-object reply counts as success whatever it holds; the view learns the
                // outcome only from the code argument, successCode here and failureCode in the
                // other two branches.
                showError(FriendRequestCodes.successCode(), fromId.toString())
            }

            override fun onSuccessArray(code: Int, headers: Array<ApiHeader>, response: JSONArray?) {
                showError(FriendRequestCodes.failureCode(), fromId.toString())
            }

            override fun onFailure(code: Int, headers: Array<ApiHeader>, body: String?, error: Throwable?) {
                showError(FriendRequestCodes.failureCode(), fromId.toString())
            }
        })
    }

    /**
     * Shared exit for the friend-request callbacks: reports the code and value to the view, then
     * clears the loading state.
     */
    private fun showError(code: Int, value: String) {
        view?.showError(code, value)
        view?.hideLoading()
    }

    override fun loadUserStatus(context: Context, userId: Int, status: Int) {
        view?.showLoading()
        ApiClient.updateUserFriend(context, userId.toString(), status.toString(), object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                if (response != null) {
                    view?.onStatusUpdated()
                }
            }

            override fun onSuccessArray(code: Int, headers: Array<ApiHeader>, response: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(code: Int, headers: Array<ApiHeader>, body: String?, error: Throwable?) {
                view?.hideLoading()
                // Only a failure triggers onStatusFailed; an array reply hides loading and the
                // view hears nothing more.
                view?.onStatusFailed()
            }
        })
    }

    /**
     * Assembles the body by string concatenation, wrapping each argument in quotes with no
     * escaping; the callers pass digits from Int.toString. With targetId "7" and senderId "9" the
     * result is {"receive_uid":"7","send_uid":"9"}.
     */
    private fun buildFriendRequestJson(targetId: String, senderId: String): String {
        return "{" +
                "\"receive_uid\":\"" + targetId + "\"," +
                "\"send_uid\":\"" + senderId + "\"" +
                "}"
    }
}
