/*
 * Reacts to the registration-mode request succeeding by starting a 20-second progress countdown
 * and then posting a scan request whose result fills in the blind's details. The countdown lives
 * in the activity's scanBlindTimer field, and four places cancel and clear it: the timer's own
 * finish, the scan error path, this listener when the action's refreshCounter is set, and earlier
 * runs. The JSON object built by StartScanBlindAction is sent as the scan body. It is then
 * enriched with the returned addresses, type and selected model codes before being stored as
 * selectBlindData. A scan success switches the flipper to page_5; an error or timeout shows the
 * refresh row and a retry toast.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.ViewFlipper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * jsonObject is the instance StartScanBlindAction sent, so fields put into it here end up in
 * selectBlindData.
 */
class BlindScanSuccessListener(private val action: StartScanBlindAction,
                               private val jsonObject: JSONObject) :
        Response.Listener<JSONObject> {
    /**
     * Read through the action on each access, so every UI update targets the activity that started
     * the scan.
     */
    private val activity: AddApplianceActivity
        get() = action.activity

    override fun onResponse(response: JSONObject?) {
        activity.dismissInfinityProgress()
        // The two-argument setProgress with an animate flag exists only from API 24 (N), so older
        // devices use the one-argument form; both reset the bar to 0 before it is shown.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            activity.findViewById<ProgressBar>(R.id.blindProgress).setProgress(0, false)
        else
            activity.findViewById<ProgressBar>(R.id.blindProgress).setProgress(0)
        activity.findViewById<ProgressBar>(R.id.blindProgress).visibility = View.VISIBLE
        // With refreshCounter set, a running countdown is cancelled so the check below starts a
        // new full 20 seconds; without it, an existing countdown keeps running and no second timer
        // is made.
        if (action.refreshCounter) {
            activity.scanBlindTimer?.let {
                it.cancel()
                activity.scanBlindTimer = null
            }
        }
        if (activity.scanBlindTimer == null) {
            // register tried time count down
            activity.scanBlindTimer = object : CountDownTimer(20000, 100) {

                // Ticks every 100 ms; progress is elapsed milliseconds divided by 200, so with
                // 15000 ms remaining it is (20000 - 15000) / 200 = 25.
                override fun onTick(millisUntilFinished: Long) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        activity.findViewById<ProgressBar>(R.id.blindProgress).setProgress(
                                (20000 - millisUntilFinished.toInt()) / 200, true)
                    else
                        activity.findViewById<ProgressBar>(R.id.blindProgress).progress =
                                (20000 - millisUntilFinished.toInt()) / 200
                }

                override fun onFinish() {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        activity.findViewById<ProgressBar>(R.id.blindProgress).setProgress(100, true)
                    else
                        activity.findViewById<ProgressBar>(R.id.blindProgress).progress = 100
                    // Clearing the field lets a later success start a fresh countdown even when
                    // refreshCounter is false.
                    activity.scanBlindTimer?.let {
                        it.cancel()
                        activity.scanBlindTimer = null
                    }
                    activity.findViewById<ProgressBar>(R.id.blindProgress).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
                    // The toast appears only while the flipper still shows page_4_2; after a scan
                    // success it shows page_5, so time running out stays silent.
                    if (activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild ==
                            activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_4_2))) // no find blind
                        Toast.makeText(activity, activity.getString(R.string.toast_search_again_blind), Toast.LENGTH_SHORT).show()
                }
            }.start()
        }
        // Only a body with ResponseStatus 200 is acted on; any other status leaves the bar and
        // countdown running until onFinish shows the refresh row.
        val scanNodeRequest = object : JsonObjectRequest(Request.Method.POST,
                "https://api.vendor.example/prod/node/switch/scan", jsonObject,
                Response.Listener { response ->
                    if (response.has("ResponseStatus")
                            && response.getInt("ResponseStatus") == 200) {
                        // The countdown is not cancelled here, so onFinish still runs later and
                        // shows the refresh row, but skips its toast because the page has changed.
                        activity.findViewById<ProgressBar>(R.id.blindProgress).visibility = View.GONE
                        val data = response.getJSONObject("Data")
                        jsonObject.put("r_address", data.getString("r_addr"))
                        jsonObject.put("n_address", data.getString("n_addr"))
                        jsonObject.put("type", data.getString("type"))
                        jsonObject.put("colorType", data.getInt("colorType"))
                        // functionType is copied only when the key is present and not JSON null.
                        if (!data.isNull("functionType"))
                            jsonObject.put("functionType", data.getInt("functionType"))
                        jsonObject.put("irId", activity.selectModelId)
                        jsonObject.put("cateCode", activity.selectModelCateCode)
                        jsonObject.put("manuCode", activity.selectManufacturerCode)
                        // A string snapshot; later puts on jsonObject do not change
                        // selectBlindData.
                        activity.selectBlindData = jsonObject.toString()
                        activity.findViewById<Button>(R.id.register).text =
                                activity.getString(R.string.next)
                        activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                                activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(
                                        activity.findViewById(
                                                R.id.page_5))
                    }
                }, Response.ErrorListener {
            // Acts only while the bar is visible; if the countdown already finished and hid it,
            // the refresh row is already shown and nothing is repeated.
            if (activity.findViewById<ProgressBar>(R.id.blindProgress).visibility == View.VISIBLE) {
                activity.scanBlindTimer?.let {
                    it.cancel()
                    activity.scanBlindTimer = null
                }
                activity.findViewById<ProgressBar>(R.id.blindProgress).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
                Toast.makeText(activity, activity.getString(R.string.toast_search_again_blind),
                        Toast.LENGTH_SHORT).show()
            }
        }
        ) {
            // The bearer token is read from the application's Cognito user session each time
            // Volley asks for the headers.
            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                map["Content-Type"] = "application/json"
                return map
            }
        }
        // A 20000 ms timeout, matching the countdown, with 0 retries so a slow scan fails once
        // instead of being resent.
        scanNodeRequest.retryPolicy = DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(scanNodeRequest)
    }

}
