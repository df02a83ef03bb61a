/*
 * Click listener that closes the check-appliance dialog it was built with.
 */
package com.melratix.recipe

import android.view.View

internal class CheckApplianceDismissListener(private val dialog: AddApplianceActivity.CheckApplianceDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.checkApplianceDialog.dismiss()
    }
}
