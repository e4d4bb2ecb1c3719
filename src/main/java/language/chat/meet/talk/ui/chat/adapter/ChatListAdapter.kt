/*
 * Binds PersonBean rows for the chat lists, picking one of two row layouts by each item's
 * layoutType. Type 0 rows show a person's name, last message, its time, an unread badge and two
 * circle-cropped images. Any other type shows a single request row whose badge sums unread C2C
 * counts over PersonCache.pendingPersons. Both holders forward clicks on their root layout to the
 * adapter's itemClickListener with the holder's adapterPosition, and ChatItemViewHolder also
 * stores the PersonBean in that layout's tag for the click handler to read.
 */
package language.chat.meet.talk.ui.chat.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.im.IMHelper
import com.obdario.common.model.PersonBean
import com.obdario.common.ui.DateUtils
import com.obdario.common.userprefs.PersonCache
import com.tencent.TIMConversationType
import language.chat.meet.talk.R
import language.chat.meet.talk.conversation.PersonListHelper
import jp.wasabeef.glide.transformations.CropCircleTransformation

class ChatListAdapter(context: Context, data: MutableList<PersonBean>) : AdapterListeners<PersonBean>(context, data) {

    /**
     * Every type other than 0 gets the apply layout, so a layoutType of 1 or 5 both yield
     * ChatApplyViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): AdapterListeners.BaseItemHolder<PersonBean> {
        if (type == 0) {
            return ChatItemViewHolder(parent, itemClickListener, R.layout.item_chat)
        } else {
            return ChatApplyViewHolder(parent, itemClickListener, R.layout.item_chat_apply)
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Positions past the end fall back to type 0 instead of throwing. For example, with 3 items,
     * position 3 returns 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items.size > position) {
            items[position].layoutType
        } else {
            0
        }
    }

    class ChatItemViewHolder(parent: ViewGroup, var itemListener: AdapterListeners.ItemClickListener?, layoutId: Int) :
            AdapterListeners.BaseItemHolder<PersonBean>(parent, layoutId) {
        private var rlChatLayout: RelativeLayout = itemView.findViewById(R.id.rl_chat_layout)
        private var tvAvatar: ImageView = itemView.findViewById(R.id.iv_chat_head)
        private var tvStatus: ImageView = itemView.findViewById(R.id.iv_native_language)
        private var tvName: TextView = itemView.findViewById(R.id.tv_chat_name)
        private var tvContent: TextView = itemView.findViewById(R.id.tv_chat_last)
        private var tvTime: TextView = itemView.findViewById(R.id.tv_chat_last_time)
        private var unreadView: TextView = itemView.findViewById(R.id.tv_chat_unread_num)
        /**
         * Created once per holder and reused across binds; each bind only resets the number it
         * shows.
         */
        private val unreadBadge = PersonListHelper.createBubble(context, unreadView, 17)

        init {
            rlChatLayout.setOnClickListener(View.OnClickListener {
                // adapterPosition is read when the click happens, not when the holder is built, so
                // it follows the row after rebinding.
                itemListener?.onItemClick(it, adapterPosition)
            })
        }

        override fun bind(chat: PersonBean?, position: Int) {
            // ChatApplysActivity.onItemClick reads this tag back as the PersonBean to open.
            rlChatLayout.tag = chat
            tvName.text = chat?.name ?: ""
            tvTime.text = DateUtils.formatTimestamp(context, chat?.lastMsgTime ?: 0L)
            tvContent.text = chat?.lastMsg ?: ""
            val voiceMsg = context.getString(R.string.chat_voice)
            // Text is grey unless the last message equals the localized voice label and
            // lastMsgState is 10; only that combination gets voice_msg_new. A voice-label message
            // with state 9 stays grey.
            if (TextUtils.isEmpty(chat?.lastMsg) || !voiceMsg.equals(chat!!.lastMsg)
                    || chat!!.lastMsgState != 10) {
                tvContent.setTextColor(ContextCompat.getColor(context, R.color.txt_grey))
            } else {
                tvContent.setTextColor(ContextCompat.getColor(context, R.color.voice_msg_new))
            }
            // The unread count for this person's C2C conversation, a Long narrowed to Int for the
            // badge.
            val unreadCount = IMHelper.getInstance().getUnreadCount(TIMConversationType.C2C, chat?.identify)
            unreadBadge.setBadgeNumber(unreadCount.toInt())

            // The img URL goes into tvStatus and pic into tvAvatar. Both are cropped to circles,
            // cached on disk in full, and show a placeholder while loading or on error. Using the
            // application context ties these loads to the app rather than to the hosting activity.
            Glide
                    .with(context.getApplicationContext())
                    .load(chat?.img)
                    .bitmapTransform(CropCircleTransformation(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .crossFade()
                    .error(R.drawable.ic_country_default)
                    .placeholder(R.drawable.ic_country_default)
                    .bitmapTransform(CropCircleTransformation(context))
                    .into(tvStatus)
            Glide
                    .with(context.getApplicationContext())
                    .load(chat?.pic)
                    .bitmapTransform(CropCircleTransformation(context))
                    .crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.user_head_holder)
                    .error(R.mipmap.user_head_holder)
                    .bitmapTransform(CropCircleTransformation(context))
                    .into(tvAvatar)
        }
    }

    class ChatApplyViewHolder(parent: ViewGroup, var itemListener: AdapterListeners.ItemClickListener?, layoutId: Int) :
            AdapterListeners.BaseItemHolder<PersonBean>(parent, layoutId) {

        private var rlChatLayout: RelativeLayout = itemView.findViewById(R.id.ll_chat_apply)
        private var tvChatApply: TextView = itemView.findViewById(R.id.tv_chat_apply_num)
        private val unreadBadge = PersonListHelper.createBubble(context, tvChatApply, 17)

        init {
            rlChatLayout.setOnClickListener(View.OnClickListener { if (itemListener != null) {
                itemListener?.onItemClick(it, adapterPosition)
            } })
        }

        override fun bind(chat: PersonBean?, position: Int) {
            // The bound item is ignored. The badge shows the total across all pending persons,
            // recomputed on every bind.
            val count = unreadCount
            unreadBadge.setBadgeNumber(count)
        }

        // Sum of unread C2C messages over all cached persons
        private val unreadCount: Int
            get() {
                // Summed as a Long, then narrowed to Int for setBadgeNumber. A null cache gives 0.
                var unreadCount: Long = 0
                val lstCache = PersonCache.pendingPersons
                if (lstCache != null) {
                    for (p in lstCache) {
                        unreadCount += IMHelper.getInstance().getUnreadCount(TIMConversationType.C2C, p.identify)
                    }
                }
                return unreadCount.toInt()
            }
    }
}
