/*
 * Fetches native and target language recommendations for the language picker, saves the chosen
 * languages, and reports errors to the view. The load and refresh paths share one shape: call
 * getNative or getTarget, read the "recommends" and "languages" arrays from "data", group them
 * through the model using the recommend string, and pass the list to showRecommends. In every
 * method, an array reply or a failure calls showError with the status code before hideLoading.
 * saveLanguages signals onSaveSuccess only for a non-null object.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import language.chat.meet.talk.mvp.contract.LanguageContract
import language.chat.meet.talk.mvp.model.LanguageModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * 【语言选择Presenter】语言选择 Activity 的业务逻辑。
 *
 * 负责调用 ApiClient 获取原生语言推荐、目标语言推荐以及保存语言选择，
 * 使用 LanguageModel 构建语言分组列表，结果通过接口回调通知 View 层。
 *
 * @see LanguageContract.LanguageView 语言选择View回调
 * @see LanguageModel 语言列表分组模型
 */
class LanguagePresenter : BasePresenterImpl<LanguageContract.LanguageView>(), LanguageContract.LanguageContractPresenter {

    /**
     * One instance, created on first use and reused by both fetch paths.
     */
    private val model by lazy { LanguageModel() }

    override fun loadRecommendLanguages(context: Context, recommend: String) {
        view?.showLoading()
        ApiClient.getNative(context, object : ApiCallback() {
            // Here hideLoading runs after showRecommends, unlike the refresh path, so the list is
            // in place before loading ends. A null body, or one without "data", still reaches
            // hideLoading.
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                json?.let {
                    // A missing "data" leaves the let block early instead of building groups from
                    // nothing, so showRecommends is not called.
                    val dataObj = it.optJSONObject("data") ?: return@let
                    val recommendArr = dataObj.optJSONArray("recommends")
                    val languagesArr = dataObj.optJSONArray("languages")
                    // recommend is forwarded unchanged to the builder; either array may be null
                    // here, since optJSONArray returns null for a missing key.
                    val languageList = model.buildRecommendedGroups(context, recommend, recommendArr, languagesArr)
                    view?.showRecommends(languageList)
                }
                view?.hideLoading()
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                // An array where an object is expected counts as a format error, reported with the
                // reply's status code before loading ends.
                view?.showError(statusCode, "data format error.")
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                // throwable?.message.toString() never yields null: with no throwable or no
                // message, the text becomes the string "null".
                view?.showError(statusCode, throwable?.message.toString())
                view?.hideLoading()
            }
        })
    }

    override fun refreshRecommendLanguages(context: Context, recommend: String) {
        view?.showLoading()
        ApiClient.getTarget(context, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                // Here loading ends before the list arrives, and a missing "data" leaves the view
                // with no update and no error.
                view?.hideLoading()
                json?.let {
                    val dataObj = it.optJSONObject("data") ?: return@let
                    val recommendArr = dataObj.optJSONArray("recommends")
                    val languagesArr = dataObj.optJSONArray("languages")
                    val languageList = model.buildRecommendedGroups(context, recommend, recommendArr, languagesArr)
                    view?.showRecommends(languageList)
                }
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.showError(statusCode, "data format error.")
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.showError(statusCode, throwable?.message.toString())
                view?.hideLoading()
            }
        })
    }

    override fun saveLanguages(context: Context, saveLanguageInfo: String) {
        view?.showLoading()
        ApiClient.saveLanguage(context, saveLanguageInfo, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                view?.hideLoading()
                // Success is any non-null object; its content is not checked.
                if (json != null) {
                    view?.onSaveSuccess()
                }
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.showError(statusCode, "data format error.")
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.showError(statusCode, throwable?.message.toString())
                view?.hideLoading()
            }
        })
    }
}
