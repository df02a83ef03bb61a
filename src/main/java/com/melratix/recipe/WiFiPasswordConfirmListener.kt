/*
 * Submits the chosen network to the device. It restarts a 60 s failure timer, shows the busy
 * indicator and queues three BLE writes in order: network name, password, then CMD011. Finally it
 * closes the password dialog.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.melratix.recipe.model.BLEWriteModel

class WiFiPasswordConfirmListener(private val dialog: ChangeWifiActivity.WiFiPasswordDialog, private val name: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Cancel-and-replace keeps a single connect timeout in the shared field, which the
        // ethernet path also sets, to 20 s.
        dialog.activity.connectWiFiTimer?.cancel()
        dialog.activity.connectWiFiTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                dialog.activity.dismissAllDialog()
                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_wifi_fail), Toast.LENGTH_SHORT).show()
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }.start()

        dialog.activity.showInfinityProgress()

        // Read at click time; the Editable is interpolated into the message as its current text.
        val password = dialog.findViewById<EditText>(R.id.passwordEdit).text
        val listenableQueue = dialog.activity.bleCallbackManager.queueMap[dialog.activity.bleAddress]

        // With no queue for bleAddress nothing is sent, leaving only the 60 s timer to end the
        // wait.
        if (null != listenableQueue)
            listenableQueue.offer(BLEWriteModel(dialog.activity.bluetoothGattHashMap[dialog.activity.bleAddress]!!, "MSG030\r$name"))
        if (null != listenableQueue)
            listenableQueue.offer(BLEWriteModel(dialog.activity.bluetoothGattHashMap[dialog.activity.bleAddress]!!, "MSG031\r$password"))
        if (null != listenableQueue)
            listenableQueue.offer(BLEWriteModel(dialog.activity.bluetoothGattHashMap[dialog.activity.bleAddress]!!, "CMD011"))

        dialog.wifiPasswordDialog.dismiss()
    }
}
