/*
 * Sends the typed friendly name to the naming-rule validation endpoint when invoked. Being a () ->
 * Unit, the action can be handed on as a no-argument callback. The POST body holds only
 * friendlyName, and the response and error listeners each keep this action so they can reach back
 * to the dialog.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class NameValidationAction(
	val outer: RenameDialogSaveClickListener,
	val friendlyName: String
) : () -> Unit {

	override operator fun invoke() {

		fun invokeValidation() {
			val nameValidationJsonObject = JSONObject()
			nameValidationJsonObject.put("friendlyName", friendlyName)

			val nameValidationRequest: NameValidationRequest =
				NameValidationRequest(
					this, nameValidationJsonObject, Request.Method.POST,
					"https://api.homehub.example/prod/system/alexa-naming-rule-validation", nameValidationJsonObject,
					NameValidationResponseListener(this, nameValidationJsonObject), NameValidationErrorListener(this)
				)

			// A 20000 ms timeout with zero retries means a stalled server gives a single error
			// callback after 20 seconds, never a resent POST.
			nameValidationRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
			RecipeApplication.requestQueue.add(nameValidationRequest)
		}

		invokeValidation()
	}

}
