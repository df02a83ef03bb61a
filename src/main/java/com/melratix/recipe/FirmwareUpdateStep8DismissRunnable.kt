package com.melratix.recipe

internal class FirmwareUpdateStep8DismissRunnable(private val handler: FirmwareUpdateResponseHandler) :
    Runnable {
    /**
     * A null or hidden dialog is skipped, so running twice is harmless.
     */
    override fun run() {
        if (this.handler.home.systemUpdateDialog != null && this.handler.home.systemUpdateDialog!!.isShowing) {
            this.handler.home.systemUpdateDialog!!.dismiss()
        }
    }
}
