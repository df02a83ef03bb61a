package com.melratix.recipe.model

/**
 * Name, address and signal strength of one device found by a BLE scan.
 */
data class BLEScannedModel(val name: String, val address: String, val rssi: Int)
