/*
 * Closes the add-group dialog without saving when cancel is tapped.
 */
package com.melratix.recipe

import android.view.View

internal class AddGroupCancelClickListener(private val dialog: EditListActivity.AddGroupDialog): View.OnClickListener {

    override fun onClick(v: View) {
        // cancel
        dialog.addGroupDialog.dismiss()
    }

}
