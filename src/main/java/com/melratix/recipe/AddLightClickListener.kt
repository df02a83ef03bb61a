/*
 * Opens the light-adding screen with type "lights" and the activity's hdx, hubId, productId and
 * gatewayId, then dismisses the add dialog.
 */
package com.melratix.recipe

import android.content.Context
import android.content.Intent
import android.view.View

internal class AddLightClickListener(private val dialog: EditListActivity.AddDialog, private val context: Context): View.OnClickListener {

    override fun onClick(v: View) {
        // add lights
        val intent = Intent(context, AddLightActivity::class.java)
        intent.putExtra("type", "lights")
        intent.putExtra("hdx", dialog.activity.hdx)
        intent.putExtra("hubId", dialog.activity.hubId)
        intent.putExtra("productId", dialog.activity.productId)
        intent.putExtra("gatewayId", dialog.activity.gatewayId)
        // Launched from the dialog's owner activity so the result returns there; the dialog closes
        // even when no owner is set.
        dialog.addDialog.ownerActivity?.startActivityForResult(intent, 0)
        dialog.addDialog.dismiss()
    }
}
