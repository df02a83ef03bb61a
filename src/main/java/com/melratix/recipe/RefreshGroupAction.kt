/*
 * Fetches one light group from the server and copies it into the local lightsGroup table. Invoking
 * the object queues a GET for activity.gid. On success, the JSON data object is flattened into
 * ContentValues and the row matching activity.hdx and activity.gdx is updated; the activity then
 * reloads from the database and drops its spinner. If the activity's database is null or closed,
 * the result is discarded and the activity finishes. Errors always dismiss the spinner and show a
 * toast, and a body mentioning "not found" also finishes the activity.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest

import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import org.json.JSONObject

/**
 * As a Function0<Unit>, it can be passed wherever a no-argument Kotlin function is expected; each
 * invoke builds and queues a fresh request.
 */
internal class RefreshGroupAction(private val activity: LightsGroupDetailActivity) : Function0<Unit> {
    override fun invoke() {
        // Request a string response from the provided URL.
        val request: StringRequest = object : StringRequest(Method.GET,
                "https://api.smartlamp.example/prod/v1/groups/" + activity.gid,
                object : Response.Listener<String> {
                    override fun onResponse(response: String) {
                        // A null or closed database means nothing can be stored, so the response
                        // is dropped and the screen is closed.
                        if (activity.sqLiteDatabase != null && activity.sqLiteDatabase!!.isOpen) {
                            val contentValues = ContentValues()
                            // The JSONObject constructor and the getInt/getJSONObject calls throw
                            // JSONException on a malformed body or on a missing key such as data,
                            // address, groupList, functions or validValues.
                            val jsonObject = JSONObject(response)
                            val dataObject = jsonObject.getJSONObject("data")
                            contentValues.put("address", dataObject.getInt("address"))
                            if (dataObject.has("name")) {
                                contentValues.put("name", dataObject.getString("name"))
                            } else {
                                contentValues.put("name", activity.getString(R.string.unknown_name))
                            }
                            // LinkedHashSet keeps first-seen order and drops repeats, and its
                            // toString gives the stored text; for example, ids n1, n1, h2 become
                            // "[n1, h2]".
                            val set: MutableSet<String?> = LinkedHashSet()
                            val array = dataObject.getJSONArray("groupList")
                            // The group counts as online if any member reports online; an empty
                            // groupList leaves it offline.
                            var connectivity = "offline"
                            val length = array.length()
                            for (i in 0 until length) {
                                val inner = JSONObject(array[i].toString())
                                if (inner.has("nodeId")) {
                                    set.add(inner.getString("nodeId"))
                                } else {
                                    // Members without nodeId are keyed by hubId, and getString
                                    // throws if neither key exists.
                                    set.add(inner.getString("hubId"))
                                }
                                // Every member must carry a connectivity string, or getString
                                // throws.
                                if (inner.getString("connectivity") == "online") {
                                    connectivity = "online"
                                }
                            }
                            contentValues.put("didList", set.toString())
                            val contents = JSONObject()
                            val innerObject = dataObject.getJSONObject("functions")
                            val validObject = dataObject.getJSONObject("validValues")
                            contents.put("brightness", dataObject.getInt("brightness"))
                            // yellowValue is written only when it is present and not JSON null, so
                            // contents may lack that key.
                            if (dataObject.has("yellowValue") && !dataObject.isNull("yellowValue")) contents.put("yellowValue", dataObject.getInt("yellowValue"))
                            contents.put("functionPower", innerObject.getBoolean("power"))
                            contents.put("functionBrightness", innerObject.getBoolean("brightness"))
                            contents.put("functionColor", innerObject.getString("color"))
                            contents.put("validBrightness", validObject.getBoolean("validBrightness"))
                            contents.put("validYellowValue", validObject.getBoolean("validYellowValue"))
                            // Brightness, the function flags and the valid-value flags are stored
                            // together as one JSON string column.
                            contentValues.put("contents", contents.toString())
                            contentValues.put("connectivity", connectivity)
                            if (dataObject.has("switchDevice")) {
                                contentValues.put("addOn", dataObject.getString("switchDevice"))
                            } else {
                                // Without switchDevice, addOn is set to an empty JSON object
                                // string instead of keeping its old value.
                                contentValues.put("addOn", "{}")
                            }
                            // The WHERE clause is built by concatenating hdx and gdx with no
                            // whereArgs, and every matching row gets the same values.
                            activity.sqLiteDatabase!!.update("lightsGroup",
                                    contentValues,
                                    "hdx = " + activity.hdx + " AND gdx = " + activity.gdx, null)
                            // The activity rereads the updated row before the spinner goes away.
                            activity.refreshByDatabase()
                            activity.dismissInfinityProgress()
                        } else {
                            activity.dismissInfinityProgress()
                            Toast.makeText(activity,
                                    activity.getString(R.string.toast_refresh_group_fail),
                                    Toast.LENGTH_SHORT).show()
                            activity.finish()
                        }
                    }
                }, object : Response.ErrorListener {
            override fun onErrorResponse(volleyError: VolleyError) {
                // The spinner is dismissed first, so every error branch below leaves it hidden.
                activity.dismissInfinityProgress()
                // With zero retries, a request that exceeds the 20-second timeout lands here.
                if (volleyError is TimeoutError) {
                    Toast.makeText(activity,
                            activity.getString(R.string.toast_refresh_group_fail),
                            Toast.LENGTH_SHORT).show()
                } else if (volleyError.networkResponse != null
                        && volleyError.networkResponse.data.isNotEmpty()) {
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    val errorBody = String(volleyError.networkResponse.data)
                    // A plain substring match on the body: any error text containing "not found"
                    // is treated as a deleted group and closes the screen.
                    if (errorBody.contains("not found")) {
                        Toast.makeText(activity,
                                activity.getString(R.string.toast_not_found_group),
                                Toast.LENGTH_SHORT).show()
                        activity.finish()
                    } else {
                        Toast.makeText(activity,
                                activity.getString(R.string.toast_refresh_group_fail),
                                Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity,
                            activity.getString(R.string.toast_refresh_group_fail),
                            Toast.LENGTH_SHORT).show()
                }
            }
        }) {
            override fun getHeaders(): Map<String, String> {
                val map: MutableMap<String, String> = HashMap()
                // Reads the session's current access token at the time Volley builds the request.
                map["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                map["Content-Type"] = "application/json"
                return map
            }

            /**
             * Decodes the response body as UTF-8 regardless of the charset in the response headers.
             * @param response the raw network response.
             * @return the type of response is string.
             */
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                return try {
                    // Cache metadata still comes from the response headers through
                    // HttpHeaderParser.parseCacheHeaders.
                    Response.success(String(response.data, Charset.forName("UTF-8")),
                            HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }
        }

        // Set the timeout time of request manually.
        request.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Add the request to the RequestQueue.
        RecipeApplication.requestQueue.add(request)
    }

}
