/*
 * After a plug delete succeeds, this writes "{}" into the addOn column of the device row matching
 * the activity's hdx and ddx, shows a toast, and reloads from the server.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response

internal class DeletePlugSuccessListener(private val action : DeletePlugAction) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        val values = ContentValues()
        // "{}" is the value that marks an appliance as having no plug attached.
        values.put("addOn", "{}")
        action.confirm.dialog.activity.sqLiteDatabase.update(
            "device", values,
            "hdx = ${action.confirm.dialog.activity.hdx} AND ddx = ${action.confirm.dialog.activity.ddx}", null
        )
        Toast.makeText(action.confirm.context, action.confirm.context.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
        action.confirm.dialog.activity.refreshByServer()
    }
}
