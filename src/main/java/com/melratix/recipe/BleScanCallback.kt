/*
 * Turns BLE scan results into rows of the activity's device list. Only devices whose name contains
 * the fixed prefix are kept, and each address is recorded once in bleScannedMap. Each row gets a
 * signal icon and a click listener that starts the connection. A failed scan stops scanning
 * through the activity.
 */
package com.melratix.recipe

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melratix.recipe.model.BLEScannedModel

class BleScanCallback(val activity: AddLightActivity) : ScanCallback() {
    // 掃描到裝置後的動作
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        result.device?.let { device ->
            device.name?.let { name ->
                if (name.contains("merlot_light_")) {
                    // The map is keyed on address, so later results for a known device add no row,
                    // and its stored RSSI stays the first one seen.
                    if (!activity.bleScannedMap.containsKey(device.address)) {
                        activity.bleScannedMap[device.address] = BLEScannedModel(device.name, device.address, result.rssi)

                        // 自訂 List Item layout
                        val item = View.inflate(activity, R.layout.item_ble, null)
                        // 設定 Device name
                        item.findViewById<TextView>(R.id.name).text = name
                        // 設定強度
                        val wifi = item.findViewById<ImageView>(R.id.wifi)
                        // signal level 0..3: -100 dBm or weaker is 0, -70 dBm or stronger is 3
                        var range = 0
                        if (result.rssi > -100) {
                            // Example: -85 gives 15*3/30 = 1.5, cut to 1; -75 gives 2.5, so 2; -95
                            // gives 0.5, so 0.
                            range = if (result.rssi >= -70) 3 else ((result.rssi + 100).toFloat() * 3 / 30).toInt()
                        }
                        // Level 0 still uses icon_wifi_1, so only drawables 1 to 3 are looked up
                        // by name.
                        wifi.setImageResource(activity.resources.getIdentifier("icon_wifi_".plus(if(range == 0) 1 else range), "drawable", activity.packageName))

                        item.setOnClickListener(ScanDeviceClickListener(name, device, this, result))
                        activity.findViewById<LinearLayout>(R.id.bleListView).addView(item)
                    }
                }
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // Any scan failure, whatever its error code, ends the scan through the activity.
        activity.stopScanBLE()
    }
}
