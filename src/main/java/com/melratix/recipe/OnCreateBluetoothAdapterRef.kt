/*
 * Kotlin mutable property reference bound to one ChangeWifiActivity that reads and writes its
 * bluetoothAdapter.
 */
package com.melratix.recipe

import android.bluetooth.BluetoothAdapter

import kotlin.jvm.internal.MutablePropertyReference0Impl

class OnCreateBluetoothAdapterRef(activity: ChangeWifiActivity): MutablePropertyReference0Impl(activity,
        ChangeWifiActivity::class.java, "bluetoothAdapter",
        "getBluetoothAdapter()Landroid/bluetooth/BluetoothAdapter;", 0) {

    /**
     * The receiver is the activity given at construction, so this cast holds.
     */
    override fun get() = (receiver as ChangeWifiActivity).bluetoothAdapter

    /**
     * A null or differently typed value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).bluetoothAdapter = value as BluetoothAdapter
    }

}
