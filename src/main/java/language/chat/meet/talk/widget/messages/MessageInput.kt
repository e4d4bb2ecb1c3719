/*
 * Chat input bar made of an emoji-capable edit field, a send button, a translate button and a
 * nine-column emoji grid. Construction initialises EmojiCompat with the bundled font, builds the
 * emoji list, then inflates the layout and wires the listeners. Each text change caches the text
 * in currentText and enables the send button only when that text is non-empty. Button clicks hand
 * currentText to the registered InputListener. After sending, the field is cleared only when the
 * listener returns true.
 */
package language.chat.meet.talk.widget.messages

import android.content.Context
import android.support.text.emoji.EmojiCompat
import android.support.text.emoji.bundled.BundledEmojiCompatConfig
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.obdario.common.im.message.PushIdentity
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.ui.Logger
import kotlinx.android.synthetic.main.view_message_input.view.*
import language.chat.meet.talk.R
import language.chat.meet.talk.ui.chat.adapter.EmojiAdapter

/**
 * Component for input messages.
 */
class MessageInput(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr), TextWatcher, View.OnClickListener {
  /**
   * The click handler indexes this list by adapter position, so the grid order must match the list
   * order.
   */
  private lateinit var emojis: ArrayList<PushIdentity>
  private lateinit var inputEditText: EditText
  private lateinit var sendButton: ImageView
  private lateinit var transButton: ImageView

  private var inputListener: InputListener? = null
  /**
   * Latest text reported by onTextChanged. Send and translate pass this value on instead of
   * reading the field again.
   */
  private var currentText: CharSequence = ""

  init {
    initAttributes(context, attrs)
  }

  /**
   * Both shorter constructors delegate to the three-argument one, so every construction path runs
   * the init block.
   */
  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  private fun initAttributes(context: Context, attrs: AttributeSet?) {
    // Passes the application context rather than the view's context, since EmojiCompat is
    // initialised globally on every MessageInput construction.
    val config = BundledEmojiCompatConfig(context.applicationContext)
    EmojiCompat.init(config)
    // Must run before initViews, which hands the list to the adapter and reads it in the click
    // handler; reading the lateinit list before it is assigned would throw.
    initEmojis()
    initViews(context)
  }

  private fun initViews(context: Context) {
    // Inflating into this layout must come before the findViewById calls and the rvEmoji access,
    // or they find no views.
    View.inflate(context, R.layout.view_message_input, this)
    inputEditText = findViewById(R.id.messageInput)
    sendButton = findViewById(R.id.messageSendButton)
    transButton = findViewById(R.id.messageTransButton)
    inputEditText.addTextChangedListener(this)
    sendButton.setOnClickListener(this)
    transButton.setOnClickListener(this)
    // init emoji menu
    val emojiAdapter = EmojiAdapter(context, emojis)
    rvEmoji.adapter = emojiAdapter
    // With the 36 entries built in initEmojis, nine columns give four full rows.
    rvEmoji.layoutManager = GridLayoutManager(context, 9)
    emojiAdapter.setOnItemClickListener(object : AdapterListeners.ItemClickListener {
      override fun onItemClick(view: View, position: Int) {
        Logger.log("Emoji Adapter onItemClick: " + position)
        // append adds the clicked entry's token at the end of the field, not at the cursor.
        insertEmoji(emojis[position].token)
      }
    })
  }

  private fun initEmojis() {
    emojis = ArrayList()
    // Each entry's token is the text a grid click inserts into the field.
    emojis.add(PushIdentity("大拇哥", "\uD83D\uDC4D"))
    emojis.add(PushIdentity("色", "\uD83D\uDE0D"))
    emojis.add(PushIdentity("大哭", "\uD83D\uDE2D"))
    emojis.add(PushIdentity("红心", "❤\uFE0F"))
    emojis.add(PushIdentity("亲亲红心", "\uD83D\uDE18"))
    emojis.add(PushIdentity("玫瑰", "\uD83C\uDF39"))
    emojis.add(PushIdentity("鼓掌", "\uD83D\uDC4F"))
    emojis.add(PushIdentity("合掌感恩", "\uD83D\uDE4F"))
    emojis.add(PushIdentity("露齿笑", "\uD83D\uDE01"))
    emojis.add(PushIdentity("尴尬流汗", "\uD83D\uDE05"))
    emojis.add(PushIdentity("俏皮", "\uD83D\uDE09"))
    emojis.add(PushIdentity("戴墨镜酷酷的", "\uD83D\uDE0E"))
    emojis.add(PushIdentity("可爱小手", "\uD83E\uDD17"))
    emojis.add(PushIdentity("思考", "\uD83E\uDD14"))
    emojis.add(PushIdentity("Sleep", "\uD83D\uDE34"))
    emojis.add(PushIdentity("白眼", "\uD83D\uDE44"))
    emojis.add(PushIdentity("拉链嘴", "\uD83E\uDD10"))
    emojis.add(PushIdentity("吃惊", "\uD83D\uDE2F"))
    emojis.add(PushIdentity("睡觉，鼻涕泡", "\uD83D\uDE2A"))
    emojis.add(PushIdentity("睡觉，打呼噜", "\uD83D\uDE34"))
    emojis.add(PushIdentity("吐舌头", "\uD83D\uDE1B"))
    emojis.add(PushIdentity("伤心，半圆嘴", "\uD83D\uDE26"))
    emojis.add(PushIdentity("吃惊，吓死了", "\uD83D\uDE31"))
    emojis.add(PushIdentity("么么哒", "\uD83D\uDE17"))
    emojis.add(PushIdentity("晕了", "\uD83D\uDE35"))
    emojis.add(PushIdentity("骂人", "\uD83E\uDD2C"))
    emojis.add(PushIdentity("吐舌头", "\uD83D\uDE1B"))
    emojis.add(PushIdentity("头戴光环", "\uD83D\uDE07"))
    emojis.add(PushIdentity("OK", "\uD83D\uDC4C"))
    emojis.add(PushIdentity("红唇", "\uD83D\uDC8B"))
    emojis.add(PushIdentity("钱眼儿", "\uD83E\uDD11"))
    emojis.add(PushIdentity("气死老娘了", "\uD83D\uDE24"))
    emojis.add(PushIdentity("爆炸", "\uD83D\uDCA5"))
    emojis.add(PushIdentity("爱的手语", "\uD83E\uDD1F"))
    emojis.add(PushIdentity("yeah", "✌\uFE0F"))
    emojis.add(PushIdentity("恶魔", "\uD83D\uDE08"))
  }

  /**
   * Returns this so the call can be chained.
   */
  fun setInputFocusChangeListener(listener: View.OnFocusChangeListener?): MessageInput {
    inputEditText.setOnFocusChangeListener(listener)
    return this
  }

  fun insertEmoji(unicode: String) {
    inputEditText.append(unicode)
  }

  fun setInputListener(inputListener: InputListener) {
    this.inputListener = inputListener
  }

  /**
   * Interface definition for a callback to be invoked when user perform message sending via
   * [MessageInput][MessageInput].
   */
  interface InputListener {
    /**
     * Fires when user presses send button.

     * @param input input from [MessageInput][MessageInput]
     * *
     * @return *"true"* if input form should be cleared, *"false"* otherwise.
     */
    fun sendMessage(input: CharSequence): Boolean

    /**
     * Called from the translate button with the current text. It returns nothing, so the field is
     * never cleared after translating.
     */
    fun translateText(input: CharSequence)
  }

  /**
   * For implementing  [TextWatcher][android.text.TextWatcher] in MessageInput.
   */
  override fun beforeTextChanged(s: CharSequence?, start: Int,
                                 count: Int, after: Int) {
    Logger.log("devuser", "beforeTextChanged")
  }

  /**
   * For implementing  [TextWatcher][android.text.TextWatcher] in MessageInput.
   */
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                             count: Int) {
    // A null sequence is stored as empty, which keeps the send button disabled.
    currentText = s ?: ""
    sendButton.isEnabled = currentText.isNotEmpty()
  }

  /**
   * For implementing  [TextWatcher][android.text.TextWatcher] in MessageInput.
   */
  override fun afterTextChanged(s: Editable?) {
    Logger.log("devuser", "afterTextChanged")
  }

  /**
   * Clears input field.
   */
  fun clearInput() {
    inputEditText.setText("")
  }

  override fun onClick(view: View?) {
    // The view is asserted non-null. Only the send and translate buttons register this listener,
    // and each id is checked on its own.
    val id = view!!.id
    if (id == R.id.messageSendButton) {
      if (sendMessage()) {
        // Clearing fires onTextChanged again, which empties currentText and disables the send
        // button.
        inputEditText.setText("")
      }
    }
    if (id == R.id.messageTransButton) {
      translateText()
    }
  }

  private fun sendMessage(): Boolean {
    // With no listener registered this yields false, so the text stays in the field.
    return inputListener?.let { it.sendMessage(currentText) } ?: false
  }

  private fun translateText() {
    // Does nothing when no listener is registered.
    inputListener?.let { it.translateText(currentText) }
  }
}
