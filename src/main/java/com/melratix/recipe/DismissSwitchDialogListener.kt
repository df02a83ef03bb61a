/*
 * Click handler that dismisses the dialog's addSwitchDialog, with no other state change.
 */
package com.melratix.recipe

import android.view.View

class DismissSwitchDialogListener(private val dialog: LightDetailActivity.AddSwitchDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.addSwitchDialog.dismiss()
    }
}
