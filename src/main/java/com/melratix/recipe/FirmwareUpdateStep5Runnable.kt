/*
 * Runs firmwareUpdate on the listener's home whenever this task executes.
 */
package com.melratix.recipe

internal class FirmwareUpdateStep5Runnable(private val handler: FirmwareUpdateListener) :
    Runnable {
    override fun run() {
        handler.home.firmwareUpdate()
    }
}
