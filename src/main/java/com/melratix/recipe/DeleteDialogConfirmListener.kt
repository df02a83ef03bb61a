/*
 * Handles the confirm click of the appliance delete dialog by sending a DELETE for the activity's
 * device id and reacting to the outcome. The dialog is closed and a progress indicator shown
 * first. The request is then built and queued inside the callback given to
 * RecipeApplication.refreshToken, so it goes out only when that callback runs. Success toasts and
 * finishes the activity. A failure toasts and either finishes the activity, when the server
 * reports the appliance as not found, or reloads it with refreshByServer.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.Toast
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

internal class DeleteDialogConfirmListener(private val dialog : ApplianceAcActivity.DeleteDialog, private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()
        RecipeApplication.refreshToken {
            val deleteRequest = object : StringRequest(
                Method.DELETE, "https://api.vendor-host.example/prod/ir-devices/${dialog.activity.deviceModel.did}",
                Response.Listener<String?> {
                    // The response body is ignored; any successful reply counts as a completed
                    // delete, so the activity closes because its appliance is gone.
                    dialog.activity.dismissInfinityProgress()
                    val message = context.getString(R.string.toast_add_device_appliance_delete_success)
                    Toast.makeText(context, String.format(message,
                        dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                    dialog.activity.finish()
                }, Response.ErrorListener {
                    if (it is TimeoutError) {
                        // An addOn other than "{}" means plug data is still stored with this
                        // appliance, since DeletePlugSuccessListener writes "{}" once a plug is
                        // removed, so a plug-specific toast is shown.
                        if (dialog.activity.deviceModel.addOn != "{}") {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_plug_with_appliance_delete_fail), Toast.LENGTH_LONG).show()
                        } else {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                        }
                        dialog.activity.refreshByServer()
                    } else {
                        // The server no longer knows this appliance
                        if (it.networkResponse != null && it.networkResponse.data.isNotEmpty() && String(
                                it.networkResponse.data
                            ).contains("not found")
                        ) {
                            // networkResponse is null when no HTTP reply arrived, so it is checked
                            // before the body is read; this path leaves the activity.
                            dialog.activity.dismissInfinityProgress()
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                            dialog.activity.finish()
                            return@ErrorListener
                        }
                        // Any other error, including one with no reply, leaves the appliance in
                        // place and reloads its state from the server.
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                        dialog.activity.refreshByServer()
                    }
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    // The token is read from the shared session when Volley asks for headers, not
                    // when the listener was created.
                    val awsAccessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                    headers.put("Authorization", "Bearer ${awsAccessToken.jwtToken}")
                    headers.put("Content-Type", "application/json")
                    return headers
                }

                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return try {
                        val jsonString = String(response.data, Charset.forName("UTF-8"))
                        Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }
            // 20000 ms timeout with 0 retries: the delete is sent once, and a slow server surfaces
            // as TimeoutError after about 20 seconds.
            deleteRequest.retryPolicy =
                DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(deleteRequest)
        }
    }
}
