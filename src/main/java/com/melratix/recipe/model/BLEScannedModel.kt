package com.melratix.recipe.model

/**
 * Name, address and signal strength of one device found by a BLE scan. A hub found by
 * ChangeHubActivity is made from its BLE address alone (its uuid, also its name) and carries what
 * its advertisement says.
 */
data class BLEScannedModel(val name: String, val address: String, var rssi: Int) {
    constructor(uuid: String) : this(uuid, uuid, 0)

    val uuid: String get() = address
    var bleName = ""
    var deviceAddress = ""
    var status = ""
    var serviceCid: MutableList<Int> = ArrayList()
    var isDeviceAuthDone: Byte = 0
    var protocolVersion = ""
    var timestampNanos = 0L
}
