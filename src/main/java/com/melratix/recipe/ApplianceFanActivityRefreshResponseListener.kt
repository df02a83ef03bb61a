/*
 * Saves a successful fan device refresh to the local database and redraws the screen. The reply's
 * data object gives address, name, connectivity and plug. Its irId and controls are merged into
 * the device's existing contents JSON before one update of the row that matches hdx and ddx.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

class ApplianceFanActivityRefreshResponseListener(private val outer: ApplianceFanActivityRefreshByServerAction): Response.Listener<String> {
    override fun onResponse(response: String?) {
        outer.activity.apply {
            // sqLiteDatabase is lateinit; reading it before it is set throws
            val databaseReady = try {
                sqLiteDatabase.isOpen
            } catch (e: UninitializedPropertyAccessException) {
                // An unset database counts as not ready, the same as a closed one, so the screen
                // shows a failure and closes.
                false
            }
            if (!databaseReady) {
                dismissInfinityProgress()
                Toast.makeText(outer.activity, outer.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            val contentValues = ContentValues()
            // Throws if the reply is null, is not JSON, or lacks data; the getters below throw
            // likewise when address, irId, controls or connectivity are missing.
            val data = JSONObject(response).getJSONObject("data")

            contentValues.put("address", data.getInt("address"))

            if (data.has("name")) {
                contentValues.put("name", data.getString("name"))
            } else {
                contentValues.put("name", outer.activity.getString(R.string.unknown_name))
            }

            val contents = JSONObject(deviceModel.contents)
            contents.put("aid", data.getString("irId"))
            contents.put("controls", data.getJSONArray("controls"))
            contentValues.put("contents", contents.toString())

            contentValues.put("connectivity", data.getString("connectivity"))

            if (data.has("plug")) {
                contentValues.put("addOn", data.getString("plug"))
            } else {
                // No plug in the reply is stored as "{}", the value the delete-plug click treats
                // as no plug.
                contentValues.put("addOn", "{}")
            }

            // The where clause is built by string templating; for example, hdx 3 and ddx 7 give
            // "hdx = 3 AND ddx = 7". The screen is redrawn only after this write.
            sqLiteDatabase.update("device", contentValues,"hdx = ${hdx} AND ddx = ${ddx}", null)
            refreshByDatabase()
            dismissInfinityProgress()

        }
    }
}
