/*
 * Handles confirming an appliance delete. It closes the dialog, shows the activity's progress
 * indicator, refreshes the session token, and only then sends an authenticated DELETE for the
 * device. On success it names the device in a toast and finishes the activity, and a "not found"
 * error body also finishes it. Other failures show a message and reload the device from the
 * server. The request decodes bodies as UTF-8 and has a 20-second timeout with no retries.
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
 * context is used only for the success toast and its string; the failure toasts use the activity
 * directly.
 */
internal class ApplianceSettopboxActivityDeleteDialog2(val dialog: ApplianceSettopboxActivity.DeleteDialog, val context: Context): View.OnClickListener {

    override fun onClick(v: View?) {
        // The dialog closes before any network work starts, so the progress indicator is the only
        // feedback while the delete runs.
        dialog.deleteDialog.dismiss()

        dialog.activity.showInfinityProgress()
        // The request is built and queued inside the refresh callback, so its headers read the
        // session only after the token refresh has completed.
        RecipeApplication.refreshToken {
            val deleteDevicePostRequest: StringRequest =
                object : StringRequest(
                    Request.Method.DELETE,
                    "https://api.appliance-hub.example/prod/ir-devices/${dialog.activity.deviceModel.did}",
                    Response.Listener { response ->
                        dialog.activity.dismissInfinityProgress()

                        // The success string is a format pattern filled with the device name. For
                        // example, a pattern holding one %s and a device named Living Room TV
                        // gives a message containing that name.
                        Toast.makeText(
                            context,
                            String.format(
                                context.getString(R.string.toast_add_device_appliance_delete_success),
                                dialog.activity.deviceModel.name,
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Finishing closes the screen for a device that has just been deleted.
                        dialog.activity.finish()
                    },
                    Response.ErrorListener { error ->
                        when (error) {
                            is TimeoutError -> {
                                // Any addOn other than the literal "{}" selects the longer message
                                // about a plug attached to the appliance; exactly "{}" selects the
                                // plain delete failure.
                                if (dialog.activity.deviceModel.addOn != "{}") {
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

                                // After a timeout the device is reloaded from the server, so the
                                // screen shows whatever state the server now holds.
                                dialog.activity.refreshByServer()
                            }
                            else -> {
                                // Both checks must pass before the body is decoded; a missing
                                // response or an empty body falls through to the generic failure
                                // message.
                                if ((error.networkResponse != null) && (error.networkResponse.data.isNotEmpty())) {
                                    // The body is decoded with the platform default charset and
                                    // matched as a substring. A match means the device is already
                                    // gone, so the activity finishes instead of refreshing.
                                    if (String(error.networkResponse.data).contains("not found")) {
                                        dialog.activity.dismissInfinityProgress()
                                        Toast.makeText(
                                            dialog.activity,
                                            dialog.activity.getString(R.string.toast_not_found_appliance),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        dialog.activity.finish()
                                        return@ErrorListener
                                    }
                                }

                                Toast.makeText(
                                    dialog.activity,
                                    dialog.activity.getString(R.string.toast_delete_appliance_fail),
                                    Toast.LENGTH_SHORT
                                ).show()

                                dialog.activity.refreshByServer()
                            }
                        }
                    }) {
                    // Built at dispatch time, so the bearer token reflects the session after the
                    // refresh above.
                    override fun getHeaders(): Map<String, String> {
                        val headers: MutableMap<String, String> = HashMap()

                        headers["Authorization"] =
                            "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                        headers["Content-Type"] = "application/json"
                        return headers
                    }

                    // Decodes with UTF-8 regardless of any charset the server declares, and keeps
                    // the cache metadata from the headers.
                    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                        try {
                            val utf8String = String(response.data, Charset.forName("UTF-8"))
                            return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                        } catch (e: UnsupportedEncodingException) {
                            return super.parseNetworkResponse(response)
                        }
                    }
                }

            // A 20-second timeout with no retries, so each confirmation sends the DELETE at most
            // once.
            deleteDevicePostRequest.retryPolicy =
                DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            RecipeApplication.requestQueue.add(deleteDevicePostRequest)
        }
    }
}
