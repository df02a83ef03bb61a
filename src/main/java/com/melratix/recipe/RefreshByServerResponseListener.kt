/*
 * Handles a device fetch reply by writing fields from its data object into the device row that
 * matches the activity's hdx and ddx, then reloading the screen from the database. If no database
 * is open, it shows a failure toast and finishes the activity.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

internal class RefreshByServerResponseListener(private val owner: RefreshByServerBlock) : Response.Listener<String> {

    override fun onResponse(response: String) {
        val activity = owner.activity
        // False both when sqLiteDatabase is null and when it is closed.
        if (activity.sqLiteDatabase?.isOpen == true) {
            val values = ContentValues()

            val dataObject = JSONObject(response).getJSONObject("data")
            values.put("address", dataObject.getInt("address"))
            if (dataObject.has("name")) values.put("name", dataObject.getString("name"))
            else values.put("name", activity.getString(R.string.unknown_name))
            // The existing contents JSON is kept and only aid and controls are overwritten, so its
            // other keys survive.
            val infoObject = JSONObject(activity.deviceModel.contents)
            infoObject.put("aid", dataObject.getString("irId"))
            infoObject.put("controls", dataObject.getJSONArray("controls"))
            values.put("contents", infoObject.toString())
            values.put("connectivity", dataObject.getString("connectivity"))
            if (dataObject.has("plug")) values.put("addOn", dataObject.getString("plug"))
            else values.put("addOn", "{}")

            activity.sqLiteDatabase.update("device", values, "hdx = ${activity.hdx} AND ddx = ${activity.ddx}", null)

            // Runs after the update, so the reload reads the new row.
            activity.refreshByDatabase()
            activity.dismissInfinityProgress()
        } else {
            activity.dismissInfinityProgress()
            Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
            activity.finish()
        }
    }

}
