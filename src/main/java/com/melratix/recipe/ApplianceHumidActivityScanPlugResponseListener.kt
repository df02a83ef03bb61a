/*
 * Handles the server's reply to a plug-scan start by showing progress and beginning the search. It
 * hides the activity's spinner and drops the reply if the dialog is canceling a plug. Otherwise it
 * resets and shows the progress bar, replaces any running 25-second timer, and sends an authorized
 * GET to the device's plugs/search endpoint. The timer and the search both end in
 * ScanPlugSearchResponse or ScanPlugSearchError. Those classes share one ScanPlugLambda, and
 * through it the dialog, its scanPlugTimer and its cancelingPlug flag.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.ProgressBar
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

class ApplianceHumidActivityScanPlugResponseListener(val lambda: ScanPlugLambda) : com.android.volley.Response.Listener<String>
{
    override fun onResponse(response: String)
    {
        lambda.dialog.activity.dismissInfinityProgress()

        // While a cancel is in progress, a late start reply must not start the bar, the timer or a
        // new search.
        if (lambda.dialog.cancelingPlug)
        {
            return
        }

        // The two-argument setProgress exists only from API 24, where false sets the value without
        // animation. Older versions set the progress property directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            lambda.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(0, false)
        }
        else
        {
            lambda.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 0
        }

        lambda.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.VISIBLE

        // Only one timer may drive the bar. An old timer left running would keep moving it and
        // later fire its own timeout.
        if (lambda.dialog.scanPlugTimer != null)
        {
            lambda.dialog.scanPlugTimer!!.cancel()
        }

        // The timer runs 25000 ms and ticks every 100 ms. Each tick turns the elapsed time into a
        // 0 to 100 bar value.
        lambda.dialog.scanPlugTimer = object : CountDownTimer(25000, 100)
        {
            override fun onTick(millisUntilFinished: Long)
            {
                // Elapsed milliseconds divided by 250 gives the bar value. For example, 15000 ms
                // left gives (25000 - 15000) / 250 = 40.
                lambda.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = (25000 - millisUntilFinished.toInt()) / 250
            }

            // The search found no plug in time: it ends as a failed search does.
            override fun onFinish()
            {
                ScanPlugSearchError(lambda).onErrorResponse(TimeoutError())
            }

        }.start()

        // The lambdas take their own response and error, which shadow onResponse's parameter. They
        // pass the search's result on with the shared lambda.
        val stringRequest = object : StringRequest(
                Request.Method.GET, "https://api.appliance-cloud.example/prod/ir-devices/${lambda.dialog.activity.deviceModel.did}/plugs/search",
                Response.Listener<String> { response -> ScanPlugSearchResponse(lambda).onResponse(response) },
                Response.ErrorListener { error -> ScanPlugSearchError(lambda).onErrorResponse(error) })
        {
            override fun getHeaders(): Map<String, String>
            {
                val params = HashMap<String, String>()
                // The token is read each time the headers are built, so the session's current
                // token is sent.
                params["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                return params
            }
        }

        // The request has a 20000 ms timeout and zero retries, so Volley sends it once.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        RecipeApplication.requestQueue.add(stringRequest)
    }

}
