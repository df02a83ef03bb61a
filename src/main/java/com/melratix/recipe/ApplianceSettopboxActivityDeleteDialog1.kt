/*
 * Closes the delete dialog when its button is clicked and does nothing else.
 */
package com.melratix.recipe

import android.view.View

internal class ApplianceSettopboxActivityDeleteDialog1(val dialog: ApplianceSettopboxActivity.DeleteDialog): View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.deleteDialog.dismiss()
    }
}
