package language.chat.meet.talk.mvp.contract

import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface ImageUploadContract {

    interface ImageUploadContractPresenter : BasePresenter

    /**
     * The only view callback passes back the resulting URL string.
     */
    interface ImageUploadView : MvpView {
        fun showResult(url: String)
    }
}
