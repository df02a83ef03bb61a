/*
 * Handles a tap on one scanned network row. The ETHERNET entry with rssi -1 starts a 20-second
 * register timeout, shows the indefinite progress and queues two BLE writes for the current
 * device. Any other row opens the Wi-Fi password dialog for that network.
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

class WifiNetworkClickListener(
    private val handler: ChangeHubOnCreateHandler,
    private val wifiScannedModel: WiFiScannedModel,
    private val item: View,
    private val signal: Int
): OnSingleClickListener() {

    override fun onSingleClick(v: View?) {

        // Both checks must match, so a network named ETHERNET with a measured rssi goes to the
        // password dialog.
        if (wifiScannedModel.rssi == -1 && wifiScannedModel.name == "ETHERNET") {
            // Cancelling the previous timer keeps a single timeout running when the row is tapped
            // again.
            handler.activity.connectWiFiTimer?.cancel()
            handler.activity.connectWiFiTimer =
                object : CountDownTimer(20 * 1000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {

                    }

                    override fun onFinish() {
                        // At child 0 or 1 the timeout finishes silently; only later pages trigger
                        // the dismissal and the failure toast.
                        if (handler.activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild > 1) {
                            handler.activity.dismissAllDialog()

                            Toast.makeText(
                                handler.activity,
                                handler.activity.getString(R.string.toast_register_wifi_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

            handler.activity.connectWiFiTimer?.start()

            handler.activity.showInfinityProgress()


            /**
             * 要求配網
             */


            var queue =
                handler.activity.bleCallbackManager.queueMap.get(handler.activity.bleAddress)

            // The writes go into the per-address queue in order, this one before CMD011. If no
            // queue exists for bleAddress, nothing is sent, though the timer and progress still
            // run. The !! throws if no GATT is stored for that address.
            queue?.offer(
                BLEWriteModel(
                    handler.activity.bluetoothGattHashMap[handler.activity.bleAddress]!!,
                    "MSG030\rETHERNET"
                )
            )

            queue?.offer(
                BLEWriteModel(
                    handler.activity.bluetoothGattHashMap[handler.activity.bleAddress]!!,
                    "CMD011"
                )
            )
        } else {
            // The dialog gets the network name read from the row's TextView and a flag that is
            // true when signal equals 2.
            handler.activity.wifiPasswordDialog = handler.activity.WiFiPasswordDialog(
                handler.activity,
                item.findViewById<TextView>(R.id.name).text.toString(),
                signal == 2
            )

            handler.activity.wifiPasswordDialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            handler.activity.wifiPasswordDialog.setOwnerActivity(handler.activity)

            if (!handler.activity.wifiPasswordDialog.isShowing) {
                handler.activity.wifiPasswordDialog.show()
            }
        }
    }
}
