/*
 * Closes the add dialog and shows the fragment's add-group dialog with a transparent window
 * background, owned by the main activity.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View

class AddDialogGroupListener(private val dialog: MainFragmentHome.AddDialog, private val context: Context) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        //그룹추가
        dialog.addDialog.dismiss()
        // A new AddGroupDialog is built only while addGroupDialogMade is false; otherwise the
        // stored instance is shown again.
        if(!dialog.home.addGroupDialogMade) dialog.home.addGroupDialog =
            dialog.home.AddGroupDialog(context)
        if(!dialog.home.addGroupDialog!!.isShowing){
            dialog.home.addGroupDialog!!.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            dialog.home.addGroupDialog!!.ownerActivity = dialog.home.mainActivity
            dialog.home.addGroupDialog?.show()
        }
    }
}
