/*
 * Handles BLE scan results for ChangeHubActivity by turning each newly found matching device into
 * a tappable row in bleListView. The activity's bleScannedMap, keyed by device address, records
 * found devices and stops a row from being added twice. Tapping a row hands the address to the
 * activity's connection path.
 */
package com.melratix.recipe

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.model.BLEScannedModel

class ChangeHubActivityBleScanCallback(private val activity: ChangeHubActivity) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device: BluetoothDevice? = result.device
        // Reading the device name is permission-guarded on Android, and the lint warning is
        // suppressed for this read.
        @SuppressLint("MissingPermission")
        val name = device?.name
        // A device passes only if its name contains the prefix, and only its first result adds a
        // row; later results for the same address, including a changed RSSI, are ignored.
        if(device != null && name?.contains("merlot_light_") == true && !activity.bleScannedMap.containsKey(device.address)) {
            activity.bleScannedMap[device.address] = BLEScannedModel(
                name = device.name,
                address = device.address,
                rssi = result.rssi
            )
            val view = View.inflate(activity, R.layout.item_ble, null)
            val textView = view.findViewById<TextView>(R.id.name)
            textView.text = name
            // map RSSI between -100 and -70 dBm onto 0..3 signal bars
            val wifi = when {
                result.rssi <= -100 -> {
                    0
                }
                result.rssi >= -70 -> {
                    3
                }
                else -> {
                    ((result.rssi - -100).toFloat() * 3 / (-70 - -100)).toInt()
                }
            }
            // The drawable is looked up by name at runtime, and zero bars uses the one-bar icon
            // name.
            view.findViewById<ImageView>(R.id.wifi).setImageResource(
                activity.resources.getIdentifier(
                    "icon_wifi_" + (if(wifi == 0) 1 else wifi),
                    "drawable",
                    activity.packageName
                )
            )
            view.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    activity.showInfinityProgress()
                    activity.bleName = name
                    activity.startConnection(device.address)
                }
            })
            activity.findViewById<LinearLayout>(R.id.bleListView).addView(view)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        activity.stopScanBLE()
    }

}
