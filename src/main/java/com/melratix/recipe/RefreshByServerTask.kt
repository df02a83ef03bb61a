/*
 * Fetches the current state of the activity's device with a GET to the device URL ending in its
 * did. The request goes on the shared application request queue. A successful reply is handled by
 * RefreshByServerTaskResponseListener. Any error dismisses the infinity progress and shows a
 * toast. The task is a no-argument function, so it can be passed wherever a () -> Unit is
 * expected.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication

internal class RefreshByServerTask(internal val activity: ApplianceProjectorActivity) : () -> Unit {

    override fun invoke() {
        with(activity) {

            val refreshDeviceRequest = RefreshStringRequest(
                this@RefreshByServerTask, Request.Method.GET,
                "https://api.appliance-cloud.example/prod/ir-devices/" + deviceModel.did,
                RefreshByServerTaskResponseListener(this@RefreshByServerTask),
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        dismissInfinityProgress()

                        // A timeout never counts as not found; only a non-empty error body that
                        // contains "not found" when decoded as UTF-8 closes the activity, and
                        // every other error just reports a failed refresh.
                        if (error !is TimeoutError
                            && error.networkResponse?.data?.isNotEmpty() == true && String(error.networkResponse?.data!!, Charsets.UTF_8).contains(
                                "not found"
                            )
                        ) {
                            Toast.makeText(
                                this@with,
                                getString(R.string.toast_not_found_appliance),
                                Toast.LENGTH_SHORT
                            ).show()

                            finish()
                        } else
                            Toast.makeText(
                                this@with,
                                getString(R.string.toast_refresh_appliance_fail),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                    }
                })

            // 20000 ms timeout with 0 retries, so a failed refresh is reported once rather than
            // sent again.
            refreshDeviceRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )

            RecipeApplication.requestQueue.add(refreshDeviceRequest)
        }
    }
}
