/*
 * Click handler that closes the dialog's inner addSwitchDialog each time the bound view is tapped.
 */
package com.melratix.recipe

import android.view.View

class DismissDialogClickListener(private val dialog: LightsGroupDetailActivity.AddSwitchDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.addSwitchDialog.dismiss()
    }
}
