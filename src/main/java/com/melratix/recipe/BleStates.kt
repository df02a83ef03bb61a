package com.melratix.recipe

/**
 * Values that ChangeHubActivity puts in its bleState itself: a device card was tapped (connecting), a
 * connection stands (connected). No observer branch takes them.
 */
const val BLE_CONNECTING = "connecting"
const val BLE_CONNECTED = "connected"
