/*
 * Reacts to the naming-rule validation answer and, when the name passes, sends a second request
 * that stores the name on the server and then copies it into the local device table. The
 * validation body object is reused: an id field is added and it becomes the update body. The
 * device type at the dialog's position picks the endpoint and id key. Every outcome of the update
 * ends in refreshByServer, while a rejected name instead clears the input and hides the progress
 * indicator.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.EditText
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class NameValidationResponseListener(
	private val outer: NameValidationAction,
	private val jsonObject: JSONObject
) : Response.Listener<JSONObject> {

	override fun onResponse(response: JSONObject) {
		// Success needs both a ResponseStatus key and the value 200; a body with no
		// ResponseStatus, or {"ResponseStatus":400}, takes the rejection branch below.
		if(response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {

			// The dialog closes as soon as the name is accepted, before the update is sent, so
			// later failures are shown only by toast.
			outer.outer.outer.renameDialog.dismiss()

			// Substring match: any type containing "blind" goes to the node endpoint, all others
			// to the irdev endpoint. The device entry is looked up by position each time it is
			// read, including inside the later callbacks.
			if (outer.outer.outer.outer.deviceModel[outer.outer.position].type.contains("blind")) {

				// Adding nodeId to the same object makes the update body {"friendlyName": new
				// name, "nodeId": did}.
				jsonObject.put("nodeId", outer.outer.outer.outer.deviceModel[outer.outer.position].did)

				val updateNodeNameRequest: JsonObjectRequest =
					object : JsonObjectRequest(Request.Method.POST,"https://api.homehub.example/prod/node/update-friendlyname",
						jsonObject, object : Response.Listener<JSONObject> {


							override fun onResponse(dResponse: JSONObject) {
								if (dResponse.has("ResponseStatus") && dResponse.getInt("ResponseStatus") == 200) {
									val cv = ContentValues()
									cv.put("name", outer.friendlyName)
									// The where clause is built by concatenation, so with hdx 3
									// and ddx 7 it reads "hdx = 3 AND ddx = 7" and only that row's
									// name column is overwritten; whereArgs is null because
									// nothing is bound.
									outer.outer.outer.outer.editListActivity.sqLiteDatabase.update(
										"device", cv,
										"hdx = " + outer.outer.outer.outer.hdx + " AND ddx = " + outer.outer.outer.outer.deviceModel[outer.outer.position].ddx,
										null
									)
									// The message gets the name still held in deviceModel first
									// and the new friendlyName second; this callback does not
									// change deviceModel.
									Toast.makeText(
										outer.outer.context,
										String.format(
											outer.outer.context.getString(R.string.toast_add_device_appliance_rename_success),
											outer.outer.outer.outer.deviceModel[outer.outer.position].name,
											outer.friendlyName
										),
										Toast.LENGTH_SHORT
									)
										.show()
								} else {
									Toast.makeText(
										outer.outer.context,
										outer.outer.context.getString(R.string.toast_rename_fail),
										Toast.LENGTH_SHORT
									).show()
								}
								// Runs after both the 200 and the non-200 case, so the list is
								// reloaded from the server whatever the status.
								outer.outer.outer.outer.editListActivity.refreshByServer()
							}
						}, object : Response.ErrorListener {
							// A network or HTTP error on the update shows the same failure toast
							// and still triggers the server refresh.
							override fun onErrorResponse(ler: VolleyError) {
								Toast.makeText(
									outer.outer.context,
									outer.outer.context.getString(R.string.toast_rename_fail),
									Toast.LENGTH_SHORT
								).show()
								outer.outer.outer.outer.editListActivity.refreshByServer()
							}
						}) {
						override fun getHeaders(): MutableMap<String, String> {
							val headers = HashMap<String, String>()
							val cognitoAccessToken: CognitoAccessToken =
								RecipeApplication.cognitoUserSession.accessToken
							headers["Authorization"] = "Bearer ${cognitoAccessToken.jwtToken}"
							headers["Content-Type"] = "application/json"
							return headers
						}
					}
				// 20 second timeout and no retries, as in the validation step, so the update POST
				// is sent at most once.
				updateNodeNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
				RecipeApplication.requestQueue.add(updateNodeNameRequest)
			} else {

				// Non-blind devices send irDevId instead of nodeId; otherwise this branch follows
				// the blind branch step by step.
				jsonObject.put("irDevId", outer.outer.outer.outer.deviceModel[outer.outer.position].did)

				val updateNodeNameRequest: JsonObjectRequest =
					object : JsonObjectRequest(Request.Method.POST,
						"https://api.homehub.example/prod/irdev/update-friendlyname",
						jsonObject,
										  object : Response.Listener<JSONObject> {
											  override fun onResponse(dResponse: JSONObject) {
												  if (dResponse.has("ResponseStatus") && dResponse.getInt(
														  "ResponseStatus"
													  ) == 200
												  ) {
													  val cv = ContentValues()
													  cv.put("name", outer.friendlyName)
													  outer.outer.outer.outer.editListActivity.sqLiteDatabase.update(
														  "device", cv,
														  "hdx = " + outer.outer.outer.outer.hdx + " AND ddx = " + outer.outer.outer.outer.deviceModel[outer.outer.position].ddx,
														  null
													  )
													  Toast.makeText(
														  outer.outer.context,
														  String.format(
															  outer.outer.context.getString(R.string.toast_add_device_appliance_rename_success),
															  outer.outer.outer.outer.deviceModel[outer.outer.position].name,
															  outer.friendlyName
														  ),
														  Toast.LENGTH_SHORT
													  )
														  .show()
												  } else {
													  Toast.makeText(
														  outer.outer.context,
														  outer.outer.context.getString(R.string.toast_rename_fail),
														  Toast.LENGTH_SHORT
													  ).show()
												  }
												  outer.outer.outer.outer.editListActivity.refreshByServer()
											  }
										  }, object : Response.ErrorListener {
						override fun onErrorResponse(ler: VolleyError) {
							Toast.makeText(
								outer.outer.context,
								outer.outer.context.getString(R.string.toast_rename_fail),
								Toast.LENGTH_SHORT
							).show()
							outer.outer.outer.outer.editListActivity.refreshByServer()
						}
					}) {
						override fun getHeaders(): MutableMap<String, String> {
							val headers = HashMap<String, String>()
							val cognitoAccessToken: CognitoAccessToken =
								RecipeApplication.cognitoUserSession.accessToken
							headers["Authorization"] = "Bearer ${cognitoAccessToken.jwtToken}"
							headers["Content-Type"] = "application/json"
							return headers
						}
					}
				updateNodeNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
				RecipeApplication.requestQueue.add(updateNodeNameRequest)
			}
		} else {
			// rename 실패 시, nameEdit 텍스트 초기화
			outer.outer.outer.findViewById<EditText>(R.id.nameEdit).setText("")
			//텍스트 입력창 포커스 해제
			if (outer.outer.outer.findViewById<EditText>(R.id.nameEdit).hasFocus()) outer.outer.outer.findViewById<EditText>(R.id.nameEdit).clearFocus()

			// On rejection no follow-up request is sent, so the progress indicator is dismissed
			// here.
			outer.outer.outer.outer.editListActivity.dismissInfinityProgress()
			//rename 실패 시, toast message 출력
			if (response.has("errorMessage") && response.getString("errorMessage").contains("Exist")) { // name overlapped
				Toast.makeText(
					outer.outer.context,
					outer.outer.context.getString(R.string.message_error_overlap_name),
					Toast.LENGTH_SHORT
				).show()
			} else if (response.has("errorMessage") && response.getString("errorMessage").contains("not allows")) { // name not available
				Toast.makeText(
					outer.outer.context,
					outer.outer.context.getString(R.string.message_error_not_available_name),
					Toast.LENGTH_SHORT
				).show()
			}
		}
	}
}
