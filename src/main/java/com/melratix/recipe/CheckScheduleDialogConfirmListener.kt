/*
 * Sends the checked schedule to the server when the confirm button is clicked, then reports the
 * result. The click closes the dialog and shows a progress indicator. Inside the block passed to
 * RecipeApplication.refreshToken, it adds a device object to the activity's makeContents and
 * queues a PUT JsonObjectRequest. The activity's sdx chooses between add and edit, which sets both
 * the URL and the toasts. On success the activity is finished. Errors are sorted by timeout or by
 * marker text in the response body, and each kind gets its own toast.
 */
package com.melratix.recipe

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.AddScheduleActivity.CheckScheduleDialog
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class CheckScheduleDialogConfirmListener(private val dialog: CheckScheduleDialog) : View.OnClickListener {
    override fun onClick(parent: View) {
        this.dialog.checkScheduleDialog.dismiss()
        this.dialog.activity.showInfinityProgress()

        // All network work sits in this callback, so the body and request are built only when
        // refreshToken invokes the block.
        RecipeApplication.refreshToken {
            val device = JSONObject()
            // Only the first space-separated token becomes the device type; for example, a value
            // of "A B" gives "A".
            val makeGroupAndLights: List<String> =
                this.dialog.activity.makeGroupAndLightsType.split(" ")
            device.put("id", this.dialog.activity.gidOrDid)
            device.put("type", makeGroupAndLights[0])
            // makeContents belongs to the activity and is changed in place, so the device entry
            // joins whatever times and other fields were put there earlier.
            this.dialog.activity.makeContents.put("device", device)

            // When sdx is 0 the body goes to the base schedule path; otherwise the existing
            // schedule's sid is appended, so the same PUT serves both add and edit.
            val getRequest = object : JsonObjectRequest(
                Request.Method.PUT,
                "https://prod.api.vendor.example/${(if (this.dialog.activity.sdx == 0) "schedule/v1" else "schedule/v1/${this.dialog.activity.scheduleModel.sid}")}",
                this.dialog.activity.makeContents,
                Response.Listener { response ->
                    this.dialog.activity.dismissInfinityProgress()

                    if (this.dialog.activity.sdx == 0)
                    {
                        // The toast argument comes from the groupAndLightsText view of the
                        // dialog's owner activity; if any link in that safe-call chain is null,
                        // the formatted argument is null.
                        Toast.makeText(
                            this.dialog.activity,
                            String.format(this.dialog.activity.getString(R.string.toast_add_schedule_success),
                                this.dialog.checkScheduleDialog?.ownerActivity?.findViewById<TextView>(R.id.groupAndLightsText)?.text?.trim()
                            ),
                            Toast.LENGTH_SHORT
                        ).show()

                        // Result code 333 is set only on the add path; the edit path finishes
                        // without setting a result here.
                        this.dialog.activity.setResult(333)
                    }
                    else
                    {
                        Toast.makeText(
                            this.dialog.activity,
                            String.format(this.dialog.activity.getString(R.string.toast_edit_schedule_success),
                                this.dialog.checkScheduleDialog?.ownerActivity?.findViewById<TextView>(R.id.groupAndLightsText)?.text?.trim()
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // Both success paths close the activity after their toast.
                    this.dialog.activity.finish()
                },
                Response.ErrorListener { error ->
                    if (error is TimeoutError)
                    {
                        // A timeout is checked before the body is read; with zero retries set
                        // below, one timeout ends the attempt.
                        this.dialog.activity.dismissInfinityProgress()

                        if (this.dialog.activity.sdx == 0)
                        {
                            Toast.makeText(
                                this.dialog.activity,
                                this.dialog.activity.getString(R.string.toast_add_schedule_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        else
                        {
                            Toast.makeText(
                                this.dialog.activity,
                                this.dialog.activity.getString(R.string.toast_edit_schedule_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data, charset("UTF-8")).contains("duplicated time error"))
                    {
                        // Reached when the error body, decoded as UTF-8, contains the
                        // duplicated-time marker; a missing or empty body skips on to the final
                        // branch.
                        this.dialog.activity.dismissInfinityProgress()

                        Toast.makeText(
                            this.dialog.activity,
                            this.dialog.activity.getString(R.string.dialog_title_duplicated_time_schedule),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data, charset("UTF-8")).contains("device not exist"))
                    {
                        // This branch shows its toast and calls refreshByServer, and does not
                        // dismiss the progress indicator itself.
                        Toast.makeText(
                            this.dialog.activity,
                            this.dialog.activity.getString(R.string.dialog_title_not_exist_group_or_lighting),
                            Toast.LENGTH_SHORT
                        ).show()

                        this.dialog.activity.refreshByServer()
                    }
                    else
                    {
                        // Any other error, including one with no response body, ends here with the
                        // generic failure toast.
                        this.dialog.activity.dismissInfinityProgress()

                        Toast.makeText(
                            this.dialog.activity,
                            this.dialog.activity.getString(R.string.toast_add_schedule_fail_2),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            )
            {
                // Headers are built on each call, so the bearer token is whatever
                // cognitoUserSession holds when Volley asks for them.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()

                    headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                    headers["Content-Type"] = "application/json"

                    return headers
                }
            }

            // Sets a 20000 ms initial timeout and 0 retries, so a slow server produces one
            // TimeoutError and the request is not resent.
            getRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // The request goes to the app's one request queue.
            RecipeApplication.requestQueue.add(getRequest)
        }
    }
}
