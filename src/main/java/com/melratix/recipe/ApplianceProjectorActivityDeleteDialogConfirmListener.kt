/*
 * Deletes the activity's device on the server when the delete dialog's confirm button is clicked.
 * onClick closes the dialog and shows the progress indicator. Then, inside the callback passed to
 * RecipeApplication.refreshToken, it builds a DELETE request for the device's did and adds it to
 * the shared request queue. Success shows a toast naming the device and finishes the activity. An
 * error either finishes the activity (when the body contains "not found") or reloads the state
 * through refreshByServer. The listener holds no state of its own and reaches everything through
 * dialog.activity.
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

internal class ApplianceProjectorActivityDeleteDialogConfirmListener(
        private val dialog: ApplianceProjectorActivity.DeleteDialog,
        private val context: Context
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The dialog is closed before the request, and the progress indicator covers the wait.
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()

        // The token is refreshed first, so getHeaders below reads the renewed session token.
        RecipeApplication.refreshToken {
            // The request is built only when the refresh callback runs, so did is read from
            // deviceModel at that moment, not at click time.
            val httpRequest = object : StringRequest(
                    Request.Method.DELETE,
                    "https://api.appliance-hub.example/prod/ir-devices/" + dialog.activity.deviceModel.did,
                    Response.Listener<String> {

                        // On success the response body is never read; the indicator is hidden
                        // before the toast and finish.
                        dialog.activity.dismissInfinityProgress()

                        // The format string receives the device name as its only argument. For a
                        // device named "Den", "Den" fills the placeholder.
                        Toast.makeText(
                                context,
                                java.lang.String.format(
                                        context.getString(R.string.toast_add_device_appliance_delete_success),
                                        dialog.activity.deviceModel.name
                                ),
                                Toast.LENGTH_SHORT
                        ).show()

                        // Finishing ends the screen of a device that no longer exists on the
                        // server.
                        dialog.activity.finish()
                    },
                    Response.ErrorListener { error ->
                        if (error is TimeoutError) {
                            // Any addOn other than the empty JSON object "{}" selects the
                            // plug-related failure message, shown for longer.
                            if (dialog.activity.deviceModel.addOn != "{}") {
                                // This toast and the ones below use dialog.activity as their
                                // context, not the context passed to the constructor.
                                Toast.makeText(
                                        dialog.activity,
                                        dialog.activity.getString(R.string.toast_plug_with_appliance_delete_fail),
                                        Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                        dialog.activity,
                                        dialog.activity.getString(R.string.toast_delete_appliance_fail),
                                        Toast.LENGTH_SHORT
                                ).show()
                            }

                            // A timed-out delete may still have succeeded, so the state is
                            // reloaded from the server.
                            dialog.activity.refreshByServer()
                        } else {
                            // "not found" means the device is already gone, so the activity closes
                            // just as it does on success.
                            if (error.networkResponse != null &&
                                    error.networkResponse.data.isNotEmpty() &&
                                    String(error.networkResponse.data).contains("not found")
                            ) {
                                dialog.activity.dismissInfinityProgress()

                                Toast.makeText(
                                        dialog.activity,
                                        dialog.activity.getString(R.string.toast_not_found_appliance),
                                        Toast.LENGTH_SHORT
                                ).show()

                                dialog.activity.finish()
                            } else {
                                // This branch also covers an absent response, an empty body and
                                // any body without "not found". Each of these shows the generic
                                // failure toast.
                                Toast.makeText(
                                        dialog.activity,
                                        dialog.activity.getString(R.string.toast_delete_appliance_fail),
                                        Toast.LENGTH_SHORT
                                ).show()
                                // After a non-timeout failure the screen stays open and reloads
                                // from the server.
                                dialog.activity.refreshByServer()
                            }
                        }
                    }
            ) {
                // Headers are rebuilt each time Volley asks for them, so the bearer token is the
                // session's access token at send time.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }

                // The body is decoded as UTF-8 whatever charset the response declares. Only
                // UnsupportedEncodingException falls back to StringRequest's own parsing.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return try {
                        val jsonString = String(response.data, Charset.forName("UTF-8"))
                        Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
                    } catch (uee: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }

            // One attempt with a 20 s timeout; the DELETE is never resent.
            httpRequest.retryPolicy = DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // The request joins the app's one request queue, which sends it and later calls one of
            // the listeners above.
            RecipeApplication.requestQueue.add(httpRequest)
        }
    }
}
