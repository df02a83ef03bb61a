package com.melratix.recipe

import android.view.View

/**
 * Closes the delete plug dialog without deleting the plug.
 */
class ApplianceAirpurifierActivityDeletePlugDialogCancelListener internal constructor(
        private val dialog: ApplianceAirpurifierActivity.DeletePlugDialog) : View.OnClickListener {
    /**
     * Only dismisses; the plug stays registered and no request is sent.
     */
    override fun onClick(view: View) {
        dialog.deletePlugDialog.dismiss()
    }
}
