/*
 * Handles a JSON hub-status response for the home fragment and picks the next step of a firmware
 * update. The "data" object is checked against home.hubId, and a mismatch resets the shared
 * RecipeApplication update values (firmwareUpdate, firmwareUpdateTryCount, firmwareVersion) and
 * posts a dismiss runnable. For a matching online hub, the isLatest flag chooses between a second
 * "updatable" request and the system update dialog with a countdown of delayed rechecks. A "0.0.0"
 * version instead schedules a plain recheck. Each posted runnable and the follow-up request
 * receive this listener.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * The fragment supplies the hubId, dialogs, progress indicator and activity that the branches
 * below use.
 */
class FirmwareUpdateListener(val home: MainFragmentHome) : Response.Listener<String> {

    override fun onResponse(response: String) {
        val responseJSON = JSONObject(response)
        val responseDataJSON = responseJSON.get("data") as JSONObject

        // Empty data, no hubId, or a hubId for another hub all end the flow here.
        if (responseDataJSON.length() == 0 || !responseDataJSON.has("hubId") || responseDataJSON.getString("hubId") != home.hubId) {
            home.dismissInfinityProgress()

            // These shared values go back to their starting state: not updating, six tries left,
            // no known version.
            RecipeApplication.firmwareUpdate = false
            RecipeApplication.firmwareUpdateTryCount = 6
            RecipeApplication.firmwareVersion = ""

            home.mainActivity.runOnUiThread(FirmwareUpdateStep1DismissRunnable(this))
        } else {
            // A "0.0.0" wifiVersion is not stored, so any version saved earlier stays in
            // RecipeApplication.firmwareVersion.
            if (responseDataJSON.has("wifiVersion") && responseDataJSON.getString("wifiVersion") != "0.0.0") {
                RecipeApplication.firmwareVersion = responseDataJSON.getString("wifiVersion")
            }
            if (responseDataJSON.has("connectivity") && responseDataJSON.getString("connectivity") == "online") {
                // The extra updatable request is sent only while firmwareUpdate is true; its
                // result goes to FirmwareUpdateSuccessListener or UpdatableErrorListener.
                if (RecipeApplication.firmwareUpdate) {
                    val updatableRequest = FirmwareUpdateRequest(Request.Method.GET, "https://api.vendor.example/prod/firmware/updatable",
                        FirmwareUpdateSuccessListener, UpdatableErrorListener)
                    // A 20-second timeout with zero retries means a slow server fails once and the
                    // GET is not sent again.
                    updatableRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    RecipeApplication.requestQueue.add(updatableRequest)
                }

                // When isLatest is true, a second GET to the same updatable endpoint decides
                // between showing the firmware update dialog and refreshing the home screen.
                if (responseDataJSON.has("isLatest") && responseDataJSON.getBoolean("isLatest")) {
                    home.mainActivity.runOnUiThread(FirmwareUpdateStep8DismissRunnable(this))

                    val firmwareUpdateStringRequest = FirmwareUpdateRequestWithHandler(this, Request.Method.GET, "https://api.vendor.example/prod/firmware/updatable",
                        object : Response.Listener<String> {
                            override fun onResponse(response: String) {
                                val responseJSON = JSONObject(response)
                                val responseDataJSON = responseJSON.get("data") as JSONObject

                                if (responseDataJSON.has("isUpdatable") && responseDataJSON.getBoolean("isUpdatable")) {
                                    home.dismissInfinityProgress()

                                    // The dialog is built only when the fragment's made-flag is
                                    // false; otherwise the existing instance is reused, and the !!
                                    // calls below need it to be non-null.
                                    if (!home.firmwareUpdateDialogMade) {
                                        home.firmwareUpdateDialog = home.FirmwareUpdateDialog(home.mainActivity)
                                    }
                                    // Nothing is shown if the dialog is already visible or the app
                                    // is in the background; setCancelable(false) stops the back
                                    // key from closing it.
                                    if (!home.firmwareUpdateDialog!!.isShowing && !RecipeApplication.isBackground) {
                                        home.firmwareUpdateDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                        home.firmwareUpdateDialog!!.ownerActivity = home.mainActivity
                                        home.firmwareUpdateDialog!!.setCancelable(false)
                                        home.firmwareUpdateDialog!!.show()
                                    }
                                } else {
                                    // When isUpdatable is missing or false, the home screen
                                    // reloads its data from the server.
                                    home.refreshByServer()
                                }
                            }
                        },
                        object : Response.ErrorListener {
                            // A failure of this follow-up request only hides the progress
                            // indicator and leaves the shared update values unchanged.
                            override fun onErrorResponse(error: VolleyError?) {
                                home.dismissInfinityProgress()
                            }
                        }
                    )
                    firmwareUpdateStringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    RecipeApplication.requestQueue.add(firmwareUpdateStringRequest)
                } else if (responseDataJSON.has("isLatest") && !responseDataJSON.getBoolean("isLatest")) {
                    if (!home.systemUpdateDialogMade) {
                        home.systemUpdateDialog = home.SystemUpdateDialog(home.mainActivity)
                    }
                    if (!home.systemUpdateDialog!!.isShowing && !RecipeApplication.isBackground) {
                        home.systemUpdateDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        home.systemUpdateDialog!!.ownerActivity = home.mainActivity
                        home.systemUpdateDialog!!.setCancelable(false)
                        home.systemUpdateDialog!!.show()
                    }

                    // Check again later while attempts remain
                    RecipeApplication.firmwareUpdateTryCount -= 1
                    // Starting from the reset value of 6, the counts 5 to 1 each post a recheck 9
                    // seconds later, so five rechecks run; the sixth false response drops the
                    // count to 0 and dismisses instead.
                    if (RecipeApplication.firmwareUpdateTryCount > 0) {
                        Handler(Looper.getMainLooper()).postDelayed(FirmwareUpdateStep3Runnable(this), 9000)
                    } else {
                        home.dismissInfinityProgress()

                        home.mainActivity.runOnUiThread(FirmwareUpdateStep4DismissRunnable(this))
                    }
                } else if (responseDataJSON.has("wifiVersion") && responseDataJSON.getString("wifiVersion") == "0.0.0") {
                    Handler(Looper.getMainLooper()).postDelayed(FirmwareUpdateStep5Runnable(this), 9000)
                } else {
                    // Any other online response ends the flow with the same reset as a hub
                    // mismatch.
                    home.dismissInfinityProgress()

                    RecipeApplication.firmwareUpdate = false
                    RecipeApplication.firmwareUpdateTryCount = 6
                    RecipeApplication.firmwareVersion = ""

                    home.mainActivity.runOnUiThread(FirmwareUpdateStep6DismissRunnable(this))
                }
            } else {
                // When the hub is not reported online, the progress indicator is hidden but the
                // shared update values are kept as they are.
                home.dismissInfinityProgress()

                home.mainActivity.runOnUiThread(FirmwareUpdateStep7DismissRunnable(this))
            }
        }
    }
}
