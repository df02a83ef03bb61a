package com.melratix.recipe.manager

import java.util.UUID

/**
 * BLE UUID 정의
 */

object BLEUUIDManager {
    /**
     * Must match the device's GATT table. send does nothing when this service is missing.
     */
    val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb") // default service uuid
    val NOTIFY: UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb") // default uuid (notify)
    val WRITE: UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb") // default uuid (write)
}
