/*
 * Closes the rename dialog when the view is tapped, and does nothing else.
 */
package com.melratix.recipe

import android.view.View

class DismissRenameClickListener(val dialog: ApplianceAirpurifierActivity.RenameDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.renameDialog.dismiss()
    }
}
