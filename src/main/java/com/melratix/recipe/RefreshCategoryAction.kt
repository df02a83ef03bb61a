/*
 * When invoked, sends an authenticated POST to the category endpoint and passes the reply to
 * GroupListResponseListener; a Volley error instead hides the progress indicator and shows a
 * failure toast.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

class RefreshCategoryAction(val activity: AddApplianceActivity): () -> Unit {
    override fun invoke() {
        // Inside this lambda `this` is the RefreshCategoryAction instance, which both the request
        // and the listener receive; the retry policy below allows 20 seconds and zero retries.
        val makeCategoryBody = {
            val request = LightListStringRequest(this, Request.Method.POST, "https://api.appliance-service.example/prod/system/elect/category", GroupListResponseListener<String>(this), Response.ErrorListener {
                activity.dismissInfinityProgress()
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_list_fail), Toast.LENGTH_SHORT).show()
            })

            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            RecipeApplication.requestQueue.add(request)
        }
        makeCategoryBody()
    }

}
