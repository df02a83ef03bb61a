/*
 * Closes the group delete dialog when the view is clicked; nothing is sent.
 */
package com.melratix.recipe

import android.view.View

internal class DismissDeleteDialogListener(private val dialog: LightsGroupDetailActivity.DeleteDialog) : View.OnClickListener {

	override fun onClick(v: View?) {
		dialog.deleteDialog.dismiss()
	}
}
