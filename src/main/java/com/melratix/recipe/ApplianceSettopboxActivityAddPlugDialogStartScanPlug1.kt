/*
 * Starts plug scanning for the add-plug dialog. It posts to the device's plugs/enter endpoint, and
 * once that succeeds it runs a 25-second progress countdown and sends a GET to plugs/search, whose
 * result goes to ScanPlugCallback listeners. The dialog supplies the views, the shared
 * scanPlugTimer and the cancelingPlug flag. The activity supplies the device id and its progress,
 * refresh and finish calls. Both requests read the bearer token when they are sent, decode bodies
 * as UTF-8, and use a 20-second timeout with no retries, while a failed enter request cancels the
 * plug flow and closes the dialog.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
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
 * Implements a no-argument function, so the scan start can be passed around and invoked like a
 * plain lambda. The dialog is kept so that callbacks created later can still reach it.
 */
internal class ApplianceSettopboxActivityAddPlugDialogStartScanPlug1(internal val dialog: ApplianceSettopboxActivity.AddPlugDialog): () -> Unit {

    override fun invoke() {
        // Hides the refresh control while a scan runs; the error listener below makes it visible
        // again.
        dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

        val activity: ApplianceSettopboxActivity = dialog.activity

        val devicePlugsPostRequest: StringRequest =
            object : StringRequest(
                Request.Method.POST,
                "https://api.appliance-hub.example/prod/ir-devices/${activity.deviceModel.did}/plugs/enter",
                Response.Listener<String> { response ->
                    activity.dismissInfinityProgress()

                    // If a cancel happened while the enter request was in flight, nothing is shown
                    // and no search is sent.
                    if (dialog.cancelingPlug) return@Listener

                    // setProgress with an animate flag exists only from API 24, so older versions
                    // fall back to the progress property; both reset the bar to zero without
                    // animation.
                    if (Build.VERSION.SDK_INT >= 24) {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(0, false)
                    } else {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 0
                    }

                    dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.VISIBLE

                    // Cancels any countdown left from an earlier scan so that two timers never
                    // advance the same bar.
                    dialog.scanPlugTimer?.cancel()

                    // Ticks every 100 ms for 25000 ms and adds 1 each time, so a full run gives
                    // the bar about 250 steps. onFinish is empty, so reaching the end neither
                    // stops the search nor reports anything.
                    dialog.scanPlugTimer = object : CountDownTimer(25000, 100) {
                        override fun onTick(millisUntilFinished: Long) {
                            dialog.findViewById<ProgressBar>(R.id.plugProgress).progress += 1
                        }

                        override fun onFinish() {
                        }
                    }.start()

                    // Sent only after enter succeeds. The response and the error each go to their
                    // own ScanPlugCallback instance, and both instances wrap this starter.
                    val devicePlugSearchPostRequest: StringRequest =
                        object : StringRequest(
                            Request.Method.GET,
                            "https://api.appliance-hub.example/prod/ir-devices/${activity.deviceModel.did}/plugs/search",
                            ScanPlugCallbackResponseListener(ScanPlugCallback(this@ApplianceSettopboxActivityAddPlugDialogStartScanPlug1)),
                            ScanPlugCallbackErrorListener(ScanPlugCallback(this@ApplianceSettopboxActivityAddPlugDialogStartScanPlug1))) {
                            // Volley asks for headers when it dispatches the request, so the token
                            // comes from the session as it is at send time, not when the request
                            // is built.
                            override fun getHeaders(): Map<String, String> {
                                val headers: MutableMap<String, String> = HashMap()

                                headers["Authorization"] =
                                    "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                                headers["Content-Type"] = "application/json"
                                return headers
                            }

                            // Decodes the body as UTF-8 whatever charset the server declares, and
                            // keeps cache metadata taken from the response headers.
                            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                                try {
                                    val utf8String = String(response.data, Charset.forName("UTF-8"))
                                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                                } catch (e: UnsupportedEncodingException) {
                                    return super.parseNetworkResponse(response)
                                }
                            }
                        }

                    // A 20-second timeout with zero retries, so a slow search fails once with a
                    // timeout and is never resent.
                    devicePlugSearchPostRequest.retryPolicy =
                        DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )

                    // The request goes to the app's one request queue.
                    RecipeApplication.requestQueue.add(devicePlugSearchPostRequest)
                },
                Response.ErrorListener { error ->
                    dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
                    // Tears down the plug flow before a message is chosen, so this happens for
                    // every kind of error.
                    dialog.cancelPlug()

                    when (error) {
                        is TimeoutError -> {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.toast_register_plug_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                            activity.refreshByServer()
                            dialog.addPlugDialog.dismiss()
                        }
                        else -> {
                            // A body containing "not found" means the appliance is gone, so the
                            // dialog closes and the activity finishes instead of refreshing. For
                            // example, an error whose body mentions "not found" lands here, while
                            // a response with an empty body goes on to the generic failure toast.
                            if ((error.networkResponse != null) && (error.networkResponse.data.isNotEmpty())) {
                                if (String(error.networkResponse.data).contains("not found")) {
                                    activity.dismissInfinityProgress()
                                    Toast.makeText(
                                        activity,
                                        activity.getString(R.string.toast_not_found_appliance),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    dialog.addPlugDialog.dismiss()
                                    activity.finish()
                                    return@ErrorListener
                                }
                            }

                            Toast.makeText(
                                activity,
                                activity.getString(R.string.toast_register_plug_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                            activity.refreshByServer()
                            dialog.addPlugDialog.dismiss()
                        }
                    }
                }) {
                // Same headers as the search request, read at the moment the enter POST is
                // dispatched.
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> = HashMap()

                    headers["Authorization"] =
                        "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                    headers["Content-Type"] = "application/json"
                    return headers
                }

                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    try {
                        val utf8String = String(response.data, Charset.forName("UTF-8"))
                        return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        return super.parseNetworkResponse(response)
                    }
                }
            }

        // Same timeout and no-retry rule as the search, so the enter POST is sent at most once per
        // scan start.
        devicePlugsPostRequest.retryPolicy =
            DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        // Nothing goes over the network before this point; both listeners above run later, when
        // Volley delivers the result.
        RecipeApplication.requestQueue.add(devicePlugsPostRequest)
    }

}
