/*
 * Closes the switch update dialog without sending anything.
 */
package com.melratix.recipe

import android.view.View

internal class SwitchUpdateDialogCancelListener(private val dialog: LightDetailActivity.SwitchUpdateDialog) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.switchUpdateDialog.dismiss()
    }
}
