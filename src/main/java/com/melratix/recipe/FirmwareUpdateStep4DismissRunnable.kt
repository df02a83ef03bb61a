package com.melratix.recipe

internal class FirmwareUpdateStep4DismissRunnable(private val handler: FirmwareUpdateResponseHandler) :
    Runnable {
    /**
     * A null or hidden dialog is skipped, so running twice is fine.
     */
    override fun run() {
        if (this.handler.home.systemUpdateDialog != null && this.handler.home.systemUpdateDialog!!.isShowing) {
            this.handler.home.systemUpdateDialog!!.dismiss()
        }
    }
}
