/*
 * Click listener that closes the add-plug dialog by dismissing the dialog's addPlugDialog.
 */
package com.melratix.recipe

import android.view.View

internal class ApplianceSettopboxActivityAddPlugDialogDismissListener(private val dialog: ApplianceSettopboxActivity.AddPlugDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.addPlugDialog.dismiss()
    }
}
