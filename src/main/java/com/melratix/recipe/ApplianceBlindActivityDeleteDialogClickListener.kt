/*
 * Handles the confirm tap of the blind delete dialog. It closes the dialog, shows a progress
 * indicator and, once the token refresh callback runs, sends a DELETE for this hub's blind through
 * the shared Volley queue. Errors are split into timeout, "not found" and other, and each gets its
 * own toast and follow-up on the activity.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication

class ApplianceBlindActivityDeleteDialogClickListener(
    val dialog: ApplianceBlindActivity.DeleteDialog,
    val context: Context
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()
        // The request is built inside the refresh callback, so it exists only after refreshToken
        // invokes it. Its path uses the hid and did of the activity's deviceModel.
        RecipeApplication.refreshToken {
            // Method 3 is Volley's DELETE
            val deleteEquipmentRequest = DeleteApplianceRequest(
                this,
                3, "https://api.appliance-hub.example/prod/hubs/${dialog.activity.deviceModel.hid}/blinds/${dialog.activity.deviceModel.did}",
                ApplianceDeleteResponseListener(
                    this
                ),
                Response.ErrorListener { error ->
                    if (error is TimeoutError) {
                        // A timeout and any unmatched error take the same path: a failure toast,
                        // then refreshByServer to reload state from the server.
                        Toast.makeText(
                            dialog.activity,
                            dialog.activity.getString(R.string.toast_delete_appliance_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                        dialog.activity.refreshByServer()
                    } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(
                            error.networkResponse.data,
                            Charsets.UTF_8
                        ).contains("not found")
                    ) {
                        // An error body containing "not found" is treated as the blind already
                        // being gone, so the screen is closed instead of refreshed. Only this
                        // branch dismisses the progress indicator here.
                        dialog.activity.dismissInfinityProgress()
                        Toast.makeText(
                            dialog.activity,
                            dialog.activity.getString(R.string.toast_not_found_appliance),
                            Toast.LENGTH_SHORT
                        ).show()
                        dialog.activity.finish()
                    } else {
                        Toast.makeText(
                            dialog.activity,
                            dialog.activity.getString(R.string.toast_delete_appliance_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                        dialog.activity.refreshByServer()
                    }
                })
            // 20000 ms timeout with 0 retries, so the DELETE is sent at most once. A slow reply
            // ends in the TimeoutError branch above.
            deleteEquipmentRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // Queued on the application-wide queue. The result comes back through the response
            // listener or the error listener above.
            RecipeApplication.requestQueue.add(deleteEquipmentRequest)
        }
    }
}
