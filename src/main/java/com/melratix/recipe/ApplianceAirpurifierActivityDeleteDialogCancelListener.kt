package com.melratix.recipe

import android.view.View

/**
 * Closes the delete dialog without deleting the appliance.
 */
class ApplianceAirpurifierActivityDeleteDialogCancelListener internal constructor(private val dialog: ApplianceAirpurifierActivity.DeleteDialog) : View.OnClickListener {
    /**
     * Only dismisses; no request is sent.
     */
    override fun onClick(v: View) {
        dialog.deleteDialog.dismiss()
    }
}
