/*
 * Allows swipe-to-refresh only while the scroll view sits at its very top.
 */
package com.melratix.recipe

import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class ScrollRefreshListener(private val swipeRefreshLayout: SwipeRefreshLayout) : NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // At the top, the layout is re-enabled and any running spinner is stopped. For example,
        // scrollY 120 disables it, and returning to 0 enables it again.
        if(scrollY == 0) {
            swipeRefreshLayout.isRefreshing = false
            swipeRefreshLayout.isEnabled = true
        }
        else{
            // This guard skips setting isEnabled again on every scroll step once it is already
            // disabled.
            if(swipeRefreshLayout.isEnabled) {
                swipeRefreshLayout.isEnabled = false
            }
        }
    }
}
