/*
 * Applies a successful plug deletion on the device: the response body is ignored, the device row's
 * addOn is reset, a success toast appears and the activity reloads from the server.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast

import com.android.volley.Response

internal class ApplianceProjectorActivityDeletePlugSuccessListener(private val action: DeletePlugRefreshAction): Response.Listener<String> {
    override fun onResponse(response: String) {
        val addOnValues = ContentValues()
        // The other listeners treat "{}" as meaning no plug, so afterwards the More menu offers
        // Add instead of Delete.
        addOnValues.put("addOn","{}")
        // The row is chosen by the activity's hdx and ddx values, which are spliced straight into
        // the where clause.
        action.clickListener.dialog.activity.sqLiteDatabase.update("device",addOnValues,
            "hdx = ${action.clickListener.dialog.activity.hdx} AND ddx = ${action.clickListener.dialog.activity.ddx}",null)
        Toast.makeText(action.clickListener.context,action.clickListener.context
            .getString(R.string.toast_delete_plug_success),Toast.LENGTH_SHORT).show()
        action.clickListener.dialog.activity.refreshByServer()
    }
}
