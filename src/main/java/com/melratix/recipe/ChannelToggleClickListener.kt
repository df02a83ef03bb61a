/*
 * Toggles the channel panel. A panel that is GONE becomes visible, and 300 ms later the scroll
 * view scrolls to its bottom. Any other visibility, including INVISIBLE, sets the panel to GONE.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import com.melratix.recipe.customView.TopFadeEdgeScrollView

internal class ChannelToggleClickListener(private val activity: ApplianceSettopboxActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.findViewById<LinearLayout>(R.id.channelCon).visibility == View.GONE) {
            activity.findViewById<LinearLayout>(R.id.channelCon).visibility = View.VISIBLE
            // The scroll is posted with a 300 ms delay instead of running at once, so it runs
            // after the visibility change has been processed.
            activity.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).postDelayed(
                    {
                        activity.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(
                                View.FOCUS_DOWN
                        )
                    },
                    300
            )
        } else {
            activity.findViewById<LinearLayout>(R.id.channelCon).visibility = View.GONE
        }
    }
}
