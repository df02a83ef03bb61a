/*
 * On a successful plug removal, sets the device row's addOn to "{}" locally, the value the vacuum
 * screens read as no plug. It then toasts success and calls refreshByServer to reload the device.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response

class ApplianceVacuumActivityDeletePlugSuccessListener(
    private val requestAction: DeletePlugRequestAction
) : Response.Listener<String> {
    override fun onResponse(response: String) {
        val newDevice = ContentValues().apply {
            put("addOn", "{}")
        }
        // The row is matched by the activity's hdx and ddx, and the response body is not read.
        requestAction.clickListener.dialog.activity.sqLiteDatabase.update(
            "device",
            newDevice,
            "hdx = ${requestAction.clickListener.dialog.activity.hdx} AND ddx = ${requestAction.clickListener.dialog.activity.ddx}",
            null
        )
        Toast.makeText(
            requestAction.clickListener.context,
            requestAction.clickListener.context.getString(
                R.string.toast_delete_plug_success
            ),
            Toast.LENGTH_SHORT
        ).show()
        requestAction.clickListener.dialog.activity.refreshByServer()
    }
}
