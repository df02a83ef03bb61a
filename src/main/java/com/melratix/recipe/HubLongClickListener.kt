/*
 * Long-press handler for a hub row that, only while the list adapter is editable, builds a new
 * delete dialog for this hub's did and name, stores it on the activity, shows it and consumes the
 * press; otherwise it returns false.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

internal class HubLongClickListener(
    val did: String,
    val name: String,
    private val activity: EditListActivity
) :
    View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val activity = activity

        return if (activity.editListAdapter.editable) {
            // Each long press replaces the dialog the activity held before, so its deleteHubDialog
            // field always refers to the most recent one.
            activity.deleteHubDialog = activity.DeleteHubDialog(activity, did, name)
            activity.deleteHubDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            activity.deleteHubDialog.ownerActivity = activity
            if (!activity.deleteHubDialog.isShowing) {
                activity.deleteHubDialog.show()
            }

            return true
        } else {
            false
        }
    }

}
