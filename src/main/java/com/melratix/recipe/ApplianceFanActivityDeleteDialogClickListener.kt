/*
 * Handles the delete entry of the more-options dialog. It closes that dialog, then builds a new
 * DeleteDialog on the owning ApplianceFanActivity and stores it in that activity's deleteDialog
 * field. The dialog gets a transparent window background before it is shown.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class ApplianceFanActivityDeleteDialogClickListener(private val activity: ApplianceFanActivity.MoreDialog, private val context: Context): View.OnClickListener {
    override fun onClick(v: View?) {
        // The more dialog closes on every click, even when no delete dialog follows.
        activity.moreDialog.dismiss()
        // Skipped while another dialog is up, so dialogs never stack.
        if (!activity.getActivity().dialogShowing) {
            // A new dialog is built on each click and replaces whatever deleteDialog held.
            activity.getActivity().deleteDialog = activity.getActivity().DeleteDialog(context)
            activity.getActivity().deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Throws ClassCastException unless context is an ApplianceFanActivity.
            activity.getActivity().deleteDialog.setOwnerActivity(context as ApplianceFanActivity)
            activity.getActivity().deleteDialog.show()
        }
    }
}
