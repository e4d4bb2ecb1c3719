/*
 * Lists pending chat requests. Each onResume reloads them from PersonCache.pendingPersons through
 * PersonListHelper.prepareConversations and switches between the list and an empty-state view. The
 * screen also listens for EventBus message events until onPause. Tapping a row's chat layout opens
 * ChatMessageActivity for the PersonBean stored in that row's tag. The toolbar is lateinit and
 * assigned in initView, so initListener needs initView to have run first.
 */
package language.chat.meet.talk.ui.chat.activity

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.mvp.BasePresenter
import com.obdario.common.mvp.MvpView
import com.obdario.common.model.ChatMessageList
import com.obdario.common.model.PersonBean
import com.obdario.common.provider.StatEx
import com.obdario.common.ui.ToolbarHelper
import com.obdario.common.userprefs.PersonCache
import language.chat.meet.talk.R
import language.chat.meet.talk.ui.chat.adapter.ChatListAdapter
import language.chat.meet.talk.conversation.PersonListHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/app/chat_applys")
class ChatApplysActivity : BaseActivity<BasePresenter<in MvpView>, MvpView>(), AdapterListeners.ItemClickListener {


    private lateinit var mAdapter: ChatListAdapter
    override fun createPresenter(): BasePresenter<in MvpView>? = null

    private lateinit var toolbar: Toolbar
    /**
     * Passed to the adapter at construction. updateEmptyView decides visibility from this list's
     * size, not from the adapter's.
     */
    private val personList = ArrayList<PersonBean>()
    private var selectedPerson: PersonBean? = null

    override val layoutId: Int
        get() = R.layout.activity_chat_apply

    override fun initData() {

    }

    override fun initListener() {
        // ToolbarHelper gets this activity as its listener. setSupportActionBar then makes the
        // configured toolbar the action bar.
        ToolbarHelper(toolbar)
                .setTitle(getString(R.string.apply_title))
                .setListener(this)
                .reset()
        setSupportActionBar(toolbar)


    }

    override fun initView() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        mAdapter = ChatListAdapter(this, personList)
        findViewById<RecyclerView>(R.id.rvChatApplyList)!!.setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.rvChatApplyList)!!.setAdapter(mAdapter)
        mAdapter.setOnItemClickListener(this)
    }

    /**
     * Only clicks on rl_chat_layout are handled. The row's tag holds the PersonBean set by
     * ChatItemViewHolder.bind, and a null tag leaves selectedPerson null, so nothing opens.
     */
    override fun onItemClick(view: View?, position: Int) {
        view?.let {
            when (view.id) {
                R.id.rl_chat_layout -> {
                    selectedPerson = view.tag as PersonBean?
                    selectedPerson?.let {
                        ChatMessageActivity.startChatFromApply(this, selectedPerson!!)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Runs on the main thread because it touches the adapter, and it only fires while registered,
     * between onResume and onPause. When messages is null, nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: ChatMessageList) {
        if (messageEvent.messages != null) {
            for (index in messageEvent.messages!!.indices) {
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Shows lyEmpty and hides the RecyclerView when personList is empty, and the reverse
     * otherwise, so exactly one of the two is visible.
     */
    private fun updateEmptyView() {
        if (personList.size == 0) {
            findViewById<View>(R.id.lyEmpty)!!.visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvChatApplyList)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.lyEmpty)!!.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvChatApplyList)!!.visibility = View.VISIBLE
        }
    }

    private fun refreshList() {
        mAdapter.setItems(PersonListHelper.prepareConversations(this, PersonCache.pendingPersons))
        updateEmptyView()
    }

    /**
     * Registering here and unregistering in onPause keeps the calls paired across pause and resume
     * cycles. Reloading on every resume picks up changes to pendingPersons made while another
     * screen was in front.
     */
    override fun onResume() {
        super.onResume()
        StatEx.report("page_friend_request")
        EventBus.getDefault().register(this)
        refreshList()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

}
