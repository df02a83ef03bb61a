/*
 * Closes the plug-delete dialog held by the given DeletePlugDialog when the bound view is clicked.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.ApplianceTvActivity.DeletePlugDialog

internal class DeletePlugDismissListener(private val dialog : DeletePlugDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.deletePlugDialog.dismiss()
    }
}
