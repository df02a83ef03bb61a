/*
 * Hides home's progress dialog unless the activity is finishing, then, once server data has
 * loaded, posts one delayed scroll: down if scrollBottom is set, otherwise right if scrollRight
 * is.
 */
package com.melratix.recipe

import android.widget.HorizontalScrollView

import com.melratix.recipe.customView.TopFadeEdgeScrollView

internal class MainFragmentHomeDismissInfinityProgressRunnable(val home: MainFragmentHome) : Runnable {

    override fun run() {
        if (!home.mainActivity.isFinishing) {
            if (this.home.progressDialog != null && this.home.progressDialog!!.isShowing) {
                this.home.progressDialog!!.dismiss()
            }
        }

        if (this.home.getServerFinished) {
            // Once server data is loaded, scroll to the requested edge
            if (this.home.scrollBottom) {
                // Cleared first, so a missing view drops the request rather than keeping it.
                this.home.scrollBottom = false
                val scrollView = (this.home.view ?: return).findViewById<TopFadeEdgeScrollView>(R.id.scrollView)
                // That runnable fetches home.view again after 100 ms and returns if it is gone.
                scrollView.postDelayed(DismissInfinityProgressScrollRunnable(this), 100)
            } else if (this.home.scrollRight) {
                this.home.scrollRight = false
                val scrollView = (this.home.view ?: return).findViewById<HorizontalScrollView>(R.id.horizontalScrollView)
                scrollView.postDelayed(DismissInfinityProgressHorizontalScrollRunnable(this), 100)
            }
        }
    }
}
