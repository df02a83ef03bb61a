/*
 * Closes the fan's rename dialog on cancel; nothing is sent.
 */
package com.melratix.recipe

import android.view.View

class RenameCancelListener(private val activity: ApplianceFanActivity.RenameDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        activity.renameDialog.dismiss()
    }
}
