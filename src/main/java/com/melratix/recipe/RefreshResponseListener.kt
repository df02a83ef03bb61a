/*
 * Handles the server's refresh response for the device the activity shows. It parses the JSON data
 * object and merges its fields into the stored contents JSON. It then writes the device row back
 * and reloads the screen from the database. If the activity's database is null or closed, it hides
 * the progress indicator, shows a failure toast and finishes the activity without parsing the
 * response.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

internal class RefreshResponseListener(private val refresh: ApplianceAcActivityRefreshByServerAction) : Response.Listener<String> {

    override fun onResponse(response: String) {
        if (refresh.activity.sqLiteDatabase != null && refresh.activity.sqLiteDatabase!!.isOpen) {
            val values = ContentValues()

            // Throws JSONException when data is missing; address, irId, controls and connectivity
            // are also read unconditionally, so each must be present.
            val data = JSONObject(response).getJSONObject("data")

            values.put("address", data.getInt("address"))

            if (data.has("name")) {
                values.put("name", data.getString("name"))
            } else {
                values.put("name", refresh.activity.getString(R.string.unknown_name))
            }

            // Starts from the stored contents, so temperature, windVolume or mode keep their old
            // values when the server omits them.
            val contents = JSONObject(refresh.activity.deviceModel.contents!!)
            contents.put("aid", data.getString("irId"))
            contents.put("controls", data.getJSONArray("controls"))

            if (data.has("temperature")) contents.put(
                "temperature",
                data.getInt("temperature")
            )
            if (data.has("windVolume")) {
                val windVolume = data["windVolume"]
                // The JSON type is kept: an Int is stored as a number and a String as text, while
                // any other type leaves the stored value.
                when (windVolume) {
                    is Int -> contents.put(
                        "windVolume",
                        data.getInt("windVolume")
                    )
                    is String -> contents.put(
                        "windVolume",
                        data.getString("windVolume")
                    )
                }
            }
            if (data.has("mode")) contents.put(
                "mode",
                data.getString("mode")
            )

            values.put("contents", contents.toString())

            values.put("connectivity", data.getString("connectivity"))

            // Without a plug field, addOn is reset to an empty JSON object rather than left as it
            // was.
            if (data.has("plug")) {
                values.put("addOn", data.getString("plug"))
            } else {
                values.put("addOn", "{}")
            }

            // Only the row matching the activity's hdx and ddx is changed.
            refresh.activity.sqLiteDatabase!!.update(
                "device",
                values,
                "hdx = ${refresh.activity.hdx} AND ddx = ${refresh.activity.ddx}",
                null
            )

            // Reloads after the write, so the screen reads the values just stored.
            refresh.activity.refreshByDatabase()

            refresh.activity.dismissInfinityProgress()
        } else {
            refresh.activity.dismissInfinityProgress()

            Toast.makeText(
                refresh.activity,
                refresh.activity.getString(R.string.toast_refresh_appliance_fail),
                Toast.LENGTH_SHORT
            ).show()

            refresh.activity.finish()
        }
    }
}
