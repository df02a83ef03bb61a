/*
 * Click handler that only dismisses the adapter's NeedToInitialDialog, with no other effect.
 */
package com.melratix.recipe

import android.view.View

class NeedToInitialDialogClickListener
    (private val dialog: EditListActivity.EditListAdapter.NeedToInitialDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.needToInitialDialog.dismiss()
    }

}
