/*
 * Closes the system-update dialog of the listener's home, only when systemUpdateDialogMade is true
 * and the dialog is showing.
 */
package com.melratix.recipe

internal class FirmwareUpdateStep8DismissRunnable(private val handler: FirmwareUpdateListener) :
    Runnable {
    override fun run() {
        if (this.handler.home.systemUpdateDialogMade && this.handler.home.systemUpdateDialog!!.isShowing) {
            this.handler.home.systemUpdateDialog!!.dismiss()
        }
    }
}
