/*
 * Click handler that dismisses the dialog, shows a short toast with the given name formatted into
 * the success string, then finishes the activity.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast

class NeedToInitialHubDeleteClickListener(private val dialog: EditListActivity.NeedToInitialHubDialog, private val name: String) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        dialog.needToInitialHubDialog.dismiss()
        Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_add_device_hub_delete_success), name), Toast.LENGTH_SHORT).show()
        dialog.activity.finish()
    }
}
