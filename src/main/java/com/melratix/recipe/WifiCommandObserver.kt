/*
 * Turns command strings from a lifecycle Observer into changes to ChangeWifiActivity's views,
 * timers, dialogs and Bluetooth state. Each string is a command word, optionally followed by a
 * space and a payload, and the word picks one branch. startScan resets the progress bar and
 * restarts the scan timer, scanWiFi appends a row for one reported WPA network, connect records
 * the device address and starts the list timer, disconnect tears down timers and the GATT link and
 * shows the disconnected dialog, and connectWiFi either marks registration finished or reports
 * failure. All state lives on the activity, which this observer only reads and writes.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import com.melratix.recipe.model.WiFiScannedModel
import java.util.Locale

class WifiCommandObserver(val activity:ChangeWifiActivity):Observer<String> {
    override fun onChanged(t: String?) {
        if(t != null) {
            // Splits at the first space only, so the payload keeps its own spaces; the branches
            // that read data[1] expect a payload to be present.
            val data = t.split(" ".toRegex(),2)
            // Unrecognised command words fall through to the empty else and are ignored.
            when (data[0]) {
                "startScan" -> {
                    activity.dismissInfinityProgress()

                    // The two-argument setProgress exists only from API 24, so older devices set
                    // the value directly.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress(0, false)
                    else
                        activity.findViewById<ProgressBar>(R.id.wifiProgress).progress = 0
                    activity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = ProgressBar.VISIBLE
                    activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = LinearLayout.GONE
                    // Both scan timers are cancelled before a new one is assigned, so only one
                    // timer drives the progress bar.
                    activity.startScanWiFiTimer?.cancel()
                    activity.scanWiFiTimer?.cancel()
                    activity.scanWiFiTimer = WiFiListProgressTimer(this,9000,100).start()
                }
                "scanWiFi" -> {
                    // A network record is carriage-return separated and is used only with exactly
                    // six fields: index 4 is the name, 3 the security text, 1 the RSSI.
                    val wiFiData = data[1].split("\r")
                    if (wiFiData.size == 6) {
                        // toInt throws if the RSSI field is not a number.
                        val wiFiModel = WiFiScannedModel(wiFiData[4],
                            wiFiData[3].lowercase(Locale.getDefault()).contains("wpa"),
                            wiFiData[1].toInt()
                        )
                        // Only networks whose security text contains "wpa" get a row.
                        if (wiFiModel.wpa) {
                            val wiFiView = View.inflate(activity, R.layout.item_ble, null)

                            val wiFiName = wiFiView.findViewById<TextView>(R.id.name)
                            wiFiName.text = wiFiModel.name

                            // signal level 0..3 from RSSI between -80 and -60 dBm
                            var wiFiSignal = 0
                            if (wiFiModel.rssi <= -80)
                                wiFiSignal = 0
                            else if (wiFiModel.rssi >= -60)
                                wiFiSignal = 3
                            else {
                                // Example: RSSI -70 gives delta 10, 10*3/20 = 1.5, truncated to 1;
                                // RSSI -65 gives 2.25, so 2.
                                val delta = wiFiModel.rssi - -80
                                wiFiSignal = (delta.toFloat() * ( 4-1 ) / (-60-(-80))).toInt()
                            }
                            // Level 0 reuses the icon for level 1, since the icon resource names
                            // start at 1.
                            wiFiView.findViewById<ImageView>(R.id.wifi).setImageResource(activity.resources.getIdentifier("icon_wifi_${if (wiFiSignal == 0) 1 else wiFiSignal}","drawable",activity.packageName))

                            // Levels 0 and 1 make the row unclickable and show the white overlay.
                            wiFiView.isEnabled = !(wiFiSignal == 0 || wiFiSignal == 1)
                            if(wiFiSignal == 0 || wiFiSignal == 1)
                                wiFiView.findViewById<View>(R.id.whiteFilter).visibility = View.VISIBLE
                            else
                                wiFiView.findViewById<View>(R.id.whiteFilter).visibility = View.GONE

                            wiFiView.setOnClickListener(WiFiItemClickListener(this,wiFiModel,wiFiView,wiFiSignal))

                            (activity.findViewById<LinearLayout>(R.id.wifiListView)).addView(wiFiView)
                        }
                    }
                }
                "disconnect" -> {
                    // Disconnect events are ignored unless the activity's onActivity flag is set.
                    if (activity.onActivity) {
                        activity.bleAddress = ""
                        activity.connectTimer?.cancel()
                        activity.startScanWiFiTimer?.cancel()
                        activity.scanWiFiTimer?.cancel()
                        activity.connectWiFiTimer?.cancel()

                        // The payload is the device address, which keys both the callback queue
                        // and the GATT map.
                        activity.bleCallbackManager.queueMap.remove(data[1])
                        activity.bluetoothGattHashMap[data[1]]?.disconnect()

                        // If reading the dialog fails, as it does before the first assignment, a
                        // new one is created here.
                        if (runCatching { activity.disconnectedBLEDialog }.isFailure)
                            activity.disconnectedBLEDialog = activity.DisconnectedBLEDialog(activity)
                        // The visibility check keeps repeated disconnect events from redoing the
                        // cleanup or showing the dialog twice.
                        if(!activity.disconnectedBLEDialog.isShowing)
                        {
                            activity.dismissAllDialog()
                            activity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = ProgressBar.GONE
                            activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = LinearLayout.GONE
                            activity.stopScanBLE()
                            activity.disconnectedBLEDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            activity.disconnectedBLEDialog.ownerActivity = activity
                            activity.disconnectedBLEDialog.setCancelable(false)
                            activity.disconnectedBLEDialog.show()
                        }
                    }
                }
                "connect" -> {
                    activity.bleAddress = data[1]
                    // If the stored GATT's device address differs from its key, the entry keyed by
                    // that device address is removed.
                    if (activity.bluetoothGattHashMap[activity.bleAddress] != null)
                        if (activity.bleAddress != activity.bluetoothGattHashMap[activity.bleAddress]!!.device.address) {
                            activity.bluetoothGattHashMap.remove(activity.bluetoothGattHashMap[activity.bleAddress]!!.device.address)
                        }
                    activity.scanBLETimer?.cancel()
                    activity.connectTimer?.cancel()
                    activity.baseTimer?.cancel()
                    // The scan, connect and base timers are cancelled first, so the list timer
                    // becomes the only base timer.
                    activity.baseTimer = WiFiListScanTimer(this,5000,1000).start()
                }
                "connectWiFi" -> {
                    val message:List<String?> = data[1].split("\r")
                    // getOrNull keeps short payloads from throwing; only a first field of CMD011
                    // with a second field of SUCCESS counts as success.
                    if(message.getOrNull(0) == "CMD011" && message.getOrNull(1) == "SUCCESS") {
                        // registerFinish is set before the success timer starts.
                        activity.registerFinish = true
                        activity.baseTimer?.cancel()
                        activity.baseTimer = ChangeWifiSuccessTimer(this,5000,1000).start()
                    }else{
                        // Any other reply stops the connection timer, closes open dialogs and
                        // shows the failure toast.
                        activity.connectWiFiTimer?.cancel()
                        activity.dismissAllDialog()
                        Toast.makeText(activity, activity.getString(R.string.toast_change_wifi_fail),Toast.LENGTH_SHORT).show()
                    }
                }
                else->{}
            }
        }
    }
}
