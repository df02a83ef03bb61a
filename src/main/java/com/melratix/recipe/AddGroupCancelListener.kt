/*
 * Dismisses the add-group dialog when its cancel control is tapped, with no other effect.
 */
package com.melratix.recipe

import android.view.View

class AddGroupCancelListener(private val dialog: MainFragmentHome.AddGroupDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.addGroupDialog.dismiss()
    }
}
