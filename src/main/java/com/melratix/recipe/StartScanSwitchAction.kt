/*
 * Starts a switch scan from the add-switch dialog. It hides the refresh row and PUTs the group id
 * to the switches enter endpoint. On success it resets and shows the progress bar, restarts a
 * 25-second countdown, and POSTs the same body to the search endpoint, whose replies go to
 * ScanSwitchSearchResponseListener. If either request fails, the refresh row is shown again,
 * cancelSwitch is called and a toast appears. The dialog holds the shared scanSwitchTimer and
 * cancelingSwitch state that this flow reads and replaces.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class StartScanSwitchAction(val dialog: LightsGroupDetailActivity.AddSwitchDialog) : () -> Unit {

	override fun invoke() {
        val refresh = dialog.findViewById<LinearLayout>(R.id.refresh)
        refresh.visibility = View.GONE

        // The body is {"allocated": {"groupId": gid}}, and the same object serves as the body of
        // both the enter and the search request.
        val switchGroupObj = JSONObject()
        val groupBody = JSONObject()
        groupBody.put("groupId", dialog.activity.gid)
        switchGroupObj.put("allocated", groupBody)
        val url = "https://api.lights-cloud.example/prod/switches/enter"

        val scanSwitchJsonObj = LightsGroupDetailActivityScanSwitchRequest(this, switchGroupObj, com.android.volley.Request.Method.PUT, url, switchGroupObj,
            Response.Listener<JSONObject> {
                dialog.activity.dismissInfinityProgress()
                // If cancelingSwitch was set while the enter request was in flight, the scan never
                // starts; the progress indicator has already been dismissed above.
                if (dialog.cancelingSwitch) return@Listener


                // The two-argument setProgress exists only from API 24; passing false resets the
                // bar to zero without animating.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    dialog.findViewById<ProgressBar>(R.id.switchProgress).setProgress(0, false)
                } else {
                    dialog.findViewById<ProgressBar>(R.id.switchProgress).progress = 0
                }

                dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.VISIBLE

                // The old timer is cancelled before a new one is assigned, so the dialog keeps
                // only one countdown running.
                dialog.scanSwitchTimer?.cancel()
                val search = ScanSwitchSearch(this, switchGroupObj)
                // scan for 25 seconds, ticking every 100 ms
                dialog.scanSwitchTimer = ScanSwitchCountDown(search, 25000L, 100L).start()

                val searchSwitchJsonReq = ScanSwitchSearchRequest(search,
                    com.android.volley.Request.Method.POST,
                    "https://api.lights-cloud.example/prod/switches/search",
                    switchGroupObj,
                    ScanSwitchSearchResponseListener(search),
                    Response.ErrorListener { _ ->
                        if (dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility == View.VISIBLE) {
                            dialog.scanSwitchTimer?.cancel()
                            dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.GONE
                            val refresh = dialog.findViewById<LinearLayout>(R.id.refresh)
                            refresh.visibility = View.VISIBLE
                            dialog.cancelSwitch()

                            Toast.makeText(
                                dialog.activity,
                                dialog.activity.getString(R.string.toast_search_again_switch),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })

                // The search request gets a 20-second timeout and no retries.
                searchSwitchJsonReq.retryPolicy = DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )

                RecipeApplication.requestQueue.add(searchSwitchJsonReq)
            },
            Response.ErrorListener { error ->
                val refresh = dialog.findViewById<LinearLayout>(R.id.refresh)
                refresh.visibility = View.VISIBLE
                dialog.cancelSwitch()

                // A timeout and a generic failure end the same way: failure toast, reload from the
                // server, dialog dismissed. Only a body containing "not found" finishes the
                // activity instead.
                if (error is TimeoutError) {
                    Toast.makeText(
                        dialog.activity,
                        dialog.activity.getString(R.string.toast_register_switch_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    dialog.activity.refreshByServer()
                    dialog.addSwitchDialog.dismiss()
                } else {
                    if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
                        val errorResponse = String(error.networkResponse.data)
                        if (errorResponse.contains("not found")) {
                            dialog.activity.dismissInfinityProgress()
                            Toast.makeText(
                                dialog.activity,
                                dialog.activity.getString(R.string.toast_not_found_group),
                                Toast.LENGTH_SHORT
                            ).show()
                            dialog.activity.finish()
                            return@ErrorListener
                        }
                    }

                    Toast.makeText(
                        dialog.activity,
                        dialog.activity.getString(R.string.toast_register_switch_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    dialog.activity.refreshByServer()
                    dialog.addSwitchDialog.dismiss()
                }
            })

        // The enter request is sent once with a 20-second timeout; a slow reply arrives as
        // TimeoutError in the handler above.
        scanSwitchJsonObj.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(scanSwitchJsonObj)
	}
}
