/*
 * Shows the conversation list for the message tab: people whose ids are in PersonCache are loaded
 * through PersonLoader and given to ChatListAdapter behind a header row. The list is rebuilt when
 * the fragment becomes visible, when the presenter calls onRefreshed or showPersonInfo, or when an
 * incoming ChatMessageList names a cached sender. EventBus delivers message and IM status events
 * on the main thread only between onResume and onPause. IM status codes drive a banner above the
 * list that shows either a network warning or a tappable login prompt, and tapping that prompt
 * asks IMHelper to log in. Tapping the title, or double-tapping the title bar, scrolls back to the
 * first row.
 */
package language.chat.meet.talk.ui.chat.message

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.mvp.BaseMvpFragment
import com.obdario.common.im.IMHelper
import com.obdario.common.im.message.AbstractMessage
import com.obdario.common.model.ChatMessageList
import com.obdario.common.model.IMStatusEvent
import com.obdario.common.model.PersonBean
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.NetworkUtil
import com.obdario.common.userprefs.PersonCache
import com.obdario.common.weiget.TintDrawableImageView
import language.chat.meet.talk.R
import language.chat.meet.talk.data.PersonLoader
import language.chat.meet.talk.mvp.contract.PersonInfoContract
import language.chat.meet.talk.mvp.presenter.PersonInfoPresenter
import language.chat.meet.talk.ui.chat.activity.ChatApplysActivity
import language.chat.meet.talk.ui.chat.activity.ChatMessageActivity
import language.chat.meet.talk.ui.chat.adapter.ChatListAdapter
import language.chat.meet.talk.ui.base.DebouncedClickListener
import language.chat.meet.talk.ui.my.activity.MyFriendActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageFragment : BaseMvpFragment<PersonInfoPresenter, PersonInfoContract.PersonInfoView>(), View.OnClickListener, AdapterListeners.ItemClickListener,
    PersonInfoContract.PersonInfoView {

    /**
     * Stays null until initView runs, so every use goes through a safe call.
     */
    private var chatAdapter: ChatListAdapter? = null
    /**
     * Handed to the adapter when it is built; updateEmptyView chooses between the empty
     * placeholder and the list by this list's size.
     */
    private val personList = ArrayList<PersonBean>()

    /**
     * Only the IM status banner is handled here. It gets this listener only in the login-prompt
     * states of onIMStatusChanged, so a tap asks for a login and swaps the text to the relogin
     * hint.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.includeImStatus -> {
                IMHelper.getInstance().loginIfNeeded(activity)
                getView()?.findViewById<TextView>(R.id.tvImDesc)
                    ?.setText(getString(R.string.txt_relogin_tips))
            }
        }
    }

    override fun createPresenter(): PersonInfoPresenter = PersonInfoPresenter()

    /**
     * Reports the page view when the tab becomes visible; onResume covers the fragment coming back
     * while it is already visible.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            StatEx.report("page_main_message")
        }
    }

    override fun initView() {
        // Without an attached activity nothing is set up; the lines after this assume the
        // fragment's view already exists.
        activity ?: return
        chatAdapter = ChatListAdapter(activity!!, personList)
        view!!.findViewById<RecyclerView>(R.id.rvChatList).layoutManager =
                LinearLayoutManager(activity!!)
        view!!.findViewById<RecyclerView>(R.id.rvChatList).adapter = chatAdapter
        chatAdapter?.setOnItemClickListener(this)

        view!!.findViewById<TintDrawableImageView>(R.id.tvChatFriendManage)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(activity!!, MyFriendActivity::class.java))
                    }
                })

        // 点击标题返回顶部
        view!!.findViewById<TextView>(R.id.tvChatTitle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                scrollListToTop()
            }
        })

        // A single tap on the title bar does nothing; only a double tap scrolls to the top.
        view!!.findViewById<RelativeLayout>(R.id.rlChatTitle).setOnClickListener(object: DebouncedClickListener(){
            override fun onSingleClick(v: View) {}
            override fun onDoubleClick(v: View) {
                scrollListToTop()
            }
        })
    }

    private fun scrollListToTop() {
        val linearLayoutManager = getView()?.findViewById<RecyclerView>(R.id.rvChatList)?.layoutManager
        val linearManager = linearLayoutManager as LinearLayoutManager
        // Puts position 0, the header row, flush with the top of the list.
        linearManager.scrollToPositionWithOffset(0,0)
    }

    override fun initData() {
        // Starts the presenter refresh only; the list itself is rebuilt in onRefreshed, onVisible,
        // showPersonInfo and the message handler.
        presenter?.refreshInfo(activity!!)
    }

    override fun onRefreshed() {
        reloadPersons()
    }

    override fun onVisible() {
        reloadPersons()
    }

    /**
     * Dispatches on the id of the clicked child view: the apply entry opens the request list, and
     * a chat row opens a chat with the PersonBean stored in its tag. A row whose tag is null does
     * nothing.
     */
    override fun onItemClick(view: View?, position: Int) {
        when (view?.id) {
            R.id.ll_chat_apply -> {
                val intent = Intent(appContext, ChatApplysActivity::class.java)
                startActivity(intent)
            }
            R.id.rl_chat_layout -> {
                val person = view.tag as PersonBean?
                person?.let {
                    ChatMessageActivity.startChat(activity, it)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ChatMessageList) {
        // A null message list is ignored.
        event.messages ?: return

        // persons only records whether any sender is already cached; the list shown is rebuilt
        // from every cached id, not from persons.
        val persons = ArrayList<PersonBean>()
        event.messages.forEach {
            val msg = it as AbstractMessage
            val sender = msg.message.sender
            // A cached sender is added; add returns true, so the run block is skipped. An uncached
            // sender starts a presenter lookup instead, once per message, so three messages from
            // one unknown sender ask three times.
            PersonCache.findByIdentify(sender)?.let { person ->
                persons.add(person)
            } ?: kotlin.run {
                presenter?.loadPersonInfo(context!!, sender)
            }
        }
        // If every sender was uncached, nothing is redrawn here. For example, messages from A
        // (cached) and B (not cached) rebuild the list now and also request B.
        if (persons.isNotEmpty()) {
            val personBeans: ArrayList<PersonBean> = PersonLoader.loadPersons(appContext!!, PersonCache.getIds())
            chatAdapter?.setItems(buildListWithHeader(personBeans))
            updateEmptyView()
        }
    }

    override fun showPersonInfo(personBean: PersonBean) {
        // The presenter cached this person first, so the list is rebuilt from every cached id with
        // her among them.
        val list: ArrayList<PersonBean> = PersonLoader.loadPersons(appContext!!, PersonCache.getIds())
        chatAdapter?.setItems(buildListWithHeader(list))
        updateEmptyView()
    }

    // 根据 IM 连接状态码切换顶部提示栏
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onIMStatusChanged(event: IMStatusEvent) {
        // Only the listed codes get special handling; any other code, for example 404, falls into
        // else and shows the tappable login prompt.
        when (event.status) {
            // Code 1 shows the banner only when the device has no network, with the disconnected
            // text, and never makes it tappable.
            1 -> {
                getView()?.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(null)
                if (NetworkUtil.isNetworkAvailable(appContext)) {
                    getView()?.findViewById<View>(R.id.includeImStatus)?.visibility = View.GONE
                } else {
                    getView()?.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                    getView()?.findViewById<TextView>(R.id.tvImDesc)?.setText(getString(R.string.network_disconnected))
                }
            }
            // Shows the disconnected text with no tap action, so tapping cannot start a login.
            6200 -> {
                getView()?.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                getView()?.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(null)
                getView()?.findViewById<TextView>(R.id.tvImDesc)?.setText(getString(R.string.network_disconnected))
            }
            // 512 and 6208 behave the same: the banner shows the login hint, and tapping it calls
            // onClick.
            512 -> {
                getView()?.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(this)
                getView()?.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                getView()?.findViewById<TextView>(R.id.tvImDesc)?.setText(getString(R.string.txt_login_tips))
            }
            6208 -> {
                getView()?.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(this)
                getView()?.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                getView()?.findViewById<TextView>(R.id.tvImDesc)?.setText(getString(R.string.txt_login_tips))
            }
            // Hides the banner, removes its tap action and clears its text.
            200 -> {
                getView()?.findViewById<View>(R.id.includeImStatus)?.visibility = View.GONE
                getView()?.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(null)
                getView()?.findViewById<TextView>(R.id.tvImDesc)?.text = ""
            }
            else -> {
                getView()?.findViewById<View>(R.id.includeImStatus)?.visibility = View.VISIBLE
                getView()?.findViewById<View>(R.id.includeImStatus)?.setOnClickListener(this)
                getView()?.findViewById<TextView>(R.id.tvImDesc)?.setText(getString(R.string.txt_login_tips))
            }
        }
    }

    /**
     * Reads personList to decide what to show, so it runs after setItems in every caller.
     */
    private fun updateEmptyView() {
        if (personList.size > 0) {
            getView()?.findViewById<View>(R.id.lyEmpty)?.visibility = View.GONE
            getView()?.findViewById<RecyclerView>(R.id.rvChatList)?.visibility = View.VISIBLE
        } else {
            getView()?.findViewById<View>(R.id.lyEmpty)?.visibility = View.VISIBLE
            getView()?.findViewById<RecyclerView>(R.id.rvChatList)?.visibility = View.GONE
        }
    }

    /**
     * Does nothing while the fragment has no context; otherwise it shows the person for every
     * cached id after the header.
     */
    private fun reloadPersons() {
        appContext?.let {
            val persons = PersonLoader.loadPersons(it, PersonCache.getIds())
            chatAdapter?.setItems(buildListWithHeader(persons))
            updateEmptyView()
        }
    }

    /**
     * Returns a new list with a header bean (layoutType 1) first, then all incoming persons, and
     * empties incoming afterwards. With three persons it returns four items; null gives just the
     * header.
     */
    private fun buildListWithHeader(incoming: ArrayList<PersonBean>?): ArrayList<PersonBean> {
        val listWithHeader = ArrayList<PersonBean>()
        val headerBean = PersonBean().apply {
            layoutType = 1
        }
        listWithHeader.add(headerBean)
        if (incoming != null) {
            listWithHeader.addAll(incoming)
            incoming.clear()
        }
        return listWithHeader
    }

    override fun onResume() {
        // Registering here and unregistering in onPause keeps each register paired, since EventBus
        // rejects registering the same subscriber twice. Events sent while the fragment is paused
        // are not received.
        EventBus.getDefault().register(this)
        super.onResume()
        if (userVisibleHint) {
            StatEx.report("page_main_message")
        }
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    override val layoutId: Int = R.layout.fragment_chat

    /**
     * Nothing happens on hide; the list is refreshed again through onVisible.
     */
    override fun onInvisible() {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
