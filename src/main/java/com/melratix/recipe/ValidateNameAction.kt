/*
 * Runs the name-validation step. It stores the entered name on the activity as friendlyName, hides
 * the keyboard and posts {"friendlyName": name} for naming-rule validation, allowing a single
 * 20-second attempt. Success goes to a SingleClickResponseListener built on this action. On
 * failure the name field is cleared, the progress indicator is dismissed and a failure toast is
 * shown, but only while page_5 is displayed. The class implements Function0, so it can be passed
 * anywhere a no-argument callback is expected.
 */
package com.melratix.recipe

import android.widget.EditText
import android.widget.Toast
import android.widget.ViewFlipper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ValidateNameAction (val createClickListener: NameSaveClickListener): Function0<Unit> {
    override fun invoke() {
        val activity = createClickListener.activity
        // The name is stored untrimmed, so "  Den " is sent with its spaces; only the emptiness
        // check trims.
        activity.friendlyName = activity.findViewById<EditText>(R.id.nameEdit).text.toString()
        activity.inputMethodManager.hideSoftInputFromWindow(activity.findViewById<EditText>(R.id.nameEdit).windowToken, 0)
        val dataJson = JSONObject()
        dataJson.put("friendlyName", activity.friendlyName)
        // The same dataJson goes in twice, once as a field kept by the request and once as the
        // request body.
        val request = ValidateNameRequest(
            this,
            dataJson,
            Request.Method.POST,
            "https://api.vendor.example/prod/system/alexa-naming-rule-validation", dataJson,
            SingleClickResponseListener(this),
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    // A failure is acted on only while page_5 is displayed; on any other page this
                    // listener does nothing.
                    if (activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById(R.id.page_5))) {
                        // validate fail handling

                        activity.findViewById<EditText>(R.id.nameEdit).setText(null)
                        activity.dismissInfinityProgress()
                        Toast.makeText(activity, activity.getString(R.string.toast_add_appliance_fail), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )

        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(request)
    }
}
