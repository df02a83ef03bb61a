/*
 * Posts a request asking the server for the identity of the hub just joined to Wi-Fi, and applies
 * the reply to the add-light screen. Invoking it builds a fresh string request, sends it with a
 * single 20000 ms attempt, and returns; the listeners run later, when the reply arrives. A status
 * of 200 stores the hub, product and gateway ids on the activity and moves from page_3 to page_4.
 * Any other status shows a failure toast only on page_3, while a network error always shows it.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import android.widget.Toast

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

import org.json.JSONObject

class WifiNameLambda(private val outer: AddLightObserver): () -> Unit {

    override fun invoke() {
        val hubNameRequest = object : StringRequest(
            Request.Method.POST,
            "https://api.lightbulb-cloud.example/prod/wifibulb/what-is-my-name",
            Response.Listener { response ->
                outer.activity.dismissInfinityProgress()
                // A reply with any status stops the Wi-Fi connection timer, so that timer cannot
                // fire after the answer has arrived.
                outer.activity.connectWiFiTimer?.cancel()
                // The body must be a JSON object; otherwise this constructor throws inside the
                // listener.
                val responseObj = JSONObject(response)
                if (responseObj.has("ResponseStatus") && responseObj.getInt("ResponseStatus") == 200) {
                    // On success, store the hub ids and move on to the naming page
                    val data = responseObj.getJSONObject("Data")
                    outer.activity.hubId = data.getString("wifiId")
                    outer.activity.productId = data.getInt("productId")
                    outer.activity.gatewayId = data.getInt("gatewayId")
                    // The page changes only while page_3 is still shown. A reply that arrives
                    // after the user has moved on still stores the ids but leaves the page alone.
                    if (outer.activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == outer.activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(outer.activity.findViewById<View>(R.id.page_3))) {
                        outer.activity.findViewById<EditText>(R.id.nameEdit).setText("")
                        outer.activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = outer.activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(outer.activity.findViewById<View>(R.id.page_4))
                    }
                } else {
                    if (outer.activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == outer.activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(outer.activity.findViewById<View>(R.id.page_3))) {
                        Toast.makeText(outer.activity, outer.activity.getString(R.string.toast_connect_wifi_fail), Toast.LENGTH_SHORT).show()
                    }
                }
            },
            Response.ErrorListener { error ->
                outer.activity.dismissInfinityProgress()
                Toast.makeText(outer.activity, outer.activity.getString(R.string.toast_connect_wifi_fail), Toast.LENGTH_SHORT).show()
            }) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                headers["Content-Type"] = "application/json"
                return headers
            }

            // The body is decoded as UTF-8 whatever charset the response headers name, and the
            // cache headers are parsed from the same response.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
                try {
                    val jsonString = String(response!!.data, charset = Charset.forName("UTF-8"))
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response))
                } catch (e: UnsupportedEncodingException) {
                    return super.parseNetworkResponse(response)
                }
            }
        }
        // A 20000 ms timeout with zero retries, so the request is sent only once.
        hubNameRequest.retryPolicy = DefaultRetryPolicy(
            20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(hubNameRequest)
    }
}
