/*
 * Validates a proposed group name against the server's naming rules, sending a POST whose body is
 * {"friendlyName": name}. Replies go to AddGroupResponseListener and failures to
 * AddGroupErrorListener, and both reach the dialog through this object's listener.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class AddGroupNameCheck(val listener: AddGroupClickListener, val friendlyName: String) : () -> Unit {
    override fun invoke() {
        //그룹이름 중복체크
        val jsonObject = JSONObject()
        jsonObject.put("friendlyName", friendlyName)
        val jsonRequest: AddGroupRequest = AddGroupRequest(
            this, jsonObject, Request.Method.POST, "https://api.service-host.example/prod/system/alexa-naming-rule-validation", jsonObject,
            AddGroupResponseListener(this), AddGroupErrorListener(this))
        // The 20-second timeout with zero retries means a slow reply ends in the error listener
        // instead of being resent.
        jsonRequest.retryPolicy = DefaultRetryPolicy( // 응답 제한시간 설정
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(jsonRequest)
    }

}
