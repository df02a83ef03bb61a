/*
 * Pull-to-refresh is allowed only when the scroll view sits at its top: the SwipeRefreshLayout is
 * enabled at scrollY 0 and disabled anywhere else.
 */
package com.melratix.recipe

import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal class SwipeRefreshScrollListener(private val swipeRefreshLayout: SwipeRefreshLayout) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Reaching the top also stops any refresh spinner that is still running.
        if (scrollY == 0) {
            swipeRefreshLayout.isRefreshing = false
            swipeRefreshLayout.isEnabled = true
        } else {
            if (swipeRefreshLayout.isEnabled) {
                swipeRefreshLayout.isEnabled = false
            }
        }
    }
}
