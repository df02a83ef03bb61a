/*
 * Starts pairing a smart plug from the fan screen's add-plug dialog in two server steps. A PUT to
 * the device's plugs/enter path comes first. When it succeeds, and the dialog is not already
 * canceling, the dialog's progress bar is reset and shown. A PlugScanTimer built with 25000 and
 * 100 is then stored in scanPlugTimer, and a GET to plugs/search is queued. A single PlugScanner
 * ties these together. When the PUT fails, the refresh row comes back, the plug is canceled and
 * the dialog is dismissed. The activity is then refreshed, or closed when the appliance is not
 * found.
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
import java.util.HashMap

class ApplianceFanActivityStartScanPlugAction(val dialog: ApplianceFanActivity.AddPlugDialog) : () -> Unit {
    override fun invoke() {
        // The refresh row stays hidden while the PUT runs; only the error listener shows it again.
        val refreshLayout = dialog.findViewById<LinearLayout>(R.id.refresh)
        refreshLayout.visibility = View.GONE

        val queue = RecipeApplication.requestQueue
        val url = "https://api.appliance-cloud.example/prod/ir-devices/${dialog.activity.deviceModel.did}/plugs/enter"

        val stringRequest = object : StringRequest(Request.Method.PUT, url,
                Response.Listener<String> { response ->
                    dialog.activity.dismissInfinityProgress()

                    // If canceling began while the PUT was in flight, no scan starts, but the
                    // spinner has already been dismissed above.
                    if (dialog.cancelingPlug) return@Listener

                    // setProgress(int, boolean) exists only from API 24, so older devices set the
                    // progress property instead; either way the bar returns to 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(0, false)
                    } else {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 0
                    }
                    dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.VISIBLE
                    // Any earlier timer is canceled before the new one replaces it, so an old
                    // countdown does not keep running alongside the new scan.
                    dialog.scanPlugTimer?.cancel()
                    // One PlugScanner, built around this action, is shared by the timer, the
                    // search request and both of its listeners.
                    val plugScanner = PlugScanner(this)
                    dialog.scanPlugTimer = PlugScanTimer(plugScanner, 25000, 100).start()

                    // Ask the server for the plug that entered pairing mode
                    val stringRequestSearch = PlugScanStringRequest(plugScanner, Request.Method.GET,
                            "https://api.appliance-cloud.example/prod/ir-devices/${dialog.activity.deviceModel.did}/plugs/search",
                            PlugScanResponseListener(plugScanner),
                            PlugScanErrorListener(plugScanner))

                    stringRequestSearch.setRetryPolicy(DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

                    // The search goes through the same queue as the PUT.
                    queue.add(stringRequestSearch)
                },
                Response.ErrorListener { error ->
                    refreshLayout.visibility = View.VISIBLE
                    // cancelPlug runs for every error, before the error type is checked.
                    dialog.cancelPlug()
                    if (error is TimeoutError) {
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
                        dialog.activity.refreshByServer()
                        dialog.addPlugDialog.dismiss()
                    } else {
                        // Only a non-empty body that contains "not found" closes the activity. Any
                        // other body falls through to the generic failure toast, a refresh and a
                        // dismiss.
                        if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
                            if (String(error.networkResponse.data).contains("not found")) {
                                dialog.activity.dismissInfinityProgress()
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                dialog.addPlugDialog.dismiss()
                                dialog.activity.finish()
                                return@ErrorListener
                            }
                        }
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
                        dialog.activity.refreshByServer()
                        dialog.addPlugDialog.dismiss()
                    }
                }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                headers["Content-Type"] = "application/json"
                return headers
            }

            // The body is always decoded as UTF-8, whatever charset the response headers name.
            // Cache metadata still comes from the headers.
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

        // A 20000 ms timeout with no retries means the enter PUT is attempted once.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(stringRequest)
    }
}
