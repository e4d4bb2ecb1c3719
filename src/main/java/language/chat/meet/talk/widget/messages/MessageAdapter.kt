/*
 * Feeds a RecyclerView chat list from one shared ArrayList of ChatMessage. Each message's
 * getMessageType picks a left or right image, text or voice layout, and bindView fills that row.
 * Image and voice sends go through IMHelper, and their callbacks refresh the row only while resume
 * has set isActive; pause clears it and also stops audio. Text rows keep translation state and an
 * accept marker in PrefsUtil, both keyed by the SDK message's unique id. Callers set the layout
 * manager for scrolling and must call setChatPerson before any retry tap, because chatPerson is
 * lateinit.
 */
package language.chat.meet.talk.widget.messages

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import jp.wasabeef.glide.transformations.CropCircleTransformation
import com.obdario.common.im.IMHelper
import com.obdario.common.im.message.AbstractMessage
import com.obdario.common.im.message.CustomMessage
import com.obdario.common.im.message.ImageMessage
import com.obdario.common.im.message.VoiceMessage
import com.obdario.common.heartbeat.FileUtil
import com.obdario.common.heartbeat.MediaUtil
import com.obdario.common.ui.DateUtils
import com.obdario.common.ui.DisplayUtil
import com.obdario.common.ui.Logger
import com.obdario.common.ui.PrefsUtil
import com.obdario.common.ui.StorageUtil
import com.obdario.common.userprefs.PersonCache
import com.obdario.common.model.ChatMessage
import com.obdario.common.model.Label
import com.obdario.common.model.LanguageBean
import com.obdario.common.model.MessageCorrection
import com.obdario.common.model.PersonBean
import com.tencent.TIMImageElem
import com.tencent.TIMImageType
import com.tencent.TIMMessageStatus
import com.tencent.TIMSoundElem

import java.io.File
import java.io.FileInputStream
import java.net.URL

import language.chat.meet.talk.R
import language.chat.meet.talk.context.MessageTextUtil
import language.chat.meet.talk.context.StrikethroughFormatter
import language.chat.meet.talk.ui.chat.activity.BigImageActivity
import language.chat.meet.talk.ui.login.activity.WebViewActivity
import language.chat.meet.talk.widget.holder.ItemHolder
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagAdapter
import language.chat.meet.talk.widget.flowlayout.TagFlowLayout

import org.json.JSONArray
import org.json.JSONObject

/**
 * Taps that need screen-level work go to OnItemClickListener with the holder's adapter position:
 * the edit icon, the translate icon and the user card. Copy, open, delete and share are handled
 * here from a long-press menu. Paging requests from the scroll listener are passed on to
 * OnRangeChangeListener.
 */
class MessageAdapter(private val context: Context, messageList: ArrayList<ChatMessage>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), LoadMoreScrollListener.OnLoadMoreListener {

    // 列表展示相关 ItemViewType
    private val ITEM_IMAGE_LEFT = 3
    /**
     * Like ITEM_IMAGE_LEFT above, each of these view types is compared with the value a message
     * returns from getMessageType, so every message type has to equal one of them to get a bound
     * row.
     */
    private val ITEM_IMAGE_RIGHT = 4
    private val ITEM_TEXT_LEFT = 5
    private val ITEM_TEXT_RIGHT = 6
    private val ITEM_VOICE_LEFT = 9
    private val ITEM_VOICE_RIGHT = 10

    /**
     * Length in milliseconds of one cycle of the voice icon animation in playVoice, which steps
     * the image level from 1 to 4 and then restarts.
     */
    private val PROGRESS_INTERVAL = 1000L
    /**
     * Voice bubble widths in dp: getVoiceWidth starts every bubble at MIN_VOICE_WIDTH and never
     * lets it pass MAX_VOICE_WIDTH.
     */
    private val MIN_VOICE_WIDTH = 20f
    private val MAX_VOICE_WIDTH = 40f
    /**
     * Image limits in dp; computeImageSize and loadImageThumb convert them to pixels and fit each
     * picture's longer side to the matching limit.
     */
    private val MAX_IMAGE_HEIGHT = 220
    private val MAX_IMAGE_WIDTH = 125

    /**
     * Holds the very list object passed to the constructor, not a copy, so the caller and this
     * adapter see the same additions and removals. Every position used below indexes this list.
     */
    private var messages: ArrayList<ChatMessage>
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * lateinit, so reading it before setChatPerson throws; both retry handlers, for failed images
     * and failed voice clips, read it.
     */
    private lateinit var chatPerson: PersonBean

    /**
     * Used only for scrolling; while it is null, the insert methods still add and notify rows but
     * the view does not move.
     */
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var rangeListener: OnRangeChangeListener? = null
    private var itemClickListener: OnItemClickListener? = null

    /**
     * Message id of the clip that playVoice last started; tapping that same clip again while audio
     * is playing stops it instead of restarting it.
     */
    private var playingMsgId: String = ""
    /**
     * Starts false, so send callbacks and voice taps do nothing until resume is called; pause sets
     * it back to false.
     */
    private var isActive = false

    init {
        messages = messageList
    }

    /**
     * Redraws the whole list with notifyDataSetChanged rather than a ranged notify, so a batch of
     * any size works, including an empty one.
     */
    fun addMessages(messageList: ArrayList<ChatMessage>) {
        messages.addAll(messageList)
        notifyDataSetChanged()
    }

    /**
     * Replaces the contents in place: clearing and refilling keeps the same list object that the
     * caller also holds.
     */
    fun setMessages(messageList: ArrayList<ChatMessage>) {
        messages.clear()
        addMessages(messageList)
    }

    /**
     * Inserts at the top, as when older history arrives. The view jumps to the new first row only
     * when ready is true and a layout manager has been set.
     */
    fun prependMessage(message: ChatMessage, ready: Boolean) {
        messages.add(0, message)
        // One message, one row, whatever its day.
        notifyItemRangeInserted(0, 1)
        if (layoutManager != null && ready) {
            layoutManager!!.scrollToPosition(0)
        }
    }

    /**
     * Adds at the end and scrolls to the last row the layout manager reports, which after the
     * notify includes this one.
     */
    fun appendMessage(message: ChatMessage) {
        messages.add(message)
        notifyItemRangeInserted(messages.size - 1, 1)

        if (layoutManager != null) {
            layoutManager!!.scrollToPosition(layoutManager!!.itemCount - 1)
        }
    }

    /**
     * 查找消息所在位置
     */
    fun findMessageIndex(msg: ChatMessage): Int {
        if (msg is AbstractMessage) {
            val srcMessage = (msg as AbstractMessage).getMessage()
            val uniqueId = srcMessage.getMsgUniqueId()
            if (uniqueId.toString().isNotEmpty()) {
                val count = itemCount
                for (i in 0 until count) {
                    val chatMessage = messages[i]
                    if (chatMessage is AbstractMessage) {
                        val message = (chatMessage as AbstractMessage).getMessage()
                        if (uniqueId == message.getMsgUniqueId()) {
                            PrefsUtil.putString(context, uniqueId.toString(), uniqueId.toString())
                            return i
                        }
                    }
                }
            }
        }
        return -1
    }

    /**
     * Shows the picture at once as a local row in load state 11, then uploads it. On success, the
     * local entry is replaced by the message the SDK returns, set to state 10. The sent file is
     * then copied to FileUtil's path named by the uploaded original image's uuid plus .jpg. On
     * error, the local entry goes to state 13, which the right image row shows as a tappable error
     * icon.
     */
    fun sendImage(chatPerson: PersonBean, imgPath: String) {
        val message = ImageMessage(imgPath)
        // State 11 makes the right image row show its spinner and pre-size the image view until a
        // callback changes the state.
        message.loadState = 11
        // The local file is what a tap opens in BigImageActivity and what a retry sends again.
        message.file = File(imgPath)
        appendMessage(message)
        // The row is looked up when the answer comes, since rows may have been inserted or removed
        // meanwhile; a row already deleted is left alone.
        IMHelper.getInstance().sendImage(chatPerson.identify, imgPath, object : AbstractMessage.MessageCallback {
            override fun onSuccess(msg: ChatMessage?) {
                // Callbacks that arrive while isActive is false are dropped without touching the
                // list.
                if (!isActive) return
                val position = messages.indexOf(message)
                if (position < 0) return
                if (msg != null && msg is ImageMessage) {
                    val imageMessage: ImageMessage = msg
                    imageMessage.loadState = 10
                    messages.set(position, imageMessage)

                    // Only the first element is read, cast to TIMImageElem, and only the first
                    // entry of type Original is copied before the loop breaks.
                    val element = imageMessage.getMessage().getElement(0) as TIMImageElem
                    val sizeList = element.getImageList()
                    for (image in sizeList) {
                        if (image.getType() == TIMImageType.Original) {
                            val cacheId = image.getUuid() + ".jpg"
                            val cachePath = FileUtil.getFilePath(context, cacheId)
                            FileUtil.copyFile(imgPath, cachePath)
                            break
                        }
                    }
                    notifyItemChanged(position)
                }
            }

            override fun onError(code: Int, desc: String) {
                if (!isActive) return
                message.loadState = 13
                notifyItemChanged(messages.indexOf(message))
            }
        })
    }

    /**
     * IMHelper builds and sends the voice message before it is appended, so position, taken as the
     * current size, is the index the message then lands at. Both callbacks redraw that index so
     * bindView reads the message's send state again.
     */
    fun sendVoice(chatPerson: PersonBean, time: Long, path: String) {
        val position = messages.size
        val message = IMHelper.getInstance().sendMediaMessage(chatPerson.identify, time, path, object : AbstractMessage.MessageCallback {
            override fun onSuccess(msg: ChatMessage?) {
                if (!isActive) return
                notifyItemChanged(position)
            }

            override fun onError(code: Int, desc: String) {
                if (!isActive) return
                notifyItemChanged(position)
            }
        })
        appendMessage(message)
    }

    /**
     * Does nothing before setLayoutManager has been called.
     */
    fun scrollToBottom() {
        layoutManager?.scrollToPosition(layoutManager!!.itemCount - 1)
    }

    /**
     * Returns false when position is past the end of the list; otherwise it compares the stored
     * message's day with date through DateUtils.isSameDay.
     */
    private fun isSameTimeGroup(position: Int, date: Long): Boolean {
        if (messages.size <= position) {
            return false
        }
        val preDate = messages[position]
        if (preDate is ChatMessage) {
            val preTime = preDate.getTimestamp()
            return DateUtils.isSameDay(date, preTime)
        }
        return false
    }

    fun setLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        this.layoutManager = layoutManager
    }

    /**
     * Passes the range reported by the scroll listener to rangeListener, and drops it while none
     * is set.
     */
    override fun onLoadMore(first: Int, second: Int) {
        if (rangeListener != null) {
            rangeListener!!.onRangeChanged(first, second)
        }
    }

    fun setItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    fun setChatPerson(chatPerson: PersonBean) {
        this.chatPerson = chatPerson
    }

    /**
     * Casts every holder to ItemHolder, which holds because createMessageHolder only builds
     * ItemHolders.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindView(holder as ItemHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createMessageHolder(parent, viewType)
    }

    /**
     * Dispatches on the view type, then checks the message's class inside each branch before
     * binding. Holders are reused across positions, so visibilities and click listeners are set
     * again on every bind. Each listener captures this bind's message and holder. Left-side rows
     * show the sender's card from bindUserCard only at position 0.
     */
    fun bindView(holder: ItemHolder, position: Int) {
        val type = getItemViewType(position)
        val message = messages[position]
        when (type) {
            ITEM_IMAGE_LEFT -> {
                if (message is ImageMessage) {
                    val dateView = holder.findView<TextView>(R.id.item_left_date)
                    // A timestamp of 0 keeps the date's space with INVISIBLE rather than
                    // collapsing the layout.
                    dateView.visibility = if (message.getTimestamp() != 0L) View.VISIBLE else View.INVISIBLE
                    holder.setText(R.id.item_left_date, DateUtils.formatTimestamp(context, message.getTimestamp()))
                    val image = holder.findView<ImageView>(R.id.item_left_image)
                    val userInfo = holder.findView<View>(R.id.item_left_message_user_info)
                    val tvNoFriendTip = holder.findView<TextView>(R.id.tvNotFriendTip)
                    // Only the top row carries the sender's card; every other left row hides both
                    // the card and the not-friend tip.
                    if (position == 0) {
                        bindUserCard(userInfo, holder, message.senderName)
                    } else {
                        userInfo.visibility = View.GONE
                        tvNoFriendTip.visibility = View.GONE
                    }

                    val path = message.getLocalPath(context)
                    // A path that is set but whose file is not on disk yet means the picture still
                    // has to be fetched. The row is put in state 11 and the image view is sized
                    // ahead from computeImageSize, so the placeholder already has the picture's
                    // shape. A null size leaves the view's previous size.
                    if (!TextUtils.isEmpty(path) && !File(path).exists()) {
                        message.loadState = 11
                        val bounds = computeImageSize(message)
                        if (bounds != null) {
                            val params = image.layoutParams
                            params.width = bounds.width
                            params.height = bounds.height
                            image.layoutParams = params
                        }
                        holder.setVisible(R.id.item_left_image_loading, true)
                    } else {
                        holder.setVisible(R.id.item_left_image_loading, false)
                    }
                    // The context is cast to Activity, so the adapter has to be built with an
                    // Activity context. While the message has no file, the tap does nothing.
                    image.setOnClickListener { v ->
                        val activity = context as Activity
                        if (message.file != null) {
                            val filePath = message.file.absolutePath
                            BigImageActivity.start(activity, filePath)
                        }
                    }
                    // Runs on every bind, so scrolling back to a row fetches or reuses the file
                    // and sizes the view again.
                    loadImageThumb(message, image, position)
                }
            }
            ITEM_IMAGE_RIGHT -> {
                if (message is ImageMessage) {
                    val dateView = holder.findView<TextView>(R.id.item_right_date)
                    dateView.visibility = if (message.getTimestamp() != 0L) View.VISIBLE else View.INVISIBLE
                    holder.setText(R.id.item_right_date, DateUtils.formatTimestamp(context, message.getTimestamp()))
                    // Both markers are cleared first; only the current load state turns one of
                    // them back on.
                    holder.setVisible(R.id.item_right_image_error, false)
                    holder.setVisible(R.id.item_right_image_loading, false)

                    val path = message.getLocalPath(context)
                    if (!TextUtils.isEmpty(path) && !File(path).exists()) {
                        // A path whose file is missing forces state 11 here as well, whatever a
                        // send callback set, so the spinner shows until the file exists.
                        message.loadState = 11
                    }

                    val image = holder.findView<ImageView>(R.id.item_right_image)
                    // State 11 shows the spinner and sizes the view ahead; 13 shows the error icon
                    // with a resend tap. Any other state, such as the 10 set after a successful
                    // send, shows neither marker.
                    when (message.loadState) {
                        11 -> {
                            holder.setVisible(R.id.item_right_image_loading, true)
                            val size = computeImageSize(message)
                            if (size != null) {
                                val params = image.layoutParams
                                params.width = size.width
                                params.height = size.height
                                image.layoutParams = params
                            }
                        }
                        13 -> {
                            holder.setVisible(R.id.item_right_image_error, true)
                            // A retry removes this row and hands the same file to sendImage, which
                            // appends it as a new row at the bottom rather than back in its old
                            // place.
                            holder.setOnClickListener(R.id.item_right_image_error, object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    val pos = messages.indexOf(message)
                                    if (pos >= 0) {
                                        messages.removeAt(pos)
                                    }
                                    notifyItemRemoved(pos)
                                    if (message is ImageMessage) {
                                        val userProfile = chatPerson
                                        if (message.file != null) {
                                            val path = message.file.absolutePath
                                            sendImage(userProfile, path)
                                        }
                                    }
                                }
                            })
                        }
                    }

                    image.setOnClickListener { v ->
                        val activity = context as Activity
                        if (message.file != null) {
                            val filePath = message.file.absolutePath
                            BigImageActivity.start(activity, filePath)
                        }
                    }
                    loadImageThumb(message, image, position)
                }
            }
            ITEM_TEXT_LEFT -> {
                if (message is CustomMessage) {
                    val iv_left_edit = holder.findView<ImageView>(R.id.iv_left_edit)
                    // The message rides in the icon's tag so the listener can tell which message
                    // was tapped. The position is read at tap time, not at bind time.
                    iv_left_edit.setOnClickListener { v ->
                        iv_left_edit.tag = message
                        if (itemClickListener != null) {
                            itemClickListener!!.onItemClick(iv_left_edit, holder.getAdapterPosition())
                        }
                    }
                    val customMessage = message as CustomMessage
                    val msgEdit = customMessage.model
                    if (msgEdit != null) {
                        holder.setText(R.id.item_left_date, DateUtils.formatTimestamp(context, customMessage.getTimestamp()))
                        val dateView = holder.findView<TextView>(R.id.item_left_date)
                        dateView.visibility = if (customMessage.getTimestamp() == 0L) View.INVISIBLE else View.VISIBLE
                        val ll_left_message_revise = holder.findView<LinearLayout>(R.id.ll_left_message_revise)
                        val tv_left_message_revise = holder.findView<TextView>(R.id.item_left_message_revise)
                        val translateLoading = holder.findView<ProgressBar>(R.id.translateLoading)
                        val iv_left_translate = holder.findView<ImageView>(R.id.iv_left_translate)
                        // 检查译文本地存储
                        val msg = customMessage.getMessage()
                        // The value stored under the message's unique id, if any, is a
                        // MessageCorrection JSON written by the translate taps below. It restores
                        // the revised text and the panel state across binds and restarts.
                        val translate = PrefsUtil.getStringDefault(context, msg.getMsgUniqueId().toString())
                        if (!TextUtils.isEmpty(translate)) {
                            // Text that does not parse as JSON is caught and skipped, such as the
                            // plain id that findMessageIndex stores under the same key; the
                            // message's current optionState is then shown.
                            try {
                                val messageCorrection = MessageCorrection(JSONObject(translate))
                                msgEdit.reviseText = messageCorrection.reviseText
                                msgEdit.isTranslate = true
                                msgEdit.optionState = messageCorrection.optionState
                            } catch (e: Exception) {

                            }
                            // The restored optionState decides the row's look before any tap.
                            updateTranslateState(iv_left_translate, ll_left_message_revise, translateLoading, tv_left_message_revise, msgEdit.optionState)
                            // With a stored record, a tap moves IDLE to PENDING, saves it and asks
                            // the listener to translate. DONE and FAILED flip into each other and
                            // are saved; in updateTranslateState this toggles the revise panel
                            // between shown and hidden. A tap in PENDING does nothing.
                            iv_left_translate.setOnClickListener { v ->
                                iv_left_translate.tag = message
                                if (msgEdit.optionState == MessageCorrection.STATE_IDLE) {
                                    msgEdit.optionState = (MessageCorrection.STATE_PENDING)
                                    // Saving PENDING before the request means a rebind while it
                                    // runs shows the spinner again rather than the idle icon.
                                    PrefsUtil.putNonEmptyString(context, msg.getMsgUniqueId().toString(), msgEdit.toJsonString())
                                    updateTranslateState(iv_left_translate, ll_left_message_revise, translateLoading, tv_left_message_revise, msgEdit.optionState)
                                    if (itemClickListener != null) {
                                        itemClickListener!!.onItemClick(iv_left_translate, holder.getAdapterPosition())
                                    }
                                } else if (msgEdit.optionState == MessageCorrection.STATE_FAILED) {
                                    msgEdit.optionState = ((MessageCorrection.STATE_DONE))
                                    PrefsUtil.putNonEmptyString(context, msg.getMsgUniqueId().toString(), msgEdit.toJsonString())
                                    updateTranslateState(iv_left_translate, ll_left_message_revise, translateLoading, tv_left_message_revise, msgEdit.optionState)
                                } else if (msgEdit.optionState == MessageCorrection.STATE_DONE) {
                                    msgEdit.optionState = (MessageCorrection.STATE_FAILED)
                                    PrefsUtil.putNonEmptyString(context, msg.getMsgUniqueId().toString(), msgEdit.toJsonString())
                                    updateTranslateState(iv_left_translate, ll_left_message_revise, translateLoading, tv_left_message_revise, msgEdit.optionState)
                                }
                            }
                        } else {
                            // With nothing stored, the row starts at IDLE. A tap moves to PENDING
                            // without saving, so a rebind before any record is stored shows IDLE
                            // again.
                            updateTranslateState(iv_left_translate, ll_left_message_revise, translateLoading, tv_left_message_revise, MessageCorrection.STATE_IDLE)
                            iv_left_translate.setOnClickListener { v ->
                                iv_left_translate.tag = message
                                msgEdit.optionState = (MessageCorrection.STATE_PENDING)
                                updateTranslateState(iv_left_translate, ll_left_message_revise, translateLoading, tv_left_message_revise, msgEdit.optionState)
                                if (itemClickListener != null) {
                                    itemClickListener!!.onItemClick(iv_left_translate, holder.getAdapterPosition())
                                }
                            }
                        }

                        val userInfo = holder.findView<View>(R.id.item_left_message_user_info)
                        val tvNoFriendTip = holder.findView<TextView>(R.id.tvNotFriendTip)
                        if (position == 0) {
                            bindUserCard(userInfo, holder, message.senderName)
                        } else {
                            userInfo.visibility = View.GONE
                            tvNoFriendTip.visibility = View.GONE
                        }
                        val item_left_message = holder.findView<TextView>(R.id.item_left_message)
                        // Long-press opens the copy, open, delete and share menu for this row,
                        // using the adapter position read at press time.
                        item_left_message.setOnLongClickListener { v ->
                            showPopupMenu(context, v as TextView, holder.getAdapterPosition())
                            true
                        }
                        // For corrections, MessageTextUtil builds the display texts: the original
                        // gets strikethrough formatting and the revision is parsed as HTML.
                        // Otherwise both texts are shown as stored.
                        if (msgEdit.isCorrection) {
                            val bean = MessageTextUtil.buildMessage(context, msgEdit)
                            StrikethroughFormatter.applyStrikethrough(item_left_message, bean.primaryText)
                            tv_left_message_revise.text = Html.fromHtml(bean.reviseText)
                        } else {
                            item_left_message.text = msgEdit.primaryText
                            tv_left_message_revise.text = msgEdit.reviseText
                        }
                    }
                }
            }
            ITEM_TEXT_RIGHT -> {
                if (message is CustomMessage) {
                    val customMessage = message as CustomMessage
                    val msgEdit = customMessage.model
                    if (msgEdit != null) {
                        val msg = customMessage.getMessage()
                        val uniqueId = msg.getMsgUniqueId()
                        // A non-empty value under the message's unique id shows the accept tip;
                        // findMessageIndex writes such a value when it finds this message.
                        val acceptTips = PrefsUtil.getString(context, uniqueId.toString())
                        val tvAcceptTips = holder.findView<TextView>(R.id.tvAcceptTips)
                        if (!TextUtils.isEmpty(acceptTips)) {
                            tvAcceptTips.visibility = View.VISIBLE
                        } else {
                            tvAcceptTips.visibility = View.GONE
                        }
                        holder.setText(R.id.item_right_date, DateUtils.formatTimestamp(context, customMessage.getTimestamp()))
                        val dateView = holder.findView<TextView>(R.id.item_right_date)
                        dateView.visibility = if (message.getTimestamp() != 0L) View.VISIBLE else View.INVISIBLE

                        val reviseText = msgEdit.reviseText
                        val ll_right_message_revise = holder.findView<LinearLayout>(R.id.ll_right_message_revise)
                        // The revise panel appears only when there is revised text and the message
                        // is a correction or a translation. For example, a translation with empty
                        // reviseText stays hidden.
                        ll_right_message_revise.visibility = if (!TextUtils.isEmpty(reviseText) && (msgEdit.isCorrection || msgEdit.isTranslate))  View.VISIBLE else View.GONE

                        val item_right_message = holder.findView<TextView>(R.id.item_right_message)
                        item_right_message.setOnLongClickListener { v ->
                            showPopupMenu(context, v as TextView, holder.getAdapterPosition())
                            true
                        }
                        val tv_right_message_revise = holder.findView<TextView>(R.id.item_right_message_revise)
                        if (msgEdit.isCorrection) {
                            val bean = MessageTextUtil.buildMessage(context, msgEdit)
                            StrikethroughFormatter.applyStrikethrough(item_right_message, bean.primaryText)
                            tv_right_message_revise.text = Html.fromHtml(bean.reviseText)
                        } else {
                            item_right_message.text = msgEdit.primaryText
                            tv_right_message_revise.text = msgEdit.reviseText
                        }
                        // The SDK message's own status drives the spinner and the error marker
                        // through updateSendStatus.
                        val state = customMessage.getMessage().status()
                        updateSendStatus(holder, state)
                    }
                }
            }
            ITEM_VOICE_LEFT -> {
                // This branch casts without checking, so a message of type ITEM_VOICE_LEFT has to
                // be a VoiceMessage whose first element is a TIMSoundElem, or the bind throws.
                val m = message as VoiceMessage
                val element = m.getMessage().getElement(0) as TIMSoundElem
                // Width grows with the clip length up to a cap; getVoiceWidth shows the numbers.
                var width = getVoiceWidth(element.getDuration().toLong())
                val layout = holder.findView<FrameLayout>(R.id.item_voice_layout)
                val layoutParams = layout.layoutParams
                layoutParams.width = width.toInt()   // already in pixels
                layout.layoutParams = layoutParams
                holder.setText(R.id.item_right_date, DateUtils.formatTimestamp(context, m.getTimestamp()))

                val userInfo = holder.findView<View>(R.id.item_left_message_user_info)
                val tvNoFriendTip = holder.findView<TextView>(R.id.tvNotFriendTip)
                if (position == 0) {
                    bindUserCard(userInfo, holder, m.senderName)
                } else {
                    userInfo.visibility = View.GONE
                    tvNoFriendTip.visibility = View.GONE
                }
                /**
                 * 接收的语音消息
                 * 未读时显示新消息标记
                 * 已读时不显示
                 */
                when (m.getSendState()) {
                    // State 10 shows the new-message marker and 14 hides it. Both play on tap,
                    // call markPlayed and redraw the row at the position captured at bind time, so
                    // the marker follows whatever state markPlayed leaves. Other states set
                    // nothing in this branch.
                    10 -> {
                        holder.setVisible(R.id.item_voice_state_layout, true)
                        holder.setVisible(R.id.item_voice_new_msg, true)
                        holder.setVisible(R.id.item_voice_duration, true)
                        holder.setText(R.id.item_voice_duration, element.getDuration().toString() + "s")
                        holder.setOnClickListener(R.id.item_voice_layout, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (!isActive) return
                                val voiceImage = holder.findView<ImageView>(R.id.iv_chat_voice_icon)
                                playVoice(voiceImage, m)
                                m.markPlayed()
                                notifyItemChanged(position)
                            }
                        })
                    }
                    14 -> {
                        holder.setVisible(R.id.item_voice_state_layout, true)
                        holder.setVisible(R.id.item_voice_new_msg, false)
                        holder.setVisible(R.id.item_voice_duration, true)
                        holder.setText(R.id.item_voice_duration, element.getDuration().toString() + "s")
                        holder.setOnClickListener(R.id.item_voice_layout, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (!isActive) return
                                val voiceImage = holder.findView<ImageView>(R.id.iv_chat_voice_icon)
                                playVoice(voiceImage, m)
                                m.markPlayed()
                                notifyItemChanged(position)
                            }
                        })
                    }
                }
            }
            ITEM_VOICE_RIGHT -> {
                val m = messages[position] as VoiceMessage
                val element = m.getMessage().getElement(0) as TIMSoundElem
                var width = getVoiceWidth(element.getDuration().toLong())
                val layout = holder.findView<FrameLayout>(R.id.item_voice_layout)
                val layoutParams = layout.layoutParams
                layoutParams.width = width.toInt()   // already in pixels
                layout.layoutParams = layoutParams
                holder.setText(R.id.item_right_date, DateUtils.formatTimestamp(context, m.getTimestamp()))

                /**
                 * 发送的语音消息状态
                 * 已发送（未读或已读）
                 * 发送中
                 * 发送失败
                 */
                when (m.getSendState()) {
                    // Sent clips in either state show the element's duration followed by s, for
                    // example 7s, and play on tap.
                    10, 14 -> {
                        holder.setVisible(R.id.item_voice_progress, false)
                        holder.setVisible(R.id.item_voice_state_layout, true)
                        holder.setVisible(R.id.item_voice_new_msg, false)
                        holder.setVisible(R.id.item_voice_duration, true)
                        holder.setVisible(R.id.item_voice_send_faile, false)
                        holder.setText(R.id.item_voice_duration, element.getDuration().toString() + "s")
                        holder.setOnClickListener(R.id.item_voice_layout, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                if (!isActive) return
                                val voiceImage = holder.findView<ImageView>(R.id.iv_chat_voice_icon)
                                playVoice(voiceImage, m)
                                m.markPlayed()
                                notifyItemChanged(position)
                            }
                        })
                    }
                    // While sending, only the progress view shows; the duration area and the
                    // failure icon are hidden.
                    12 -> {
                        holder.setVisible(R.id.item_voice_progress, true)
                        holder.setVisible(R.id.item_voice_state_layout, false)
                        holder.setVisible(R.id.item_voice_send_faile, false)
                    }
                    13 -> {
                        holder.setVisible(R.id.item_voice_progress, false)
                        holder.setVisible(R.id.item_voice_state_layout, false)
                        holder.setVisible(R.id.item_voice_send_faile, true)
                        // Retry removes the failed row and sends the recorded file again through
                        // sendVoice, which appends a new row at the bottom. If the recording is no
                        // longer on disk, a toast asks the user to record again.
                        holder.setOnClickListener(R.id.item_voice_send_faile, object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val index = messages.indexOf(m)
                                if (index >= 0) {
                                    messages.removeAt(index)
                                }
                                notifyItemRemoved(index)

                                if (chatPerson != null) {
                                    val file = File(element.getPath())
                                    if (file.exists()) {
                                        sendVoice(chatPerson, element.getDuration().toLong(), element.getPath())
                                    } else {
                                        Toast.makeText(context, "Audio missing, please record again", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * 播放语音
     */
    private fun playVoice(view: ImageView, m: VoiceMessage) {
        // Only clips whose send succeeded play; a tap on any other clip does nothing.
        if (m.isSendSucceeded()) {
            val msg = m.getMessage()
            val msgId = msg.getMsgId()
            // Tapping the clip that is still playing stops it instead of starting it over.
            if (playingMsgId == msgId && MediaUtil.getInstance().isPlaying) {
                MediaUtil.getInstance().stop()
                return
            }
            // The id is recorded before playback starts so that a second tap on this clip can stop
            // it.
            playingMsgId = msgId
            /**
             * 开始播放动画
             */
            val playAnim = ValueAnimator.ofInt(1, 4)
            // The animator runs from 1 to 4 once per PROGRESS_INTERVAL and repeats without end.
            // Each value becomes the icon's image level, which picks a frame when the icon is a
            // level-list drawable. It ends only through onPlayFinished.
            playAnim.interpolator = LinearInterpolator()
            playAnim.repeatCount = ValueAnimator.INFINITE
            playAnim.repeatMode = ValueAnimator.RESTART
            playAnim.duration = PROGRESS_INTERVAL
            playAnim.addUpdateListener { animation ->
                // 按动画帧切换语音图标
                view.setImageLevel(animation.animatedValue as Int)
            }
            playAnim.start()
            /**
             * 停止当前播放
             */
            MediaUtil.getInstance().stop()
            /**
             * 播放语音
             */
            m.downloadAudio(context, object : VoiceMessage.AudioSavedCallback {
                // Playback starts only after downloadAudio reports a saved local path, and the
                // stream is opened from that file. Completion and any stop both run
                // onPlayFinished, which cancels the endless animator and resets the icon to level
                // 0.
                override fun onAudioSaved(path: String) {
                    MediaUtil.getInstance().play(FileInputStream(path), object : MediaUtil.PlaybackCallback {
                        override fun onComplete() = onPlayFinished()
                        override fun onStop(byUser: Boolean) = onPlayFinished()
                    })
                }

                fun onPlayFinished() {
                    playAnim.cancel()
                    view.setImageLevel(0)
                }
            })
        }
    }

    /**
     * 根据秒换算语音宽度
     */
    private fun getVoiceWidth(duration: Long): Float {
        // Width is the clip's share of a minute times the maximum, plus the minimum, then capped
        // at the maximum. If dpToPx gives 120 px for 40 dp and 60 px for 20 dp, a 10 s clip is
        // 10/60 × 120 + 60 = 80 px. A 45 s clip gives 90 + 60 = 150, cut to 120. Any clip of 30 s
        // or more reaches the cap.
        val maxSize = DisplayUtil.dpToPx(context, MAX_VOICE_WIDTH).toFloat()
        var width = duration / 60f * maxSize + DisplayUtil.dpToPx(context, MIN_VOICE_WIDTH)
        if (width > maxSize) {
            width = maxSize
        }
        return width
    }

    /**
     * 更新翻译状态
     */
    private fun updateTranslateState(iv_translate: ImageView?, ll_translate_message: LinearLayout?, pb_translate_loading: ProgressBar?, tv_corrections_message: TextView?, translate: Int) {
        // Maps one translation state to the icon, panel, spinner and revise text. PENDING shows
        // the panel with its spinner; DONE shows the panel with the text and the fold icon. FAILED
        // and IDLE hide the panel, with the unfold and translate icons. Null views are skipped,
        // and any other state value changes nothing.
        if (translate == MessageCorrection.STATE_PENDING) {
            iv_translate?.setImageResource(R.mipmap.ic_translate)
            ll_translate_message?.visibility = View.VISIBLE
            pb_translate_loading?.visibility = View.VISIBLE
            tv_corrections_message?.visibility = View.GONE
        } else if (translate == MessageCorrection.STATE_FAILED) {
            iv_translate?.setImageResource(R.mipmap.icon_unfold_translate)
            ll_translate_message?.visibility = View.GONE
            pb_translate_loading?.visibility = View.GONE
            tv_corrections_message?.visibility = View.GONE
        } else if (translate == MessageCorrection.STATE_DONE) {
            iv_translate?.setImageResource(R.mipmap.icon_fold_translate)
            ll_translate_message?.visibility = View.VISIBLE
            pb_translate_loading?.visibility = View.GONE
            tv_corrections_message?.visibility = View.VISIBLE
        } else if (translate == MessageCorrection.STATE_IDLE) {
            iv_translate?.setImageResource(R.mipmap.ic_translate)
            ll_translate_message?.visibility = View.GONE
            pb_translate_loading?.visibility = View.GONE
            tv_corrections_message?.visibility = View.GONE
        }
    }

    /**
     * 图片尺寸
     */
    private fun computeImageSize(msg: ImageMessage): ImageSize? {
        // Sizes come from the SDK's original image info when there is one, otherwise from decoding
        // only the bounds of the local file. With neither, null tells the caller to keep the
        // view's current size.
        var height: Long
        var width: Long
        // The limits are converted from dp on each call, so they follow the screen density.
        var maxHeight = DisplayUtil.dpToPx(context, MAX_IMAGE_HEIGHT.toFloat())
        var maxWidth = DisplayUtil.dpToPx(context, MAX_IMAGE_WIDTH.toFloat())

        val image = msg.getOriginalImage()
        if (image == null) {
            val file = msg.file
            if (file == null || !file.exists()) {
                return null
            }
            val options = ImageMessage.readImageOptions(file.absolutePath)
            height = options.outHeight.toLong()
            width = options.outWidth.toLong()
        } else {
            height = image.getHeight().toLong()
            width = image.getWidth().toLong()
        }
        if (height < maxHeight && width < maxWidth) {
        }
        // The longer side takes its limit and the other side is scaled to keep the aspect ratio.
        // With limits of 375 × 660 px, a 1000 × 500 picture gives width 375 and height 500 × 375 /
        // 1000 = 187. A 400 × 800 picture gives height 660 and width 400 × 660 / 800 = 330.
        if (height > width) {
            maxWidth = (width * (maxHeight.toFloat() / height.toFloat())).toInt()
        } else {
            maxHeight = (height * (maxWidth.toFloat() / width.toFloat())).toInt()
        }

        return ImageSize(maxWidth, maxHeight)
    }

    /**
     * Plain width and height in pixels, as returned by computeImageSize.
     */
    class ImageSize(w: Int, h: Int) {
        val width: Int = w
        val height: Int = h
    }

    /**
     * Call when the chat is shown; send callbacks and voice taps are ignored until then.
     */
    fun resume() {
        isActive = true
    }

    /**
     * Besides muting callbacks, stops any clip playing, so no audio keeps going while the adapter
     * is paused.
     */
    fun pause() {
        isActive = false
        MediaUtil.getInstance().stop()
    }

    /**
     * 加载图片缩略图
     */
    private fun loadImageThumb(message: ImageMessage, image: ImageView, position: Int) {
        val maxHeight = DisplayUtil.dpToPx(context, MAX_IMAGE_HEIGHT.toFloat())
        val maxWidth = DisplayUtil.dpToPx(context, MAX_IMAGE_WIDTH.toFloat())
        // download fetches the file if needed. The callback then reads the file's bounds, sizes
        // the view with the same longer-side rule as computeImageSize, and loads the picture with
        // Glide at that size. The RESULT disk strategy caches the resized bitmap, so later binds
        // at the same size skip decoding the full file.
        message.download(context, object : AbstractMessage.FileCallback {
            override fun onResult(success: Boolean) {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // Only bounds are decoded here, which reads the picture's size without allocating
                // the bitmap.
                BitmapFactory.decodeFile(message.file.absolutePath, options)
                val params = image.layoutParams
                val height = options.outHeight
                val width = options.outWidth
                if (height < maxHeight && width < maxWidth) {
                    params.width = width
                    params.height = height
                    image.layoutParams = params
                }
                if (height > width) {
                    params.width = (width.toFloat() * (maxHeight.toFloat() / height.toFloat())).toInt()
                    params.height = maxHeight
                    image.layoutParams = params
                } else {
                    val scaleHeight = height * (maxWidth.toFloat() / width.toFloat())
                    params.width = maxWidth
                    params.height = scaleHeight.toInt()
                    image.layoutParams = params
                }
                // The application context is used so the request is not tied to one screen's
                // lifecycle.
                Glide.with(context.getApplicationContext())
                        .load(message.file)
                        .crossFade()
                        .override(params.width, params.height)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .into(image)
                // A file just downloaded (not from the cache) sets the row to state 10 and rebinds
                // it, which hides the loading spinner; the rebind then finds the file cached.
                if (!success) {
                    val imageMessage = messages[position] as ImageMessage
                    imageMessage.loadState = 10
                    notifyItemChanged(position)
                }
            }

            // A failed download leaves the row as it was.
            override fun onError(code: Int, desc: String) {

            }

        })
    }

    /**
     * 更新发送状态
     */
    private fun updateSendStatus(holder: ItemHolder, state: TIMMessageStatus) {
        // Maps the SDK status: Sending shows the spinner, SendSucc hides the whole status area,
        // and SendFail shows the error icon. Any other status leaves these views as the recycled
        // row last had them.
        val sendStatus = holder.findView<RelativeLayout>(R.id.sendStatus)
        val sending = holder.findView<ProgressBar>(R.id.sending)
        val sendError = holder.findView<ImageView>(R.id.sendError)
        when (state) {
            TIMMessageStatus.Sending -> {
                sendStatus.visibility = View.VISIBLE
                sending.visibility = View.VISIBLE
                sendError.visibility = View.GONE
            }
            TIMMessageStatus.SendSucc -> {
                sendStatus.visibility = View.GONE
                sending.visibility = View.GONE
                sendError.visibility = View.GONE
            }
            TIMMessageStatus.SendFail -> {
                sendStatus.visibility = View.VISIBLE
                sending.visibility = View.GONE
                sendError.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Each view type has its own layout. An unknown type falls back to the left text layout, which
     * bindView then leaves unfilled because no branch matches it.
     */
    fun createMessageHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        when (viewType) {
            ITEM_IMAGE_LEFT -> {
                return ItemHolder.create(context, parent, R.layout.item_message_left_image)
            }
            ITEM_IMAGE_RIGHT -> {
                return ItemHolder.create(context, parent, R.layout.item_message_right_image)
            }
            ITEM_TEXT_LEFT -> {
                return ItemHolder.create(context, parent, R.layout.item_message_left_txt)
            }
            ITEM_TEXT_RIGHT -> {
                return ItemHolder.create(context, parent, R.layout.item_message_right_txt)
            }
            ITEM_VOICE_LEFT -> {
                return ItemHolder.create(context, parent, R.layout.item_message_left_voice)
            }
            ITEM_VOICE_RIGHT -> {
                return ItemHolder.create(context, parent, R.layout.item_message_right_voice)
            }
            else -> {
                return ItemHolder.create(context, parent, R.layout.item_message_left_txt)
            }
        }
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * The row type is the message's own getMessageType, which is why the ITEM constants have to
     * match those values.
     */
    override fun getItemViewType(position: Int): Int {
        val item = messages[position]
        return item?.getMessageType() ?: -1
    }

    /**
     * 绑定聊天相关信息
     */
    fun bindUserCard(idCard: View, holder: ItemHolder, identify: String) {
        val userProfile: PersonBean? = PersonCache.findByIdentify(identify)
        val tvNoFriendTip = holder.findView<View>(R.id.tvNotFriendTip) as TextView?
        if (userProfile != null) {
            idCard.visibility = View.VISIBLE
            tvNoFriendTip?.visibility = View.VISIBLE
            idCard.setOnClickListener { v ->
                if (itemClickListener != null) {
                    itemClickListener!!.onItemClick(idCard, holder.getAdapterPosition())
                }
            }
            val name = holder.findView<TextView>(R.id.tv_chat_user_name)
            name.text = userProfile.name
            val gender = holder.findView<ImageView>(R.id.iv_chat_user_gender)
            val age = holder.findView<TextView>(R.id.tv_chat_user_age)
            val gaa = holder.findView<LinearLayout>(R.id.llGaA)
            // 认识友人-语言技能展示
            val tvNatLanKey = holder.findView<TextView>(R.id.tvNativeLanTitle)
            val tvNatLanVal = holder.findView<TextView>(R.id.tvNativeLanDesc)
            val tvTgtLanKey = holder.findView<TextView>(R.id.tvTgtLanTitle)
            val tvTgtLanVal = holder.findView<TextView>(R.id.tvTgtLanDesc)
            val tvTgtLanKey1 = holder.findView<TextView>(R.id.tvTgtLanTitle1)
            val tvTgtLanVal1 = holder.findView<TextView>(R.id.tvTgtLanDesc1)
            val llNaTRoot = holder.findView<LinearLayout>(R.id.llNaTRoot)
            // The language block is filled only when both native and targetStr are non-empty;
            // otherwise its views keep whatever the recycled row held.
            if (!TextUtils.isEmpty(userProfile.native) && !TextUtils.isEmpty(userProfile.targetStr)) {
                val natLanStr = userProfile.native// {k:val}
                // native is read as a JSON object through LanguageBean. If it does not parse, the
                // raw string is shown as the key with nativeDesc beside it.
                try {
                    val natLanStrJo = JSONObject(natLanStr)
                    val natLanBean = LanguageBean(natLanStrJo)
                    tvNatLanKey.text = natLanBean.key
                    tvNatLanVal.text = natLanBean.language
                } catch (e: Exception) {
                    tvNatLanKey.text = natLanStr
                    tvNatLanVal.text = userProfile.nativeDesc
                }
                val targetSt = userProfile.targetStr // [{k:val}] [str1]
                // targetStr has to be a JSON array, because this parse is outside any try. One or
                // two entries fill the first and second target slots. A plain string entry is
                // shown as the key only; an object entry is shown as key and language. An empty
                // array, or three or more entries, hides the whole block.
                val targetLanArr = JSONArray(targetSt)
                var isTargetContain = false
                if (targetLanArr.length() > 0) {
                    when (targetLanArr.length()) {
                        1 -> {
                            isTargetContain = true
                            val targetJoB = targetLanArr.get(0)
                            if (targetJoB is String) {
                                tvTgtLanKey.text = targetJoB
                            }
                            if (targetJoB is JSONObject) {
                                val targetJo = LanguageBean(targetJoB)
                                tvTgtLanKey.text = targetJo.key
                                tvTgtLanVal.text = targetJo.language
                            }
                        }
                        2 -> {
                            isTargetContain = true
                            val targetJoB1 = targetLanArr.get(0)
                            if (targetJoB1 is String) {
                                tvTgtLanKey.text = targetJoB1
                            }
                            if (targetJoB1 is JSONObject) {
                                val targetJo1 = LanguageBean(targetJoB1)
                                tvTgtLanKey.text = targetJo1.key
                                tvTgtLanVal.text = targetJo1.language
                            }
                            val targetJoB2 = targetLanArr.get(1)
                            if (targetJoB2 is String) {
                                tvTgtLanKey1.text = targetJoB2
                            }

                            if (targetJoB2 is JSONObject) {
                                val targetJo2 = LanguageBean(targetJoB2)
                                tvTgtLanKey1.text = targetJo2.key
                                tvTgtLanVal1.text = targetJo2.language
                            }
                        }
                    }
                }
                if (isTargetContain) {
                    llNaTRoot.visibility = View.VISIBLE
                } else {
                    llNaTRoot.visibility = View.GONE
                }
            }
            val userHead = holder.findView<ImageView>(R.id.ivUserHead)
            // The avatar is cropped to a circle, falls back to the placeholder head on a load
            // error, and is cached on disk in both source and result form.
            Glide.with(context)
                    .load(userProfile.pic)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(CropCircleTransformation(context))
                    .error(R.mipmap.user_head_holder)
                    .bitmapTransform(CropCircleTransformation(context))
                    .into(userHead)
            val rl_label = holder.findView<TagFlowLayout>(R.id.rl_chat_user_label)
            var isAgeShow = false
            // Age and gender show independently; their shared container llGaA hides only when
            // neither has a value. sex "1" and "2" pick the male and female icons, and any other
            // value hides the icon.
            if (!TextUtils.isEmpty(userProfile.age)) {
                isAgeShow = true
                age.visibility = View.VISIBLE
                age.text = userProfile.age
            } else {
                age.visibility = View.GONE
            }
            var isGender = false
            when (userProfile.sex) {
                "1" -> {
                    isGender = true
                    gender.visibility = View.VISIBLE
                    gender.setImageResource(R.mipmap.icon_male_white)
                }
                "2" -> {
                    isGender = true
                    gender.visibility = View.VISIBLE
                    gender.setImageResource(R.mipmap.icon_female_white)
                }
                else -> {
                    isGender = false
                    gender.visibility = View.GONE
                }
            }
            if (isAgeShow || isGender) {
                gaa.visibility = View.VISIBLE
            } else {
                gaa.visibility = View.GONE
            }
            // Labels are shown through a TagAdapter over at most three of them. Each is inflated
            // from chat_user_info_label, and a null label shows as empty text.
            if (userProfile.getLabelList().size > 0) {
                rl_label.visibility = View.VISIBLE
                rl_label.setAdapter(object : TagAdapter<Label>(limitLabels(userProfile.getLabelList())) {
                    override fun getView(parent: FlowLayout, position: Int, label: Label?): View? {
                        val layout = LayoutInflater.from(context).inflate(R.layout.chat_user_info_label, rl_label, false) as FrameLayout

                        val tv = layout.findViewById<TextView>(R.id.tv_stranger_label)
                        tv.text = label?.tag ?: ""
                        return layout
                    }
                })
            } else {
                rl_label.visibility = View.GONE
            }
        } else {
            idCard.visibility = View.GONE
            tvNoFriendTip?.visibility = View.GONE
        }
    }

    /**
     * 限制用户标签最多3个
     */
    private fun limitLabels(labels: ArrayList<Label>?): ArrayList<Label>? {
        val result = ArrayList<Label>()
        val size = labels?.size ?: 0
        if (size > 3) {
            result.addAll(labels!!.subList(0, 3))
            return result
        }
        return labels
    }

    /**
     * Receives the range that onLoadMore passes on.
     */
    interface OnRangeChangeListener {

        fun onRangeChanged(first: Int, second: Int)
    }

    /**
     * Gets the tapped view itself, so one listener can serve the edit icon, the translate icon and
     * the user card by view id. Where a tag is set, the message rides in it.
     */
    interface OnItemClickListener {

        fun onItemClick(v: View, position: Int)
    }

    /*** 显示菜单 */
    @SuppressLint("RestrictedApi")
    private fun showPopupMenu(menuContext: Context, textView: TextView, position: Int) {
        val menu = MenuBuilder(menuContext)
        val popup = me.kareluo.ui.PopupMenuView(menuContext, R.menu.popup_menu, menu)
        popup.setOrientation(LinearLayout.VERTICAL)
        popup.setOnMenuClickListener(object : me.kareluo.ui.OptionMenuView.OnOptionMenuClickListener {
            override fun onOptionMenuClick(index: Int, option: me.kareluo.ui.OptionMenu?): Boolean {
                if (option != null) {
                    when (option.getId()) {
                        R.id.menu_copy -> {
                            StorageUtil.copyToClipboard(menuContext, textView.getText().toString())
                        }
                        R.id.menu_open -> {
                            openLink(context, textView)
                        }
                        R.id.menu_delete -> {
                            // The cast is checked, so a message that is not an AbstractMessage
                            // leaves the row in place.
                            val message = messages[position] as? AbstractMessage
                            if (message != null) {
                                val msg = message.getMessage()
                                msg.remove()
                                msg.DeleteFromStorage()
                                messages.removeAt(position)
                                notifyItemRemoved(position)
                            }
                        }
                        R.id.menu_share -> {
                            shareText(context, textView.text.toString())
                        }
                    }
                }

                // Returning true marks every option's click as handled.
                return true
            }

        })
        popup.show(textView)
    }

    /**
     * Opens the system share sheet for plain text, with the app name as chooser title; any failure
     * to start it is ignored.
     */
    private fun shareText(context: Context, text: String) {
        try {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
            sharingIntent.type = "text/plain"
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.app_name)))
        } catch (e: Exception) {
        }
    }

    private fun openLink(context: Context, view: TextView) {
        try {
            val url = view.text.toString()
            if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) && !isUrl(url)) {
                Toast.makeText(context, context.getString(R.string.txt_can_not_open), Toast.LENGTH_SHORT).show()
            } else {
                var webUrl: String = url
                // Any text starting with http, https links included, is kept as it is.
                if (!url.startsWith("http")) {
                    webUrl = "http://" + url
                }
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("web_url", webUrl)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.txt_can_not_open), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Empty text is never a URL. StorageUtil.isUrl is tried first; failing that, java.net.URL is
     * constructed, which throws on text without a known protocol. Plain words therefore end up
     * false, with the error logged.
     */
    fun isUrl(urlString: String): Boolean {
        if (TextUtils.isEmpty(urlString)) {
            return false
        }
        var result = StorageUtil.isUrl(urlString)
        if (!result) {
            try {
                URL(urlString)
                result = true
            } catch (e: Exception) {
                Logger.error("MessageAdapter", e.message)
                return false
            }

        }
        return result
    }

}
