/*
 * Closes the add-plug dialog held by the given AddPlugDialog when the bound view is clicked.
 */
package com.melratix.recipe

import android.view.View

/**
 * Dismisses the Add Plug dialog.
 */
internal class AddPlugDialogCancelListener(private val dialog: ApplianceAirpurifierActivity.AddPlugDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.addPlugDialog.dismiss()
    }
}
