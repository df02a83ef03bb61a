/*
 * Closes the progress dialog when it exists, is showing and the activity is not finishing; after
 * the server fetch finishes, it may queue one delayed scroll to the bottom.
 */
package com.melratix.recipe

import com.melratix.recipe.customView.TopFadeEdgeScrollView

class DismissProgressRunnable(val fragment: MainFragmentAuto) : Runnable {

    override fun run() {
        if (!fragment.mainActivity.isFinishing && fragment.progressDialogInitialized && fragment.progressDialog.isShowing) fragment.progressDialog.dismiss()
        if (fragment.getServerFinished) {
            if (fragment.scrollBottom) {
                // Reset first so one request yields one scroll.
                fragment.scrollBottom = false
                (fragment.view ?: return).findViewById<TopFadeEdgeScrollView>(R.id.scrollView).postDelayed(ScrollToBottomRunnable(this), 100)
            }
        }
    }
}
