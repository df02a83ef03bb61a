/*
 * Fetches one appliance's server record and writes it into the matching row of the local device
 * table. On success the returned fields are merged into that row, then the activity reloads from
 * the database and hides its progress indicator. The stored contents JSON is kept, and only its
 * aid and controls keys are replaced. On any error the progress indicator is hidden first. A
 * not-found body or a closed or null database closes the activity, and other errors only show a
 * toast.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Fetches the appliance from the server and stores it in the local device table.
 */
class ApplianceTvActivityRefreshByServerLambda(val activity: ApplianceTvActivity): () -> Unit {
    override fun invoke() {
        // Method 0 is Volley's GET; the URL is the base path with the device's did appended, so a
        // did of "abc" gives ".../ir-devices/abc".
        val stringRequest = object: StringRequest(
            0,
            "https://api.device-service.example/prod/ir-devices/"
                .plus(activity.deviceModel.did),
            Response.Listener<String> {
                val database = activity.sqLiteDatabase
                // A null database makes the safe call yield null, which is not true, so that case
                // also takes the else branch that closes the activity.
                if(database?.isOpen == true) {
                    val values = ContentValues()
                    // getJSONObject, getInt and getString throw JSONException when their key is
                    // missing; only name and plug have fallbacks here.
                    val responseValue = JSONObject(it)
                    val dataJsonObject = responseValue.getJSONObject("data")
                    values.put("address", dataJsonObject.getInt("address"))
                    if(dataJsonObject.has("name")) {
                        values.put("name", dataJsonObject.getString("name"))
                    } else {
                        values.put("name", activity.getString(R.string.unknown_name))
                    }
                    // Starts from the stored contents so its other keys survive; only aid and
                    // controls are overwritten with server values.
                    val contentsJsonObject = JSONObject(activity.deviceModel.contents)
                    contentsJsonObject.put("aid", dataJsonObject.getString("irId"))
                    contentsJsonObject.put("controls", dataJsonObject.getJSONArray("controls"))
                    values.put("contents", contentsJsonObject.toString())
                    values.put("connectivity", dataJsonObject.getString("connectivity"))
                    // When plug is absent the addOn column gets the text "{}".
                    if(dataJsonObject.has("plug")) {
                        values.put("addOn", dataJsonObject.getString("plug"))
                    } else {
                        values.put("addOn", "{}")
                    }
                    // Updates the row picked by the activity's hdx and ddx, whose values are
                    // written into the where clause, so whereArgs is null.
                    database.update(
                        "device",
                        values,
                        "hdx = ${activity.hdx} AND ddx = ${activity.ddx}",
                        null
                    )
                    // The view is reloaded from the updated row before the progress indicator is
                    // hidden.
                    activity.refreshByDatabase()
                    activity.dismissInfinityProgress()
                } else {
                    activity.dismissInfinityProgress()
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_refresh_appliance_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    // With no open database the result cannot be stored, so the screen is closed.
                    activity.finish()
                }
            },
            Response.ErrorListener {
                // Dismissed before branching, so every error path below hides the indicator.
                activity.dismissInfinityProgress()
                if(it is TimeoutError) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_refresh_appliance_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else if (it.networkResponse != null) {
                    // The body is decoded as UTF-8 and matched by substring; any body containing
                    // "not found" closes the screen instead of leaving it open.
                    if (it.networkResponse.data.isNotEmpty()) {
                        val responseValue = it.networkResponse.data.toString(Charsets.UTF_8)
                        // The appliance no longer exists on the server
                        if(responseValue.contains("not found")) {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.toast_not_found_appliance),
                                Toast.LENGTH_SHORT
                            ).show()
                            activity.finish()
                            // Returning here skips the generic failure toast below, so only the
                            // not-found toast shows.
                            return@ErrorListener
                        }
                    }
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_refresh_appliance_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_refresh_appliance_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        ) {
            // Reads the current session's access token each time Volley asks for headers and sends
            // it as a bearer token.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                val accessToken = RecipeApplication.cognitoUserSession.accessToken
                headers["Authorization"] = "Bearer ${accessToken.jwtToken}"
                headers["Content-Type"] = "application/json"
                return headers
            }
        }
        // 20000 ms timeout with 0 retries means a single attempt; a timeout reaches the
        // ErrorListener as TimeoutError.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(stringRequest)
    }

}
