/*
 * Click handler that only dismisses the rename dialog, leaving lists and names unchanged.
 */
package com.melratix.recipe

import android.view.View

class EditListActivityRenameCancelClickListener(
    private val dialog: EditListActivity.EditListAdapter.RenameDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.renameDialog.dismiss()
    }

}
