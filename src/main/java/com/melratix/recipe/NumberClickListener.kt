/*
 * Each click toggles the channelCon panel. A hidden panel is shown and the scroll view then jumps
 * to its bottom; a visible panel is hidden again.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import com.melratix.recipe.customView.TopFadeEdgeScrollView

class NumberClickListener(private val activity: ApplianceTvActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.findViewById<LinearLayout>(R.id.channelCon).visibility == View.GONE) {
            activity.findViewById<LinearLayout>(R.id.channelCon).visibility = View.VISIBLE
            // The 300 ms delay lets the panel, now visible, be laid out first, so the bottom of
            // the scroll view includes it.
            activity.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).postDelayed({
                activity.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
            }, 300)
        } else {
            activity.findViewById<LinearLayout>(R.id.channelCon).visibility = View.GONE
        }
    }
}
