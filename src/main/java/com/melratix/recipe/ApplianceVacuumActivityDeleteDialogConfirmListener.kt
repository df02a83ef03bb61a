/*
 * Confirms deleting the vacuum appliance. The click closes the dialog and shows the spinner. Once
 * refreshToken calls back, it sends a DELETE for the device. On success it toasts the device's
 * name and leaves the screen. A "not found" body also leaves the screen, since there is nothing
 * left to show. Any other failure toasts an error and calls refreshByServer so the screen reloads
 * what the server holds.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication

class ApplianceVacuumActivityDeleteDialogConfirmListener(private val dialog: ApplianceVacuumActivity.DeleteDialog, private val context: Context) : View.OnClickListener {

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View) {
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()
        // The request is built and queued only inside refreshToken's callback, after the token
        // refresh has run.
        RecipeApplication.refreshToken {
            // The arguments are passed in order: this listener, the method, the device URL, the
            // success listener and the error listener.
            val stringRequest = DeleteDialogRequest(this, Request.Method.DELETE, "https://api.appliance-cloud.example/prod/ir-devices/" + dialog.activity.deviceModel.did,
                    Response.Listener<String> { response ->
                        dialog.activity.dismissInfinityProgress()

                        // The device's name fills the format placeholder in the success message.
                        Toast.makeText(context, String.format(context.getString(R.string.toast_add_device_appliance_delete_success),
                                dialog.activity.deviceModel.name),
                                Toast.LENGTH_SHORT).show()

                        dialog.activity.finish()

                    }, Response.ErrorListener { error ->
                if (error is TimeoutError) {
                    if (dialog.activity.deviceModel.addOn != "{}"){
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_plug_with_appliance_delete_fail),
                                Toast.LENGTH_LONG).show()
                    }else {
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail),
                                Toast.LENGTH_SHORT).show()
                    }
                    // A timeout leads to a reload, not to leaving the screen.
                    dialog.activity.refreshByServer()
                } else {
                    val networkResponse = error.networkResponse
                    if (networkResponse != null) {
                        // The error body is decoded with the platform charset and searched as
                        // plain text for "not found".
                        val result = String(networkResponse.data)

                        if (result.contains("not found")) {
                            dialog.activity.dismissInfinityProgress()
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()

                            dialog.activity.finish()
                            // Returning here skips the generic failure toast and the refresh
                            // below.
                            return@ErrorListener
                        }
                    }
                    // This branch is reached for a missing body, or a body without "not found".
                    Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                    dialog.activity.refreshByServer()
                }
            })
            // The request has a 20000 ms timeout and no retries.
            stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(stringRequest)
        }
    }

}
