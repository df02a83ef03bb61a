package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * Runs after the token refresh: creates the new group on the hub under the name the add-group
 * dialog checked, with the lights chosen in the lights dialog.
 */
class LightsEditAddAction(val outer: LightsEditDialogClickListener) : () -> Unit {
    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("hubId", outer.outer.outer.hubId())
        jsonObject.put("friendlyName", outer.outer.outer.groupName)
        jsonObject.put("groupList", outer.outer.groupList())

        val request = LightsEditAddRequest(this, jsonObject, Request.Method.POST,
                "https://api.lights-cloud.example/prod/groups", jsonObject,
                LightsEditAddSuccessListener(this), LightsEditAddErrorListener(this))
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(request)
    }

}
