/*
 * Applies the server's device record to the local device table and then redraws the humidifier
 * screen from that table. The reply's data object supplies address, name, IR id, controls,
 * connectivity and plug. These values update the row matching the activity's hdx and ddx.
 * refreshByDatabase then reloads the view and the spinner is hidden.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

internal class ApplianceHumidActivityRefreshByServerResponseListener(private val action: ApplianceHumidActivityRefreshByServerAction) : Response.Listener<String> {
    override fun onResponse(response : String?) {
        // An uninitialized database is treated like a missing one
        val database = try { action.activity.sqLiteDatabase } catch (e : UninitializedPropertyAccessException) { null }
        // With no open database the reply is dropped: the spinner hides, a failure toast shows and
        // the activity finishes.
        val result = if (database == null || !database.isOpen) {
            action.activity.dismissInfinityProgress()
            Toast.makeText(action.activity, action.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
            action.activity.finish()
            return
        } else { response }

        val contentValues = ContentValues()
        // A missing data, address, irId, controls or connectivity key makes org.json throw here,
        // before anything is written.
        val json = JSONObject(result).getJSONObject("data")
        contentValues.put("address", json.getInt("address"))
        // A record without a name is stored under the unknown_name string.
        if (json.has("name")) {
            contentValues.put("name", json.getString("name"))
        } else {
            contentValues.put("name", action.activity.getString(R.string.unknown_name))
        }

        // The existing contents JSON is kept and only its aid and controls keys are overwritten,
        // so other keys survive the refresh.
        val loadedContents = JSONObject(action.activity.deviceModel!!.contents)
        loadedContents.put("aid", json.getString("irId"))
        loadedContents.put("controls", json.getJSONArray("controls"))
        contentValues.put("contents", loadedContents.toString())
        contentValues.put("connectivity", json.getString("connectivity"))
        // Without a plug key, addOn is stored as "{}", which is the value the delete-plug listener
        // treats as having no plug.
        if (json.has("plug")) {
            contentValues.put("addOn", json.getString("plug"))
        } else {
            contentValues.put("addOn", "{}")
        }

        // refreshByDatabase runs only after the update, so the screen reads the values just
        // written.
        action.activity.sqLiteDatabase.update("device", contentValues, "hdx = " + action.activity.hdx + " AND ddx = " + action.activity.ddx, null)
        action.activity.refreshByDatabase()
        action.activity.dismissInfinityProgress()
    }
}
