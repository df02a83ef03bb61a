/*
 * After a successful plug removal, resets addOn to "{}" in the device row matched by the
 * activity's hdx and ddx. It then shows a success toast through the context held in
 * DeletePlugRefreshLambda and reloads the activity from the server.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast

class DeletePlugResponseListener(val lambda: DeletePlugRefreshLambda) : com.android.volley.Response.Listener<String>
{
    override fun onResponse(response: String)
    {
        val values = ContentValues()
        values.put("addOn", "{}")
        lambda.dialog.deleteActivity.sqLiteDatabase.update("device", values, "hdx = ${lambda.dialog.deleteActivity.hdx} AND ddx = ${lambda.dialog.deleteActivity.ddx}", null)
        Toast.makeText(lambda.context, lambda.context.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
        lambda.dialog.deleteActivity.refreshByServer()
    }
}
