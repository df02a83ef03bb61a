/*
 * Stops BLE scanning on a single click and sends the flipper back to page_3, with a progress
 * spinner and a six-second timer.
 */
package com.melratix.recipe

import android.view.View
import android.view.animation.AnimationUtils
import com.melratix.recipe.customListener.OnSingleClickListener

class StopScanClickListener(val activity: ChangeHubActivity) :
    OnSingleClickListener() {

    override fun onSingleClick(v: View?) {
        activity.showInfinityProgress()
        // Cancelling first keeps at most one stopBLETimer running when the button is tapped
        // repeatedly.
        activity.stopBLETimer?.cancel()
        activity.stopBLETimer =
            DismissAllDialogTimer(this, 6000L, 1000L).start()
        activity.stopScanBLE()
        // Backward animations cover only this jump, and the forward ones are restored after it.
        activity.viewFlipper.inAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.from_left)
        activity.viewFlipper.outAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.to_right)
        activity.viewFlipper.displayedChild =
            activity.viewFlipper.indexOfChild(activity.findViewById(R.id.page_3))
        activity.viewFlipper.inAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.from_right)
        activity.viewFlipper.outAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.to_left)
    }

}
