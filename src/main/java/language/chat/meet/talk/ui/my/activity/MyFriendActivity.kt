/*
 * Shows the signed-in user's friends in a list, lets them switch into a delete mode to mark rows
 * and remove them, and drops a row when an IM user-action event names its sender. initView wires
 * the adapter and delete button, initData asks FriendPresenter to load friends, and the presenter
 * answers through showFriends. A delete goes through deleteSelectedFriends, which fills
 * toDeleteList, calls the presenter and IM helper, and shows the kept rows. The presenter then
 * calls back into onDeleteSuccess, onDeleteError or resetState, and resetState and its helpers act
 * on whatever toDeleteList holds from that last delete. EventBus delivery is only registered while
 * the activity is resumed.
 */
package language.chat.meet.talk.ui.my.activity

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.im.IMHelper
import com.obdario.common.im.message.AbstractMessage
import com.obdario.common.im.message.UserActionMessage
import com.obdario.common.model.ChatMessage
import com.obdario.common.model.ChatMessageList
import com.obdario.common.model.PersonBean
import com.obdario.common.provider.StatEx
import com.obdario.common.userprefs.PersonCache
import com.obdario.common.userprefs.UserPrefs
import com.obdario.common.ui.Logger
import com.obdario.common.ui.ToolbarHelper

import kotlinx.android.synthetic.main.activity_my_friend.*

import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.contract.FriendContract
import language.chat.meet.talk.mvp.presenter.FriendPresenter
import language.chat.meet.talk.ui.chat.activity.ChatMessageActivity
import language.chat.meet.talk.ui.my.adapter.FriendListAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/app/my_friend")
class MyFriendActivity : BaseActivity<FriendPresenter, FriendContract.FriendView>(), AdapterListeners.ItemClickListener, FriendContract.FriendView {

    /**
     * Decides what a row tap does: toggle the row's mark when true, open a chat when false. Only
     * toggleDeleteMode changes it.
     */
    private var deleteMode = false
    /**
     * The adapter's own list: adapter.setItems refills it, so it holds the rows shown.
     */
    private val friends = ArrayList<PersonBean>()
    /**
     * Rows marked in the latest delete. It is cleared at the start of each deleteSelectedFriends,
     * then read by deleteImConversations, deleteLocalFriends and removeImFriends.
     */
    private val toDeleteList = ArrayList<PersonBean>()
    private lateinit var adapter: FriendListAdapter
    private lateinit var titleHelper: ToolbarHelper
    private lateinit var toolbar: Toolbar

    override fun createPresenter(): FriendPresenter {
        return FriendPresenter()
    }

    override val layoutId: Int
        get() = R.layout.activity_my_friend

    /**
     * The right icon is set and then hidden at once, so the delete icon stays hidden until
     * showEmptyState(false) sets it again for a non-empty list.
     */
    override fun initListener() {
        titleHelper = ToolbarHelper(toolbar)
                .setTitle(getString(R.string.friends))
                .setRightIcon(R.mipmap.ic_delete)
                .hideRightViews()
                .setListener(this)
        titleHelper.reset()
        setSupportActionBar(toolbar)
    }

    override fun initView() {
        // Must run before initListener reads the lateinit toolbar, or that access throws.
        toolbar = findViewById(R.id.toolbar)
        StatEx.report("user_friend_page")
        adapter = FriendListAdapter(this, false, friends)
        rvFriendList.layoutManager = LinearLayoutManager(this)
        rvFriendList.adapter = adapter
        adapter.setOnItemClickListener(this)
        tvFriendDelete.setOnClickListener {
            StatEx.report("user_friend_delete_sure_num")
            deleteSelectedFriends()
        }
    }

    override fun initData() {
        presenter?.loadFriends(this)
    }

    /**
     * With an empty list the adapter is not updated; only the empty layout is shown and the list
     * view is hidden.
     */
    override fun showFriends(friendList: ArrayList<PersonBean>) {
        if (friendList.size > 0) {
            adapter.setItems(friendList)
            showEmptyState(false)
        } else {
            showEmptyState(true)
        }
    }

    /**
     * The synthetic views are null-checked before use, then the empty layout is hidden and the
     * loading animation starts.
     */
    fun showDeleting() {
        if (lyEmpty != null) {
            lyEmpty.visibility = View.GONE
        }
        if (deleteFriendLoadingView != null) {
            deleteFriendLoadingView.visibility = View.VISIBLE
            deleteFriendLoadingView.playAnimation()
        }
    }

    /**
     * The empty layout comes back only when friends is empty; the loading animation is always
     * stopped and hidden.
     */
    fun hideDeleting() {
        if (friends.size == 0) {
            if (lyEmpty != null) {
                lyEmpty.visibility = View.VISIBLE
            }
        }
        if (deleteFriendLoadingView != null) {
            deleteFriendLoadingView.visibility = View.GONE
            deleteFriendLoadingView.cancelAnimation()
        }
    }

    override fun onItemClick(view: View?, position: Int) {
        // The cast requires each row view's tag to hold its PersonBean; a null view or another tag
        // type throws here.
        val bean = view?.tag as PersonBean
        if (deleteMode) {
            bean.isToDelete = !bean.isToDelete
            // The payload lets the adapter redraw only this row's mark instead of rebinding it
            // fully.
            adapter.notifyItemChanged(position, "friend_operate_payload")
        } else {
            ChatMessageActivity.ChatLauncher.startChat(this, bean)
        }
    }

    /**
     * Splits friends into marked and kept rows. For example, A (marked, pid 5), B, and C (marked,
     * pid 9) give deleteIds "5,9", toDeleteList [A, C] and kept [B]. A comma is added only once
     * deleteIds already holds an id.
     */
    private fun deleteSelectedFriends() {
        showDeleting()
        toDeleteList.clear()
        var deleteIds = ""
        val size = friends.size
        val adapterList = ArrayList<PersonBean>()
        for (i in 0 until size) {
            val bean = friends[i]
            if (bean.isToDelete) {
                if (!TextUtils.isEmpty(deleteIds)) {
                    deleteIds += ","
                }
                deleteIds += bean.pid
                // Each marked friend is sent a custom IM message with a callback that only logs
                // the outcome.
                IMHelper.getInstance().sendCustomMessage(bean.identify, FriendFunctionCallback())
                toDeleteList.add(bean)
            } else {
                adapterList.add(bean)
            }
        }
        // The server delete, IM friend removal and cache save happen only when at least one row
        // was marked. Otherwise only the kept list is shown again.
        if (toDeleteList.size > 0) {
            val userId = UserPrefs.getUserId(this)
            presenter?.deleteFriends(this, userId.toString(), deleteIds)
            deleteImConversations()
            toDeleteList.forEach { PersonCache.savePerson(it) }
        }
        showFriends(adapterList)
    }

    // A user action message with code 2000 removes its sender from the list
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: ChatMessageList) {
        // Only the first message of the event is inspected.
        if (messageEvent.messages == null || messageEvent.messages.isEmpty()) {
            return
        }
        val list = adapter.items
        val msg = messageEvent.messages[0] as AbstractMessage
        if (msg is UserActionMessage) {
            if (msg.userAction == 2000) {
                val fromIdentify = msg.senderName
                // Walks from the end, so removing a row shifts none of the rows still to be checked.
                for (i in list.indices.reversed()) {
                    val bean = list[i]
                    // A sender with an empty name matches no row.
                    if (!TextUtils.isEmpty(fromIdentify) && bean.identify == fromIdentify) {
                        adapter.removeItem(i)
                    }
                }
            }
        }
    }

    override fun showDeleteLoading() {
        showDeleting()
    }

    /**
     * After a successful delete this leaves delete mode and restores the title's delete icon.
     */
    override fun onDeleteSuccess() {
        super.onDeleteSuccess()
        StatEx.report("user_friend_delete_num")
        toggleDeleteMode()
    }

    /**
     * On failure only the loading view is dismissed; the marks stay and delete mode is kept.
     */
    override fun onDeleteError() {
        hideDeleting()
    }

    private fun deleteImConversations() {
        val identifies = ArrayList<String>()
        val size = toDeleteList.size
        for (i in 0 until size) {
            val identify = toDeleteList[i].identify
            if (!TextUtils.isEmpty(identify)) {
                identifies += identify
            }
        }
        if (identifies.size > 0) {
            IMHelper.getInstance().deleteFriends(identifies)
        }
    }

    /** The title's delete icon, or its cancel text in delete mode. */
    override fun onRightClick() {
        toggleDeleteMode()
    }

    /**
     * Flips deleteMode and swaps the title between the delete icon and the cancel text. The bottom
     * delete button is shown only in delete mode. When friends is empty the right views are hidden
     * in either mode. notifyDataSetChanged lets every row pick up the new showDelete flag.
     */
    private fun toggleDeleteMode() {
        if (deleteMode) {
            deleteMode = false
            titleHelper.setRightIcon(R.mipmap.ic_delete)
            tvFriendDelete.visibility = View.GONE
        } else {
            deleteMode = true
            titleHelper.setRightText(getString(R.string.friend_cancel))
            tvFriendDelete.visibility = View.VISIBLE
        }
        if (friends.size == 0) {
            titleHelper.hideRightViews()
        }
        adapter.showDelete = deleteMode
        adapter.notifyDataSetChanged()
    }

    /**
     * Besides swapping the list and empty layout, the non-empty branch hides the delete button and
     * shows the delete icon, which matches the non-delete state.
     */
    private fun showEmptyState(showEmpty: Boolean) {
        if (showEmpty) {
            lyEmpty.visibility = View.VISIBLE
            rvFriendList.visibility = View.GONE
            titleHelper.hideRightViews()
        } else {
            lyEmpty.visibility = View.GONE
            rvFriendList.visibility = View.VISIBLE
            titleHelper.setRightIcon(R.mipmap.ic_delete)
            tvFriendDelete.visibility = View.GONE
        }
    }

    override fun onResume() {
        // Registering here and unregistering in onPause means ChatMessageList events posted while
        // the activity is paused are not delivered to it.
        EventBus.getDefault().register(this)
        super.onResume()
        StatEx.report("page_my_friend")
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    /**
     * Leaves delete mode, clears the cache entries and IM conversations of the last deleted batch,
     * reloads from the presenter, and then dismisses the loading view.
     */
    override fun resetState() {
        toggleDeleteMode()
        deleteLocalFriends()
        removeImFriends()
        initData()
        hideDeleting()
    }

    private fun deleteLocalFriends() {
        val size = toDeleteList.size
        for (i in 0 until size) {
            val user = toDeleteList[i]
            if (user != null) {
                // Each person is wrapped in a one-element list because deleteAll takes a list.
                PersonCache.deleteAll(arrayListOf(user))
            }
        }
    }

    private fun removeImFriends() {
        val size = toDeleteList.size
        for (i in 0 until size) {
            val user = toDeleteList[i]
            if (user != null) {
                IMHelper.getInstance().deleteConversation(user.identify)
            }
        }
    }

    /**
     * Used for the per-friend custom message in deleteSelectedFriends; both outcomes are only
     * logged.
     */
    class FriendFunctionCallback : AbstractMessage.MessageCallback {
        override fun onSuccess(msg: ChatMessage?) {
            Logger.log("sendFunctionMessage onSuccess")
        }

        override fun onError(code: Int, desc: String?) {
            Logger.log("sendFunctionMessage onError: $code, $desc")
        }
    }

}
