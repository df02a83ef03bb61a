/*
 * Confirms deleting a fan appliance. The click closes the dialog and shows the progress. Inside
 * the block handed to refreshToken it sends a DELETE for the device keyed by deviceModel.did, with
 * a bearer token, a 20 s timeout and no retries. A success toasts the device's name and finishes
 * the activity. A timeout or another failure toasts and calls refreshByServer, except a failure
 * whose body mentions "not found", which finishes the activity instead.
 */
package com.melratix.recipe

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
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

class DeleteOkListener(val dialog: ApplianceFanActivity.DeleteDialog,
                                  val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()


        RecipeApplication.refreshToken {
            val url = "https://api.appliance-cloud.example/prod/ir-devices/${dialog.activity.deviceModel.did}"
            val queue = RecipeApplication.requestQueue
            // The success and not-found paths dismiss the progress here. The other failure paths
            // call refreshByServer without dismissing it.
            val deleteRequest = object : StringRequest(Request.Method.DELETE, url,
                    Response.Listener<String> { response: String? ->
                        dialog.activity.dismissInfinityProgress()
                        // The success text is formatted with deviceModel.name as its only
                        // argument, read before finish.
                        Toast.makeText(context, String.format(context.getString(R.string.toast_add_device_appliance_delete_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                        dialog.activity.finish()
                    },
                    Response.ErrorListener { error: VolleyError? ->
                        if(error is TimeoutError) {
                            // An attached plug ("addOn" not empty) gets its own failure message
                            if (dialog.activity.deviceModel.addOn != "{}")
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_plug_with_appliance_delete_fail), Toast.LENGTH_LONG).show()
                            else Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                            // A timeout never inspects the body, so it cannot reach the not-found
                            // path.
                            dialog.activity.refreshByServer()
                        } else {
                            // A failure with no network response or an empty body skips the
                            // not-found check and gets the generic delete-failure toast.
                            if (error!!.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
                                // The body is decoded with the platform default charset and
                                // matched as plain text, so "not found" anywhere in it counts.
                                if (String(error.networkResponse.data).contains("not found")) {
                                    dialog.activity.dismissInfinityProgress()
                                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                    dialog.activity.finish()
                                    return@ErrorListener
                                }
                            }
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                        }
                    }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                    headers["Content-Type"] = "application/json"
                    return headers
                }

                // Decodes the body as UTF-8 whatever charset the response headers name, and
                // returns it with the parsed cache headers. The UnsupportedEncodingException
                // branch hands the response to StringRequest's own parsing.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {

                    return try {

                        val jsonString = String(
                                response.data,
                                Charset.forName("UTF-8"))
                        return Response.success(
                                jsonString,
                                HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }
            // Same 20 000 ms timeout with zero retries as the other requests, so one attempt
            // decides which listener runs.
            deleteRequest.setRetryPolicy(DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

            queue.add(deleteRequest)
        }
    }
}
