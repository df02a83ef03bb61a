/*
 * Deletes one plug add-on on the server when invoked as a no-argument function: it builds a DELETE
 * request addressed by the add-on's "id", wires success and error listeners, and adds it to the
 * application's shared Volley request queue.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class DeletePlugRequestAction(
    val clickListener: ApplianceVacuumActivityDeletePlugClickListener,
    private val addOn: JSONObject
) : () -> Unit {
    override fun invoke() {
        val deletePlugRequest = DeletePlugRequest(
            this,
            Request.Method.DELETE,
            "https://api.vendor.example/prod/plugs/${addOn.getString("id")}",
            ApplianceVacuumActivityDeletePlugSuccessListener(
                this
            ),
            ApplianceVacuumActivityDeletePlugErrorListener(
                this
            )
        )
        // A 20000 ms timeout with zero retries, so the DELETE is sent at most once.
        deletePlugRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(deletePlugRequest)
    }

}
