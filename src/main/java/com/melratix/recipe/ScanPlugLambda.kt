/*
 * Starts plug registration for the dialog's device with an authorized PUT to its plugs/enter path,
 * and hides the dialog's refresh row while the request runs. Success goes to
 * ApplianceHumidActivityScanPlugResponseListener. On failure, the refresh row is shown again and
 * the dialog's cancelPlug is called. Then either the activity is closed on a "not found" body, or
 * a failure toast is shown, the activity reloads from the server and the dialog is dismissed.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ScanPlugLambda(val dialog: ApplianceHumidActivity.AddPlugDialog) : Function0<Unit>
{
    override fun invoke()
    {
        // The row is hidden here and made visible again at the top of the error listener, before
        // any branch.
        dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

        val stringRequest: StringRequest = object : StringRequest(                com.android.volley.Request.Method.PUT,
                "https://api.appliance-cloud.example/prod/ir-devices/${dialog.activity.deviceModel.did}/plugs/enter",
                Response.Listener<String> { response ->
                    ApplianceHumidActivityScanPlugResponseListener(this@ScanPlugLambda).onResponse(response) },
                Response.ErrorListener { error ->
                    dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

                    // This is called before branching, so it runs on every failure, including the
                    // "not found" exit.
                    dialog.cancelPlug()

                // With zero retries and a 20-second timeout, a slow server lands here after a
                // single attempt.
                if (error is TimeoutError)
                {
                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()

                    dialog.activity.refreshByServer()
                    dialog.addPlugDialog.dismiss()
                }
                else
                {
                    if (null != error.networkResponse)
                    {
                        if (error.networkResponse.data.isNotEmpty())
                        {
                            // Only a non-empty body containing "not found" counts here. The device
                            // is taken as gone, so progress is dismissed, the dialog closed and
                            // the activity finished, with no refresh.
                            if (String(error.networkResponse.data).contains("not found"))
                            {
                                dialog.activity.dismissInfinityProgress()

                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                dialog.addPlugDialog.dismiss()
                                dialog.activity.finish()

                                return@ErrorListener
                            }
                        }
                    }

                    // This is reached for any other failure, including one with no network
                    // response or an empty body.
                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()

                    dialog.activity.refreshByServer()
                    dialog.addPlugDialog.dismiss()
                }
            })
        {
            override fun getHeaders(): Map<String, String>
            {
                val params = HashMap<String, String>()
                // The access token is read from the application's session each time Volley builds
                // the headers, not when the request object is created.
                params["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                params["Content-Type"] = "application/json"
                return params
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<String>
            {
                return try
                {
                    // Decodes the body as UTF-8 whatever charset the response headers declare, and
                    // keeps the parsed cache headers for Volley.
                    val utf8String = String(response.data, Charset.forName("UTF-8"))
                    Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                }
                catch (e: UnsupportedEncodingException)
                {
                    super.parseNetworkResponse(response)
                }
            }
        }

        // The request gets one attempt with a 20-second timeout, the same policy as the device
        // DELETE.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        RecipeApplication.requestQueue.add(stringRequest)
    }
}
