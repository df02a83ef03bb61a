package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ScanPlugSearchResponse(val lambda: ScanPlugLambda)
{
    /**
     * Receives the plugs/search success body and registers the plug it found with that search
     * data (POST .../plugs); once added, the screen is refreshed and the dialog closed.
     */
    fun onResponse(response: String)
    {
        // The countdown is stopped first, so its end cannot cancel the search of a plug found.
        lambda.dialog.scanPlugTimer?.cancel()
        lambda.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        lambda.dialog.activity.showInfinityProgress()

        RecipeApplication.refreshToken {
            val search = JSONObject(response).getJSONObject("data")
            val request = AuthorizedJsonRequest(lambda, search, Request.Method.POST,
                    "https://api.appliance-cloud.example/prod/ir-devices/${lambda.dialog.activity.deviceModel.did}/plugs", search,
                    Response.Listener {
                        lambda.dialog.addFinish = true
                        Toast.makeText(lambda.dialog.activity, lambda.dialog.activity.getString(R.string.toast_add_plug_success), Toast.LENGTH_SHORT).show()
                        lambda.dialog.activity.refreshByServer()
                        lambda.dialog.addPlugDialog.dismiss()
                    },
                    Response.ErrorListener {
                        // dismiss cancels the search, as addFinish is not set.
                        Toast.makeText(lambda.dialog.activity, lambda.dialog.activity.getString(R.string.toast_add_plug_fail), Toast.LENGTH_SHORT).show()
                        lambda.dialog.activity.refreshByServer()
                        lambda.dialog.addPlugDialog.dismiss()
                    })

            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            RecipeApplication.requestQueue.add(request)
        }
    }
}
