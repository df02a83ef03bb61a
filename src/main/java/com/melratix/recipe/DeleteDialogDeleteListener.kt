/*
 * Handles a click on the delete dialog's confirm button for the air purifier activity. It closes
 * the dialog, shows a progress indicator and, once RecipeApplication refreshes the session, queues
 * an authenticated HTTP DELETE for the device's did. The request's listeners decide the outcome:
 * success and a "not found" reply hide progress, show a toast and finish the activity, while
 * timeouts and other errors show a failure toast and call refreshByServer. The activity is reached
 * through the DeleteDialog passed in, and the Context is used only for the success toast.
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
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Deletes the appliance on the server after refreshing the session token.
 */
class DeleteDialogDeleteListener internal constructor(
        private val dialog: ApplianceAirpurifierActivity.DeleteDialog,
        private val context: Context
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()
        // The request is built inside the refresh callback, so it is queued only after the token
        // refresh has run.
        RecipeApplication.refreshToken {
            val deleteReq =
                    object : StringRequest(
                            Request.Method.DELETE,
                            "https://api.vendor.example/prod/ir-devices/" + dialog.activity.deviceModel.did,
                            Response.Listener {
                                // The response body is not read here; reaching this listener is
                                // enough to treat the device as deleted.
                                dialog.activity.dismissInfinityProgress()
                                Toast.makeText(context
                                        , String.format(context.getString(R.string.toast_add_device_appliance_delete_success), dialog.activity.deviceModel.name)
                                        , Toast.LENGTH_SHORT).show()
                                dialog.activity.finish()
                            },
                            Response.ErrorListener { error ->
                                if (error is TimeoutError) {
                                    when {
                                        // A different failure message is shown when the device's
                                        // addOn is anything other than the literal "{}".
                                        dialog.activity.deviceModel.addOn != "{}" -> Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_plug_with_appliance_delete_fail), Toast.LENGTH_LONG).show()
                                        else -> {
                                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                    dialog.activity.refreshByServer()
                                } else {
                                    // A body that contains "not found" when decoded as UTF-8 is
                                    // handled like a missing device: the screen closes instead of
                                    // reloading.
                                    if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && error.networkResponse.data.toString(Charsets.UTF_8).contains("not found")) {
                                        dialog.activity.dismissInfinityProgress()
                                        Toast.makeText(dialog.activity
                                                , dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                        dialog.activity.finish()
                                    } else {
                                        // Any other error, including one with no network response
                                        // at all, keeps the activity open and reloads its data
                                        // from the server.
                                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                                        dialog.activity.refreshByServer()
                                    }
                                }
                            }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            // The token is read when Volley asks for headers at dispatch, so it
                            // comes from the session as it stands after the refresh.
                            headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                            headers["Content-Type"] = "application/json"
                            return headers
                        }

                        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                            try {
                                // The body is decoded as UTF-8 whatever charset the response
                                // headers declare, and the cache entry is built from those
                                // headers.
                                return Response.success(String(response.data, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response))
                            } catch (e: UnsupportedEncodingException) {
                                return super.parseNetworkResponse(response)
                            }
                        }
                    }
            // A 20000 ms timeout with 0 retries means a DELETE that times out is reported once as
            // a TimeoutError and is not sent again.
            deleteReq.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // Adding the request returns at once; Volley runs the listeners later, on the main
            // thread by default.
            RecipeApplication.requestQueue.add(deleteReq)
        }
    }



}
