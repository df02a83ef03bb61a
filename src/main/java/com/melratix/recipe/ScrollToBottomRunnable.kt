package com.melratix.recipe

import android.view.View
import com.melratix.recipe.customView.TopFadeEdgeScrollView

class ScrollToBottomRunnable(private val owner: DismissProgressRunnable) : Runnable {

    override fun run() {
        // Nothing is scrolled if the fragment has no view when this runs.
        (owner.fragment.view ?: return).findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
    }
}
