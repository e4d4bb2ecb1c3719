package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean

interface LanguageContract2 {

    interface CallPresenter : BasePresenter<LanguageView> {
        fun loadRecommends(context: Context, type: Int)
        fun refreshRecommends(context: Context, type: Int)
        fun saveLanguages(context: Context, saveLanguageInfo: String)
    }

    /**
     * Apart from LanguageContract, this view shows call info and the end of a call.
     */
    interface LanguageView : MvpView {
        fun showRecommends(languageResultBean: LanguageResultBean)
        fun onSaveSuccess()
    }
}
