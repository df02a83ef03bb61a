/*
 * Click handler that only dismisses the dialog's oneButtonDialog when tapped.
 */
package com.melratix.recipe

import android.view.View

class OneButtonDialogDismissClickListener(private val dialog: EditListActivity.OneButtonDialog) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        dialog.oneButtonDialog.dismiss()
    }
}
