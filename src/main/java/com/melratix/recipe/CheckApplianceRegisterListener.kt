/*
 * Click listener that resets the register button's label, switches the owner activity's flipper to
 * page_5, and then closes the dialog.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Button
import android.widget.ViewFlipper

internal class CheckApplianceRegisterListener(private val dialog: AddApplianceActivity.CheckApplianceDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.checkApplianceDialog.ownerActivity?.findViewById<Button>(R.id.register)?.text =
            dialog.activity.getString(R.string.register)
        val viewFlipper: ViewFlipper? = dialog.checkApplianceDialog.ownerActivity?.findViewById(R.id.viewFlipper)
        // The dialog's owner activity must be set and must hold viewFlipper; otherwise this throws
        // before the dialog is dismissed.
        viewFlipper!!.displayedChild = viewFlipper.indexOfChild(
            dialog.checkApplianceDialog.ownerActivity?.findViewById(
                R.id.page_5
            )
        )
        dialog.checkApplianceDialog.dismiss()
    }
}
