/*
 * Click handler that only dismisses the dialog's renameHubDialog when tapped.
 */
package com.melratix.recipe

import android.view.View

class RenameHubDialogDismissClickListener(private val dialog: EditListActivity.RenameHubDialog) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        dialog.renameHubDialog.dismiss()
    }
}
