/*
 * Drives a filter screen through three requests: reading the saved match rule, listing the
 * selectable labels, and saving a new rule. Each request calls showLoading on the view first, and
 * every callback branch calls hideLoading, so the spinner clears whether the server answers with
 * an object, an array or a failure. The fetched rule is cached in preferences before it becomes a
 * MatchConditionBean for the view. Only JSON-object replies carry data onward; array replies and
 * failures just end the loading state.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import com.obdario.common.ui.PrefsUtil
import language.chat.meet.talk.mvp.contract.ChatFilterContract
import language.chat.meet.talk.mvp.model.LabelListParser
import language.chat.meet.talk.mvp.model.bean.MatchConditionBean
import language.chat.meet.talk.mvp.model.bean.TextItemBean
import org.json.JSONArray
import org.json.JSONObject

class ChatFilterPresenter : BasePresenterImpl<ChatFilterContract.ChatFilterView>(), ChatFilterContract.ChatFilterContractPresenter {
    /**
     * Built on first use, so a presenter that never loads options never creates the parser.
     */
    val model: LabelListParser by lazy { LabelListParser() }
    override fun loadFilterRules(context: Context) {
        view?.showLoading()
        ApiClient.selectRule(context, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                // A reply without "data" (no rule saved yet) leaves the cache and the view as they are.
                val obj = response?.optJSONObject("data")
                if (obj != null) {
                    // The rule is stored as its raw JSON text under FILTER_RULES before the view
                    // is updated, so the cache already holds it when showFilter runs.
                    PrefsUtil.putValue(context, "FILTER_RULES", obj.toString())
                    view?.showFilter(MatchConditionBean(obj))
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

    /**
     * Fetches every label the filter can offer. The view receives the labels parsed by
     * LabelListParser.
     */
    override fun loadFilterOptions(context: Context) {
        view?.showLoading()
        ApiClient.getAllLabel(context, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                if (response != null) {
                    val obj = response.optJSONObject("data")
                    // obj is null when the reply has no "data"; it is passed to parseLabels as it
                    // is, so the parser decides what an absent list yields.
                    view?.showLabels(model.parseLabels(obj))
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

    override fun applyFilter(context: Context, filterBean: TextItemBean) {
        view?.showLoading()
        ApiClient.saveSelectRule(context, buildFilterJson(filterBean), object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                if (response != null) {
                    // Success is judged only by a non-null object reply; the body's content is not
                    // checked before onFilterApplied.
                    view?.onFilterApplied()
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

    /**
     * Maps the TextItemBean slots onto rule fields: title to language_ids, subtitle to mix_age,
     * content to max_age, type to sex and extra to labels. Each goes through toString, so a null
     * slot is sent as the text "null"; a title of 1,3 becomes "language_ids":"1,3".
     */
    private fun buildFilterJson(filterBean: TextItemBean): String {
        // Every value is sent as a JSON string; JSONObject takes care of escaping
        return JSONObject()
            .put("language_ids", filterBean.title.toString())
            .put("mix_age", filterBean.subtitle.toString())
            .put("max_age", filterBean.content.toString())
            .put("sex", filterBean.type.toString())
            .put("labels", filterBean.extra.toString())
            .toString()
    }
}
