/*
 * Handles a tap in the fan screen's "more" dialog by closing it and, unless another dialog is
 * already showing, opening either an add-plug or a delete-plug dialog. The new dialog is stored on
 * the owning ApplianceFanActivity and shown there.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

class AddOrDeletePlugClickListener(private val activity: ApplianceFanActivity.MoreDialog, private val context: Context): View.OnClickListener {
    override fun onClick(v: View?) {
        // Dismissal happens before the check, so the menu closes even when no new dialog opens.
        activity.moreDialog.dismiss()
        if (!activity.getActivity().dialogShowing) {
            // Only an addOn of exactly the text {} counts as having no plug; any other value leads
            // to the delete dialog.
            if (activity.getActivity().deviceModel.addOn == "{}") {
                activity.getActivity().addPlugDialog = activity.getActivity().AddPlugDialog(context)
                activity.getActivity().addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The context must be the ApplianceFanActivity itself, or this cast throws
                // ClassCastException.
                activity.getActivity().addPlugDialog.setOwnerActivity(context as ApplianceFanActivity)
                activity.getActivity().addPlugDialog.show()
            } else {
                activity.getActivity().deletePlugDialog = activity.getActivity().DeletePlugDialog(context)
                activity.getActivity().deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                activity.getActivity().deletePlugDialog.setOwnerActivity(context as ApplianceFanActivity)
                activity.getActivity().deletePlugDialog.show()
            }
        }
    }
}
