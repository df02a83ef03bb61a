/*
 * Handles the cancel button, closing the switch update dialog without starting any update.
 */
package com.melratix.recipe

import android.view.View

internal class SwitchUpdateDismissListener(private val dialog: LightsGroupDetailActivity.SwitchUpdateDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.switchUpdateDialog.dismiss()
    }

}
