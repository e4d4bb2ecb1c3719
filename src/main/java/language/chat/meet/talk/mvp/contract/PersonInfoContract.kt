/*
 * Pairs a presenter that loads a person by id and refreshes info with a view that shows a
 * PersonBean and is told of a refresh.
 */
package language.chat.meet.talk.mvp.contract

import android.content.Context
import com.obdario.common.model.PersonBean
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView

interface PersonInfoContract {

    interface PersonInfoContractPresenter : BasePresenter<PersonInfoView> {
        /**
         * Both arguments are nullable here, unlike refreshInfo's Context.
         */
        fun loadPersonInfo(context: Context?, id: String?)
        fun refreshInfo(context: Context)
    }

    interface PersonInfoView : MvpView {
        fun showPersonInfo(personBean: PersonBean)
        fun onRefreshed()
    }
}
