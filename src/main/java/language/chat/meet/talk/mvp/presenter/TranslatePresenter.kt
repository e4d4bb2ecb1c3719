/*
 * Runs the translation screen: it translates text through the API and loads the languages to
 * choose a target from. Each request shows the loader and every callback hides it. Only successful
 * object responses reach the view, while array responses and failures end silently. Language data
 * is grouped by LanguageModel before it is shown.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import language.chat.meet.talk.mvp.contract.TranslateContract.TranslateContractPresenter
import language.chat.meet.talk.mvp.contract.TranslateContract.TranslateView
import language.chat.meet.talk.mvp.model.LanguageModel
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语言中心业务逻辑实现者
 */
class TranslatePresenter : BasePresenterImpl<TranslateView>(), TranslateContractPresenter {
    private val model by lazy {
        LanguageModel()
    }

    override fun translateText(context: Context, text: String, target: String) {
        view?.showLoading()
        ApiClient.googleTranslate(context, text, target, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                if (null != response) {
                    val translation = response.optJSONObject("data")
                    // optJSONObject gives null when "data" is missing, and that null is passed on
                    // as it is.
                    view?.showTranslation(TranslationTextBean(translation))
                }
                view?.hideLoading()
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, errorResponse: String?, throwable: Throwable?) {
                view?.hideLoading()
            }

        })
    }

    override fun loadRecommendations(context: Context) {
        view?.showLoading()
        ApiClient.getTarget(context, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONObject?) {
                // Here the loader is hidden before parsing, unlike in translateText.
                view?.hideLoading()
                if (null != response) {
                    val target = response.optJSONObject("data")
                    // The response must carry "data" with both arrays, because the model's
                    // parameters are non-null.
                    val recommends = target.optJSONArray("recommends")
                    val languages = target.optJSONArray("languages")
                    // The empty group name leaves recommended languages unmarked and files them
                    // under their own groups beside the full list, so a language found in both
                    // arrays appears twice.
                    val result = model.buildLanguageGroups(context, "", recommends, languages)
                    view?.showLanguages(result)
                }
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, response: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, errorResponse: String?, throwable: Throwable?) {
                view?.hideLoading()
            }

        })
    }

}
