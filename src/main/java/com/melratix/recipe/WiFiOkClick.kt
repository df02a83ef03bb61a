/*
 * Handles OK in the change-hub password dialog. It replaces the activity's single join timer,
 * reads the password before the dialog closes, and shows the blocking progress. It then queues
 * three writes for the hub at bleAddress: the name, then the password, then the join command.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.Toast
import android.widget.ViewFlipper
import com.melratix.recipe.model.BLEWriteModel

/**
 * Sends the chosen network's name and password to the bulb and asks it to join (MSG030, MSG031,
 * CMD011), with the same 20-second timeout as the wired choice in WifiScanClickListener.
 */
class WiFiOkClick(private val dialog: AddLightActivity.WiFiPasswordDialog, private val name: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        val activity = dialog.ownerActivity as AddLightActivity
        // Cancelling the old timer first means a second OK press cannot leave two timers that
        // would both fire.
        activity.connectWiFiTimer?.cancel()
        activity.connectWiFiTimer = object : CountDownTimer(20000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                // After 20 s, failure is reported only while the flipper shows a child past index
                // 2.
                if (activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild > 2) {
                    activity.dismissAllDialog()
                    Toast.makeText(activity, activity.getString(R.string.toast_register_wifi_fail), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
        val password = dialog.findViewById<EditText>(R.id.passwordEdit).text.toString()
        dialog.wifiPasswordDialog.dismiss()
        activity.showInfinityProgress()
        // If there is no queue for bleAddress, nothing is written. Each write requires a GATT
        // entry for that address.
        activity.bleCallbackManager.queueMap[activity.bleAddress]?.let { queue ->
            queue.offer(BLEWriteModel(activity.bluetoothGattHashMap[activity.bleAddress]!!, "MSG030\r$name"))
            queue.offer(BLEWriteModel(activity.bluetoothGattHashMap[activity.bleAddress]!!, "MSG031\r$password"))
            queue.offer(BLEWriteModel(activity.bluetoothGattHashMap[activity.bleAddress]!!, "CMD011"))
        }
    }
}
