/*
 * Closes the switch delete dialog when the view is clicked; nothing is sent.
 */
package com.melratix.recipe

import android.view.View

internal class DismissDeleteSwitchDialogListener(private val dialog: LightsGroupDetailActivity.DeleteSwitchDialog) : View.OnClickListener {

	override fun onClick(v: View?) {
		dialog.deleteSwitchDialog.dismiss()
	}

}
