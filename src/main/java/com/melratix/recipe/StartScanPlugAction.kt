/*
 * Starts plug pairing for the activity's appliance. It sends a PUT to the device's plugs/enter
 * endpoint, and when that succeeds it sends a GET to plugs/search, tracked by a ScanPlugRequest
 * and a ScanPlugTimer. The class implements Function0, so an instance can be passed as a
 * no-argument callback and run with invoke(). It shares the cancelingPlug flag and the
 * scanPlugTimer field with AddPlugDialog. On any error the refresh row is shown again and
 * cancelPlug runs.
 */
package com.melratix.recipe

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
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

class StartScanPlugAction(val dialog: ApplianceAcActivity.AddPlugDialog) : Function0<Unit> {
    override fun invoke() {
        val refresh = dialog.findViewById<LinearLayout>(R.id.refresh)
        // The refresh row stays hidden while enter is pending; only the error listener shows it
        // again.
        refresh.visibility = View.GONE
        val enterRequest = object : StringRequest(
            Method.PUT,
            "https://api.vendor-host.example/prod/ir-devices/${dialog.activity.deviceModel.did}/plugs/enter",
            Response.Listener<String?> {
            dialog.activity.dismissInfinityProgress()
                // If the user cancelled while enter was in flight, the search never starts.
                if (dialog.cancelingPlug) return@Listener
                // setProgress(int, boolean) exists from API 24; false resets the bar to 0 without
                // animation, and older versions set the plain property.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(0, false)
                } else {
                    dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 0
                }
                dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.VISIBLE
                // Any timer from an earlier scan is cancelled before the new one replaces it in
                // dialog.scanPlugTimer.
                dialog.scanPlugTimer?.cancel()
                // One ScanPlugRequest is shared by the timer and both search listeners, linking
                // them back to this action.
                val scanPlugRequest = ScanPlugRequest(this@StartScanPlugAction)
                dialog.scanPlugTimer = ScanPlugTimer(scanPlugRequest, 25000L, 100L).start()
                val scanRequest = ScanPlugRequestStringRequest(scanPlugRequest, Method.GET, "https://api.vendor-host.example/prod/ir-devices/${dialog.activity.deviceModel.did}/plugs/search",
                    ScanActionScanPlugResponseListener(scanPlugRequest),
                    ScanActionScanPlugErrorListener(scanPlugRequest))
                scanRequest.retryPolicy =
                    DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                RecipeApplication.requestQueue.add(scanRequest)
        }, Response.ErrorListener {
            val refresh = dialog.findViewById<LinearLayout>(R.id.refresh)
            refresh.visibility = View.VISIBLE
            // cancelPlug runs for every error, before the error type is checked.
            dialog.cancelPlug()
            if (it is TimeoutError) {
                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
                dialog.activity.refreshByServer()
                // After a timeout or generic failure the appliance still exists, so it is reloaded
                // and the add-plug dialog closed; the not-found branch finishes the activity
                // instead.
                dialog.addPlugDialog.dismiss()
            } else {
                // The server no longer knows this appliance
                if (it.networkResponse != null && it.networkResponse.data.isNotEmpty() && String(
                        it.networkResponse.data
                    ).contains("not found")
                ) {
                    dialog.activity.dismissInfinityProgress()
                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    dialog.activity.finish()
                    return@ErrorListener
                }
                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
                dialog.activity.refreshByServer()
                dialog.addPlugDialog.dismiss()
            }
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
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
        // 20000 ms timeout with 0 retries: enter is sent once, and a timeout reaches the error
        // listener after about 20 seconds.
        enterRequest.retryPolicy =
            DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(enterRequest)
    }
}
