/*
 * Handles the cancel click in AddLightActivity's add-light flow. It stops BLE node work if any is
 * active and cancels each pending flow timer. It then either tears down the BLE link or queues one
 * command to the current peripheral. After that it hides the dialogs and Wi-Fi widgets, stops
 * scanning and slides the flipper back to page 0. A new six-second timer hides the progress
 * indicator it shows.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.view.View
import android.view.animation.AnimationUtils.loadAnimation
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ViewFlipper
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.model.BLEWriteModel

internal class CancelClickListener(private val activity: AddLightActivity) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        with(activity) {
            if (bleNode) {
                stopZigbee(false)
            }
            // Cleared after the optional stopZigbee call regardless, so later handlers find no
            // active BLE node.
            bleNode = false
            // Each timer is only cancelled, not set to null, so the fields keep pointing at
            // stopped timers.
            if (resumeTimer != null) {
                resumeTimer!!.cancel()
            }
            if (connectTimer != null) {
                connectTimer!!.cancel()
            }
            if (startScanWiFiTimer != null) {
                startScanWiFiTimer!!.cancel()
            }
            if (scanWiFiTimer != null) {
                scanWiFiTimer!!.cancel()
            }
            if (connectWiFiTimer != null) {
                connectWiFiTimer!!.cancel()
            }
            if (startNodeTimer != null) {
                startNodeTimer!!.cancel()
            }
            // With an empty bleAddress the link is torn down and the queues for every address are
            // cleared. Otherwise the connection stays and one command is added to that address's
            // queue.
            if (bleAddress == "") {
                startDisconnection()
                bleCallbackManager.queueMap.clear()
            } else {
                //ホールド中の登録予約を削除
                val blePeripheralSendModelQueue = bleCallbackManager.queueMap[bleAddress]
                if (blePeripheralSendModelQueue != null) {
                    // Needs a GATT entry for bleAddress whenever its queue exists, because the !!
                    // throws without one.
                    blePeripheralSendModelQueue.offer(BLEWriteModel(bluetoothGattHashMap[bleAddress]!!, "CMD019"))
                }
            }
            dismissAllDialog()
            findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.GONE
            stopScanBLE()
            // from_left/to_right apply only to this jump back to page 0. The lines after restore
            // from_right/to_left so that later forward moves animate as usual.
            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = loadAnimation(activity, R.anim.from_left)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = loadAnimation(activity, R.anim.to_right)
            findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = 0
            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = loadAnimation(activity, R.anim.from_right)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = loadAnimation(activity, R.anim.to_left)
            showInfinityProgress()
            // Kept in resumeTimer so a later cancel click stops it before replacing it. onFinish
            // fires after 6000 ms with 1000 ms ticks.
            resumeTimer = object : CountDownTimer(6000, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    dismissInfinityProgress()
                }
            }.start()
        }
    }
}
