/*
 * On a successful switch deletion, clears the stored add-on data for the current device, confirms
 * with a toast and reloads from the server.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

class DeleteSwitchSuccessListener(private val action: DeleteSwitchAction) : Response.Listener<JSONObject> {
    override fun onResponse(jsonObject: JSONObject?) {

        val values = ContentValues()
        values.put("addOn", "{}")
        // Sets addOn to an empty JSON object in the device table rows whose hdx and ddx match the
        // activity's values, rather than deleting those rows.
        action.clickListener.dialog.activity.sqLiteDatabase.update("device",values, "hdx = " + action.clickListener.dialog.activity.hdx + " AND ddx = " + action.clickListener.dialog.activity.ddx, null)

        Toast.makeText(action.clickListener.dialog.activity, action.clickListener.dialog.activity.getString(
            R.string.toast_delete_switch_success), Toast.LENGTH_SHORT).show()
        action.clickListener.dialog.activity.refreshByServer()
    }
}
