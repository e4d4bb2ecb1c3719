/*
 * Shows PushIdentity entries as emoji text views, each displaying the item's token string. Clicks
 * on an emoji view go to the adapter's itemClickListener together with the holder's
 * adapterPosition, so the listener can look up the tapped item.
 */
package language.chat.meet.talk.ui.chat.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.im.message.PushIdentity
import language.chat.meet.talk.R
import language.chat.meet.talk.widget.EmojiTextView

class EmojiAdapter(context: Context, data: ArrayList<PushIdentity>) : AdapterListeners<PushIdentity>(context, data) {

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): EmojiViewHolder {
        return EmojiViewHolder(parent, itemClickListener, R.layout.item_emoji)
    }

    override fun getItemCount(): Int {
        // A null items list counts as zero rows.
        return items?.size ?: 0
    }

    class EmojiViewHolder(parent: ViewGroup, var itemListener: AdapterListeners.ItemClickListener?, layoutId: Int) :
            AdapterListeners.BaseItemHolder<PushIdentity>(parent, layoutId) {

        private var customTvEmoji: EmojiTextView = itemView.findViewById(R.id.customTvEmoji)

        init {
            // adapterPosition is read at click time, so it matches the row's current place after
            // rebinding.
            customTvEmoji.setOnClickListener(View.OnClickListener { if (itemListener != null) {
                itemListener?.onItemClick(it, adapterPosition)
            } })
        }

        override fun bind(data: PushIdentity?, position: Int) {
            // A null item or a null token shows an empty string.
            customTvEmoji.setText(data?.token ?: "")

        }
    }
}
