/*
 * Click listener that only dismisses the vacuum screen's add-plug dialog.
 */
package com.melratix.recipe

import android.view.View

internal class ApplianceVacuumActivityAddPlugDismissListener(private val dialog : ApplianceVacuumActivity.AddPlugDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.addPlugDialog.dismiss()
    }
}
