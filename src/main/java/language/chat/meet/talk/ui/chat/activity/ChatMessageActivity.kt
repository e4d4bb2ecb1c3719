/*
 * Runs a one-to-one chat screen. It first resolves the chat partner from the launching intent or,
 * for a notification launch, from PersonCache or the presenter, then loads history into a
 * MessageAdapter that was given this activity's messages list. Text, voice and image sends each
 * record lastMessage and then call dispatchFriendAction. For friendState 0 or 3 that steps the
 * state forward through updateFriendState before a presenter request, and the presenter callbacks
 * keep or roll back that step. Incoming messages arrive through EventBus only between onResume and
 * onPause. Translation and correction results come back through presenter callbacks or
 * onActivityResult and are written into the message at translatingIndex.
 */
package language.chat.meet.talk.ui.chat.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.ContentFrameLayout
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.obdario.common.mvp.BaseActivity
import com.obdario.common.im.IMHelper
import com.obdario.common.im.message.AbstractMessage
import com.obdario.common.im.message.CustomMessage
import com.obdario.common.im.message.ImageMessage
import com.obdario.common.im.message.UserActionMessage
import com.obdario.common.im.message.VoiceMessage
import com.obdario.common.heartbeat.HeartbeatManager
import com.obdario.common.heartbeat.ImageUtils
import com.obdario.common.heartbeat.MediaUtil
import com.obdario.common.model.ChatMessage
import com.obdario.common.model.ChatMessageList
import com.obdario.common.model.MessageCorrection
import com.obdario.common.model.PersonBean
import com.obdario.common.provider.StatEx
import com.obdario.common.router.RouterHelper
import com.obdario.common.ui.DateUtils
import com.obdario.common.ui.DisplayUtil
import com.obdario.common.ui.InputUtils
import com.obdario.common.ui.Logger
import com.obdario.common.ui.PermissionHelper
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.userprefs.PersonCache
import com.obdario.common.userprefs.UserPrefs
import com.tencent.TIMConversationType
import com.translate.core.lang.Constants
import jp.wasabeef.glide.transformations.CropCircleTransformation
import java.io.File
import java.io.IOException
import kotlinx.android.synthetic.main.activity_chat_message.*
import kotlinx.android.synthetic.main.view_message_input.*
import language.chat.meet.talk.R
import language.chat.meet.talk.context.AudioRecorderUtils
import language.chat.meet.talk.context.KeyboardWatcher
import language.chat.meet.talk.context.LabelBackgrounds
import language.chat.meet.talk.mvp.contract.ChatContract
import language.chat.meet.talk.mvp.contract.FriendRequestCodes
import language.chat.meet.talk.mvp.model.bean.TranslationTextBean
import language.chat.meet.talk.mvp.presenter.ChatUserPresenter
import language.chat.meet.talk.ui.translate.TranslateActivity
import language.chat.meet.talk.widget.dialog.TwoButtonDialog
import language.chat.meet.talk.widget.dialog.UserInfoDialog
import language.chat.meet.talk.widget.messages.MessageAdapter
import language.chat.meet.talk.widget.messages.MessageInput
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the view for ChatUserPresenter through ChatContract, and also takes its own view
 * clicks, MessageInput callbacks and MessageAdapter item clicks, so all of these land on the
 * methods below.
 */
@Route(path = "/app/chat_message")
class ChatMessageActivity: BaseActivity<ChatUserPresenter, ChatContract.ChatUserView>(), View.OnClickListener, ChatContract.ChatUserView, MessageInput.InputListener, MessageAdapter.OnItemClickListener {
    /**
     * Nothing in this class assigns enabled, so this reports false.
     */
    override val isStatusBarEnabled: Boolean
        get() = this.enabled

    override fun createPresenter(): ChatUserPresenter {
        return ChatUserPresenter()
    }


    override val layoutId: Int get() {
        return R.layout.activity_chat_message
    }

    /**
     * Adapter position of the message last picked for translation or correction. showTranslation,
     * showFormatError and onActivityResult write their results into messages at this index, so it
     * must be set before the request starts.
     */
    private var translatingIndex = 0

    /**
     * Cache file the camera app writes into; launchCamera sets it and the REQUEST_CAPTURE branch
     * of onActivityResult compresses it.
     */
    private var photoFile: File? = null

    /**
     * A file URI below API 24 and a FileProvider content URI from API 24 on; it goes to the camera
     * as EXTRA_OUTPUT.
     */
    private var photoUri: Uri? = null

    /**
     * Each request is given dialog texts and a listener; only onAllGranted carries out an action,
     * and refusal or denial does nothing.
     */
    private lateinit var permissionWrapper: PermissionHelper


    /**
     * Passed to MessageAdapter at construction. This class reads it for counts and lookups by
     * position and never changes it directly.
     */
    private val messages: ArrayList<ChatMessage> = ArrayList()

    private lateinit var adapter: MessageAdapter

    /**
     * 录音工具类
     */
    private lateinit var audioRecorder: AudioRecorderUtils

    /**
     * Created in initView and handed to audioRecorder; onPause calls removeCallbacks on it.
     */
    private var handler: Handler? = null

    /**
     * 表情选择面板
     */
    private var emojiVisible = false

    /**
     * Backs isStatusBarEnabled.
     */
    private var enabled = false

    /**
     * 语音输入弹出
     */
    private var voicePopup: PopupWindow? = null


    /**
     * 从哪里打开
     */
    private var openFromNotification = false



    /**
     * A person from the intent is used directly. Otherwise, from a notification, it is loaded by
     * chat_identify, from the cache at once or from the server later (showPersonDetail), so the
     * adapter is made first and given the person once there is one.
     */
    override fun initView() {

        StatEx.report("chat_page")

        adapter = MessageAdapter(this, messages)

        // 从哪里打开获取person
        this.person = intent.getParcelableExtra<PersonBean>("chat_object")

        if (person == null) {
            // The notification extras are read only when there is no chat_object extra, so
            // chatIdentify keeps its empty default on normal launches.
            openFromNotification = intent.getBooleanExtra("open_from_notification", false)
            chatIdentify = intent.getStringExtra("chat_identify")

            // With neither a person nor the notification flag, nothing is loaded and person stays
            // null, so the header shows an empty name and initData loads nothing.
            if (openFromNotification) {
                loadPerson()
            }
        }

        // Read on every launch; startChatFromApply is the only launcher here that sets this flag.
        startFromApplyPage = intent.getBooleanExtra("start_from_apply_page", false)


        // Runs even while person is still null; refreshAll calls it again once the person arrives.
        updateHeader()

        permissionWrapper = PermissionHelper(this)

        person?.let { adapter.setChatPerson(it) }

        messagesList.attachAdapter(adapter, false)

        adapter.setItemClickListener(this)
        // Only pull-to-refresh is used: a pull asks loadHistory for messages older than the first
        // one shown.
        chatRefreshLayout.setEnableLoadMore(false)
        chatRefreshLayout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadHistory()
            }
        })
        messageInputLayout.setInputListener(this)

        ivMessageFinish.setOnClickListener(this)
        ivMessageDelete.setOnClickListener(this)
        ivChatAbulm.setOnClickListener(this)
        ivChatCrema.setOnClickListener(this)
        ivChatFace.setOnClickListener(this)
        ivChatVoice.setOnClickListener(this)

        // All recordings share one path in the external cache directory, so each new recording
        // targets the same file.
        val recordPath = "${externalCacheDir!!.absolutePath}/voice_cache.amr"
        audioRecorder = AudioRecorderUtils(recordPath)
        // Handler() binds to the looper of the calling thread, here the main thread, so anything
        // posted to it runs on the UI thread.
        handler = Handler()
        audioRecorder.setHandler(handler!!)

        // These fields are filled here by id; dismissVoiceOrRecord and hidePanels read
        // voiceLayout, so those must not run before this point.
        voiceLayout = findViewById(R.id.fl_voice_layout)
        pageLayout = findViewById(R.id.chat_message_layout)
        voiceButton = findViewById(R.id.iv_send_voice)

        // From API 23 the status bar is switched to dark icons. This assignment replaces any other
        // system UI flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Scrolls to the newest message whenever the keyboard opens; watchKeyboard adds a second
        // watcher on the content root once history is shown.
        KeyboardWatcher(messagesList).addListener(object : KeyboardWatcher.KeyboardCallback {
            override fun onKeyboardShown(height: Int) {
                adapter.scrollToBottom()
            }

            override fun onKeyboardHidden() {
            }
        })

        updateGuideTips()
        // Any focus change on the text input closes the voice panel or stops recording, and
        // gaining focus also hides the guide tip.
        messageInputLayout.setInputFocusChangeListener(View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                tvGuideTips.visibility = View.GONE
            }
            dismissVoiceOrRecord()

        })
    }


    /**
     * The tip shows only for a startChatFromApply launch while CHAT_GUIDE_TIPS_SHOWED is unset
     * (its default is false). sendTextMessage sets the flag after the first successful text send
     * from such a launch.
     */
    private fun updateGuideTips() {
        if (!startFromApplyPage) {
            tvGuideTips.visibility = View.GONE
            return
        }
        val showed = PrefsUtil.getValue(this, "CHAT_GUIDE_TIPS_SHOWED", false) as Boolean
        if (!showed) {
            tvGuideTips.visibility = View.VISIBLE

        } else {
            tvGuideTips.visibility = View.GONE
        }

    }

    /**
     * Called again by refreshAll, so it has to cope with a null person: the name falls back to
     * empty and the time is formatted from a null timezone.
     */
    private fun updateHeader() {
        tvMessageName.text = person?.name ?: ""
        tvMessageTime.text = DateUtils.formatTimeInZone(person?.timezone)

        Glide.with(this).load(person?.pic)
                .diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(CropCircleTransformation(this)).crossFade().placeholder(R.drawable.user_head_holder)
                .error(R.drawable.user_head_holder).bitmapTransform(CropCircleTransformation(this))
                .into(ivMessageHead)


        // The click reads person when tapped, not when the listener is set, so a person loaded
        // later is shown too; with no person the tap does nothing.
        ivMessageHead.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (person != null) {
                    UserInfoDialog.newInstance(person!!).show(
                            fragmentManager, "chat_person_info_dialog")
                }
            }
        })
    }


    /**
     * friendState picks the source: 0 and 2 read local storage, 1 fetches from the server, and 3
     * takes recent messages synchronously. Any other value, or no person yet, loads nothing.
     */
    override fun initData() {

        when (person?.friendState) {
            0 -> {
                loadLocalMessages()
            }
            1 -> {
                fetchRemoteMessages()
            }
            2 -> {
                loadLocalMessages()
            }
            3 -> {
                // Recent messages are read at once, not through a callback. Each CustomMessage
                // gets messageState reset to 0 before display, and other message types are shown
                // as they are.
                val friendsMessages = IMHelper.getInstance().getRecentMessages(TIMConversationType.C2C, person?.identify)
                val messageCount = friendsMessages.size
                for (index in 0 until messageCount) {
                    val message = friendsMessages[index]
                    if (message is CustomMessage) {
                        message.model.messageState = 0
                    }
                }
                showHistory(friendsMessages)
            }
            else -> {
            }
        }

    }

    /**
     * Replaces the adapter's content with one batch of history and scrolls to the end. The delete
     * icon is visible only when that batch is not empty.
     */
    private fun showHistory(messages: ArrayList<ChatMessage>) {
        if (messages.size > 0) {
            ivMessageDelete.visibility = View.VISIBLE
        } else {
            ivMessageDelete.visibility = View.GONE
        }
        adapter.setMessages(messages)
        adapter.scrollToBottom()
        watchKeyboard()
        // updateNoMessageView also marks the conversation as read.
        updateNoMessageView()
    }

    /**
     * Used for friendState 0 and 2. An error is ignored, so the list and the empty-state view stay
     * as they were.
     */
    private fun loadLocalMessages() {
        IMHelper.getInstance().fetchLocalMessages(TIMConversationType.C2C, person?.identify, null, object : AbstractMessage.MessageListCallback {
            override fun onSuccess(messageList: ArrayList<ChatMessage>) {
                showHistory(messageList)
            }

            override fun onError(code: Int, msg: String?) {

            }
        })
    }

    /**
     * Used for friendState 1; it reads from the server. Errors are ignored here as well.
     */
    private fun fetchRemoteMessages() {
        IMHelper.getInstance().fetchMessages(TIMConversationType.C2C, person?.identify, null, object : AbstractMessage.MessageListCallback {
            override fun onSuccess(messageList: ArrayList<ChatMessage>) {
                showHistory(messageList)
            }

            override fun onError(code: Int, msg: String?) {

            }
        })
    }

    /**
     * Pages backwards by passing the underlying message of messages[0], the oldest item shown, as
     * the anchor. For a page [a, b, c], reversing gives [c, b, a], and prepending each in turn
     * leaves a, b, c ahead of the old first item, so the page keeps its order.
     */
    private fun loadHistory() {
        if (messages.size > 0) {
            // The cast requires the first item to be an AbstractMessage.
            val lastMessage = (messages[0] as AbstractMessage).message
            if (lastMessage != null) {
                IMHelper.getInstance().fetchMessages(TIMConversationType.C2C, person?.identify, lastMessage, object : AbstractMessage.MessageListCallback {
                    override fun onSuccess(messageList: ArrayList<ChatMessage>) {
                        messageList.reverse()
                        var size = messageList.size
                        for (i in 0 until size) {
                            adapter.prependMessage(messageList[i], false)
                        }
                        chatRefreshLayout.finishRefresh(true)
                    }

                    override fun onError(code: Int, msg: String?) {
                        // A failed fetch ends the refresh animation as failed and adds nothing.
                        chatRefreshLayout.finishRefresh(false)
                    }
                })
            }

        } else {
            // With nothing shown there is no anchor message, so the refresh ends at once.
            chatRefreshLayout.finishRefresh()
        }
    }


    /**
     * Watches the content root so that the keyboard opening closes the voice panel (or stops
     * recording), hides the emoji panel and scrolls to the end.
     */
    private fun watchKeyboard() {

        val decorView: ContentFrameLayout = findViewById(android.R.id.content)
        KeyboardWatcher(decorView).addListener(object : KeyboardWatcher.KeyboardCallback {
            override fun onKeyboardShown(height: Int) {
                dismissVoiceOrRecord()
                rvEmoji.visibility = View.GONE
                adapter.scrollToBottom()
            }

            override fun onKeyboardHidden() {
            }
        })
    }


    /**
     * The album, camera and voice icons first go through a runtime permission request and act only
     * in that request's onAllGranted.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivMessageFinish -> {
                finishWithResult()
            }
            R.id.ivMessageDelete -> {
                showDeleteDialog()
            }

            R.id.ivChatAbulm -> {
                requestStoragePermission()
            }
            R.id.ivChatCrema -> {
                requestCameraPermission()
            }

            R.id.ivChatVoice -> {
                requestVoicePermission()
            }

            R.id.ivChatFace -> {
                toggleEmojiPanel()
            }
        }
    }


    /**
     * voiceLayout is the voice panel inside the page, not the local of the same name in
     * createVoicePopup.
     */
    private lateinit var voiceLayout: ViewGroup
    private lateinit var pageLayout: LinearLayout
    private lateinit var voiceButton: ImageView

    /**
     * 关闭语音面板或者停止录音，面板已关闭时返回 true
     */
    private fun dismissVoiceOrRecord(): Boolean {
        // When the panel is open, hiding it is all that happens and the recorder is not touched.
        // Otherwise the recorder is flagged cancelled before stopping, unlike the ACTION_UP path,
        // which stops without that flag.
        if (voiceLayout.visibility == View.VISIBLE) {
            voiceLayout.visibility = View.GONE
            return true
        }

        audioRecorder.setCancelled(true)
        stopVoiceRecord()
        return false
    }

    private fun requestVoicePermission() {

        // The voice icon toggles: if the panel is open, this press only closes it and no
        // permission is asked.
        if (dismissVoiceOrRecord()) {
            return
        }

        val titles = "获取麦克风权限"
        val listener = object : PermissionHelper.PermissionListener {
            // On grant the panel opens, the keyboard hides and a new popup and touch handler are
            // set up. createVoicePopup also hides rvEmoji to match the reset emojiVisible.
            override fun onAllGranted() {
                voiceLayout.visibility = View.VISIBLE
                emojiVisible = false
                adapter.scrollToBottom()
                InputUtils.hideKeyboard(this@ChatMessageActivity)
                createVoicePopup()
            }

            override fun onPermissionRefused(permissionName: String) {
            }

            override fun onPermissionDenied(permissionName: String) {
            }
        }
        val permissionRequest = PermissionHelper.P(titles, "获取麦克风权限 title", "获取麦克风权限 描述", listener)
        permissionWrapper.requestPermissions(permissionRequest, "android.permission.RECORD_AUDIO")

    }


    private fun sendVoiceMessage(seconds: Long, path: String) {
        // Recordings under one second are rejected with a toast before anything is counted or
        // sent; for example, seconds = 0 returns here.
        if (seconds < 1) {
            Toast.makeText(this, "Message too short", Toast.LENGTH_SHORT).show()
            return
        }
        UserPrefs.increaseSendMsgNum(this)

        Log.i("chatdebug", "send image message : $path")

        adapter.sendVoice(person!!, seconds, path)
        // lastMessage is a new VoiceMessage built from the same duration and path.
        lastMessage = VoiceMessage(seconds, path)
        updateNoMessageView()


        // Runs after lastMessage is set, because updateFriendState reads lastMessage when
        // friendState is 0.
        dispatchFriendAction()

        HeartbeatManager.sendHeartbeat(this, person!!)
    }

    /**
     * Stops the recorder, dismisses the popup if there is one and puts the voice button back to
     * image level 0; ACTION_DOWN sets level 1.
     */
    private fun stopVoiceRecord() {
        audioRecorder.stop()
        voicePopup?.dismiss()

        voiceButton.setImageLevel(0)
    }

    /**
     * Builds a 130dp square popup and installs the recorder listener and the voice button's touch
     * handler. It runs on every voice permission grant, so a popup that is showing is dismissed
     * first and the button's touch listener is replaced.
     */
    private fun createVoicePopup() {

        rvEmoji.visibility = View.GONE


        if (voicePopup != null && voicePopup?.isShowing == true) {
            voicePopup?.dismiss()
            voicePopup = null
        }
        val contentView: View = View.inflate(this, R.layout.dialog_voice_chat, null)
        voicePopup = PopupWindow(contentView)
        val size = DisplayUtil.dpToPx(this, 130f)
        voicePopup?.width = size
        voicePopup?.height = size

        val voiceLevel = contentView.findViewById<ImageView>(R.id.chat_voice_level)
        // This local shadows the voiceLayout field; inside this method it is the recording view of
        // the popup.
        val voiceLayout = contentView.findViewById<FrameLayout>(R.id.chat_voice_dialog_record)
        val cancelLayout = contentView.findViewById<FrameLayout>(R.id.chat_voice_dialog_cancel)

        tvVoiceHint.text = getString(R.string.txt_voice_state_0)

        audioRecorder.setListener(object : AudioRecorderUtils.RecordListener {
            // The recording is sent before the popup and button are reset.
            override fun onFinished(seconds: Long, filePath: String) {
                sendVoiceMessage(seconds, filePath)
                stopVoiceRecord()
            }

            // The volume is truncated to a drawable level, so 3.7 gives level 3. secondsLeft is
            // MAX_SECONDS minus duration; once it drops below 10 the popup hint shows the count,
            // so a difference of 8 gives "8seconds left".
            override fun onAmplitude(volume: Double, duration: Long) {
                voiceLevel.drawable.level = volume.toInt()
                val secondsLeft = AudioRecorderUtils.MAX_SECONDS - duration
                if (secondsLeft < 10) {
                    contentView.findViewById<TextView>(R.id.chat_voice_dialog_hint).text = secondsLeft.toString() + "seconds left"
                }
            }
        })

        // Press-and-hold recording: DOWN stops any playback, shows the popup centred on the page
        // and starts recording; UP stops it; MOVE switches cancel mode on and off.
        voiceButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when (event!!.action) {
                    MotionEvent.ACTION_DOWN -> {
                        MediaUtil.getInstance().stop()

                        voicePopup?.showAtLocation(pageLayout, Gravity.CENTER, 0, 0)
                        voiceLayout.visibility = View.VISIBLE
                        cancelLayout.visibility = View.GONE
                        audioRecorder.start()
                        voiceButton.setImageLevel(1)
                        tvVoiceHint.text = getString(R.string.txt_voice_state_1)
                    }
                    MotionEvent.ACTION_UP -> {
                        tvVoiceHint.text = getString(R.string.txt_voice_state_0)
                        stopVoiceRecord()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // event.y is relative to the button's top edge, so y = -350 arms cancel
                        // while y = -200 clears it again. Only the position at release therefore
                        // decides whether the recording is cancelled.
                        if (event.y < -300) {
                            audioRecorder.setCancelled(true)
                            voiceLayout.visibility = View.GONE
                            cancelLayout.visibility = View.VISIBLE
                            tvVoiceHint.text = getString(R.string.txt_voice_state_3)
                        } else {
                            audioRecorder.setCancelled(false)
                            voiceLayout.visibility = View.VISIBLE
                            cancelLayout.visibility = View.GONE
                            tvVoiceHint.text = getString(R.string.txt_voice_state_1)
                        }
                    }
                }

                // Consuming every event, DOWN included, keeps the MOVE and UP of the same gesture
                // coming to this button.
                return true
            }

        })

    }


    /**
     * 表情配面板的显示或者隐藏
     */
    fun toggleEmojiPanel() {
        // Flips emojiVisible and makes rvEmoji match it. Showing the panel first closes the voice
        // panel (or stops recording) and hides the keyboard.
        emojiVisible = !emojiVisible
        if (emojiVisible) {
            dismissVoiceOrRecord()
            InputUtils.hideKeyboard(this)
            rvEmoji.visibility = View.VISIBLE
        } else {
            rvEmoji.visibility = View.GONE
        }
    }


    /**
     * The finish icon and a back press with no panel open both end here. It sets result code 22
     * with the person's pid (null if none was loaded), then finishes.
     */
    private fun finishWithResult() {
        var intent = Intent()
        intent.putExtra("pid", person?.pid)
        setResult(22, intent)
        finish()

    }

    override fun onBackPressed() {
        // Back first closes an open voice or emoji panel; only a press with both closed leaves the
        // screen.
        if (hidePanels()) {
            return
        }
        finishWithResult()
    }

    /**
     * 隐藏语音和表情面板
     */
    private fun hidePanels(): Boolean {
        // With neither panel visible it changes nothing and returns false. Otherwise it hides both
        // and resets emojiVisible, so the next emoji toggle opens the panel.
        if (voiceLayout.visibility != View.VISIBLE && rvEmoji.visibility != View.VISIBLE) {
            return false
        }

        voiceLayout.visibility = View.GONE
        rvEmoji.visibility = View.GONE
        emojiVisible = false
        return true
    }

    override fun onItemClick(view: View, position: Int) {


        // Translate and edit both store the position as translatingIndex before starting, because
        // their results are written back at that index. The clicked view's tag must hold the
        // CustomMessage.
        when (view.id) {
            R.id.item_left_message_user_info -> {
                if (person != null) {
                    UserInfoDialog.newInstance(person!!).show(
                            fragmentManager, "chat_person_info_dialog")
                }

            }
            R.id.iv_left_translate -> {
                translatingIndex = position


                val customMessage = view.tag as CustomMessage
                customMessage.model?.let {
                    translateMessage(it.primaryText)
                }

            }

            R.id.iv_left_edit -> {
                translatingIndex = position
                val customMessage = view.tag as CustomMessage
                customMessage.model?.let {
                    openCorrection(it.primaryText)
                }
            }

        }
    }


    /**
     * Each call also marks the conversation read, so every load, send and receive that reaches
     * here clears unread state for this chat. The placeholder shows only when the messages list is
     * empty.
     */
    private fun updateNoMessageView() {
        IMHelper.getInstance().markRead(TIMConversationType.C2C, person?.identify)
        if (messages.size > 0) {
            llChatNoMessage.visibility = View.GONE
        } else {
            llChatNoMessage.visibility = View.VISIBLE
        }
    }



    /**
     * The launchers for this screen. All of them put the person under chat_object except the
     * notification launcher, which passes only an identify string and leaves initView to load the
     * person.
     */
    companion object ChatLauncher {


        /**
         * Request codes that onActivityResult uses to tell camera results from gallery results.
         */
        private val REQUEST_CAPTURE = 1
        private val REQUEST_PICK = 4


        fun startChat(activity: FragmentActivity?, person: PersonBean) {
            val intent = Intent(activity, ChatMessageActivity::class.java)
            // The Parcelable cast selects the Parcelable overload of putExtra. With a null
            // activity the Intent is still built, but the safe call skips the start.
            intent.putExtra("chat_object", person as Parcelable)
            activity?.startActivity(intent)
        }

        /**
         * 打开时显示引导提示
         */
        fun startChatFromApply(activity: FragmentActivity?, person: PersonBean) {
            val intent = Intent(activity, ChatMessageActivity::class.java)
            intent.putExtra("chat_object", person as Parcelable)
            intent.putExtra("start_from_apply_page", true)
            activity?.startActivity(intent)
        }

        /**
         * Does nothing for a null activity; the caller gets result code 22 and the pid from
         * finishWithResult.
         */
        fun startChatForResult(activity: Activity?, person: PersonBean, requestCode: Int) {
             if (activity != null) {
                 val intent = Intent(activity, ChatMessageActivity::class.java)
                 intent.putExtra("chat_object", person as Parcelable)
                 activity.startActivityForResult(intent, requestCode)
             }
        }

        /**
         * The only launcher that sets open_from_notification, which initView needs before it will
         * load the person by identify.
         */
        fun startChatFromNotification(activity: AppCompatActivity?, identify: String) {
            val intent = Intent(activity, ChatMessageActivity::class.java)
            intent.putExtra("open_from_notification", true)
            intent.putExtra("chat_identify", identify)

            activity?.startActivity(intent)
        }
    }


    override fun initListener() {
    }


    /**
     * Null until it is resolved from the intent, from PersonCache or by showPersonDetail. The
     * voice, image and text sends dereference it with !!, so they require it to be set.
     */
    private var person: PersonBean? = null

    /**
     * The last message sent or received. updateFriendState reads isRead() on it, and
     * onStatusUpdated redraws its row.
     */
    private var lastMessage: ChatMessage? = null

    /** The friend state that updateFriendState found, for revertFriendState. */
    private var friendStateBeforeRequest: Int? = null

    /**
     * Set only for notification launches; loadPerson looks the person up by it.
     */
    private var chatIdentify: String = ""


    private var startFromApplyPage = false



    /**
     * State 0 leads to a friend request and state 3 to a greeting; every other state does nothing.
     * Both paths call updateFriendState first, so the presenter callbacks can roll back to
     * friendStateBeforeRequest.
     */
    private fun dispatchFriendAction() {
        when (person?.friendState) {
            0 -> {
                sendAddFriend()
            }
            3 -> {
                sendGreeting()
            }
        }
    }


    /**
     * Steps friendState forward. From 0 it becomes 1 if lastMessage is read and 3 if not, and
     * stays 0 when there is no lastMessage. From 2 or 3 it becomes 1, and any other state is left
     * alone. The person is saved in every case, even when nothing changed.
     */
    private fun updateFriendState() {
        val friendState = person?.friendState
        // Overwritten on every call, including the calls from onNewMessage, so a revert restores
        // the state seen by the most recent call.
        friendStateBeforeRequest = friendState
        when (friendState) {
            0 -> {
                lastMessage?.run {
                    person?.friendState = if (isRead()) {
                        1
                    } else {
                        3
                    }
                }

            }
            2, 3 -> {
                person?.friendState = 1
            }
        }
        PersonCache.savePerson(person)
    }

    /**
     * Undoes updateFriendState when a friend request fails: the state it found is put back and
     * saved.
     */
    private fun revertFriendState() {
        // With no recorded state the person is left as it is but still saved.
        friendStateBeforeRequest?.let { person?.friendState = it }
        PersonCache.savePerson(person)
    }

    /**
     * A cache hit refreshes the screen at once. A miss asks the presenter, which answers through
     * showPersonDetail; with no presenter, nothing happens.
     */
    private fun loadPerson() {
        person = PersonCache.findByIdentify(chatIdentify)
        if (person == null) {
            presenter?.loadPersonDetail(this, chatIdentify)
        } else {
            refreshAll()
        }
    }

    override fun showPersonDetail(personBean: PersonBean) {
        // person must be set before refreshAll, since updateHeader and initData both read it. The
        // result is cached afterwards, so a later loadPerson for the same identify finds it in
        // PersonCache.
        this.person = personBean
        adapter.setChatPerson(personBean)
        refreshAll()
        PersonCache.savePerson(personBean)
    }

    /**
     * Redraws the header and then reloads history for the person now known.
     */
    private fun refreshAll() {
        updateHeader()
        initData()
    }





    /**
     * The state is stepped before the request is sent. The answer arrives in showError: the
     * success code sets state 2 and any other code calls revertFriendState.
     */
    private fun sendAddFriend() {
        if (person != null) {
            updateFriendState()
            val myId = UserPrefs.getUserId(this)
            presenter?.sendFriendRequest(this, person!!.pid, myId)
        }

    }


    /**
     * Steps the state, asks the presenter for the user status (answered by onStatusUpdated or
     * onStatusFailed), and separately adds the person as an IM friend with a fixed greeting.
     */
    private fun sendGreeting() {
        if (person != null) {
            updateFriendState()
            val myId = UserPrefs.getUserId(this)
            presenter?.loadUserStatus(this, myId, person!!.pid)
            IMHelper.getInstance().addFriend(person?.identify, "mark", "", "hello!")
        }
    }

    override fun showError(code: Int, ids: String) {
        // Despite its name, this receives the friend-request outcome. The success code marks the
        // person as state 2 and caches it; any other code rolls back the state.
        if (code == FriendRequestCodes.successCode()) {
            Logger.log("xxnjdlys", "addFriend $code")
            if (person != null) {
                person?.friendState = 2
                PersonCache.savePerson(person)
            }
        } else {
            Logger.log("xxnjdlys", "addFriend $code")
            revertFriendState()
        }
    }

    override fun onStatusFailed() {
        // 回滚人狀態
        revertFriendState()
    }



    override fun onStatusUpdated() {
        // 更新最后一条消息
        val message = lastMessage
        if (message != null) {
            // Redraws the row of lastMessage, found by findMessageIndex, and scrolls to the end.
            val index = adapter.findMessageIndex(message)
            if (index > 0) {
                adapter.notifyItemChanged(index)
                adapter.scrollToBottom()
            }
        }

    }

    /**
     * 删除会话的确认对话框
     */
    private fun showDeleteDialog() {
        // The right button deletes the whole conversation and reloads through initData; the left
        // button only closes the dialog.
        TwoButtonDialog.newInstance(getString(R.string.txt_delete_msg), getString(R.string.txt_delete_conversion_tips), getString(R.string.edit_cancel), getString(R.string.chat_delete_success))
                .setListener(object : TwoButtonDialog.ButtonListener {
                    override fun onRightClick() {
                        IMHelper.getInstance().deleteConversation(person?.identify)
                        initData()
                    }

                    override fun onLeftClick() {

                    }
                }).show(fragmentManager, "greet_tips_dialog")
    }


    /**
     * Empty input is rejected with a toast and false. Otherwise the text is wrapped as a
     * MessageCorrection with an empty reviseText, the same shape onActivityResult builds for
     * translated input.
     */
    override fun sendMessage(input: CharSequence): Boolean {
        dismissVoiceOrRecord()
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(this, R.string.place_input_right_txt, Toast.LENGTH_SHORT).show()
            return false
        }

        val model = MessageCorrection()
        model.primaryText = input.toString()
        model.reviseText = ""
        return sendTextMessage(model)
    }

    /**
     * Returns true as soon as the send starts, before IMHelper reports back. The message is
     * appended, lastMessage set and dispatchFriendAction run only in onSuccess.
     */
    private fun sendTextMessage(correct: MessageCorrection): Boolean {

        UserPrefs.increaseSendMsgNum(this)

        IMHelper.getInstance().sendChatMessage(person?.identify, correct, object : AbstractMessage.MessageCallback {
            override fun onSuccess(message: ChatMessage?) {
                // The guide flag is stored only after a successful send from an apply-page launch,
                // so the tip keeps showing on later launches until one message goes through.
                if (startFromApplyPage) {
                    PrefsUtil.putValue(this@ChatMessageActivity, "CHAT_GUIDE_TIPS_SHOWED", true)

                    tvGuideTips.visibility = View.GONE
                    Logger.log("dismiss pop guide tips")
                }
                // A null success message changes nothing on screen.
                if (message != null) {
                    lastMessage = message
                    dispatchFriendAction()
                    adapter.appendMessage(message)
                    updateNoMessageView()
                }
            }

            override fun onError(code: Int, msg: String?) {
                Logger.log("xxnjdlys", "$code : $msg")
                handleImError(code, msg)
            }
        })


        // The heartbeat is sent right after the send starts, whether or not the send succeeds.
        HeartbeatManager.sendHeartbeat(this, person!!)
        return true
    }

    /**
     * 发送图片消息
     */
    private fun sendImageMessage(imagePath: String) {
        // Follows sendVoiceMessage without the length check: the adapter sends, lastMessage
        // becomes a new ImageMessage for the same path, then the friend action and the heartbeat
        // follow.
        UserPrefs.increaseSendMsgNum(this)

        Logger.debug("chatdebug", "send image message : $imagePath")
        adapter.sendImage(person!!, imagePath)
        lastMessage = ImageMessage(imagePath)
        updateNoMessageView()

        dispatchFriendAction()

        HeartbeatManager.sendHeartbeat(this, person!!)
    }

    /**
     * 点击翻译
     */
    private fun translateMessage(content: String) {


        // With quota left the presenter translates into Constants.DEFAULT_LANGUAGE and answers
        // through showTranslation or showFormatError. Without it the user is routed to the payment
        // page, and the row at translatingIndex is redrawn when that index is inside the list.
        if (UserPrefs.canTranslate(this@ChatMessageActivity)) {
            presenter?.translateText(this, content, Constants.DEFAULT_LANGUAGE)

        } else {
            Toast.makeText(this@ChatMessageActivity, getString(R.string.please_pruchase_premium), Toast.LENGTH_SHORT).show()
            RouterHelper.navigate(this@ChatMessageActivity, "/ver/pay")
            StatEx.report("TRANSLATEED_MAX_TIMES_NEED_PAY")
            if (messages.size > translatingIndex) {
                adapter.notifyItemChanged(translatingIndex)
            }
        }
    }

    override fun showFormatError(code: Int, errorMsg: String) {
        // Puts the message being translated back to STATE_IDLE and redraws its row.
        val model = (messages[translatingIndex]as CustomMessage).model
        if (model != null && messages.size > translatingIndex) {
            model.optionState = MessageCorrection.STATE_IDLE
            adapter.notifyItemChanged(translatingIndex)
        }

    }

    override fun showTranslation(result: TranslationTextBean) {
        StatEx.report("chat_send_message_translate_num")

        // The use is counted before the result is checked, so an empty translation still counts.
        UserPrefs.recordTranslateUse(this)


        val translated = result.text
        // A non-empty result is stored only while translatingIndex is still inside the list. It
        // becomes reviseText, the model is marked translated and STATE_DONE, and its JSON is saved
        // in prefs under the message's msgUniqueId.
        if (!TextUtils.isEmpty(translated) && messages.size > translatingIndex) {
            val customMessage = messages[translatingIndex] as CustomMessage
            val correct  = customMessage.model
            if (correct != null) {
                correct.reviseText = translated
                correct.isTranslate = true
                correct.optionState = MessageCorrection.STATE_DONE
                PrefsUtil.putValue(this, customMessage.message.msgUniqueId.toString(), correct.toJsonString())
                adapter.notifyItemChanged(translatingIndex)
            }
        }
    }

    override fun translateText(input: CharSequence) {
        // The request code and the type extra both come from getDefaultTranslateType, and the
        // first branch of onActivityResult matches on that request code.
        val intent = Intent(this, TranslateActivity::class.java)
        intent.putExtra(TranslateActivity.getTranslateInputKey(), input.toString())

        intent.putExtra(TranslateActivity.getTranslateTypeKey(), TranslateActivity.getDefaultTranslateType())

        startActivityForResult(intent, TranslateActivity.getDefaultTranslateType())
    }

    private fun openCorrection(text: String) {
        // The edited text comes back with CorrectionActivity.RESULT_CODE and is applied to
        // messages[translatingIndex].
        val correctIntent = Intent(this, CorrectionActivity::class.java)
        correctIntent.putExtra(CorrectionActivity.EXTRA_KEY, text)
        startActivityForResult(correctIntent, CorrectionActivity.REQUEST_CODE)
    }


    /**
     * 当新消息到来时，通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: ChatMessageList) {
        // Delivered on the main thread, and only while registered between onResume and onPause;
        // each message is handled in list order.
        val chatMessages = messageEvent.messages
        if (chatMessages != null) {
            for (i in chatMessages.indices) {
                val message = chatMessages[i]
                onNewMessage(message)
            }
        }
    }

    private fun onNewMessage(chatMessage: ChatMessage?) {
        // Null messages are dropped. For an AbstractMessage, when this chat has an identify, a
        // different sender name returns early; with no identify known yet, every sender passes.
        // Other message types skip this check.
        if (chatMessage == null) return

        if (chatMessage is AbstractMessage) {
            val senderIdentify = chatMessage.getSenderName()
            val looked = senderIdentify ?: ""
            val identify = person?.identify ?: ""
            //聊天对象不相同的情况
            if (!identify.isEmpty()) {
                if (identify != looked) {
                    return
                }
            }
            // friendState is synced from PersonCache before updateFriendState steps it, so a
            // change saved elsewhere is taken into account.
            val updatedPerson = PersonCache.findByIdentify(identify)
            if (updatedPerson != null) {
                person?.friendState = updatedPerson.friendState
            }
        }

        this.lastMessage = chatMessage

        // A UserActionMessage updates lastMessage but does not step the friend state.
        if (chatMessage !is UserActionMessage) {
            updateFriendState()
        }
        if (chatMessage is ImageMessage) {
            // An image is appended once the download reports a result, even onResult(false); a
            // download onError leaves it out of the list.
            chatMessage.download(this, object : AbstractMessage.FileCallback {
                override fun onResult(success: Boolean) {
                    adapter.appendMessage(chatMessage)
                    updateNoMessageView()
                }

                override fun onError(code: Int, errorMsg: String?) {

                }

            })
        } else if (chatMessage is CustomMessage) {
            val chatModel = chatMessage.model
            if (chatModel != null) {
                //如果是，翻译事件埋点
                if (chatModel.isTranslate) {
                    StatEx.report("chat_receive_message_translate_num")
                }

                if (chatModel.isCorrection) {
                    StatEx.report("chat_receive_message_edit_num")
                }
            }


            adapter.appendMessage(chatMessage)
            updateNoMessageView()
        } else if (chatMessage is VoiceMessage) {
            adapter.appendMessage(chatMessage)
            updateNoMessageView()
        }

    }

    /**
     * 获取返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The branches are tried in order: the translate request code together with the translate
        // OK code always takes the first branch, and the branches after RESULT_OK match on the
        // result code alone.
        super.onActivityResult(requestCode, resultCode, data)

        // This is the translate page opened from the input bar: the returned text is sent as a new
        // message and the input cleared.
        if (requestCode == TranslateActivity.getDefaultTranslateType()
                && resultCode == TranslateActivity.getResultOk()) {
            StatEx.report("chat_send_message_translate_num")


            val reviseResult = data?.getStringExtra("revise_result")
            val model = MessageCorrection()
            model.primaryText = reviseResult ?: ""
            model.reviseText = ""
            messageInputLayout.clearInput()
            sendTextMessage(model)
        } else if (resultCode == Activity.RESULT_OK) {
            // Camera and gallery results share RESULT_OK. Capture compresses the file written to
            // photoFile; a pick compresses the path resolved from the returned URI.
            if (requestCode == REQUEST_CAPTURE) {
                if (photoFile != null) {
                    StatEx.report("chat_send_photo_num")

                    val imagePath = ImageUtils.compressImage(photoFile!!.absolutePath)
                    sendImageMessage(imagePath)
                }
            } else if (requestCode == REQUEST_PICK) {
                StatEx.report("chat_send_camera_num")

                // Gallery results need data with a URI; one that resolves to no file path is
                // reported and not sent.
                val path = LabelBackgrounds.getPath(this, data!!.data!!)
                if (path == null) {
                    Toast.makeText(this, getString(R.string.not_find_photo), Toast.LENGTH_SHORT).show()
                    return
                }
                val imagePath = ImageUtils.compressImage(path)

                sendImageMessage(imagePath)
            }

        } else if (resultCode == TranslateActivity.getResultOk()) {
            StatEx.report("chat_send_message_translate_num")

            val resultSetting = data?.getStringExtra("revise_result")
            if (!TextUtils.isEmpty(resultSetting) && messages.size > translatingIndex) {
                val chatModel = (messages[translatingIndex] as CustomMessage).model
                if (chatModel != null) {
                    chatModel.reviseText = resultSetting!!
                    chatModel.isTranslate = true
                   adapter.notifyItemChanged(translatingIndex)
                }
            }
        } else if (resultCode == CorrectionActivity.RESULT_CODE) {
            val reviseResult = data?.getStringExtra("revise_result")
            if (!TextUtils.isEmpty(reviseResult) && messages.size > translatingIndex) {
                val chatModel = (messages[translatingIndex] as CustomMessage).model
                if (chatModel != null) {
                    chatModel.reviseText = reviseResult!!
                    chatModel.isCorrection = true
                    sendTextMessage(chatModel)
                }
            }
        }
    }


    /**
     * 申请sdcard的访问权限
     */
    private fun requestStoragePermission() {
        // The voice panel is closed first; the picker opens only after WRITE_EXTERNAL_STORAGE is
        // granted.
        dismissVoiceOrRecord()

        val title = getString(R.string.toast_request_sdcard)
        val cardTitle = getString(R.string.permission_sdcard_require_title)
        val cardSubTitle = getString(R.string.permission_sdcard_require_describe)
        val listener = object : PermissionHelper.PermissionListener {
            override fun onAllGranted() {
                startImagePick()
            }

            override fun onPermissionRefused(permissionName: String) {

            }


            override fun onPermissionDenied(permissionName: String) {

            }
        }
        val permissionRequest = PermissionHelper.P(title, cardTitle, cardSubTitle, listener)
        permissionWrapper.requestPermissions(permissionRequest, "android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * 申请相机访问权限
     */
    private fun requestCameraPermission() {
        // The camera needs both storage and camera permission granted before launchCamera runs.
        dismissVoiceOrRecord()

        val title = getString(R.string.toast_request_camera)
        val cardTitle = getString(R.string.permission_require_camera)
        val cardSubTitle = getString(R.string.permission_camera_require_describe)
        val listener = object : PermissionHelper.PermissionListener {
            override fun onAllGranted() {
                launchCamera()
            }

            override fun onPermissionRefused(permissionName: String) {
            }

            override fun onPermissionDenied(permissionName: String) {
            }
        }
        val permissionRequest = PermissionHelper.P(title, cardTitle, cardSubTitle, listener)
        permissionWrapper.requestPermissions(permissionRequest, "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA")
    }

    /**
     * 打开图片系统
     */
    private fun startImagePick() {
        intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        this.startActivityForResult(intent, REQUEST_PICK)
    }
    /**
     * 开启摄像头
     */
    private fun launchCamera() {
        // A timestamped name in the external cache gives each capture its own file. An existing
        // file is deleted and recreated empty, and IO errors are ignored.
        photoFile = File(externalCacheDir, "icon_image" + System.currentTimeMillis() + ".jpg")
        try {
            if (photoFile!!.exists()) {
                photoFile!!.delete()
            }
            photoFile!!.createNewFile()
        } catch (ignored: IOException) {
        }

        // From API 24 a file URI cannot be handed to another app, so a FileProvider content URI
        // with authority packageName + ".fileProvider" is used; older versions pass the file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this, packageName + ".fileProvider", photoFile!!)
        } else {
            photoUri = Uri.fromFile(photoFile)
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }




    override fun onResume() {
        super.onResume()
        adapter.resume()
        // EventBus registration is tied to the visible period, so incoming messages are handled
        // only while this screen is in front; onPause unregisters.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        adapter.pause()
        // Leaving the screen stops playback and hides the keyboard along with the EventBus
        // unregister.
        MediaUtil.getInstance().stop()
        handler?.removeCallbacks(null)
        EventBus.getDefault().unregister(this)
        InputUtils.hideKeyboard(this)
    }

    private fun handleImError(code: Int, msg: String?) {
        // Two specific codes call IMHelper.loginIfNeeded instead of showing a toast; any other
        // code is shown to the user together with its message.
        when (code) {
            6013 -> {
                IMHelper.getInstance().loginIfNeeded(this)
            }
            6014 -> {
                IMHelper.getInstance().loginIfNeeded(this)
            }
            else -> {
                Toast.makeText(this, "$code $msg", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
