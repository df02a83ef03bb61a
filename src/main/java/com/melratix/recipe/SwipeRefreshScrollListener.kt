/*
 * Lets pull-to-refresh start only at the top of the scroll view: at scrollY 0 the refresh layout
 * is enabled and any spinner is stopped; at any other offset it is disabled.
 */
package com.melratix.recipe

import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshScrollListener(private val swipeRefreshLayout: SwipeRefreshLayout) : NestedScrollView.OnScrollChangeListener {

    override fun onScrollChange(
        v: NestedScrollView, scrollX: Int, scrollY: Int,
        oldScrollX: Int, oldScrollY: Int
    ) {
        if (scrollY == 0) {
            swipeRefreshLayout.isRefreshing = false
            swipeRefreshLayout.isEnabled = true
        } else {
            if (swipeRefreshLayout.isEnabled) swipeRefreshLayout.isEnabled = false
        }
    }
}
