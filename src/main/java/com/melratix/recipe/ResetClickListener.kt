/*
 * Resets the hub-change flow on a single click. It cancels every pending timer, then either
 * disconnects or queues a command to the selected device. It clears dialogs and Wi-Fi indicators,
 * returns the flipper to its first page and shows a spinner that a six-second timer hides.
 */
package com.melratix.recipe

import android.bluetooth.BluetoothGatt
import android.os.CountDownTimer
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melratix.recipe.customListener.ListenableQueue
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.model.BLEWriteModel

class ResetClickListener(private val activity: ChangeHubActivity) : OnSingleClickListener() {

    override fun onSingleClick(v: View?) {
        activity.resumeTimer?.cancel()
        activity.connectTimer?.cancel()
        activity.startScanWiFiTimer?.cancel()
        activity.scanWiFiTimer?.cancel()
        activity.connectWiFiTimer?.cancel()
        // With an empty bleAddress, the connection is closed and the pending write queues for all
        // devices are dropped.
        if(activity.bleAddress == "") {
            activity.startDisconnection()
            activity.bleCallbackManager.queueMap.clear()
        } else {
            val queue: ListenableQueue<BLEWriteModel>? =
                activity.bleCallbackManager.queueMap[activity.bleAddress]
            queue?.let {
                // A queue for the address is expected to come with a GATT entry for it, and the !!
                // throws otherwise.
                val gatt: BluetoothGatt = activity.bluetoothGattHashMap[activity.bleAddress]!!
                it.offer(BLEWriteModel(gatt, "CMD019"))
            }
        }
        activity.dismissAllDialog()
        activity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE
        activity.stopScanBLE()
        // Backward animations apply only to this jump to page 0, and the forward ones are restored
        // right after so later page changes slide the usual way.
        activity.viewFlipper.inAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.from_left)
        activity.viewFlipper.outAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.to_right)
        activity.viewFlipper.displayedChild = 0
        activity.viewFlipper.inAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.from_right)
        activity.viewFlipper.outAnimation =
            AnimationUtils.loadAnimation(activity, R.anim.to_left)
        activity.showInfinityProgress()
        // The timer is stored in resumeTimer so the next click cancels it before it can hide a
        // newer spinner.
        activity.resumeTimer = object : CountDownTimer(6000, 1000) {
            override fun onFinish() {
                activity.dismissInfinityProgress()
            }
            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()
    }

}
