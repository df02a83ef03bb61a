/*
 * Handles the timer check dialog's confirm button by saving the timer on the server. It closes the
 * dialog and shows a progress indicator. Then, inside the RecipeApplication.refreshToken block, it
 * adds a device object to the activity's makeContents and PUTs that body. When the activity's sdx
 * is 0 the request creates a timer. Otherwise it edits the existing schedule identified by its
 * sid. Success shows a toast and finishes the activity, while each failure kind picks its own
 * toast.
 */
package com.melratix.recipe

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class CheckTimerDialogConfirmListener(private val owner: AddTimerActivity.CheckTimerDialog) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        owner.checkTimerDialog.dismiss()
        owner.activity.showInfinityProgress()
        // Everything below runs only when refreshToken calls this block, so the request is built
        // after the token step.
        RecipeApplication.refreshToken {// 타이머 추가
            val device = JSONObject()
            // split always returns at least one element, so typeWords[0] is always present. Only the
            // first space-separated word is sent as the device type.
            val typeWords = owner.activity.makeGroupAndLightsType.split(" ")
            // The device id comes from gidOrDid, which may hold a group id or a device id
            // depending on what the activity stored.
            device.put("id", owner.activity.gidOrDid)
            device.put("type", typeWords[0])
            // makeContents is changed in place, so a repeated confirm overwrites the same device
            // key instead of adding a second one.
            owner.activity.makeContents.put("device", device)

            val queue = RecipeApplication.requestQueue
            // With sdx 0 the URL ends at timer/v1. Otherwise scheduleModel must be non-null,
            // because !! throws before the request exists, and "/" plus its sid is appended.
            val request =
                object : JsonObjectRequest(
                    Method.PUT,
                    "https://prod.api.vendor.example/" + "timer/v1" + if (owner.activity.sdx == 0) "" else "/" + owner.activity.scheduleModel!!.sid,
                    owner.activity.makeContents,
                    { // 성공
                        owner.activity.dismissInfinityProgress()
                        if (owner.activity.sdx == 0) {
                            // The format argument is the trimmed groupAndLightsText from the
                            // dialog's owner activity. If that activity or view is missing, null
                            // is passed to the format instead.
                            Toast.makeText(
                                owner.activity,
                                String.format(
                                    owner.activity.getString( R.string.toast_add_timer_success),
                                    (owner.checkTimerDialog.ownerActivity?.findViewById<TextView>(
                                        R.id.groupAndLightsText
                                    )?.text?.trim())
                                ), Toast.LENGTH_SHORT
                            ).show()
                            // Result code 333 is set only on the create path; the edit path sets
                            // no result here.
                            owner.activity.setResult(333)
                        } else {
                            Toast.makeText(
                                owner.activity,
                                String.format(
                                    owner.activity.getString(R.string.toast_edit_timer_success),
                                    (owner.checkTimerDialog.ownerActivity?.findViewById<TextView>(
                                        R.id.groupAndLightsText
                                    )?.text?.trim())
                                ), Toast.LENGTH_SHORT
                            ).show()
                        }

                        // Both create and edit close the screen after their toast.
                        owner.activity.finish()
                    },// 실패
                    { e ->
                        if (e is TimeoutError) {
                            // A timeout picks the add or edit failure message by sdx, matching the
                            // success branch.
                            owner.activity.dismissInfinityProgress()
                            if (owner.activity.sdx == 0) {
                                Toast.makeText(
                                    owner.activity,
                                    owner.activity.getString( R.string.toast_add_timer_fail)
                                    , Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    owner.activity,
                                    owner.activity.getString( R.string.toast_edit_timer_fail)
                                    , Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else if (e.networkResponse?.data?.isNotEmpty() == true &&
                            String(e.networkResponse.data).contains("device not exist")
                        ) {
                            // A body containing "device not exist" means the target is gone. This
                            // branch does not dismiss the progress indicator; it hands over to
                            // refreshByServer instead.
                            Toast.makeText(
                                owner.activity,
                                owner.activity.getString( R.string.dialog_title_not_exist_group_or_lighting)
                                , Toast.LENGTH_SHORT
                            ).show()
                            owner.activity.refreshByServer()
                        } else {
                            // Any other error shows one generic failure toast, whether the action
                            // was a create or an edit.
                            owner.activity.dismissInfinityProgress()
                            Toast.makeText(
                                owner.activity,
                                owner.activity.getString( R.string.toast_add_timer_fail_2)
                                , Toast.LENGTH_SHORT
                            ).show()
                        }
                    }) {
                    // 헤더에 토큰 심기
                    override fun getHeaders(): MutableMap<String, String> {
                        // Headers are built on each call, so the access token is read when Volley
                        // sends the request, after refreshToken has run.
                        val headers = HashMap<String, String>()
                        headers["Authorization"] =
                            "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                        headers["Content-Type"] = "application/json"
                        return headers
                    }
                }
            // A 20-second timeout with 0 retries sends the PUT once, and a slow reply ends in the
            // TimeoutError branch.
            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // The request goes to the app's one request queue.
            queue.add(request)
        }
    }

}
