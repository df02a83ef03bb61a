package com.melratix.recipe

internal class FirmwareUpdateStep1DismissRunnable(private val handler: FirmwareUpdateResponseHandler) :
    Runnable {
    /**
     * Nothing happens for a null or hidden dialog, so reruns are no-ops.
     */
    override fun run() {
        if (this.handler.home.systemUpdateDialog != null && this.handler.home.systemUpdateDialog!!.isShowing) {
            this.handler.home.systemUpdateDialog!!.dismiss()
        }
    }
}
