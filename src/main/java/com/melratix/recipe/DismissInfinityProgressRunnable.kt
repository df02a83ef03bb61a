/*
 * Closes EditListActivity's progress dialog, and once the server load has finished it carries out
 * a pending request to scroll to the bottom.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.customView.TopFadeEdgeScrollView

internal class DismissInfinityProgressRunnable(
    private val activity: EditListActivity
) : Runnable {
    override fun run() {
        if (!activity.isFinishing && activity.progressDialog != null && activity.progressDialog!!.isShowing) {
            activity.progressDialog!!.dismiss()
        }
        if (activity.getServerFinished && activity.scrollBottom) {
            // The flag is reset so that later runs do not scroll again, and the scroll itself runs
            // 100 ms after being posted to the scroll view.
            activity.scrollBottom = false
            activity.findViewById<View>(R.id.scrollView)
                .postDelayed({
                    (activity.findViewById<View>(R.id.scrollView) as TopFadeEdgeScrollView).fullScroll(
                        View.FOCUS_DOWN
                    )
                }, 100)
        }
    }
}
