/*
 * Deletes the smart plug attached to the humidifier appliance once the user confirms in the
 * delete-plug dialog. The dialog always closes first. If the device's addOn JSON holds an id, the
 * spinner shows, the token is refreshed and a DELETE for that plug id is queued. Success flows
 * through DeletePlugResponseListener into DeletePlugRefreshLambda. Errors show a toast and refresh
 * from the server, or close the screen when the body says "not found".
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ApplianceHumidActivityDeletePlugClickListener(private val dialog: ApplianceHumidActivity.DeletePlugDialog,
                              private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.deletePlugDialog.dismiss()
        // An addOn of exactly "{}" means no plug, so the click only closes the dialog. Any other
        // text must parse as a JSON object, or the JSONObject constructor throws.
        if (dialog.activity.deviceModel.addOn != "{}") {
            val addOnObject = JSONObject(dialog.activity.deviceModel.addOn)
            // Without an id key, nothing is sent and the spinner is never shown.
            if (addOnObject.has("id")) {
                dialog.activity.showInfinityProgress()
                // The DELETE is built and queued only when refreshToken runs this callback.
                RecipeApplication.refreshToken {
                    val urlAddPlug = "https://api.vendor.example/prod/plugs/" + addOnObject.getString("id")
                    // The plug id from addOn is appended to the path. Both the request and the
                    // success listener chain carry the dialog, and the chain also carries the
                    // context.
                    val request = DeletePlugRequest(dialog, Request.Method.DELETE, urlAddPlug,
                            DeletePlugResponseListener(DeletePlugRefreshLambda(dialog, context)),
                            object : Response.ErrorListener {
                                override fun onErrorResponse(error: VolleyError) {
                                    // A timeout shows the failure toast and resyncs from the
                                    // server rather than assuming the plug is gone.
                                    when (error) {
                                        is TimeoutError -> {
                                            Toast.makeText(dialog.activity,
                                                    dialog.activity.getString(R.string.toast_delete_plug_fail)
                                                    , Toast.LENGTH_SHORT).show()
                                            dialog.activity.refreshByServer()
                                        }
                                        else -> {
                                            // Only a non-empty body containing "not found" hides
                                            // the spinner and finishes the activity. Every other
                                            // error shows a toast and refreshes.
                                            if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data).contains("not found")) {
                                                dialog.activity.dismissInfinityProgress()
                                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                                dialog.activity.finish()
                                            } else {
                                                Toast.makeText(dialog.activity,
                                                        dialog.activity.getString(R.string.toast_delete_plug_fail),
                                                        Toast.LENGTH_SHORT).show()
                                                dialog.activity.refreshByServer()
                                            }
                                        }
                                    }
                                }
                            })
                    // A 20000 ms timeout with zero retries means the DELETE is attempted once.
                    request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    RecipeApplication.requestQueue.add(request)
                }
            }
        }
    }



}
