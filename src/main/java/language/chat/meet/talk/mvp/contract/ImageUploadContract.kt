/*
 * Pairs a presenter that takes a local file path to upload with a view that receives a URL string.
 */
package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface ImageUploadContract {

    interface ImageUploadContractPresenter : BasePresenter<ImageUploadView> {
        fun uploadImage(context: Context, filePath: String)
    }

    interface ImageUploadView : MvpView {
        fun showImageUrl(url: String)
    }
}
