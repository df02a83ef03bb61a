package com.melratix.recipe

import android.view.View
import android.widget.HorizontalScrollView

internal class DismissInfinityProgressHorizontalScrollRunnable(private val runnable: MainFragmentHomeDismissInfinityProgressRunnable) : Runnable{
    override fun run() {
        // Nothing is scrolled if home's view was destroyed before this delayed task ran.
        val scrollView = (runnable.home.view ?: return).findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
        scrollView.fullScroll(View.FOCUS_RIGHT)
    }
}
