/*
 * Runs a two-step plug scan for the add-plug dialog when invoked as a no-argument function. A PUT
 * to the device's plugs/enter endpoint goes out first; only its success listener resets and shows
 * the plug progress bar, starts a fresh scan timer on the dialog, and then sends a GET to
 * plugs/search. The search's response and failure are handled by separate listener classes that
 * each receive this action wrapped in a ScanPlugActionRequest. Any failure of the PUT cancels the
 * plug, shows the refresh row again, and either closes the dialog or, on a not-found reply,
 * finishes the whole activity.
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
import com.android.volley.Response.Listener
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ScanPlugAction(val dialog: ApplianceVacuumActivity.AddPlugDialog): () -> Unit{

    override fun invoke() {
        // The refresh row stays hidden while the requests are in flight; only the PUT's error
        // listener makes it visible again.
        val refresh: LinearLayout = dialog.findViewById(R.id.refresh)
        refresh.visibility = View.GONE

        // The search is issued only from inside this listener, so it never starts unless the PUT
        // to plugs/enter succeeds.
        val stringRequest: StringRequest = object : StringRequest(Request.Method.PUT, "https://api.appliance-cloud.example/prod/ir-devices/" + dialog.activity.deviceModel.did + "/plugs/enter",
                Listener { response ->
                    dialog.activity.dismissInfinityProgress()

                    // The progress spinner is dismissed first, so even when the user has already
                    // cancelled, the spinner goes away and only the scan is skipped.
                    if (dialog.cancelingPlug){
                        return@Listener
                    }

                    // The two-argument setProgress exists only from API 24, and false turns off
                    // animation; older versions set the property directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress)
                                .setProgress(0, false)
                    } else {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress)
                                .progress = 0
                    }

                    dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.VISIBLE

                    // Cancelling any earlier timer before replacing it leaves the dialog
                    // referencing only this round's timer.
                    dialog.scanPlugTimer?.cancel()
                    dialog.scanPlugTimer = ScanPlugActionTimer(ScanPlugActionRequest(this), 25000, 100).start()

                    // Each listener gets its own ScanPlugActionRequest built from this action, so
                    // a later scan round can be started from the response handlers.
                    val scanPlugRequest: StringRequest = object : StringRequest(Request.Method.GET, "https://api.appliance-cloud.example/prod/ir-devices/" + dialog.activity.deviceModel.did + "/plugs/search",
                            ScanPlugActionResponseListener(ScanPlugActionRequest(this)),
                            ScanPlugActionErrorListener(ScanPlugActionRequest(this))) {
                        /** Passing some request headers * */
                        override fun getHeaders(): Map<String, String> {
                            val headers = HashMap<String, String>()

                            val accessToken = RecipeApplication.cognitoUserSession.accessToken

                            headers["Authorization"] = "Bearer " + accessToken.jwtToken
                            headers["Content-Type"] = "application/json"
                            return headers
                        }

                        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                            return try {
                                val utf8String = String(response.data, Charset.forName("UTF-8"))
                                Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                            } catch (uee: UnsupportedEncodingException) {
                                super.parseNetworkResponse(response)
                            }

                        }
                    }
                    // Like the PUT, the search gets a 20000 ms timeout and no retries, so a slow
                    // reply fails once instead of being resent.
                    scanPlugRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    RecipeApplication.requestQueue.add(scanPlugRequest)
                }, Response.ErrorListener{ error ->
            run {
                val refresh: LinearLayout = dialog.findViewById(R.id.refresh)
                refresh.visibility = View.VISIBLE
                // The plug is cancelled on every PUT failure, before the code decides which
                // message to show.
                dialog.cancelPlug()
                // A timeout carries no response body, so it is handled before the body check: the
                // failure toast, a server refresh, and closing the dialog.
                if (error is TimeoutError) {
                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()

                    dialog.activity.refreshByServer()
                    dialog.addPlugDialog.dismiss()
                    return@ErrorListener
                }

                val networkResponse = error.networkResponse
                if (networkResponse != null) {
                    // The body is decoded with the platform default charset, and the check below
                    // matches "not found" anywhere in the text.
                    val result = String(networkResponse.data)

                    if (result.contains("not found"))  {
                        dialog.activity.dismissInfinityProgress()
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                        dialog.addPlugDialog.dismiss()
                        // Here the activity is also finished, not just the dialog, and no server
                        // refresh is done.
                        dialog.activity.finish()
                        return@ErrorListener
                    }
                }

                // Any other failure, including an error with no network response, gets the same
                // outcome as a timeout.
                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
                dialog.activity.refreshByServer()
                dialog.addPlugDialog.dismiss()
            }
        }) {
            /** Passing some request headers * */
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()

                val accessToken = RecipeApplication.cognitoUserSession.accessToken

                headers["Authorization"] = "Bearer " + accessToken.jwtToken
                headers["Content-Type"] = "application/json"
                return headers
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                return try {
                    val utf8String = String(response.data, Charset.forName("UTF-8"))
                    Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                } catch (uee: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }

            }
        }
        // Add the request to the RequestQueue.

        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding to the queue returns at once; everything else in this action runs later in the
        // listeners.
        RecipeApplication.requestQueue.add(stringRequest)
    }

}
