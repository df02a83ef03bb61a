/*
 * Handles a single tap on a scanned network row. The entry with rssi -1 and name ETHERNET is
 * applied at once: a 20 s failure timer restarts, a busy indicator shows and two BLE writes are
 * queued for bleAddress. Any other row opens the password dialog instead.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.model.BLEWriteModel
import com.melratix.recipe.model.WiFiScannedModel

class WiFiItemClickListener(private val callback: WifiCommandObserver, private val wifiScannedModel: WiFiScannedModel, private val item: View, private val signal: Int) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        // Both conditions must hold; a network named ETHERNET with any other rssi goes to the
        // password dialog.
        if (wifiScannedModel.rssi == -1 && wifiScannedModel.name == "ETHERNET") {
            // Cancelling before replacing keeps a single connect timeout in the shared activity
            // field.
            callback.activity.connectWiFiTimer?.cancel()
            callback.activity.connectWiFiTimer = object : CountDownTimer(20000, 1000) {
                // After 20 s all dialogs close and a failure toast shows.
                override fun onFinish() {
                    callback.activity.dismissAllDialog()
                    Toast.makeText(callback.activity, callback.activity.getString(R.string.toast_register_wifi_fail), Toast.LENGTH_SHORT).show()
                }

                override fun onTick(millisUntilFinished: Long) {

                }
            }.start()

            callback.activity.showInfinityProgress()

            // With no queue for this address nothing is written, yet the busy indicator stays
            // until the 20 s timeout.
            val listenableQueue = callback.activity.bleCallbackManager.queueMap[callback.activity.bleAddress]
            if (null != listenableQueue)
                // A GATT must be registered for bleAddress whenever its queue exists, or the !!
                // throws; name is queued before CMD011.
                listenableQueue.offer(BLEWriteModel(callback.activity.bluetoothGattHashMap[callback.activity.bleAddress]!!, "MSG030\rETHERNET"))
            if (null != listenableQueue)
                listenableQueue.offer(BLEWriteModel(callback.activity.bluetoothGattHashMap[callback.activity.bleAddress]!!, "CMD011"))
        } else {
            // The name is read from the row's name TextView, not the model; the flag is true only
            // when signal equals 2.
            callback.activity.wifiPasswordDialog = callback.activity.WiFiPasswordDialog(callback.activity, item.findViewById<TextView>(R.id.name).text.toString(), signal == 2).also {
                it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.ownerActivity = callback.activity
                if (!it.isShowing) it.show()
            }
        }
    }

}
