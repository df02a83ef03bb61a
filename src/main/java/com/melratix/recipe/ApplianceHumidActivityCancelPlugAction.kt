/*
 * Tells the server to stop the plug search for the humidifier screen's device, using one PUT to
 * the plugs/search/cancel path. Success and failure both reset the dialog's cancelingPlug flag to
 * false, so the dialog leaves the canceling state however the request ends. The reply body is
 * decoded but neither listener reads it.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

class ApplianceHumidActivityCancelPlugAction(private val dialog: ApplianceHumidActivity.AddPlugDialog) : () -> Unit {

  override fun invoke() {

    // The device id is formatted into the path, and the request carries no body.
    val request = object : StringRequest(Request.Method.PUT, String.format("https://api.plug-service.example/prod/ir-devices/%s/plugs/search/cancel", this.dialog.activity.deviceModel.did),
      Response.Listener {
        this.dialog.cancelingPlug = false
      }, Response.ErrorListener {
        this.dialog.cancelingPlug = false
      }) {

      // The bearer token is read from the application's session each time headers are requested.
      override fun getHeaders(): Map<String, String> {
        return HashMap<String, String>().apply {
          this["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
          this["Content-Type"] = "application/json"
        }
      }

      override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return try {
          Response.success(String(response.data, Charset.forName("UTF-8")), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
          super.parseNetworkResponse(response)
        }
      }
    }

    // A 20000 ms timeout with zero retries means the cancel is sent once.
    request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

    // The request goes to the app's one request queue.
    RecipeApplication.requestQueue.add(request)
  }

}
