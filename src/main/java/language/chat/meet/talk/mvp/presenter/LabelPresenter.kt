/*
 * Loads the full label catalogue for the user to choose from and saves the chosen ids back to the
 * server. Parsing is handed to a lazily built LabelModel. Unlike the save path, the load path
 * reports array replies and failures to the view through showError, and on success it shows the
 * labels before hiding the spinner. The ids string is forwarded to saveUserLabel unchanged, so its
 * format is set by the caller.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import language.chat.meet.talk.mvp.contract.LabelContract
import language.chat.meet.talk.mvp.model.LabelModel
import org.json.JSONArray
import org.json.JSONObject

class LabelPresenter : BasePresenterImpl<LabelContract.LabelView>(), LabelContract.LabelContractPresenter {
    val model: LabelModel by lazy { LabelModel() }
    override fun loadLabels(context: Context) {
        view?.showLoading()
        ApiClient.getAllLabel(context, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                if (response != null) {
                    val dataArray = response.optJSONObject("data")
                    view?.showLabels(model.parseLabelData(dataArray))
                }
                // Runs after showLabels and also when the reply is null, so the spinner clears in
                // both cases.
                view?.hideLoading()
            }

            override fun onSuccessArray(code: Int, headers: Array<ApiHeader>, response: JSONArray?) {
                view?.hideLoading()
                view?.showError(code, "response format error")
            }

            override fun onFailure(code: Int, headers: Array<ApiHeader>, body: String?, error: Throwable?) {
                view?.hideLoading()
                // The view receives the callback's code together with the throwable's message as
                // text.
                view?.showError(code, error?.message.toString())
            }
        })
    }

    override fun updateLabels(context: Context, ids: String) {
        view?.showLoading()
        ApiClient.saveUserLabel(context, ids, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                if (response != null) {
                    // Only a non-null object reply confirms the save; array replies and failures
                    // hide the spinner without telling the view.
                    view?.onUpdateSuccess()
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
}
