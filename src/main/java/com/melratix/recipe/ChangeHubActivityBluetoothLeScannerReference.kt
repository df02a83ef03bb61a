/*
 * Gives read and write access to ChangeHubActivity's bluetoothLeScanner through a bound property
 * reference object, with the string naming the getter in JVM descriptor form.
 */
package com.melratix.recipe

import android.bluetooth.le.BluetoothLeScanner
import kotlin.jvm.internal.MutablePropertyReference0Impl

class ChangeHubActivityBluetoothLeScannerReference(activity: ChangeHubActivity) :
    MutablePropertyReference0Impl(
        activity,
        ChangeHubActivity::class.java,
        "bluetoothLeScanner",
        "getBluetoothLeScanner()Landroid/bluetooth/le/BluetoothLeScanner;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as ChangeHubActivity).bluetoothLeScanner
    }

    /**
     * The non-null cast throws on null, so only a real scanner can be stored.
     */
    override fun set(value: Any?) {
        (receiver as ChangeHubActivity).bluetoothLeScanner =
            value as BluetoothLeScanner
    }
}
