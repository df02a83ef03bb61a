/*
 * Click handler for the cancel button that only dismisses the adapter's delete dialog.
 */
package com.melratix.recipe

import android.view.View

class EditListActivityDeleteDialogCancelListener(private val dialog: EditListActivity.EditListAdapter.DeleteDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.deleteDialog.dismiss()
    }
}
