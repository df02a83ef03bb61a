/*
 * Sends the switch update for the detail screen: a PUT whose body is {"allocated": {"groupId":
 * gid}}, addressed by the addOn id, with listeners that reach the activity through this action.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class DeleteSwitchRequestAction (val outer: LightsGroupDetailActivityDeleteSwitchClickListener, private val addOn: JSONObject) : () -> Unit {
    override fun invoke() {
        val jsonObject = JSONObject()

        val allocated = JSONObject()
        allocated.put("groupId", outer.outer.outer.gid)

        jsonObject.put("allocated", allocated)

        val jsonRequest = LightsGroupDetailActivityDeleteSwitchJsonRequest(this, jsonObject, Request.Method.PUT,
                "https://api.lighting-service.example/prod/switches/" + addOn.getString("id"), jsonObject,
                LightsGroupDetailActivityDeleteSwitchSuccessListener(this), LightsGroupDetailActivityDeleteSwitchErrorListener(this))
        // A 20 second timeout and zero retries, so the PUT goes out at most once.
        jsonRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(jsonRequest)

    }

}
