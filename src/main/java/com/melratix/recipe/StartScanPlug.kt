/*
 * Starts plug registration from the add-plug dialog. It hides the retry layout and sends an
 * authenticated PUT to the device's plugs/enter endpoint. On success, unless the dialog is
 * cancelling, it resets the progress bar, replaces any running scan timer and queues a GET to
 * plugs/search. On failure it restores the retry layout, calls cancelPlug and usually closes the
 * dialog.
 */
package com.melratix.recipe

import android.os.Build
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.ApplianceTvActivity.AddPlugDialog
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Implementing () -> Unit lets an instance be passed wherever a no-argument function is expected;
 * each invoke() runs the whole flow again.
 */
internal class StartScanPlug(val dialog : AddPlugDialog) : () -> Unit{

    /**
     * dialog.activity is asserted non-null with !! on every use, so the activity must still be set
     * when this runs and when its callbacks fire.
     */
    override fun invoke() {

        //隱藏指示Layout
        val refresh = dialog.findViewById<LinearLayout>(R.id.refresh)
        // The layout stays hidden while a registration is in flight, and only the error listener
        // shows it again.
        refresh.visibility = LinearLayout.GONE

        val registerPlugRequest = object : StringRequest(
            Request.Method.PUT,
            "https://api.vendor-service.example/prod/ir-devices/${dialog.activity!!.deviceModel.did}/plugs/enter",
            Response.Listener { response ->
                dialog.activity!!.dismissInfinityProgress()

                // A response that arrives after cancelling began is dropped, but the progress
                // indicator has already been dismissed.
                if (dialog.cancelingPlug) {
                    return@Listener
                }

                // setProgress(int, boolean) exists from API 24; false resets the bar to 0 without
                // animation, and older versions set the property instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(0, false)
                }else{
                    dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 0
                }
                dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = ProgressBar.VISIBLE
                // Only one scan timer is kept: any earlier timer is cancelled before the new one
                // is stored and started.
                if (dialog.scanPlugTimer != null) {
                    dialog.scanPlugTimer!!.cancel()
                }
                // The timer receives 25 * 1000L = 25000 and 100L.
                dialog.scanPlugTimer = StartScanPlugTimer(StartScanPlugRequest(this@StartScanPlug), 25 * 1000L, 100L).also { it.start() }

                // Four separate StartScanPlugRequest wrappers are built around this object, one
                // each for the timer, the request, its listener and its error listener.
                val scanPlugRequest = StartScanPlugSearchRequest(StartScanPlugRequest(this@StartScanPlug),
                    Request.Method.GET,
                    "https://api.vendor-service.example/prod/ir-devices/${dialog.activity!!.deviceModel.did}/plugs/search",
                    StartScanPlugSearchListener(StartScanPlugRequest(this@StartScanPlug)),
                    StartScanPlugSearchErrorListener(StartScanPlugRequest(this@StartScanPlug))).also {
                    // A 20000 ms timeout with zero retries allows one attempt.
                    it.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                }
                RecipeApplication.requestQueue.add(scanPlugRequest)
            },
            Response.ErrorListener {
                error ->
                val refresh = dialog.findViewById<LinearLayout>(R.id.refresh)
                refresh.visibility = LinearLayout.VISIBLE

                // cancelPlug runs before the branch, so every failure path ends the plug flow.
                dialog.cancelPlug()
                // The timeout and generic paths toast, refresh and dismiss the dialog but keep the
                // activity open; only a body containing "not found" also finishes the activity.
                if(error is TimeoutError){
                    Toast.makeText(dialog.activity,dialog.activity!!.getString(R.string.toast_register_plug_fail),Toast.LENGTH_SHORT).show()
                    dialog.activity!!.refreshByServer()
                    dialog.addPlugDialog.dismiss()
                }
                else {
                    if(error.networkResponse != null){
                        if(error.networkResponse.data.isNotEmpty()) {
                            val errorResponse = String(error.networkResponse.data)

                            if (errorResponse.contains("not found")) {
                                dialog.activity!!.dismissInfinityProgress()
                                Toast.makeText(dialog.activity, dialog.activity!!.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                dialog.addPlugDialog.dismiss()
                                dialog.activity!!.finish()
                                return@ErrorListener
                            }
                        }
                    }

                    Toast.makeText(dialog.activity,dialog.activity!!.getString(R.string.toast_register_plug_fail),Toast.LENGTH_SHORT).show()
                    dialog.activity!!.refreshByServer()
                    dialog.addPlugDialog.dismiss()
                }
            })
        {
            override fun getHeaders(): MutableMap<String, String> {
                val header: MutableMap<String, String> =  HashMap<String, String>()
                header["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                header["Content-Type"] = "application/json"
                return header
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                return try {
                    val jsonString = String(response.data, Charset.forName("UTF-8"))
                    Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }
        }
        // The PUT also gets a single 20000 ms attempt with no retries.
        registerPlugRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(registerPlugRequest)

    }
}
