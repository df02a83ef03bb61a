/*
 * Handles a tap on a scanned device row by showing the activity's progress, storing the device
 * name as bleName and starting a connection to its address.
 */
package com.melratix.recipe

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.view.View
import com.melratix.recipe.customListener.OnSingleClickListener

class ScanDeviceClickListener(private val name: String,
                              private val device: BluetoothDevice,
                              private val callback: BleScanCallback,
                              private val result: ScanResult) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        callback.activity.showInfinityProgress()

        // bleName is set before the connection starts; SendBleStateAction later sends this value
        // as the bleName field.
        callback.activity.bleName = name
        callback.activity.startConnection(device.address)
    }
}
