/*
 * Shows a list of recommended strangers after login and lets the user either send each of them a
 * default greeting or skip straight to the main screen. initData asks the TalkPresenter for the
 * list, which comes back through showTalkList into a TalkAdapter built over the shared strangers
 * list. Greeting all sends one IM message per person, each with its own callback, then reports the
 * joined person ids to the presenter. The presenter's error path clears those people from
 * PersonCache and leaves for the main screen, as does the skip dialog's left button.
 */
package language.chat.meet.talk.ui.login.activity

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.im.IMHelper
import com.obdario.common.im.message.AbstractMessage
import com.obdario.common.model.ChatMessage
import com.obdario.common.model.MessageCorrection
import com.obdario.common.model.PersonBean
import com.obdario.common.provider.StatEx
import com.obdario.common.router.RouterHelper
import com.obdario.common.userprefs.PersonCache
import com.obdario.common.ui.Logger
import kotlinx.android.synthetic.main.activity_login_success.*
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.contract.FriendRequestCodes
import language.chat.meet.talk.mvp.presenter.TalkPresenter
import language.chat.meet.talk.ui.adapter.TalkAdapter
import language.chat.meet.talk.widget.dialog.TwoButtonDialog

@Route(path = "/app/greet_all")
class GreetAllActivity : BaseActivity<TalkPresenter, FriendRequestCodes.GreetAllView>(), View.OnClickListener, FriendRequestCodes.GreetAllView {
    /**
     * Handed to TalkAdapter at construction; greeting, id submission and cache cleanup all walk
     * this list, not the list passed to showTalkList.
     */
    private val strangers = ArrayList<PersonBean>()
    private lateinit var mAdapter: TalkAdapter

    fun showProgress() {
        showLoading()
    }

    fun hideProgress() {
        hideLoading()
    }

    override val layoutId: Int get() {
        return R.layout.activity_login_success
    }

    override fun initView() {
        StatEx.report("login_greet_all_page")
        mAdapter = TalkAdapter(this, false, strangers)
        rvRecommendList.layoutManager = LinearLayoutManager(this)
        rvRecommendList.adapter = mAdapter
        tvLoginSkip.setOnClickListener(this)
        tvWaveAll.setOnClickListener(this)
    }

    override fun initData() {
        presenter?.loadHelloTalkList(this, 1, true)
    }

    override fun createPresenter(): TalkPresenter {
        return TalkPresenter()
    }

    /**
     * Joins every pid with commas and no trailing separator, e.g. pids 7, 12 and 30 give
     * "7,12,30"; an empty list sends an empty string.
     */
    private fun submitPersonIds() {
        val sb = StringBuilder()
        val count = strangers.size
        for (index in 0 until count) {
            val item = strangers[index]
            if (index != 0) {
                sb.append(",")
            }
            sb.append(item.pid)
        }
        presenter?.removeTalkByIds(this, sb.toString())
    }


    override fun showTalkList(strangerList: ArrayList<PersonBean>, message: String) {

        mAdapter.setItems(strangerList)
        hideLoading()
    }

    /**
     * The code and ids arguments are not read: each listed person is removed from PersonCache one
     * at a time, and then the main screen opens.
     */
    override fun showError(code: Int, ids: String?) {
        var i = 0
        val from = strangers.size
        while (i < from) {
            val person = strangers[i]
            PersonCache.deleteAll(arrayListOf(person))
            i++

        }
        mainNavigation()
    }

    /**
     * The null check skips the animation when the synthetic view lookup finds no view; hideLoading
     * guards the same way.
     */
    override fun showLoading() {
        if (greatLoadingView != null) {
            greatLoadingView.visibility = View.VISIBLE
            greatLoadingView.playAnimation()
        }
    }

    override fun hideLoading() {
        if (greatLoadingView != null) {
            greatLoadingView.visibility = View.GONE
            greatLoadingView.cancelAnimation()
        }
    }

    override fun initListener() {

    }

    override fun showLoadFailed() {
    }

    /**
     * 发送失败时只记录错误码
     */
    private class SendGreetCallback : AbstractMessage.MessageCallback {
        /**
         * A new instance is created per message, and only the error code is logged.
         */
        override fun onError(code: Int, message: String?) {
            Logger.log("xxnjdlys", code.toString())
        }

        override fun onSuccess(message: ChatMessage?) {

        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvWaveAll -> {
                StatEx.report("login_greet_all_click_num")
                sendGreetToAll()
            }
            R.id.tvLoginSkip -> {
                showSkipDialog()
            }
        }
    }

    /**
     * Each person gets a fresh MessageCorrection with the default_message text and an empty
     * revised text, sent to person.identify; ids are submitted right after the loop without
     * waiting for any send callback.
     */
    private fun sendGreetToAll() {
        val count = strangers.size
        for (index in 0 until count) {
            val person = strangers[index]
            if (person != null) {
                val msg = MessageCorrection()
                msg.primaryText = getString(R.string.default_message)
                msg.reviseText = ""
                IMHelper.getInstance().sendChatMessage(person.identify, msg, SendGreetCallback())
            }
        }
        submitPersonIds()
    }

    private fun showSkipDialog() {
        // Only the left button acts, routing to the main screen; the right button's handler is
        // empty.
        TwoButtonDialog.newInstance("", getString(R.string.greet_all_remind), getString(R.string.greet_all_sure), getString(R.string.greet_all_not_yet))
                .setListener(object : TwoButtonDialog.ButtonListener {
                    override fun onLeftClick() {
                        mainNavigation()
                    }

                    override fun onRightClick() {

                    }

                })
                .show(fragmentManager, "greet_tips_dialog")
    }

    /**
     * 跳转到主页面
     */
    private fun mainNavigation() {
        // Calling finish() after navigating keeps Back from returning to this greeting page.
        RouterHelper.navigate(this, "/app/main")
        finish()
    }

}
