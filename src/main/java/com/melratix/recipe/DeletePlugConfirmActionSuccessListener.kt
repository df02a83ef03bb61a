/*
 * Handles a successful delete-plug response by resetting the appliance's addOn column to an empty
 * JSON object in the local device table, showing a success toast, then asking the activity to
 * refresh from the server; the response body itself is ignored.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response

class DeletePlugConfirmActionSuccessListener(val owner: DeletePlugConfirmAction) : Response.Listener<String> {
    override fun onResponse(response: String?) {

        // Clear the stored plug of this appliance locally
        val contentValues = ContentValues()
        contentValues.put("addOn", "{}")
        // The row is picked by the activity's hdx and ddx values written straight into the where
        // clause.
        owner.listener.dialog.activity.sqLiteDatabase.update("device", contentValues, "hdx = ${owner.listener.dialog.activity.hdx} AND ddx = ${owner.listener.dialog.activity.ddx}", null)
        Toast.makeText(owner.listener.context, owner.listener.context.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
        owner.listener.dialog.activity.refreshByServer()
    }
}
