/*
 * Sends the entered friendly name to the naming-rule validation service, as a no-argument function
 * handed to RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ApplianceBlindActivityValidateNameAction(
    val clickListener: RenameDialogClickListener,
    val friendlyName: String) : () -> Unit {

    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("friendlyName", friendlyName)
        // The same jsonObject goes to the response listener, which later adds nodeId to it and
        // reuses it as the rename request body.
        val jsObjRequest: NamingRuleRequest = NamingRuleRequest(
            this,
            jsonObject,
            Request.Method.POST,
            "https://api.homehub.example/prod/system/alexa-naming-rule-validation",
            jsonObject,
            NamingRuleResponseListener(this, jsonObject),
            NamingRuleErrorListener(this))
        // A 20000 ms timeout with zero retries, so there is one attempt only.
        jsObjRequest.retryPolicy = DefaultRetryPolicy(20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(jsObjRequest)
    }

}
