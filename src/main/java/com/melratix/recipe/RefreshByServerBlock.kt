/*
 * Reloads the vacuum appliance's record from the cloud by its did, through AuthorizedStringRequest
 * and RefreshByServerResponseListener. Every failure closes the progress first. A missing
 * appliance closes the screen. Any other failure only shows the refresh-failed toast.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication

internal class RefreshByServerBlock(val activity: ApplianceVacuumActivity): () -> Unit {

    override fun invoke() {
        val request = AuthorizedStringRequest(
            this@RefreshByServerBlock,
            Request.Method.GET,
            "https://api.appliance-cloud.example/prod/ir-devices/${activity.deviceModel.did}",
            RefreshByServerResponseListener(this),
            Response.ErrorListener { error ->
                activity.dismissInfinityProgress()
                // A timeout gets the same refresh-failed toast as an unknown error, but the body
                // is not read.
                if (error is TimeoutError) {
                    Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                } else {
                    error.networkResponse?.data?.let { bytes ->
                        if (bytes.isNotEmpty()) {
                            val serverError = String(bytes)
                            // The body is matched only as text. A response such as "device not
                            // found" closes the screen, and return@ErrorListener skips the generic
                            // toast below.
                            if (serverError.contains("not found")) {
                                Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()

                                activity.finish()
                                return@ErrorListener
                            }
                        }
                    }
                    Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                }
            }
        )
        // 20 s timeout with 0 retries: the GET is tried once.
        request.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        RecipeApplication.requestQueue.add(request)
    }
}
