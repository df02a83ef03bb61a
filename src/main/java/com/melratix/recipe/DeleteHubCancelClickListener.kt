/*
 * Closes the delete-hub dialog and does nothing else when cancel is tapped.
 */
package com.melratix.recipe

import android.view.View

internal class DeleteHubCancelClickListener(private val dialog: EditListActivity.DeleteHubDialog): View.OnClickListener {

    override fun onClick(v: View) {
        dialog.deleteDialog.dismiss()
    }

}
