/*
 * Handles the confirm tap of the plug-removal dialog: it closes the dialog, reads the plug id from
 * the device's addOn JSON and, once RecipeApplication.refreshToken runs its callback, queues an
 * authenticated Volley DELETE for that plug. On success the local device row's addOn is reset to
 * "{}" and the screen reloads from the server. On failure it shows a toast and reloads, unless the
 * error body says "not found", in which case the activity closes. All state it reads or changes
 * lives on the owning ApplianceSettopboxActivity, reached through the dialog.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.ApplianceSettopboxActivity.DeletePlugDialog
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class ApplianceSettopboxActivityDeletePlugDialog2(internal val dialog: DeletePlugDialog, internal val context: Context) : View.OnClickListener {
    /**
     * Cached from the dialog so the nested listeners below can reach the activity's model,
     * database and UI helpers.
     */
    private val activity: ApplianceSettopboxActivity = dialog.activity

    override fun onClick(view: View) {
        // The dialog closes before any checks, so it is gone even when no request is sent.
        dialog.deletePlugDialog.dismiss()
        // An addOn of "{}" means no plug is linked, so the tap only closes the dialog. Any other
        // value must parse as JSON, or the JSONObject constructor throws.
        if (activity.deviceModel.addOn != "{}") {
            val addOn = JSONObject(activity.deviceModel.addOn)
            // Without an "id" key there is nothing to delete, and no progress indicator is shown.
            if (addOn.has("id")) {
                activity.showInfinityProgress()
                // Everything below runs inside the refresh callback, so the request is only built
                // and queued when refreshToken invokes it.
                RecipeApplication.refreshToken {
                    val listener: Response.Listener<String> = Response.Listener<String> {
                        val contentValues = ContentValues()
                        contentValues.put("addOn", "{}")
                        // Clears the plug link on the row matching this activity's hdx and ddx, so
                        // a later tap in the more menu offers adding a plug again.
                        activity.sqLiteDatabase.update("device", contentValues, "hdx = " + activity.hdx + " AND ddx = " + activity.ddx, null)
                        Toast.makeText(context, context.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
                        activity.refreshByServer()
                    }
                    val error: Response.ErrorListener = object : Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError) {
                            // A timeout skips the body check and goes straight to the failure
                            // toast and a reload.
                            if (error is TimeoutError)
                                run {
                                    Toast.makeText(activity, activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                                    activity.refreshByServer()
                                }
                            else {
                                val networkResponse = error.networkResponse
                                if (networkResponse != null) {
                                    val data = networkResponse.data
                                    // A missing or empty body falls through to the generic failure
                                    // handling below.
                                    if (data.isNotEmpty()) {
                                        // The appliance no longer exists on the server, so leave this screen
                                        if (String(data).contains("not found")) {
                                            activity.dismissInfinityProgress()
                                            Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                            activity.finish()
                                            // Returning here skips the failure toast and the
                                            // server refresh for a screen that is closing.
                                            return
                                        }
                                    }
                                }
                                Toast.makeText(activity, activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                                activity.refreshByServer()
                            }
                        }
                    }
                    // The plug id from addOn becomes the last path segment of the DELETE URL.
                    val deleteRequest: StringRequest = object : StringRequest(Request.Method.DELETE, "https://api.service.example/prod/plugs/" + addOn.getString("id"), listener, error) {
                        override fun getHeaders(): Map<String, String> {
                            val headers: MutableMap<String, String> = HashMap()
                            headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                            headers["Content-Type"] = "application/json"
                            return headers
                        }
                    }

                    // A 20000 ms timeout with 0 retries, so the DELETE is sent once and a slow
                    // server ends in TimeoutError.
                    deleteRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    // The request goes to the app's one request queue.
                    RecipeApplication.requestQueue.add(deleteRequest)
                }
            }
        }
    }
}
