/*
 * Drives the dialog's add-plug flow in two steps. First, a POST tells the server to put the device
 * into plug registration mode. On success, unless cancelingPlug is set, the progress bar is reset
 * and shown, a progress timer starts, and a GET begins the plug search, whose reply goes to
 * ScanResponseListener. A failure at either step shows the refresh button again and calls
 * cancelPlug. An entry failure also closes the dialog, and a "not found" reply closes the activity
 * too.
 */
package com.melratix.recipe

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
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
 * Puts the appliance into plug registration mode, then starts searching for the plug.
 */
class ApplianceAirpurifierActivityStartScanPlugAction (
        val dialog: ApplianceAirpurifierActivity.AddPlugDialog
) : () -> Unit {
    override fun invoke() {
        // The refresh button stays hidden while the flow runs; each failure path below shows it
        // again.
        dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE
        val enterPlugReq =
                object : StringRequest(
                        Request.Method.POST,
                        "https://api.vendor.example/prod/ir-devices/" + dialog.activity.deviceModel.did + "/plugs/enter",
                        Response.Listener { packet ->
                            dialog.activity.dismissInfinityProgress()
                            // When cancelingPlug is set, no search is started and the dialog is
                            // left as it is.
                            if (dialog.cancelingPlug) return@Listener
                            // setProgress with an animate flag exists only from API 24 (N); older
                            // versions use the plain setter. Both put the bar back to 0.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(0, false)
                            else
                                dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 0
                            dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.VISIBLE
                            // Any timer left from an earlier search is stopped before a new one
                            // replaces it, so only one timer drives the bar.
                            dialog.scanPlugTimer?.cancel()
                            val scanRequest = ScanRequest(this)
                            // The timer gets the same ScanRequest as the search request below,
                            // with 25000 and 100 as its timing arguments.
                            dialog.scanPlugTimer = ScanProgressTimer(scanRequest, 25000, 100).start()
                            val searchPlugsReq =
                                    ScanStringRequest(
                                            scanRequest,
                                            Request.Method.GET,
                                            "https://api.vendor.example/prod/ir-devices/" + dialog.activity.deviceModel.did + "/plugs/search",
                                            ScanResponseListener(scanRequest),
                                            Response.ErrorListener {
                                                // The bar's visibility serves as the "search still
                                                // running" check: if the bar is already hidden, the
                                                // failure is ignored.
                                                if (dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility == View.VISIBLE) {
                                                    // The timer is stopped and the bar hidden before
                                                    // cancelPlug, leaving the refresh button for the
                                                    // user to retry.
                                                    dialog.scanPlugTimer?.cancel()
                                                    dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
                                                    dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
                                                    dialog.cancelPlug()
                                                    Toast.makeText(dialog.activity
                                                            , dialog.activity.getString(R.string.toast_search_again_plug)
                                                            , Toast.LENGTH_SHORT).show()
                                                }
                                            })
                            // 20000 ms timeout and no retries, the same as the entry request.
                            searchPlugsReq.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                            // The request goes to the app's one request queue.
                            RecipeApplication.requestQueue.add(searchPlugsReq)
                        },
                        Response.ErrorListener { error ->
                            dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
                            // cancelPlug runs on every entry failure, before the kind of failure
                            // is checked.
                            dialog.cancelPlug()
                            // A timeout reports a registration failure, reloads the device from
                            // the server and closes the dialog.
                            if (error is TimeoutError) {
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
                                dialog.activity.refreshByServer()
                                dialog.addPlugDialog.dismiss()
                            } else {
                                // Only a reply body containing "not found" means the appliance is
                                // gone. Null or empty bodies fall through to the generic failure
                                // branch.
                                if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && error.networkResponse.data.toString(Charsets.UTF_8).contains("not found")) {
                                    dialog.activity.dismissInfinityProgress()
                                    Toast.makeText(dialog.activity
                                            , dialog.activity.getString(R.string.toast_not_found_appliance)
                                            , Toast.LENGTH_SHORT).show()
                                    dialog.addPlugDialog.dismiss()
                                    // The dialog is dismissed before the activity finishes.
                                    dialog.activity.finish()
                                } else {
                                    Toast.makeText(dialog.activity
                                            , dialog.activity.getString(R.string.toast_register_plug_fail)
                                            , Toast.LENGTH_SHORT).show()
                                    dialog.activity.refreshByServer()
                                    dialog.addPlugDialog.dismiss()
                                }
                            }
                        }) {
                    // Built when Volley sends the request, so the current access token is used.
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                        headers["Content-Type"] = "application/json"
                        return headers
                    }

                    // The body is always decoded as UTF-8, and the cache entry comes from the
                    // response headers.
                    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                        try {
                            return Response.success(String(response.data, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response))
                        } catch (e: UnsupportedEncodingException) {
                            return super.parseNetworkResponse(response)
                        }
                    }
                }
        // One attempt only: with 0 retries, a timeout goes straight to the entry error listener
        // above.
        enterPlugReq.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(enterPlugReq)
    }
}
