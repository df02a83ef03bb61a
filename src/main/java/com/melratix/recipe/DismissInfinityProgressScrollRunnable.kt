package com.melratix.recipe

import android.view.View
import com.melratix.recipe.customView.TopFadeEdgeScrollView

internal class DismissInfinityProgressScrollRunnable(private val runnable: MainFragmentHomeDismissInfinityProgressRunnable) : Runnable{
    override fun run() {
        // Nothing is scrolled if home's view is gone when this delayed task runs.
        val scrollView = (runnable.home.view ?: return).findViewById<TopFadeEdgeScrollView>(R.id.scrollView)
        scrollView.fullScroll(View.FOCUS_DOWN)
    }
}
