/*
 * Confirms a hub deletion. It closes the dialog, shows a progress indicator, refreshes the token
 * and sends a DELETE for the hub. When that succeeds, a second DELETE goes to the schedule timer
 * service. Whether that second call succeeds or fails, the screen shows a non-cancelable dialog if
 * the hub response contains needToInitial; otherwise it refreshes from the database, shows a
 * success toast and finishes. Errors from the hub DELETE are sorted by type and by response-body
 * text into either a toast plus a server refresh, or a toast plus finishing.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication
import kotlin.text.Charsets

class DeleteHubClickListener(private val dialog: EditListActivity.DeleteHubDialog, private val did: String, private val name: String, private val context: Context) : View.OnClickListener {
    private val activity = dialog.activity

    override fun onClick(view: View) {
        // Progress is shown from here; the follow-up handlers and the not found branch dismiss it.
        dialog.deleteDialog.dismiss()
        activity.showInfinityProgress()
        // Both requests are built and queued only inside the refreshToken callback.
        RecipeApplication.refreshToken {
            val request = DeleteHubRequest(this, Request.Method.DELETE, "https://api.appliance-cloud.example/prod/hubs/$did", { response ->
                // Both outcomes of the schedule timer request are judged by the hub deletion response
                val followUpRequest = DeleteHubFollowUpRequest(this, response, Request.Method.DELETE, "https://prod.api.appliance-cloud.example/schedule-timer/v1", {
                    activity.dismissInfinityProgress()
                    // A null response does not compare as true, so it takes the success branch.
                    if(response?.contains("needToInitial") == true) {
                        activity.needToInitialHubDialog = activity.NeedToInitialHubDialog(activity, name)
                        activity.needToInitialHubDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        activity.needToInitialHubDialog.ownerActivity = activity
                        activity.needToInitialHubDialog.setCancelable(false)
                        if(!activity.needToInitialHubDialog.isShowing){
                            activity.needToInitialHubDialog.show()
                        }
                    }else{
                        activity.refreshByDatabase()
                        Toast.makeText(activity, String.format(activity.getString(R.string.toast_add_device_hub_delete_success), name), Toast.LENGTH_SHORT).show()
                        activity.finish()
                    }
                }, {
                    activity.dismissInfinityProgress()
                    if(response?.contains("needToInitial") == true) {
                        activity.needToInitialHubDialog = activity.NeedToInitialHubDialog(activity, name)
                        activity.needToInitialHubDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        activity.needToInitialHubDialog.ownerActivity = activity
                        activity.needToInitialHubDialog.setCancelable(false)
                        if (!activity.needToInitialHubDialog.isShowing) {
                            activity.needToInitialHubDialog.show()
                        }
                    }else{
                        activity.refreshByDatabase()
                        Toast.makeText(activity, String.format(activity.getString(R.string.toast_add_device_hub_delete_success), name), Toast.LENGTH_SHORT).show()
                        activity.finish()
                    }
                })
                with(followUpRequest) {
                    // 20 second timeout with no retries: the follow-up is sent once, and either
                    // outcome ends the flow.
                    retryPolicy = DefaultRetryPolicy(
                        20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                }
                RecipeApplication.requestQueue.add(followUpRequest)
            }, { error ->
                if (error is TimeoutError) {
                    Toast.makeText(activity, activity.getString(R.string.toast_delete_hub_fail), Toast.LENGTH_SHORT).show()
                    activity.refreshByServer()
                } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data, Charsets.UTF_8).contains("not found")) {
                    activity.dismissInfinityProgress()
                    Toast.makeText(activity, activity.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data, Charsets.UTF_8).contains("subLights")) {
                    Toast.makeText(activity, activity.getString(R.string.toast_hub_delete_fail), Toast.LENGTH_SHORT).show()
                    activity.refreshByServer()
                } else {
                    // Any other error, including one with no response body, gets the generic
                    // failure toast.
                    Toast.makeText(activity, activity.getString(R.string.toast_delete_hub_fail), Toast.LENGTH_SHORT).show()
                    activity.refreshByServer()
                }
            })
            with(request) {
                // One attempt with a 20 second timeout, so a slow server reaches the TimeoutError
                // branch rather than being retried.
                retryPolicy = DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            }
            RecipeApplication.requestQueue.add(request)
        }
    }

}
