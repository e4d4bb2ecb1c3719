/*
 * Sends the edited profile to the server and tells the view when the update succeeds.
 * updateUserInfo turns the profile into a JSON string, posts it with updateUserCenter, and
 * brackets the request with showLoading and hideLoading. Only a non-null object reply triggers
 * onUpdateSuccess.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import com.obdario.common.model.UserProfile
import language.chat.meet.talk.mvp.contract.MyContract
import language.chat.meet.talk.mvp.model.LabelListParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * 【个人中心Presenter】个人 Activity 的业务逻辑。
 *
 * 负责调用 ApiClient 更新用户信息，结果通过接口回调通知 View 层。
 *
 * @see MyContract.MyView 个人View回调
 */
class MyPresenter : BasePresenterImpl<MyContract.MyView>(), MyContract.Presenter {

    /**
     * Public and lazy, so it is created only when first read.
     */
    val model by lazy { LabelListParser() }

    override fun updateUserInfo(context: Context, userInfo: UserProfile.UserInfo) {
        view?.showLoading()
        val json = buildUserJson(userInfo)
        ApiClient.updateUserCenter(context, json, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                view?.hideLoading()
                // Any non-null object reply counts as success; the reply's fields are not read.
                if (json != null) {
                    view?.onUpdateSuccess()
                }
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.hideLoading()
            }

            // Failures and array replies only end loading; the view gets no error.
            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.hideLoading()
            }

        })
    }

    /** 将用户信息构建为JSON字符串 */
    private fun buildUserJson(userInfo: UserProfile.UserInfo): String {
        // Each field goes through toString(), so a null property is sent as the text "null" rather
        // than left out, and numbers become strings, for example age 25 is sent as "25"; labels is
        // always sent as an empty string.
        return JSONObject()
                .put("photo", userInfo.pic.toString())
                .put("name", userInfo.name.toString())
                .put("abstract", userInfo.summary.toString())
                .put("sex", userInfo.sex.toString())
                .put("age", userInfo.age.toString())
                .put("labels", "")
                .toString()
    }
}
