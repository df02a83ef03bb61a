/*
 * Opens the appliance-adding screen with the activity's hdx and hubId, then closes the add dialog.
 */
package com.melratix.recipe

import android.content.Context
import android.content.Intent
import android.view.View

internal class AddApplianceClickListener(private val dialog: EditListActivity.AddDialog, private val context: Context
): View.OnClickListener {

    override fun onClick(v: View) {
        // add appliance
        val intent = Intent(context, AddApplianceActivity::class.java)
        intent.putExtra("hdx", dialog.activity.hdx)
        intent.putExtra("hubId", dialog.activity.hubId)
        // The result returns to the dialog's owner activity; with no owner set, nothing launches
        // but the dialog still closes.
        dialog.addDialog.ownerActivity?.startActivityForResult(intent, 0)
        dialog.addDialog.dismiss()
    }

}
