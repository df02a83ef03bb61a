/*
 * Stores a successful refresh of the device in the local database and redraws the screen from it.
 * The JSON reply's data object supplies address, name, connectivity and plug. Its irId and
 * controls are merged into the device's existing contents JSON before one row update.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

/**
 * device response listener
 */
internal class ApplianceAirpurifierActivityDeviceResponseListener(private val owner: ApplianceAirpurifierActivityRefreshByServerAction) : Response.Listener<String> {

    override fun onResponse(response: String) {
        val activity = owner.activity
        // If the database is missing or closed, the reply cannot be saved, so a failure is shown
        // and the screen closes.
        if (activity.sqLiteDatabase == null || !activity.sqLiteDatabase!!.isOpen) {
            activity.dismissInfinityProgress()
            Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
            activity.finish()
            return
        }
        val values = ContentValues()
        val data = JSONObject(response).getJSONObject("data")
        values.put("address", data.getInt("address"))
        if (data.has("name")) {
            values.put("name", data.getString("name"))
        } else {
            values.put("name", activity.getString(R.string.unknown_name))
        }
        // Keys already in contents, other than aid and controls, are kept unchanged.
        val contents = JSONObject(activity.deviceModel.contents!!)
        contents.put("aid", data.getString("irId"))
        contents.put("controls", data.getJSONArray("controls"))
        values.put("contents", contents.toString())
        values.put("connectivity", data.getString("connectivity"))
        // With no plug in the reply, addOn is stored as "{}", the value the fan delete-plug
        // listener treats as no plug.
        if (data.has("plug")) {
            values.put("addOn", data.getString("plug"))
        } else {
            values.put("addOn", "{}")
        }
        // The row is picked by concatenating hdx and ddx into the where clause; for example, hdx 3
        // and ddx 7 give "hdx = 3 AND ddx = 7".
        activity.sqLiteDatabase!!.update("device", values, "hdx = " + activity.hdx + " AND ddx = " + activity.ddx, null)
        // The screen is redrawn only after the row has been written.
        activity.refreshByDatabase()
        activity.dismissInfinityProgress()
    }
}
