/*
 * Handles the JSON reply to an earlier device request by turning its status, activation and type
 * fields into account columns and updating the account row whose id is stored in shared
 * preferences. It then reuses the same request body with a new path and POSTs it to fetch the
 * schedule, passing this instance to the success and error listener classes. If the database is
 * missing or closed, it stops the progress indicator and shows a failure toast, and no follow-up
 * request is sent.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2(val parent: MainFragmentEnergyRefreshByServer1DeviceStringRequest2,
                                                                                  private val contentValues: ContentValues,
                                                                                  private val jsonObject: JSONObject):
        Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        if (parent.parent.parent.sqLiteDatabase != null && parent.parent.parent.sqLiteDatabase!!.isOpen) {
            // The ContentValues instance comes from the constructor, so clearing it makes sure
            // only keys derived from this response are written.
            contentValues.clear()

            var participateNationalDr = false
            // Status "pending" writes agreeDR false and "registered" writes true, while any other
            // or missing status leaves agreeDR out of the update. For example,
            // {"status":"pending","type":"promotion"} gives agreeDR false, forceDR true and the
            // participating label.
            if (response.has("status") && response.getString("status") == "pending") {
                contentValues.put("agreeDR", false)

                if (response.has("type") && response.getString("type") == "promotion")
                    participateNationalDr = true
            } else if (response.has("status") && response.getString("status") == "registered") {
                contentValues.put("agreeDR", true)
            }

            if (response.has("activated"))
                contentValues.put("pushDR", response.getBoolean("activated"))

            // forceDR is only ever set to true here, so a non-promotion type leaves the stored
            // column unchanged rather than clearing it.
            if (response.has("type") && response.getString("type") == "promotion")
                contentValues.put("forceDR", true)

            val sharedPreferences = parent.parent.parent.mainActivity.getSharedPreferences(parent.parent.parent.mainActivity.packageName, Context.MODE_PRIVATE)
            // The update is skipped when the response carried none of the keys, and the row id
            // falls back to an empty string if no id is stored.
            if (contentValues.size() > 0)
                parent.parent.parent.sqLiteDatabase!!.update("account", contentValues, "id = ?", arrayOf(sharedPreferences.getString("id", "") ?: ""))

            if (participateNationalDr) {
                val onOffText = parent.parent.parent.layout.findViewById<TextView>(R.id.onOffText)
                onOffText.text = parent.parent.parent.getString(R.string.national_dr_participating)
            }

            // The shared body is changed in place, so only "path" is replaced and every other
            // field from the earlier request is sent again.
            jsonObject.put("path", "/v1/schedule/get")
            val jsonObjectRequest = object: JsonObjectRequest(Request.Method.POST, "https://api.vendor.example/prod/dr", jsonObject,
                    MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2JsonRequest22(this@MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2),
                    MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2JsonRequest23(this@MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2)
            ){
                override fun getBodyContentType() = "application/json"
            }
            // A 20-second timeout with zero retries means a slow or failed call reaches the error
            // listener after a single attempt.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(jsonObjectRequest)
        } else {
            parent.parent.parent.dismissInfinityProgress()
            Toast.makeText(parent.parent.parent.mainActivity, parent.parent.parent.mainActivity.getString(R.string.toast_refresh_energy_fail), Toast.LENGTH_SHORT).show()
        }
    }

}
