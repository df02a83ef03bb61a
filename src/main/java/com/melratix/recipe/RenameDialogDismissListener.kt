/*
 * Closes the rename dialog without saving when the bound view is clicked.
 */
package com.melratix.recipe

import android.view.View

class RenameDialogDismissListener(private val dialog: LightDetailActivity.RenameDialog): View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.renameDialog.dismiss()
    }
}
