/*
 * Does the same validation call as NameValidationAction, but starts from RenameDialog3 and is
 * wired to ValidationRequest and its listeners. Invoking it posts {"friendlyName": name} to the
 * naming-rule endpoint.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ValidationAction(
	val outer: RenameDialog3,
	val friendlyName: String
) : () -> Unit {

	override operator fun invoke() {

		fun invokeValidation() {
			val validationJsonObject = JSONObject()
			validationJsonObject.put("friendlyName", friendlyName)

			val validationRequest: ValidationRequest =
				ValidationRequest(
					this, validationJsonObject, Request.Method.POST,
					"https://api.homehub.example/prod/system/alexa-naming-rule-validation", validationJsonObject,
					ValidationResponseListener(this, validationJsonObject), ValidationErrorListener(this))

			// With zero retries the backoff multiplier of 1f has no effect; the request fails once
			// after 20000 ms without a reply.
			validationRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
			// The request goes to the app's one request queue.
			RecipeApplication.requestQueue.add(validationRequest)
		}

		invokeValidation()
	}
}
