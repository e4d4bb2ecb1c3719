/*
 * Uploads a local image file as the user's avatar and hands the URL from the reply's data object
 * to the view. The spinner shown before the request is hidden in every callback branch; only a
 * JSON-object reply yields a URL, while array replies and failures end silently.
 */
package language.chat.meet.talk.mvp.presenter

import android.content.Context
import com.obdario.common.api.ApiCallback
import com.obdario.common.api.ApiClient
import com.obdario.common.api.ApiHeader
import com.obdario.common.mvp.BasePresenterImpl
import language.chat.meet.talk.mvp.contract.ImageUploadContract
import org.json.JSONArray
import org.json.JSONObject

class ImageUploadPresenter : BasePresenterImpl<ImageUploadContract.ImageUploadView>(), ImageUploadContract.ImageUploadContractPresenter {
    override fun uploadImage(context: Context, filePath: String) {
        view?.showLoading()
        ApiClient.uploadAvatar(context, filePath, object : ApiCallback() {
            override fun onSuccess(code: Int, headers: Array<ApiHeader>, response: JSONObject?) {
                view?.hideLoading()
                if (response != null) {
                    // optString gives an empty string rather than null when "url" is missing.
                    val imageUrl = response.optJSONObject("data").optString("url")
                    view?.showImageUrl(imageUrl)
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
