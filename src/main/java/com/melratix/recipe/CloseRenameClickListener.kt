/*
 * Dismisses the given rename dialog when the view it is attached to is clicked, saving nothing.
 */
package com.melratix.recipe

import android.view.View

class CloseRenameClickListener (private val dialog: ApplianceHumidActivity.RenameDialog)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.renameDialog.dismiss()
    }


}
