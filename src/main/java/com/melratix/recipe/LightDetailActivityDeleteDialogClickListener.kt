/*
 * Handles confirmation in the delete dialog by sending a DELETE for the current hub or light after
 * a token refresh, then reacting to the server's reply. A success body containing needToInitial
 * shows a non-cancelable one-button dialog instead of finishing; otherwise the activity shows a
 * success toast and finishes. For a hub, a successful first delete triggers a second DELETE to a
 * schedule-timer endpoint that carries the first response, and that request's listeners finish the
 * activity. Errors are sorted by timeout, by body text ("not found", "subLights") and by a missing
 * response, each with its own toast before refreshing or finishing.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication

/**
 * The context is cast to LightDetailActivity whenever a one-button dialog is shown, so it must be
 * that activity.
 */
class LightDetailActivityDeleteDialogClickListener(private val dialog: LightDetailActivity.DeleteDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(view: View?) {
        // The confirm dialog closes and the progress indicator appears at once; the network work
        // waits for the token refresh callback below.
        dialog.deleteDialog.dismiss()
        dialog.activity.showInfinityProgress()

        RecipeApplication.refreshToken {
            // Hubs are addressed under hubs/ by hid and lights under nodes/lights/ by did, both on
            // the same prod base path.
            val url = "https://api.vendor.example/prod/" + (if (dialog.activity.hub) "hubs/" + dialog.activity.deviceModel.hid else "nodes/lights/" + dialog.activity.deviceModel.did)

            val listener = Response.Listener<String> {
                // The hub flag chooses between a two-step deletion for hubs and a single request
                // for lights.
                if (dialog.activity.hub) {

                    val hubUrl = "https://prod.api.vendor.example/schedule-timer/v1"

                    // Both outcomes of the hub follow-up request are judged by the first delete response
                    val deleteHubListener = Response.Listener { response: String ->
                        dialog.activity.dismissInfinityProgress()

                        // Here `it` is the body of the first DELETE, not this request's response,
                        // which the lambda names response.
                        if (it!=null && it.contains("needToInitial")) {
                            if (!dialog.activity.dialogShowing) {
                                // The dialog is created only when the activity's dialogShowing
                                // flag is false. It is made non-cancelable, so the user must press
                                // its button.
                                dialog.activity.oneButtonDialog = dialog.activity.OneButtonDialog(context, true)
                                dialog.activity.oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                dialog.activity.oneButtonDialog.setOwnerActivity(context as LightDetailActivity)
                                dialog.activity.oneButtonDialog.setCancelable(false)
                                dialog.activity.oneButtonDialog.show()
                            }
                        } else {
                            Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_add_device_hub_delete_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                            // Only the hub path sets result code 999 before finishing; the light
                            // path finishes without setting a result.
                            dialog.activity.setResult(999)
                            dialog.activity.finish()
                        }
                    }

                    val deleteHubFailListener = Response.ErrorListener { _ ->
                        dialog.activity.dismissInfinityProgress()

                        if (it!=null && it.contains("needToInitial")) {
                            if (!dialog.activity.dialogShowing) {
                                dialog.activity.oneButtonDialog = dialog.activity.OneButtonDialog(context, true)
                                dialog.activity.oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                dialog.activity.oneButtonDialog.setOwnerActivity(context as LightDetailActivity)
                                dialog.activity.oneButtonDialog.setCancelable(false)
                                dialog.activity.oneButtonDialog.show()
                            }
                        } else {
                            Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_add_device_hub_delete_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                            dialog.activity.setResult(999)
                            dialog.activity.finish()
                        }
                    }

                    // The first response body is passed to the follow-up request along with the
                    // activity; the progress indicator stays up until one of its listeners runs.
                    val hubDeleteRequest = LightDetailActivity.DeleteResponseRequest(dialog.activity, it, Request.Method.DELETE, hubUrl, deleteHubListener, deleteHubFailListener)
                    // A 20000 ms timeout with 0 retries means a single attempt, so the backoff
                    // multiplier never takes effect.
                    hubDeleteRequest.retryPolicy = DefaultRetryPolicy(
                        20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )

                    // Add the request to the RequestQueue.
                    RecipeApplication.requestQueue.add(hubDeleteRequest)

                } else {
                    // Lights need no follow-up, so the progress indicator is dropped as soon as
                    // the first DELETE succeeds.
                    dialog.activity.dismissInfinityProgress()

                    if (it!=null && it.contains("needToInitial")) {
                        if (!dialog.activity.dialogShowing) {
                            // This is the same dialog as in the hub case, but built with false as
                            // its second argument.
                            dialog.activity.oneButtonDialog = dialog.activity.OneButtonDialog(context, false)
                            dialog.activity.oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            dialog.activity.oneButtonDialog.setOwnerActivity(context as LightDetailActivity)
                            dialog.activity.oneButtonDialog.setCancelable(false)
                            dialog.activity.oneButtonDialog.show()
                        }
                    } else {
                        Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_add_device_light_delete_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                        dialog.activity.finish()
                    }
                }
            }


            // Every branch shows a toast. Only the not-found branch finishes the activity; the
            // others call refreshByServer to reload.
            val errorListener = Response.ErrorListener {
                // A timeout skips body inspection and uses the hub or lighting failure message,
                // chosen by the hub flag.
                if (it is TimeoutError) {
                    if (dialog.activity.hub) {
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_hub_fail), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_lighting_fail), Toast.LENGTH_SHORT).show()
                    }
                    dialog.activity.refreshByServer()
                } else {
                    if (it.networkResponse != null) {
                        // The body is decoded to text and matched by substring. Because "not
                        // found" is checked before "subLights", a body containing both finishes
                        // the activity.
                        if (it.networkResponse.data!=null && it.networkResponse.data.isNotEmpty() && String(
                                it.networkResponse.data
                            ).contains("not found")) {
                            dialog.activity.dismissInfinityProgress()
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()
                            dialog.activity.finish()
                        }
                        else if (it.networkResponse.data!=null && it.networkResponse.data.isNotEmpty() && String(
                                it.networkResponse.data
                            ).contains("subLights")) {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_hub_delete_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                        }
                        else {
                            if (dialog.activity.hub) {
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_hub_fail), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_lighting_fail), Toast.LENGTH_SHORT).show()
                            }
                            dialog.activity.refreshByServer()
                        }
                    } else {
                        // With no network response at all, such as after a connection failure, the
                        // code falls back to the same hub or lighting failure message.
                        if (dialog.activity.hub) {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_hub_fail), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_delete_lighting_fail), Toast.LENGTH_SHORT).show()
                        }
                        dialog.activity.refreshByServer()
                    }
                }
            }

            val stringRequest =
                LightDetailActivity.DeleteConfirmRequest(
                    this,
                    Request.Method.DELETE,
                    url,
                    listener,
                    errorListener)
            // This is the same single-attempt, 20-second policy as the hub follow-up.
            stringRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            // Add the request to the RequestQueue.
            RecipeApplication.requestQueue.add(stringRequest)
        }
    }
}
