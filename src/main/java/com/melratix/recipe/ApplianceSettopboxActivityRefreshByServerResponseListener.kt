/*
 * Runs when the set-top box refresh request succeeds. The server's JSON is the source, the local
 * device row is the target, and the activity redraws from that row. The row must therefore be
 * written before refreshByDatabase runs.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

/**
 * Writes the set-top box's state from the server into its device row and redraws the screen. The
 * projector's refresh task has its own listener, RefreshByServerTaskResponseListener.
 */
internal class ApplianceSettopboxActivityRefreshByServerResponseListener(private val task: ApplianceSettopboxActivityRefreshByServerTask) : Response.Listener<String> {
    override fun onResponse(response: String) {
        val database = task.activity.sqLiteDatabase
        // With no open database nothing can be saved, so the screen reports failure and closes
        // instead of showing stale data.
        if (database == null || !database.isOpen) {
            task.activity.dismissInfinityProgress()
            Toast.makeText(task.activity, task.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
            task.activity.finish()
            return
        }

        val contentValues = ContentValues()
        // The keys data, address, irId, controls and connectivity are required, because get*
        // throws JSONException when one is missing. Only name and plug have fallbacks.
        val jsonObject = JSONObject(response)
        val dataObject = jsonObject.getJSONObject("data")

        contentValues.put("address", dataObject.getInt("address"))
        if (dataObject.has("name"))
            contentValues.put("name", dataObject.getString("name"))
        else
            contentValues.put("name", task.activity.getString(R.string.unknown_name))
        // Only aid and controls are replaced, and any other keys already in contents are kept.
        val contentObject = JSONObject(task.activity.deviceModel.contents)
        contentObject.put("aid", dataObject.getString("irId"))
        contentObject.put("controls", dataObject.getJSONArray("controls"))
        contentValues.put("contents", contentObject.toString())
        contentValues.put("connectivity", dataObject.getString("connectivity"))
        // With no plug in the reply, addOn becomes the empty object "{}". The vacuum code compares
        // addOn to that value to mean no plug.
        if (dataObject.has("plug"))
            contentValues.put("addOn", dataObject.getString("plug"))
        else
            contentValues.put("addOn", "{}")

        // The row is chosen by the activity's hdx and ddx, joined into the where clause.
        database.update("device", contentValues,
            "hdx = " + task.activity.hdx + " AND ddx = " + task.activity.ddx, null)

        // The screen is redrawn from the new row before the spinner is hidden.
        task.activity.refreshByDatabase()
        task.activity.dismissInfinityProgress()
    }
}
