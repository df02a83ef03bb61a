/*
 * Removes the plug linked to the current appliance. It closes the confirm dialog, reads the plug
 * id from the device's stored addOn JSON and sends an authorized DELETE for that id. On success it
 * clears addOn in the local device table and reloads from the server. A failure shows a toast and
 * reloads, except when the body reports "not found", which closes the activity. The request is
 * built inside the callback passed to refreshToken, and it goes out with a 20 second timeout and
 * no retries.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

@Suppress("NAME_SHADOWING")
class DeletePlugClickListener(val dialog: ApplianceAirpurifierActivity.DeletePlugDialog, val context: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.deletePlugDialog.dismiss()

        // "{}" is the stored value for no plug, so with it, or with an addOn that has no "id", the
        // tap only dismisses the dialog; JSONObject throws if addOn is not valid JSON.
        if(dialog.activity.deviceModel.addOn != "{}") {
            val addOn = JSONObject(dialog.activity.deviceModel.addOn)
            if(addOn.has("id")) {
                // Of the branches below, only the not-found one dismisses this progress indicator
                // directly.
                dialog.activity.showInfinityProgress()

                RecipeApplication.refreshToken {
                    val request = object : StringRequest(Request.Method.DELETE, "https://api.appliance-hub.example/prod/plugs/${addOn.getString("id")}", Response.Listener { response ->
                        val values = ContentValues()
                        values.put("addOn", "{}")
                        // Writing "{}" makes PlugClickListener offer the add-plug dialog on the
                        // next tap; the row is matched by the activity's hdx and ddx values.
                        dialog.activity.sqLiteDatabase.update("device", values, "hdx = ${dialog.activity.hdx} AND ddx = ${dialog.activity.ddx}", null)

                        Toast.makeText(context, context.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
                        dialog.activity.refreshByServer()
                    }, Response.ErrorListener { error: VolleyError ->
                        if(error is TimeoutError) {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                        } else {
                            // contains with ignoreCase false is case-sensitive, so a body saying
                            // "Not Found" takes the generic failure branch instead.
                            if(error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data, Charsets.UTF_8).contains("not found", false)) {
                                dialog.activity.dismissInfinityProgress()

                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                dialog.activity.finish()
                            } else {
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                                dialog.activity.refreshByServer()
                            }
                        }
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            return HashMap<String, String>().apply {
                                // Volley calls getHeaders when it sends the request, so the token
                                // is read from the session as it is at that moment.
                                put("Authorization", "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}")
                                put("Content-Type", "application/json")
                            }
                        }

                        // Decode the body as UTF-8 regardless of the response headers
                        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                            return try {
                                Response.success(String(response.data, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response))
                            } catch (e: UnsupportedEncodingException) {
                                super.parseNetworkResponse(response)
                            }
                        }
                    }

                    // The timeout is 20000 ms with 0 retries, so a single slow reply ends in the
                    // TimeoutError branch above.
                    request.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

                    // The request goes to the app's one request queue.
                    RecipeApplication.requestQueue.add(request)
                }
            }
        }
    }
}
