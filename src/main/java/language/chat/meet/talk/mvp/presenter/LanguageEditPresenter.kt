/*
 * Loads language choices for the edit screen and saves the user's selection. loadRecommends and
 * refreshRecommends differ only in the endpoint they call, getNative versus getTarget. Both read
 * the "recommends" and "languages" arrays from the reply's "data" object, pass them with type to
 * the shared group builder, and hand the result to the view. saveLanguages sends the caller's
 * string unchanged and reports success only for a non-null reply. None of the three methods
 * reports failures or array replies to the view; in those cases they only end loading.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import language.chat.meet.talk.mvp.contract.LanguageEditContract
import language.chat.meet.talk.mvp.model.LanguageGroupModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * 【编辑语言Presenter】编辑界面的业务逻辑。
 *
 * 负责调用 ApiClient 获取原生语言推荐和目标语言推荐，
 * 以及保存语言选择。使用 LanguageGroupModel 构建分组列表。
 *
 * @see LanguageEditContract.LanguageView 回调到 View 层
 * @see LanguageGroupModel 分组构建
 */
class LanguageEditPresenter : BasePresenterImpl<LanguageEditContract.LanguageView>(), LanguageEditContract.LanguageEditContractPresenter {

    /**
     * Built on first access and shared by both recommendation paths.
     */
    private val model by lazy { LanguageGroupModel() }

    override fun loadRecommends(context: Context, type: Int) {
        view?.showLoading()
        ApiClient.getNative(context, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                // Loading ends before the list is built, so the view's hide call comes ahead of
                // showRecommends.
                view?.hideLoading()
                json?.let {
                    val dataObj = it.optJSONObject("data")
                    // optJSONArray returns null for a missing or non-array key, so either array
                    // can reach the builder as null.
                    val recommendArr = dataObj.optJSONArray("recommends")
                    val langArr = dataObj.optJSONArray("languages")

                    // type is passed through untouched; how it shapes the groups is decided by the
                    // builder.
                    val languageList = model.buildLanguageGroups(context, type, recommendArr, langArr)

                    view?.showRecommends(languageList)
                }
            }

            // An array reply is treated as no data: loading ends and the current list stays.
            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.hideLoading()
            }
        })
    }

    override fun refreshRecommends(context: Context, type: Int) {
        view?.showLoading()
        // The parsing here is the same as in loadRecommends and only the endpoint differs, so a
        // change to the reply format must be made in both places.
        ApiClient.getTarget(context, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                view?.hideLoading()
                json?.let {
                    val dataObj = it.optJSONObject("data")
                    val recommendArr = dataObj.optJSONArray("recommends")
                    val langArr = dataObj.optJSONArray("languages")
                    val languageList = model.buildLanguageGroups(context, type, recommendArr, langArr)

                    view?.showRecommends(languageList)
                }
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.hideLoading()
            }

            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.hideLoading()
            }
        })
    }

    override fun saveLanguages(context: Context, saveLanguageInfo: String) {
        view?.showLoading()
        // saveLanguageInfo is sent as given, with no checks or encoding here, so callers must
        // build the body themselves.
        ApiClient.saveLanguage(context, saveLanguageInfo, object : ApiCallback() {
            override fun onSuccess(statusCode: Int, headers: Array<out ApiHeader>?, json: JSONObject?) {
                view?.hideLoading()
                // Any non-null object counts as success; its fields are not read.
                if (json != null) {
                    view?.onSaveSuccess()
                }
            }

            override fun onSuccessArray(statusCode: Int, headers: Array<out ApiHeader>?, jsonArray: JSONArray?) {
                view?.hideLoading()
            }

            // A failed save only ends loading; the view gets no error callback.
            override fun onFailure(statusCode: Int, headers: Array<out ApiHeader>?, responseStr: String?, throwable: Throwable?) {
                view?.hideLoading()
            }
        })
    }
}
