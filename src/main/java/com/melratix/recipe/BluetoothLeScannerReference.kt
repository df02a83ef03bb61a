/*
 * Lets code read and write the activity's bluetoothLeScanner through a Kotlin property reference,
 * passing both calls on to the activity held as receiver.
 */
package com.melratix.recipe

import android.bluetooth.le.BluetoothLeScanner
import kotlin.jvm.internal.MutablePropertyReference0Impl

class BluetoothLeScannerReference(activity: AddLightActivity) : MutablePropertyReference0Impl(activity, AddLightActivity::class.java, "bluetoothLeScanner", "getBluetoothLeScanner()Landroid/bluetooth/le/BluetoothLeScanner;", 0) {

    override fun get(): Any? {
        return (this.receiver as AddLightActivity).bluetoothLeScanner
    }

    /**
     * The value must be a BluetoothLeScanner; any other value, null included, makes the cast
     * throw.
     */
    override fun set(value: Any?) {
        (this.receiver as AddLightActivity).bluetoothLeScanner = value as BluetoothLeScanner
    }
}
