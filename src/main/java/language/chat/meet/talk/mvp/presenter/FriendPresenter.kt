/*
 * Drives the friend screen: loadFriends fetches the friend list and hands the parsed result to the
 * view, and deleteFriends posts a JSON body naming two user IDs and tells the view to reset after
 * a non-null reply. Each request is bracketed by showLoading and hideLoading on the view. The view
 * is nullable, so every view call uses ?. and is skipped while it is null. The parser is built
 * once, on first use, and then reused.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import language.chat.meet.talk.mvp.contract.FriendContract
import language.chat.meet.talk.mvp.model.FriendListParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * 【好友Presenter】好友 Activity 的业务逻辑。
 *
 * 负责调用 ApiClient 获取好友列表和删除好友，
 * 使用 FriendListParser 解析好友数据，结果通过接口回调通知 View 层。
 *
 * @see FriendContract.FriendView 好友View回调
 * @see FriendListParser 好友列表解析
 */
class FriendPresenter : BasePresenterImpl<FriendContract.FriendView>(), FriendContract.PersonListPresenter {

    /**
     * Created on first access, which happens only inside a successful load with a non-null body,
     * and reused by later loads.
     */
    private val model by lazy { FriendListParser() }

    override fun loadFriends(context: Context) {
        view?.showLoading()
        ApiClient.getUserFriendNew(context, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                // A null body skips the list update, but hideLoading below still runs, so loading
                // still ends.
                json?.let {
                    // optJSONObject returns null when "data" is missing or is not an object, and
                    // that null is passed to the parser as it is.
                    val dataObj = it.optJSONObject("data")
                    view?.showFriends(model.parseFriendList(dataObj))
                }
                view?.hideLoading()
            }

            // An array reply is not parsed; it only ends loading, so the list on screen stays as
            // it was.
            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.hideLoading()
            }
        })
    }

    /**
     * Builds a body with main_uid and friend_uid and sends it through ApiClient.delUserFriend.
     * resetState fires only when that call returns a non-null object.
     */
    override fun deleteFriends(context: Context, mid: String, fid: String) {
        view?.showLoading()
        val json = buildFriendJson(mid, fid)
        ApiClient.delUserFriend(context, json, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                view?.hideLoading()
                if (json != null) {
                    view?.resetState()
                }
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.hideLoading()
                // Unlike loadFriends, a failed delete is reported to the view through
                // onDeleteError after loading ends.
                view?.onDeleteError()
            }
        })
    }

    /** 将主用户ID和好友ID构建为JSON字符串 */
    private fun buildFriendJson(mid: String, fid: String): String {
        // For mid "12" and fid "34" this yields {"main_uid":"12","friend_uid":"34"}.
        return JSONObject()
                .put("main_uid", mid)
                .put("friend_uid", fid)
                .toString()
    }
}
