/*
 * Pairs a GATT connection with the string data to write to it.
 */
package com.melratix.recipe.model

import android.bluetooth.BluetoothGatt

data class BLEWriteModel(val bluetoothGatt: BluetoothGatt, val data: String)
