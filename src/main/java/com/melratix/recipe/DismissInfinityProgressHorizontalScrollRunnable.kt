package com.melratix.recipe

import android.view.View
import android.widget.HorizontalScrollView

internal class DismissInfinityProgressHorizontalScrollRunnable(private val runnable: MainFragmentHomeDismissInfinityProgressRunnable) : Runnable{
    override fun run() {
        // Throws NullPointerException if home's view was destroyed before this delayed task ran.
        val scrollView = runnable.home.view!!.findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
        scrollView.fullScroll(View.FOCUS_RIGHT)
    }
}
