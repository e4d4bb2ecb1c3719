/*
 * Fetches a user's profile by id, stores it in PersonCache and shows it, and separately calls the
 * friend endpoint to tell the view to refresh. Neither request drives a loading indicator. Array
 * replies and failures of the profile request are only logged, and those of the refresh request
 * are ignored, so the view changes only after a JSON-object reply.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import android.text.TextUtils
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import com.obdario.common.model.PersonBean
import com.obdario.common.ui.Logger
import com.obdario.common.userprefs.PersonCache
import language.chat.meet.talk.mvp.contract.PersonInfoContract
import language.chat.meet.talk.mvp.model.ChatModel
import org.json.JSONArray
import org.json.JSONObject

class PersonInfoPresenter : BasePresenterImpl<PersonInfoContract.PersonInfoView>(), PersonInfoContract.PersonInfoContractPresenter {
    private val model: ChatModel by lazy { ChatModel() }
    override fun loadPersonInfo(context: Context?, id: String?) {
        // TextUtils.isEmpty treats null as empty, so getting past this check means id is non-null
        // for the !! below.
        if (context == null||TextUtils.isEmpty(id)) return
        ApiClient.getInfoById(context, id!!, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                if (response != null) {
                    val obj = response.optJSONObject("data")
                    val bean = PersonBean(obj)
                    // The bean is cached before the view sees it, so PersonCache already holds the
                    // new profile when showPersonInfo runs.
                    PersonCache.savePerson(bean)
                    view?.showPersonInfo(bean)
                }
            }

            override fun onSuccessArray(code: Int, headers: Array<ApiHeader>, response: JSONArray?) {
                Logger.log("getInfoById error")
            }

            override fun onFailure(code: Int, headers: Array<ApiHeader>, body: String?, error: Throwable?) {
                Logger.log("getInfoById error")
            }
        })
    }

    override fun refreshInfo(context: Context) {
        ApiClient.getUserFriendNew(context, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                if (response != null) {
                    // The reply's content is not read; any non-null object reply only triggers
                    // onRefreshed.
                    view?.onRefreshed()
                }
            }

            override fun onSuccessArray(code: Int, headers: Array<ApiHeader>, response: JSONArray?) {
            }

            override fun onFailure(code: Int, headers: Array<ApiHeader>, body: String?, error: Throwable?) {
            }
        })
    }
}
