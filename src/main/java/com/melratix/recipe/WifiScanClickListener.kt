/*
 * Reacts to a tap on one scanned network row. The Ethernet entry sends its choice to the device
 * over BLE at once, under a 20000 ms timeout. Any other row opens a password dialog for the tapped
 * network.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.model.BLEWriteModel
import com.melratix.recipe.model.WiFiScannedModel

class WifiScanClickListener(private val outer: AddLightObserver, private val wifiScannedModel: WiFiScannedModel, private val item: View, private val signal: Int): OnSingleClickListener() {

    override fun onSingleClick(v: View?) {
        // An entry counts as Ethernet only when its rssi is -1 and its name is ETHERNET.
        if (wifiScannedModel.rssi == -1 && wifiScannedModel.name == "ETHERNET") {
            // Ethernet
            outer.activity.connectWiFiTimer?.cancel()
            outer.activity.connectWiFiTimer = object : CountDownTimer(20000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    // Failure is reported only while the flipper is past its third child; on
                    // earlier pages the timeout passes silently.
                    if (outer.activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild > 2) {
                        outer.activity.dismissAllDialog()
                        Toast.makeText(outer.activity, outer.activity.getString(R.string.toast_register_wifi_fail), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
            outer.activity.showInfinityProgress()
            // The two writes are queued in this order. If no queue exists for the address, neither
            // is sent; if the GATT entry is missing, the assertion throws.
            outer.activity.bleCallbackManager.queueMap[outer.activity.bleAddress]?.offer(BLEWriteModel(outer.activity.bluetoothGattHashMap[outer.activity.bleAddress]!!, "MSG030" + '\r' + "ETHERNET"))
            outer.activity.bleCallbackManager.queueMap[outer.activity.bleAddress]?.offer(BLEWriteModel(outer.activity.bluetoothGattHashMap[outer.activity.bleAddress]!!, "CMD011"))
        } else {
            // The network name comes from the row's name text, and the dialog's boolean flag is
            // true only when the signal value is 2.
            outer.activity.wifiPasswordDialog = outer.activity.WiFiPasswordDialog(outer.activity, item.findViewById<TextView>(R.id.name).text.toString(), signal == 2)
            outer.activity.wifiPasswordDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            outer.activity.wifiPasswordDialog.ownerActivity = outer.activity
            if (!outer.activity.wifiPasswordDialog.isShowing) {
                outer.activity.wifiPasswordDialog.show()
            }
        }
    }
}
