/*
 * RecyclerView for chat messages that accepts only MessageAdapter and wires it up itself.
 * Attaching one installs an item animator without change animations and a vertical linear layout
 * manager, reversed when set through setAdapter. The same manager is shared with the adapter, and
 * a load-more scroll listener is added that calls back into the adapter.
 */
package language.chat.meet.talk.widget.messages

import android.content.Context
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

/**
 * Component which represents list of messages.
 * Also supports pagination loading.
 */
class MessageList : RecyclerView {


  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
    context, attrs, defStyle)

  override fun setAdapter(adapter: Adapter<*>?) {
    // An adapter that is not a MessageAdapter, including null, is ignored, and the previous
    // adapter stays in place.
    if (adapter is MessageAdapter) {
      attachAdapter(adapter, true)
    }
  }

  fun attachAdapter(adapter: MessageAdapter, reverse: Boolean) {
    val itemAnimator = DefaultItemAnimator()
    // With change animations off, item changes are redrawn in place instead of cross-fading.
    itemAnimator.setSupportsChangeAnimations(false)
    val layoutManager = LinearLayoutManager(context,
      LinearLayoutManager.VERTICAL, reverse)

    super.setItemAnimator(itemAnimator)
    super.setLayoutManager(layoutManager)

    adapter.setLayoutManager(layoutManager)

    // The cast throws ClassCastException if the adapter does not implement OnLoadMoreListener.
    addOnScrollListener(LoadMoreScrollListener(layoutManager, adapter as LoadMoreScrollListener.OnLoadMoreListener))
    super.setAdapter(adapter)
  }
}
