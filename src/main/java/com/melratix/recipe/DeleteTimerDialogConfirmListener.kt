/*
 * Handles the delete dialog's confirm button. It closes the dialog and shows progress, then inside
 * the RecipeApplication.refreshToken block sends a DELETE for the current schedule's sid. Every
 * response dismisses the progress indicator and shows a toast. Success and the device-missing case
 * also finish the activity. A timeout or other error leaves the screen open.
 */
package com.melratix.recipe

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class DeleteTimerDialogConfirmListener(private val owner: AddTimerActivity.DeleteTimerDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        owner.deleteTimerDialog.dismiss()
        owner.activity.showInfinityProgress()
        RecipeApplication.refreshToken {
            // scheduleModel must be non-null here; !! throws inside the refresh block before any
            // request is queued.
            val stringRequest =
                object : StringRequest(
                    Method.DELETE,
                    "https://prod.api.vendor.example/" + "timer/v1/" + owner.activity.scheduleModel!!.sid,
                    { // 성공
                        owner.activity.dismissInfinityProgress()
                        // The argument joins hour, hour label, minute, minute label, the "later"
                        // text and effectText. For example, hour 1 and minute 30 give "1" + hour
                        // label + " 30" + minute label + " " + later + " " + effect text.
                        Toast.makeText(owner.activity,
                            String.format(owner.activity.getString(
                                R.string.toast_delete_timer_success),
                                owner.activity.hour.toString() + owner.activity.getString(R.string.hour) + " " + owner.activity.minute.toString() + owner.activity.getString(R.string.min) +" "+ owner.activity.getString(R.string.later)+" "+ owner.deleteTimerDialog.ownerActivity?.findViewById<TextView>(
                                    R.id.effectText)?.text
                            )
                            , Toast.LENGTH_SHORT).show()
                        owner.activity.finish()
                    },// 실패
                    { e ->
                        owner.activity.dismissInfinityProgress()
                        // Progress is dismissed once for every failure just above, so these
                        // branches differ only in the message and whether the screen closes.
                        if (e is TimeoutError) {
                            Toast.makeText(owner.activity,
                                owner.activity.getString(R.string.toast_timer_delete_fail)
                                , Toast.LENGTH_SHORT).show()
                        } else if (e.networkResponse?.data?.isNotEmpty() == true &&
                            String(e.networkResponse.data).contains("device not exist")
                        ) {
                            Toast.makeText(owner.activity,
                                owner.activity.getString(R.string.toast_not_found_timer)
                                , Toast.LENGTH_SHORT).show()
                            // The timer is treated as already gone, so the screen closes just as
                            // it does on success.
                            owner.activity.finish()
                        } else {
                            Toast.makeText(owner.activity,
                                owner.activity.getString( R.string.toast_delete_timer_fail)
                                , Toast.LENGTH_SHORT).show()
                        }
                    }) {
                    /**
                     * Passing some request headers
                     */
                    override fun getHeaders(): Map<String, String> {
                        // The token is read when Volley builds the headers, after refreshToken has
                        // run.
                        val headers: HashMap<String, String> = HashMap()
                        headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                        headers["Content-Type"] = "application/json"
                        return headers
                    }

                    // Decodes the body as UTF-8 whatever charset the response declares, and keeps
                    // the cache headers parsed from the response.
                    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                        return try {
                            val parsed =
                                String(response.data, Charset.forName("UTF-8"))
                            Response.success(parsed,
                                HttpHeaderParser.parseCacheHeaders(response))
                        } catch (e: UnsupportedEncodingException) {
                            super.parseNetworkResponse(response)
                        }
                    }
                }
            // A 20-second timeout with 0 retries sends the DELETE only once.
            stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(stringRequest)
        }
    }

}
