/*
 * Builds a JSON body holding only groupList and queues a PUT to the group's address, which ends in
 * the gid read through outer.outer.outer; the success and error listeners both receive this
 * action.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * Runs after the token refresh: gives the group the lights chosen in the lights dialog.
 */
class LightsEditUpdateAction(val outer: LightsEditDialogClickListener) : () -> Unit {

    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("groupList", outer.outer.groupList())

        // The same JSONObject is passed both as the request's own field and as the body it sends.
        val request = LightsEditUpdateRequest(this, jsonObject, Request.Method.PUT,
                "https://api.lights-cloud.example/prod/groups/" + outer.outer.outer.gid, jsonObject,
                LightsEditUpdateSuccessListener(this), LightsEditUpdateErrorListener(this))
        // A 20000 ms timeout with 0 retries sends the PUT once, so a slow reply reaches the error
        // listener instead of being resent.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(request)
    }
}
