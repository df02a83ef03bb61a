/*
 * Exposes the activity's bluetoothLeScanner property as a mutable property reference bound to one
 * activity, so get and set go straight to that activity's field through a cast of the receiver.
 */
package com.melratix.recipe

import android.bluetooth.le.BluetoothLeScanner
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class BluetoothLeScannerProperty(activity:ChangeWifiActivity): MutablePropertyReference0Impl(
    activity, ChangeWifiActivity::class.java, "bluetoothLeScanner",
    "getBluetoothLeScanner()Landroid/bluetooth/le/BluetoothLeScanner;", 0
) {
    override fun get(): Any? {
        return (receiver as ChangeWifiActivity).bluetoothLeScanner
    }

    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).bluetoothLeScanner = value as BluetoothLeScanner
        return
    }
}
