/*
 * Deletes the lights group shown by the detail activity when the delete dialog's confirm view is
 * clicked. It closes the dialog, shows a progress indicator, calls RecipeApplication.refreshToken,
 * and in the lambda it passes there queues an authenticated DELETE for the activity's group id. A
 * success finishes the activity with a toast naming the group, and so does a reply whose body
 * contains "not found". A timeout or any other error shows a failure toast and reloads the group
 * from the server.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

internal class DeleteGroupClickListener(private val dialog: LightsGroupDetailActivity.DeleteDialog) : View.OnClickListener {

	override fun onClick(v: View?) {
		dialog.deleteDialog.dismiss()
		dialog.activity.showInfinityProgress()


		// refresh the current user tokens.
		RecipeApplication.refreshToken({
			// The request is built and queued only inside the lambda handed to refreshToken, so
			// nothing is sent unless that lambda runs.
			val stringReq =
				object : StringRequest(Request.Method.DELETE, "https://api.lights-cloud.example/prod/groups/" + dialog.activity.gid, Response.Listener<String> { _ ->
					dialog.activity.dismissInfinityProgress()
					Toast.makeText(
						dialog.activity,
						String.format(dialog.activity.getString(R.string.toast_add_group_delete_success), dialog.activity.lightsGroupModel.name),
						Toast.LENGTH_SHORT
					).show()
					dialog.activity.finish()
				}, Response.ErrorListener { error ->
					if (error is TimeoutError) {
						// Any addOn other than the literal "{}" counts as a registered switch,
						// which switches to a different message shown with the longer toast
						// duration.
						val isSwitchRegister = dialog.activity.lightsGroupModel.addOn != "{}"
						val msg = if (isSwitchRegister)
							dialog.activity.getString(R.string.toast_switch_with_group_delete_fail)
						else
							dialog.activity.getString(R.string.toast_delete_group_fail)

						Toast.makeText(
							dialog.activity,
							msg,
							if (isSwitchRegister) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
						).show()

						dialog.activity.refreshByServer()
					} else {
						// The body is read only when a response exists and has bytes. A body
						// containing "not found" means the group is gone on the server, so the
						// activity closes instead of refreshing.
						if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
							val errorResponse = String(error.networkResponse.data)
							if (errorResponse.contains("not found")) {
								dialog.activity.dismissInfinityProgress()
								Toast.makeText(
									dialog.activity,
									dialog.activity.getString(R.string.toast_not_found_group),
									Toast.LENGTH_SHORT
								).show()
								dialog.activity.finish()
								return@ErrorListener
							}
						}

						Toast.makeText(
							dialog.activity,
							dialog.activity.getString(R.string.toast_delete_group_fail),
							Toast.LENGTH_SHORT
						).show()
						dialog.activity.refreshByServer()
					}
				}) {

					// The token is read each time Volley asks for headers, not when the request
					// object is created.
					override fun getHeaders(): Map<String, String> {
						// get the current user token
						val currentToken = RecipeApplication.cognitoUserSession.accessToken.jwtToken
						val params = HashMap<String, String>()
						params["Authorization"] = "Bearer $currentToken"
						params["Content-Type"] = "application/json"
						return params
					}

					// The body is decoded as UTF-8 whatever charset the response headers declare;
					// the success listener ignores the text anyway.
					override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
						return try {
							val utf8String = String(response.data, Charset.forName("UTF-8"))
							Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
						} catch (e: UnsupportedEncodingException) {
							super.parseNetworkResponse(response)
						}
					}
				}

			// The timeout is 20 seconds with zero retries, so the DELETE is sent once and a slow
			// server shows up as TimeoutError.
			stringReq.retryPolicy = DefaultRetryPolicy(
				20000,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
			)

			RecipeApplication.requestQueue.add(stringReq)
		})
	}
}
