/*
 * Runs the two-step plug pairing flow for the add-plug dialog: a PUT to the device's plugs/enter
 * endpoint, then, on success, a GET to plugs/search paced by a countdown timer. The dialog is
 * shared state: the handlers read its cancelingPlug flag, replace its scanPlugTimer, and dismiss
 * it or finish its activity on failure. Both requests go to the application's shared Volley queue
 * with a 20-second timeout and no retries, and both carry the bearer token of the current session.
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
 * This class handles plug enter task.
 */
internal class ScanPlugTask(val dialog: ApplianceProjectorActivity.AddPlugDialog) {
    /**
     * Exposes the dialog under another name; the methods here use dialog directly.
     */
    val owner get() = dialog

    /**
     * Hide the refresh layout and call the plug enter API, then start the plug search on success.
     */
    operator fun invoke() {


        // The refresh row stays hidden while pairing runs, and the error handler shows it again.
        val linearLayoutRefresh = dialog.findViewById<LinearLayout>(R.id.refresh)
        linearLayoutRefresh.visibility = View.GONE

        // RegisterPlug
        val httpRequest = object : StringRequest(
                Request.Method.PUT,
                "https://api.appliance-hub.example/prod/ir-devices/" + dialog.activity.deviceModel.did + "/plugs/enter",
                Response.Listener<String> { response ->
                    dialog.activity.dismissInfinityProgress()

                    // If the user cancelled while the PUT was in flight, the search is never
                    // started, though the infinity progress was already dismissed above.
                    if (dialog.cancelingPlug) {
                        return@Listener
                    }

                    // The two-argument setProgress, which can turn animation off, exists only from
                    // API 24 (N), so older versions set the property instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(0, false)
                    } else {
                        dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 0
                    }

                    dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.VISIBLE

                    // Cancels any earlier countdown so two timers never drive the same progress
                    // bar.
                    dialog.scanPlugTimer?.cancel()

                    // 25,000 ms at a 100 ms tick gives 250 ticks, and the timer is stored on the
                    // dialog so a later run can cancel it.
                    dialog.scanPlugTimer = ScanPlugCountDownTimer(ScanPlugRequestHolder(this), 25 * 1000L, 100L).start()
                    // Inside this lambda, this is the ScanPlugTask, so the timer, the request and
                    // both listeners each get a fresh holder around this task.
                    val httpRequest = ScanPlugStringRequest(ScanPlugRequestHolder(this),
                            Request.Method.GET,
                            "https://api.appliance-hub.example/prod/ir-devices/" + dialog.activity.deviceModel.did + "/plugs/search",
                            ScanPlugResponseListener(ScanPlugRequestHolder(this)),
                            ScanPlugErrorListener(ScanPlugRequestHolder(this))
                    )

                    // The search's 20-second timeout ends before the 25-second countdown, and a
                    // failed search is not retried.
                    httpRequest.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                    RecipeApplication.requestQueue.add(httpRequest)
                },
                Response.ErrorListener { error ->
                    val linearLayoutRefresh = dialog.findViewById<LinearLayout>(R.id.refresh)
                    // The error path first restores the refresh row and cancels pairing, then
                    // picks a message.
                    linearLayoutRefresh.visibility = View.VISIBLE
                    dialog.cancelPlug()

                    // A timeout counts as a registration failure. It refreshes from the server and
                    // closes only the dialog, not the activity.
                    if (error is TimeoutError) {
                        Toast.makeText(
                                dialog.activity,
                                dialog.activity.getString(R.string.toast_register_plug_fail),
                                Toast.LENGTH_SHORT
                        ).show()
                        dialog.activity.refreshByServer()
                        dialog.addPlugDialog.dismiss()

                    } else {
                        // A non-empty error body containing "not found" means the appliance is
                        // gone, so both the dialog and the activity close. Any other error takes
                        // the registration-failure path.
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
                            dialog.addPlugDialog.dismiss()
                            dialog.activity.finish()

                        } else {
                            Toast.makeText(
                                    dialog.activity,
                                    dialog.activity.getString(R.string.toast_register_plug_fail),
                                    Toast.LENGTH_SHORT
                            ).show()
                            dialog.activity.refreshByServer()
                            dialog.addPlugDialog.dismiss()
                        }
                    }
                }
        ) {
            // The token is read from the current session whenever Volley asks for headers.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                headers["Content-Type"] = "application/json"
                return headers
            }

            // Decodes the raw body as UTF-8 whatever charset the response declares.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                return try {
                    val jsonString = String(response.data, Charset.forName("UTF-8"))
                    Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
                } catch (uee: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }
        }

        // The PUT gets one 20-second attempt, so a slow server shows up as the TimeoutError branch
        // above.
        httpRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Nothing here waits for the result; all follow-up happens in the listeners.
        RecipeApplication.requestQueue.add(httpRequest)
    }
}
