package language.chat.meet.talk.widget.messages

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager

/**
 * This class controls a loading system and call custom callback for it.

 */
class LoadMoreScrollListener(layoutManager: LinearLayoutManager,
                                        private val loadMoreListener: OnLoadMoreListener
) : RecyclerView.OnScrollListener() {
  private var layoutManager: RecyclerView.LayoutManager? = null
  // The current offset index of data you have loaded
  private var previousPage = 0
  // The total number of items in the dataset after the last load
  private var previousTotal = 0
  // True if we are still waiting for the last set of data to load.
  private var loading = true

  /**
   * Returns the largest position across spans. An empty array gives 0, and a null one throws.
   */
  private fun findMaxPosition(lastVisibleItemPositions: IntArray?): Int {
    var maxSize = 0
    val size = lastVisibleItemPositions!!.size
    for (i in 0..size - 1) {
      if (i == 0) {
        maxSize = lastVisibleItemPositions[i]
      } else if (lastVisibleItemPositions[i] > maxSize) {
        maxSize = lastVisibleItemPositions[i]
      }
    }
    return maxSize
  }

  init {
    this.layoutManager = layoutManager
  }

  /**
   * loading starts true, so nothing is requested until the first items arrive.
   */
  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    if (null != loadMoreListener) {
      var lastVisibleItemPosition = 0
      val totalItemCount = layoutManager!!.itemCount

      if (layoutManager is StaggeredGridLayoutManager) {
        val lastVisibleItemPositions = (layoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null)
        lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions)
      } else if (layoutManager is LinearLayoutManager) {
        lastVisibleItemPosition = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
      } else if (layoutManager is GridLayoutManager) {
        lastVisibleItemPosition = (layoutManager as GridLayoutManager).findLastVisibleItemPosition()
      }

      // The list shrank, so paging restarts and the next request is page 1. An empty list also
      // waits for its first load again.
      if (totalItemCount < previousTotal) {
        this.previousPage = 0
        this.previousTotal = totalItemCount
        if (totalItemCount == 0) {
          this.loading = true
        }
      }

      // Growth in the item count marks the last load as done.
      if (loading && totalItemCount > previousTotal) {
        loading = false
        previousTotal = totalItemCount
      }

      val visibleThreshold = 5
      // With 20 items, a last visible position of 16 gives 21 > 20 and requests more; at 15
      // nothing happens. A load that adds no items leaves loading true, so no further page is
      // requested.
      if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
        // The page is raised before the call, so the first request is page 1.
        loadMoreListener.onLoadMore(++previousPage, totalItemCount)
        loading = true
      }
    }
  }

  /**
   * Represents callbacks for loading more data.
   */
  interface OnLoadMoreListener {
    fun onLoadMore(page: Int, totalItemsCount: Int)
  }
}
