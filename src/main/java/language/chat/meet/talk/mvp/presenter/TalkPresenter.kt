/*
 * Loads a paged list of people to greet and sends friend requests for chosen ids.
 * loadHelloTalkList fetches a page, parses its "info" array with PersonListParser and passes the
 * list and the "nextPage" value to the view. removeTalkByIds posts a hand-built request body and
 * reports a success or failure code through showError. Every callback hides the loader, and array
 * responses count as failures. The view may be detached, so each call on it is null-safe.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import com.obdario.common.ui.Logger
import com.obdario.common.userprefs.UserPrefs
import language.chat.meet.talk.mvp.contract.FriendRequestCodes
import language.chat.meet.talk.mvp.contract.FriendRequestCodes.GreetAllView
import language.chat.meet.talk.mvp.contract.FriendRequestCodes.PersonPagePresenter
import language.chat.meet.talk.mvp.model.PersonListParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * 一键打招呼业务逻辑实现者
 */
class TalkPresenter : BasePresenterImpl<GreetAllView>(), PersonPagePresenter {
    private val model by lazy {
        PersonListParser()
    }

    /**
     * 获取一键打招呼好友列表
     */
    override fun loadHelloTalkList(context: Context, page: Int, pullDownRefresh: Boolean) {
        // Only a pull-down refresh shows the loader, but the callbacks hide it either way.
        if (pullDownRefresh) {
            view?.showLoading()
        }

        ApiClient.sayHelloNew(context, page, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                if (null != response) {
                    val data = response.optJSONObject("data")
                    if (null != data) {
                        val listJsonArray = data.optJSONArray("info")
                        // nextPage is read from the top-level response, not from "data"; a missing
                        // key gives an empty string.
                        val nextpage = response.optString("nextPage")

                        view?.showTalkList(model.parsePersons(listJsonArray), nextpage)
                    }
                }
                // Also reached when the response or "data" is null, so the loader is hidden even
                // though no list is shown.
                Logger.info("xxnjdlys", "getHelloTalkList onSuccess")
                view?.hideLoading()
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                view?.hideLoading()
                view?.showLoadFailed()
                Logger.info("xxnjdlys", "getHelloTalkList : " + statusCode + "  on error.")
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, errorResponse: String?, throwable: Throwable?) {
                view?.hideLoading()
                view?.showLoadFailed()
                Logger.info("xxnjdlys", "getHelloTalkList : " + statusCode + "  " + throwable?.message)
            }
        })
    }

    /**
     * 提交 ids 对应的好友请求，并通知界面结果
     */
    override fun removeTalkByIds(context: Context, ids: String) {
        view?.showLoading()
        val userId = UserPrefs.getUserId(context).toString()
        val json = buildRequestBody(ids, userId)
        ApiClient.addUserFriend(context, json, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                showError(FriendRequestCodes.successCode(), ids)
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                showError(FriendRequestCodes.failureCode(), ids)
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, errorResponse: String?, throwable: Throwable?) {
                showError(FriendRequestCodes.failureCode(), ids)
            }
        })
    }

    /**
     * 一系列界面展示
     */
    private fun showError(code: Int, ids: String?) {
        // The view gets the code and ids before the loader is hidden.
        view?.showError(code, ids)
        view?.hideLoading()
    }

    /**
     * Example: ids "12,34" and user 7 give {"receive_uid":"12,34","send_uid":"7"}; a null argument
     * is written as the text null.
     */
    private fun buildRequestBody(ids: String?, userId: String?): String {
        val sb = StringBuilder()
        sb.append("{\"receive_uid\":\"")
        sb.append(ids)
        sb.append("\",\"send_uid\":\"")
        sb.append(userId)
        sb.append("\"}")
        return sb.toString()
    }

}
