/*
 * Builds the conversation list for a set of people and creates badge views. prepareConversations
 * reads each person's recent C2C messages from IMHelper, writes lastMsgTime, lastMsg and sometimes
 * lastMsgState onto the bean itself, keeps only beans whose message is of a handled kind, and
 * returns them through sortByLastMsgTime newest first. The two bubble builders create QBadgeView
 * instances with 8 text size and no shadow, bound to an anchor view.
 */
package language.chat.meet.talk.conversation

import android.content.Context
import android.view.View
import com.obdario.common.im.IMHelper
import com.obdario.common.im.message.CallMessage
import com.obdario.common.im.message.CustomMessage
import com.obdario.common.im.message.FaceMessage
import com.obdario.common.im.message.ImageMessage
import com.obdario.common.im.message.VoiceMessage
import com.obdario.common.model.PersonBean
import com.obdario.common.ui.DisplayUtil
import com.tencent.TIMConversationType
import language.chat.meet.talk.R
import language.chat.meet.talk.context.MessageTextUtil
import q.rorbin.badgeview.QBadgeView

object PersonListHelper {

    /**
     * persons must be non-null because of the !!. Beans are changed in place, and a dropped bean
     * may still have its lastMsgTime updated.
     */
    fun prepareConversations(context: Context, persons: ArrayList<PersonBean>?): ArrayList<PersonBean>? {
        val filtered = ArrayList<PersonBean>()
        for (bean in persons!!) {
            val messages = IMHelper.getInstance().getRecentMessages(TIMConversationType.C2C, bean.identify)
            var hasMessage = false
            if (messages != null && (messages.size) > 0) {
                // Only the first entry of the recent messages is looked at.
                val chatMessage = messages[0]
                bean.lastMsgTime = chatMessage.getTimestamp()

                // only conversations whose last message can be previewed are kept
                when (chatMessage.getMessageType()) {
                    5, 6 -> {
                        if (chatMessage is CustomMessage) {
                            val parsed = chatMessage.model
                            var primaryText = ""
                            if (parsed != null) {
                                primaryText = parsed.primaryText ?: ""
                            }
                            // A custom message with no model or no primaryText previews as
                            // joinSegments of an empty string.
                            bean.lastMsg = MessageTextUtil.joinSegments(primaryText)
                            hasMessage = true
                        }
                    }
                    1, 2 -> {
                        if (chatMessage is FaceMessage) {
                            bean.lastMsg = chatMessage.getSummary()
                            hasMessage = true
                        }
                    }
                    7, 8 -> {
                        if (chatMessage is CallMessage) {
                            bean.lastMsg = context.getString(R.string.chat_face)
                            hasMessage = true
                        }
                    }
                    3, 4 -> {
                        if (chatMessage is ImageMessage) {
                            bean.lastMsg = context.getString(R.string.chat_image)
                            hasMessage = true
                        }
                    }
                    9, 10 -> {
                        if (chatMessage is VoiceMessage) {
                            bean.lastMsg = context.getString(R.string.chat_voice)
                            // lastMsgState is only written for an unread voice message, so
                            // otherwise the bean keeps whatever value it had.
                            if (!chatMessage.isRead()) {
                                bean.lastMsgState = chatMessage.getSendState()
                            }
                            hasMessage = true
                        }
                    }
                }
            }

            if (hasMessage) {
                filtered.add(bean)
            }
        }

        return sortByLastMsgTime(filtered)
    }

    /**
     * In-place bubble sort, descending by lastMsgTime: times [5, 9, 7] become [9, 5, 7] after the
     * first swap, then [9, 7, 5]. Equal times are never swapped, so their order is kept; the same
     * list is returned, and null gives null.
     */
    fun sortByLastMsgTime(items: ArrayList<PersonBean>?): ArrayList<PersonBean>? {
        items?.let {
            val size = it.size
            for (i in 0 until size - 1) {
                for (j in 0 until size - i - 1) {
                    if (it[j].lastMsgTime < it[j + 1].lastMsgTime) {
                        val temp = it[j + 1]
                        it[j + 1] = it[j]
                        it[j] = temp
                    }
                }
            }
            return it
        }
        return null
    }

    /**
     * tip is passed straight through as the badge gravity.
     */
    fun createBubble(context: Context?, anchor: View?, tip: Int): QBadgeView {
        val bubble = QBadgeView(context)
        bubble.setBadgeTextSize(8f, true)
        bubble.setBadgeGravity(tip).setShowShadow(false).bindTarget(anchor)
        return bubble
    }

    fun createBubbleAt(context: Context?, anchor: View, tip: Float): QBadgeView {
        val bubble = QBadgeView(context)
        // tip is the horizontal offset and 2 dp converted to pixels the vertical one; false marks
        // both values as pixels.
        bubble.setGravityOffset(tip, DisplayUtil.dpToPx(context, 2f).toFloat(), false)
                .setBadgeTextSize(8f, true)
                .setShowShadow(false)
                .bindTarget(anchor)
        return bubble
    }
}
