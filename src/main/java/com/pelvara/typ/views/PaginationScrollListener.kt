package com.pelvara.typ.views

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when a list is scrolled to within a few rows of its end, unless a page is
 * loading or the last page has arrived.
 */
abstract class PaginationScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    abstract fun getTotalPageCount(): Int
    abstract fun isLastPage(): Boolean
    abstract fun isLoading(): Boolean

    protected abstract fun loadMoreItems()

    /**
     * This is called for every scroll step, so isLoading must turn true as soon as loadMoreItems
     * starts, or the same page is asked for again.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        // No rows gives a first position of -1. Example: 20 rows plus the footer make 21, so
        // loading starts once first + visible reaches 16.
        if (!isLoading() && !isLastPage() && firstVisibleItemPosition >= 0
                && visibleItemCount + firstVisibleItemPosition >= totalItemCount - VISIBLE_THRESHOLD) {
            loadMoreItems()
        }
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 5
    }
}
