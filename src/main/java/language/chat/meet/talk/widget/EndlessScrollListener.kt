package language.chat.meet.talk.widget

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import language.chat.meet.talk.widget.messages.LoadMoreScrollListener

/**
 * Asks for the next page when the list is scrolled to within a few rows of its end, once per
 * growth of the list; the paging is LoadMoreScrollListener's, handed the list as well.
 */
abstract class EndlessScrollListener(layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    /**
     * Null until the first scroll.
     */
    private var list: RecyclerView? = null
    private val paging = LoadMoreScrollListener(layoutManager, object : LoadMoreScrollListener.OnLoadMoreListener {
        // Passes on the list last scrolled.
        override fun onLoadMore(page: Int, totalItemsCount: Int) = onLoadMore(page, totalItemsCount, list)
    })

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Stored before paging runs, so onLoadMore gets this list.
        list = recyclerView
        paging.onScrolled(recyclerView, dx, dy)
    }
}
