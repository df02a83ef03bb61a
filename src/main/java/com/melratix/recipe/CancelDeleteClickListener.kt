/*
 * Closes the delete dialog held by the given DeleteDialog when the bound view is clicked.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.ApplianceTvActivity.DeleteDialog

internal class CancelDeleteClickListener(private val dialog : DeleteDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.deleteDialog.dismiss()
    }
}
