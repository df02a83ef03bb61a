/*
 * Sends an authenticated DELETE to the schedule-timer endpoint through the shared Volley queue,
 * then toasts the activity's name and closes the activity with result code 111. The request is an
 * anonymous StringRequest that adds bearer headers and decodes the body as UTF-8.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication

import java.io.UnsupportedEncodingException

class ScheduleTimerRequest(
    private val handler: ChangeHubOnCreateHandler,
) : () -> Unit {
    override fun invoke() {
        val scheduleTimerRequest = object : StringRequest(
            Method.DELETE,
            "https://prod.api.vendor.example/schedule-timer/v1",
            Response.Listener {
                // The toast text is a format string filled with the activity's name.
                Toast.makeText(
                    handler.activity,
                    String.format(
                        handler.activity.getString(R.string.toast_change_light_success),
                        handler.activity.name
                    ), Toast.LENGTH_SHORT
                ).show()

                // The result is set before finish so the caller receives code 111.
                handler.activity.setResult(111)
                handler.activity.finish()
            },
            Response.ErrorListener {
                Toast.makeText(
                    handler.activity,
                    String.format(
                        handler.activity.getString(R.string.toast_change_light_success),
                        handler.activity.name
                    ), Toast.LENGTH_SHORT
                ).show()

                handler.activity.setResult(111)
                handler.activity.finish()
            }
        ) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()

                // The bearer token is read from the app-wide Cognito session each time headers are
                // built.
                val token = RecipeApplication.cognitoUserSession.accessToken.jwtToken
                headers["Authorization"] = "Bearer $token"
                headers["Content-Type"] = "application/json"
                return headers
            }

            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                return try {
                    // Decodes the raw bytes as UTF-8 instead of the charset named in the response
                    // headers, and keeps Volley's cache entry parsed from those headers.
                    val utf8String = String(response.data, charset("UTF-8"))
                    Response.success(
                        utf8String,
                        HttpHeaderParser.parseCacheHeaders(response)
                    )
                } catch (e: UnsupportedEncodingException) {
                    super.parseNetworkResponse(response)
                }
            }
        }
        // One attempt with a 20-second timeout, and no retries are made.
        scheduleTimerRequest.retryPolicy =
            DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        RecipeApplication.requestQueue.add(scheduleTimerRequest)
    }
}
