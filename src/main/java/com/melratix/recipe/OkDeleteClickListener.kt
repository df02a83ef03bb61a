/*
 * Handles the confirm button of the appliance delete dialog. It closes the dialog, shows a
 * progress indicator and, inside RecipeApplication.refreshToken's callback, queues an
 * authenticated DELETE for the current device's did. On success it toasts the device name and
 * finishes the activity. On error it either finishes on a not-found body or toasts a failure and
 * reloads from the server.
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
import com.melratix.recipe.ApplianceTvActivity.DeleteDialog
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class OkDeleteClickListener(private val dialog : DeleteDialog, private val context: Context)
    : View.OnClickListener {
    override fun onClick(v: View) {
        // The dialog is closed before the request, so only the progress indicator shows during the
        // call.
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()

        // The request is built inside this callback, so nothing is queued until refreshToken
        // invokes it.
        RecipeApplication.refreshToken{
            val deleteDeviceRequest = object : StringRequest(Request.Method.DELETE,
                "https://api.vendor-service.example/prod/ir-devices/${dialog.activity.deviceModel.did}",
                Response.Listener {
                    dialog.activity.dismissInfinityProgress()
                    //刪除裝置成功
                    val deleteSuccessString = context.getString(R.string.toast_add_device_appliance_delete_success)
                    Toast.makeText(context, String.format(deleteSuccessString, dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                    dialog.activity.finish()
                },
                Response.ErrorListener { error ->
                    if(error is TimeoutError){
                        if(dialog.activity.deviceModel.addOn != "{}") {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_plug_with_appliance_delete_fail), Toast.LENGTH_LONG).show()
                        }else{
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                        }
                        // After a timeout the activity stays open and reloads from the server
                        // instead of finishing.
                        dialog.activity.refreshByServer()
                    }
                    else {
                        // A body containing "not found", such as "device not found", is treated as
                        // the device already being gone. The activity finishes as it does on
                        // success, and the return skips the generic failure below.
                        if(error.networkResponse != null){
                            // Errors with no response or with an empty body skip the body check
                            // and fall through to the generic failure.
                            if(error.networkResponse.data.isNotEmpty()) {
                                val errorResponse = String(error.networkResponse.data)

                                if (errorResponse.contains("not found")) {
                                    dialog.activity.dismissInfinityProgress()
                                    Toast.makeText(dialog.activity,dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                    dialog.activity.finish()
                                    return@ErrorListener
                                }
                            }
                        }

                        //刪除裝置失敗
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                        // Any other error toasts a failure and reloads, leaving the activity open.
                        dialog.activity.refreshByServer()
                    }
                })
            {
                // The token is read when Volley builds the headers.
                override fun getHeaders(): MutableMap<String, String> {
                    val header: MutableMap<String, String> =  HashMap<String, String>()
                    header["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                    header["Content-Type"] = "application/json"
                    return header
                }

                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return try {
                        val str = String(response.data, Charset.forName("UTF-8"))
                        Response.success(str, HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }
            // A 20000 ms timeout with zero retries means a slow server produces one TimeoutError
            // rather than a repeated DELETE.
            deleteDeviceRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(deleteDeviceRequest)
        }

        }

}
