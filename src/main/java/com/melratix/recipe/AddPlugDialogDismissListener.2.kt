package com.melratix.recipe

import android.view.View

/**
 * The clicked view is ignored; every click only dismisses addPlugDialog.
 */
class AddPlugDialogDismissListener(private val dialog: ApplianceSettopboxActivity.AddPlugDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.addPlugDialog.dismiss()
    }
}
