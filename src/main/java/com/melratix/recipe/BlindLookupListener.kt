/*
 * Handles the JSON reply to a blind lookup, finishing the add-appliance flow on success or
 * deleting the blind's entry on failure. A reply with ResponseStatus 200 dismisses the progress
 * indicator, shows the entered name in a toast and finishes the activity with result code 111. Any
 * other reply sends an authenticated DELETE for the blind's nodeId under the activity's hubId.
 * Whichever way that DELETE ends, the view flipper returns to page_4_2 and a new blind scan
 * starts. All UI work goes through the activity held by the ApplianceCodeClickListener passed in.
 */
package com.melratix.recipe

import android.widget.EditText
import android.widget.Toast
import android.widget.ViewFlipper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * dataJson must hold a string nodeId, because org.json's getString throws if that key is missing.
 */
class BlindLookupListener(private val response: ApplianceCodeClickListener, private val dataJson: JSONObject): Response.Listener<JSONObject> {
    override fun onResponse(returnJson: JSONObject?) {
        val activity = response.activity
        // A reply without ResponseStatus, or with any other value such as 500, takes the delete
        // branch.
        if(returnJson!!.has("ResponseStatus") && returnJson.getInt("ResponseStatus") == 200) {
            // Blind lookup success handling

            activity.dismissInfinityProgress()
            // The trimmed text of nameEdit is formatted into the success string, so "  Den " shows
            // as "Den".
            Toast.makeText(activity, String.format(activity.getString(R.string.toast_register_appliance_success), activity.findViewById<EditText>(R.id.nameEdit).text.trim()), Toast.LENGTH_SHORT).show()
            activity.setResult(111)
            activity.finish()
        }else {
            // Blind lookup fail handling
            val queue = RecipeApplication.requestQueue

            // The path ends in hubs/<hubId>/blinds/<nodeId>, so hubId H1 and nodeId N7 give
            // hubs/H1/blinds/N7.
            val request = object: StringRequest(Method.DELETE, "https://api.vendor.example/prod/hubs/" + activity.hubId + "/blinds/" + dataJson.getString("nodeId"),
                object: Response.Listener<String>{
                    override fun onResponse(string: String?) {
                        // The success and error handlers are identical, so the user is sent back
                        // to the scan page whether or not the delete went through.
                        activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById(R.id.page_4_2))
                        activity.startScanBlind(true)
                        Toast.makeText(activity, activity.getString(R.string.toast_search_again_blind), Toast.LENGTH_LONG).show()
                    }
                },
                object: Response.ErrorListener{
                    override fun onErrorResponse(error: VolleyError?) {
                        activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById(R.id.page_4_2))
                        activity.startScanBlind(true)
                        Toast.makeText(activity, activity.getString(R.string.toast_search_again_blind), Toast.LENGTH_LONG).show()
                    }
                }

            ) {
                // The token is read from the current session each time Volley asks for headers,
                // not when the request is built.
                override fun getHeaders(): MutableMap<String, String> {

                    val headers = HashMap<String, String>()
                    val session = RecipeApplication.cognitoUserSession
                    headers["Authorization"] = "Bearer " + session.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }

                // The body is decoded as UTF-8 whatever charset the response declares, and its
                // cache headers are attached to the result.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return try {
                        Response.success(
                            String(
                                response.data,
                                Charset.forName("UTF-8")),
                            HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }
            // A 20-second timeout with 0 retries allows a single attempt, and a timeout reaches
            // the error listener.
            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(request)
        }
    }
}
