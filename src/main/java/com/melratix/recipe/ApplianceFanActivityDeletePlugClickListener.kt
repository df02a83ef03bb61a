/*
 * Deletes the device's plug after the user confirms in the delete-plug dialog. The click handler
 * closes the dialog and acts only when the device's addOn JSON is not "{}" and has an id. likeThis
 * then shows progress and, inside the block passed to RecipeApplication.refreshToken, sends a
 * DELETE for that plug id. Replies containing "Finished." and most failures end in a refresh from
 * the server. A "not found" reply closes the activity.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ApplianceFanActivityDeletePlugClickListener(private val activity: ApplianceFanActivity.DeletePlugDialog,
                              private val context: Context
): View.OnClickListener {
    /**
     * addOn must hold an "id" string, because getString throws otherwise; onClick checks this
     * before calling.
     */
    private fun likeThis(addOn: JSONObject) {
        activity.getActivity().showInfinityProgress()
        val fanActivity = activity.getActivity()
        val errorListener = Response.ErrorListener { error ->
            if (error is TimeoutError) {
                Toast.makeText(fanActivity, fanActivity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                fanActivity.refreshByServer()
            } else {
                val response = error.networkResponse
                var isNotFound = false
                // Errors with no HTTP reply, or with an empty body, are handled as ordinary
                // failures.
                if (response != null && response.data.isNotEmpty()) {
                    val contentString = String(response.data, Charsets.UTF_8)
                    if (contentString.contains("not found")) {
                        isNotFound = true
                    }
                }
                if (isNotFound) {
                    fanActivity.dismissInfinityProgress()
                    Toast.makeText(fanActivity, fanActivity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    fanActivity.finish()
                } else {
                    Toast.makeText(fanActivity, fanActivity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                    fanActivity.refreshByServer()
                }
            }

        }

        // The request is built and queued inside the refreshToken block, so nothing is sent until
        // that block runs.
        RecipeApplication.refreshToken {

            val request = DeletePlugRequest(activity, Request.Method.DELETE,
                    "https://api.vendor.example/prod/plugs/" + addOn.getString("id"),
                    Response.Listener<String> { response ->
                        if (response.contains("Finished.")) {
                            Toast.makeText(fanActivity, fanActivity.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
                            fanActivity.refreshByServer()
                        }
                    }, errorListener
            )

            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(request)

        }

    }

    override fun onClick(v: View) {
        activity.deletePlugDialog.dismiss()
        // "{}" is the stored value for no plug, so nothing is sent in that case.
        if (activity.getActivity().deviceModel.addOn != "{}") {
            val addOn = JSONObject(activity.getActivity().deviceModel.addOn)
            if (addOn.has("id")) {
                likeThis(addOn)
            }
        }
    }
}
