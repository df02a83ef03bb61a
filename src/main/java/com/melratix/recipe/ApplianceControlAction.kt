/*
 * Sends the power command for one IR appliance as an authorized PUT of {"control":"power"} to the
 * device URL ending in the listener's did. On success the fragment reloads from the server. On
 * error it first shows a toast, and a body containing "not found" also dismisses the two-button
 * dialog, then it reloads the same way.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * Implementing () -> Unit lets this object be passed straight to RecipeApplication.refreshToken as
 * the call to run.
 */
internal class ApplianceControlAction(val listener: ApplianceClickListener) : () -> Unit{
    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("control", "power")

        val request = AuthorizedJsonRequest(this, jsonObject, Request.Method.PUT,
                "https://api.smarthome.example/prod/ir-devices/" + listener.did,
                jsonObject,
                Response.Listener { _ ->
                    listener.fragment.refreshByServer()
                },
                Response.ErrorListener { error ->
                    if (error is TimeoutError) {
                        Toast.makeText(listener.fragment.mainActivity, listener.fragment.mainActivity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                    } else if (error.networkResponse != null) {
                        val data = error.networkResponse.data
                        if (data.isNotEmpty()) {
                            val responseBody = String(data)

                            // The error body is matched only by substring, so any server message
                            // containing "not found" takes this branch.
                            if (responseBody.contains("not found")) {
                                Toast.makeText(listener.fragment.mainActivity, listener.fragment.mainActivity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                // This reads the fragment's twoButtonApplianceDialog even when the
                                // request came from the single-control path.
                                listener.fragment.twoButtonApplianceDialog.dismiss()
                            } else {
                                Toast.makeText(listener.fragment.mainActivity, listener.fragment.mainActivity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(listener.fragment.mainActivity, listener.fragment.mainActivity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(listener.fragment.mainActivity, listener.fragment.mainActivity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
                    }

                    // Runs after every error branch, so the row is redrawn from server state
                    // whatever the failure was.
                    listener.fragment.refreshByServer()
                })
        // A 20000 ms timeout with 0 retries means a timed-out command is not sent again by Volley.
        request.setRetryPolicy(DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        RecipeApplication.requestQueue.add(request)
    }

}
