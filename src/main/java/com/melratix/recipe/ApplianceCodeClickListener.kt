/*
 * Handles a single click that registers a blind under the entered code. It checks the code field,
 * refreshes the token, then posts the selected blind data with its friendly name to a registration
 * endpoint. On a 200 response it posts the returned nodeId and address, the hub and model ids and
 * the code to an update-code endpoint. If that update fails while page_6 is shown, it deletes the
 * blind from the hub and returns to page_4_2 to scan again. A non-200 registration goes back to
 * scanning without a delete, and all three requests use a 20-second timeout with no retries.
 */
package com.melratix.recipe

import android.view.View
import android.widget.EditText
import android.widget.Toast
import android.widget.ViewFlipper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONObject

/**
 * Keeps only the activity and reads every view, id and selection from it, both at click time and
 * again when responses arrive.
 */
class ApplianceCodeClickListener(val activity : AddApplianceActivity) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        var codeEditText = activity.findViewById<EditText>(R.id.codeEdit)
        // A blank or whitespace-only code, such as "  ", stops here with a toast, before any
        // progress indicator or network work.
        if (codeEditText.text.trim().isEmpty()){
            Toast.makeText(activity, activity.getString(R.string.toast_register_appliance_code), Toast.LENGTH_SHORT).show()
            return
        }
        // Progress is shown before the token refresh; in the shown paths only the registration
        // failure on page_6 dismisses it.
        activity.showInfinityProgress()
        // The rest of the flow runs inside the callback passed to refreshToken, so nothing is
        // queued unless that callback runs.
        RecipeApplication.refreshToken {
            // The name is stored on the activity before it goes into the request body; an empty
            // name field gives an empty string, not null.
            activity.friendlyName = activity.findViewById<EditText>(R.id.nameEdit).text.toString()
            activity.inputMethodManager.hideSoftInputFromWindow(activity.findViewById<EditText>(R.id.codeEdit).windowToken, 0)
            // The body is a new JSONObject built from selectBlindData, and put adds friendlyName
            // or overwrites an existing friendlyName key.
            var friendJson = JSONObject(activity.selectBlindData)
            friendJson.put("friendlyName", activity.friendlyName)
            val stringRequest = SingleClickJsonRequest(this@ApplianceCodeClickListener, friendJson, Request.Method.POST,
                    "https://api.appliance-cloud.example/prod/wifibulb/sub-bulb-regist-mode/tail", friendJson, {
                        // Success needs ResponseStatus to be present and equal to 200; a missing
                        // key or any other value, such as 500, falls to the else branch and
                        // restarts the scan.
                        if (it.has("ResponseStatus") && it.getInt("ResponseStatus") == 200) {
                            val data = it.getJSONObject("Data")
                            // The update body combines activity state (hubId, selectModelId) with
                            // the registration Data (nodeId, address) and the code field as read
                            // now, when the response arrives.
                            val json = JSONObject().apply {
                                put("wifiId", activity.hubId)
                                put("nodeId", data.getString("nodeId"))
                                put("irId", activity.selectModelId)
                                put("address", data.getInt("address"))
                                put("code", activity.findViewById<EditText>(R.id.codeEdit).text.toString())
                            }

                            val updateCodeRequest = BlindLookupRequest(this@ApplianceCodeClickListener, json, data, Request.Method.POST,
                                    "https://api.appliance-cloud.example/prod/node/switch/update-code", json, BlindLookupListener(this@ApplianceCodeClickListener, data), {
                                        val viewFlipper = activity.findViewById<ViewFlipper>(R.id.viewFlipper)
                                        // The failure path runs only while page_6 is still
                                        // displayed, so a failure that arrives after the user has
                                        // left that page changes nothing.
                                        if (viewFlipper.displayedChild == activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_6))) {
                                            // Code update failed: remove the blind from the hub and scan again
                                            val deleteRequest = object : StringRequest(Request.Method.DELETE,
                                                    "https://api.appliance-cloud.example/prod/hubs/" + activity.hubId + "/blinds/" + data.getString("nodeId"), {
                                                // Delete success and delete failure are handled the
                                                // same way: back to page_4_2, a rescan and a long
                                                // toast, so the user scans again whether or not the
                                                // blind was removed.
                                                activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_4_2))
                                                activity.startScanBlind(true)
                                                Toast.makeText(activity, activity.getString(R.string.toast_search_again_blind), Toast.LENGTH_LONG).show()
                                            }, {
                                                activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_4_2))
                                                activity.startScanBlind(true)
                                                Toast.makeText(activity, activity.getString(R.string.toast_search_again_blind), Toast.LENGTH_LONG).show()
                                            }) {
                                                // Headers are built when Volley asks for them, so
                                                // the token comes from
                                                // RecipeApplication.cognitoUserSession at send time
                                                // rather than when the request object was created.
                                                override fun getHeaders(): MutableMap<String, String> {
                                                    val hashMap = HashMap<String, String>()
                                                    hashMap["Authorization"] =
                                                        "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                                                    hashMap["Content-Type"] = "application/json"
                                                    return hashMap
                                                }

                                                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                                                    return try {
                                                        // The body is always decoded as UTF-8, whatever
                                                        // charset the response declares, and the cache entry
                                                        // comes from parseCacheHeaders.
                                                        val utf8String = String(response.data, Charset.forName("UTF-8"))
                                                        Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                                                    } catch (e: UnsupportedEncodingException) {
                                                        super.parseNetworkResponse(response)
                                                    }
                                                }
                                            }
                                            // 20000 ms timeout and 0 retries, so a timed-out
                                            // delete goes straight to the error callback, which
                                            // also restarts the scan.
                                            deleteRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                                            RecipeApplication.requestQueue.add(deleteRequest)
                                        }
                                    })
                            updateCodeRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                            RecipeApplication.requestQueue.add(updateCodeRequest)
                        } else {
                            // A non-200 registration sends no delete request and goes straight
                            // back to the scanning page.
                            activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_4_2))
                            activity.startScanBlind(true)
                            Toast.makeText(activity, activity.getString(R.string.toast_search_again_blind), Toast.LENGTH_LONG).show()
                        }
                    }, {
                        val viewFlipper = activity.findViewById<ViewFlipper>(R.id.viewFlipper)
                        // Registration failure is handled only while page_6 is still shown. The
                        // code field is cleared so it must be entered again.
                        if (viewFlipper.displayedChild == activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_6))) {
                            activity.findViewById<EditText>(R.id.codeEdit).setText(null)
                            activity.dismissInfinityProgress()
                            Toast.makeText(activity, activity.getString(R.string.toast_add_appliance_fail), Toast.LENGTH_SHORT).show()
                        }
                    })

            // Only the registration request is queued directly; the update and delete requests are
            // created and queued from inside its callbacks.
            stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(stringRequest)

        }

    }

}
