/*
 * Fetches the current state of one hub or light from a remote HTTP API, writes it into the local
 * device table, and then redraws the activity from that table. Invoking the object builds the URL
 * from the activity's hub flag and IDs and queues a single GET request. The success listener
 * merges the reply's fields into the stored row. Both listeners clear the activity's progress
 * indicator, and a closed database or a not-found reply ends the activity.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class RefreshByServer(private val activity: LightDetailActivity) : (() -> Unit) {
    override fun invoke() {
        val url = StringBuilder().apply {
            append("https://api.lighting-service.example/prod/")
            // The hub flag picks both the path and the ID, so a hub with hid 7 gives a URL ending
            // in hubs/7, and a light with did 7 gives one ending in nodes/lights/7.
            append(if (activity.hub) "hubs/" else "nodes/lights/")
            append(if (activity.hub) activity.deviceModel.hid else activity.deviceModel.did)
        }.toString()

        val listener = Response.Listener<String> { response ->
            if (activity.sqLiteDatabase?.isOpen == true) {
                val values = ContentValues()
                val data = JSONObject(response).getJSONObject("data")
                if (activity.hub) activity.bleName = data.getString("bleName")
                values.put("address", data.getInt("address"))
                if (data.has("name"))
                    values.put("name", data.getString("name"))
                else
                    values.put("name", activity.getString(R.string.unknown_name))
                // Starts from the stored contents, so any keys the server does not send keep their
                // earlier values.
                val contentsJson = JSONObject(activity.deviceModel.contents)
                contentsJson.put("power", data.getString("power"))
                contentsJson.put("functionType", data.getInt("functionType"))
                contentsJson.put("brightness", data.getInt("brightness"))
                // A yellowValue that is present but JSON null is skipped, which leaves the
                // previous value in place.
                if (data.has("yellowValue") && !data.isNull("yellowValue"))
                    contentsJson.put("yellowValue", data.getInt("yellowValue"))
                if (data.has("zigbeeVersion"))
                    contentsJson.put("version", data.getString("zigbeeVersion"))
                if (data.has("isZigbeeUpdatable"))
                    contentsJson.put("updatable", data.getBoolean("isZigbeeUpdatable"))
                values.put("contents", contentsJson.toString())
                values.put("connectivity", data.getString("connectivity"))
                if (data.has("switchDevice"))
                    values.put("addOn", data.getString("switchDevice"))
                else
                    values.put("addOn", "{}")

                // The row is matched on hdx and ddx, which are written straight into the where
                // clause because no whereArgs are passed.
                activity.sqLiteDatabase!!.update(
                    "device",
                    values,
                    "hdx = ${activity.hdx} AND ddx = ${activity.ddx}",
                    null
                )
                // This must run after the update so that the activity reloads the values just
                // written.
                activity.refreshByDatabase()
                activity.dismissInfinityProgress()
            }
            else {
                activity.dismissInfinityProgress()
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_lighting_fail), Toast.LENGTH_SHORT).show()
                activity.finish()
            }
        }

        val errorListener = Response.ErrorListener { err: VolleyError ->
            activity.dismissInfinityProgress()
            if (err is TimeoutError) {
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_lighting_fail), Toast.LENGTH_SHORT).show()
            }
            else if (err.networkResponse == null
                || err.networkResponse.data.isEmpty()
            )
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_lighting_fail), Toast.LENGTH_SHORT).show()
            // The server reports a removed device with "not found" in the body
            else if (err.networkResponse.data.toString(Charsets.UTF_8).contains("not found")) {
                Toast.makeText(activity, activity.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()
                activity.finish()
            }
            else
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_lighting_fail), Toast.LENGTH_SHORT).show()
        }
        val request = DeviceStateRequest(this, Request.Method.GET, url, listener, errorListener)
        // Sets a 20000 ms timeout with zero retries, so a slow server fails after one attempt.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(request)
    }
}
