/*
 * Closes the delete-plug dialog when its button is clicked and takes no other action.
 */
package com.melratix.recipe

import android.view.View

internal class ApplianceSettopboxActivityDeletePlugDialog1(private val dialog: ApplianceSettopboxActivity.DeletePlugDialog):
    View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.deletePlugDialog.dismiss()
    }
}
