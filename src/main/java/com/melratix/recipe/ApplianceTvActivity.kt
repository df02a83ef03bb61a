package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication

import java.util.regex.Pattern

import org.json.JSONObject

class ApplianceTvActivity {
    /**
     * getHeaders runs when Volley dispatches the request, so the bearer token is read after the
     * refreshToken callback in DeletePlugClickListener, not when this object is built.
     */
    internal class PlugDeleteRequest constructor(private val owner: DeletePlugDialog, method:Int, url:String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            val accessToken = RecipeApplication.cognitoUserSession.accessToken

            headers["Authorization"] = "Bearer " + accessToken.jwtToken
            headers["Content-Type"] = "application/json"
            return headers
        }
    }

    internal class PlugDeleteResponseListener(private val owner: DeletePlugDialog):Response.Listener<String>{
        override fun onResponse(response: String?) {
            owner.activity.dismissInfinityProgress()
            // Both branches reload from the server, so the displayed plug state follows the
            // server, not the toast.
            if(response != null) {
                Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
                owner.activity.refreshByServer()
            }else {
                Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                owner.activity.refreshByServer()
            }
        }
    }

    internal class PlugDeleteErrorListener(private val owner: DeletePlugDialog):Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError) {
            // With retries set to zero, a request past 20 s lands here. Whether the server deleted
            // the plug is unknown, so the screen reloads server state instead of assuming either
            // outcome.
            if(error is TimeoutError){
                Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                owner.activity.refreshByServer()
            }else if(error.networkResponse != null && error.networkResponse.data.isNotEmpty()){
                val message = String(error.networkResponse.data)
                // This is a case-sensitive substring match on the raw body. A match means the
                // appliance itself is gone, so the activity is closed rather than refreshed.
                if (message.contains("not found")) {
                    owner.activity.dismissInfinityProgress()
                    Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    owner.activity.finish()
                }else {
                    Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                    owner.activity.refreshByServer()
                }
            }else {
                Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                owner.activity.refreshByServer()
            }
        }
    }

    internal class DeletePlugClickListener(private val owner: DeletePlugDialog , private val context: Context) : View.OnClickListener{
        override fun onClick(p0: View?) {
            // The dialog closes first, so it is gone even when no request is sent.
            owner.deletePlugDialog.dismiss()
            // The exact string "{}" means no plug is attached. Any other text is parsed as JSON,
            // and JSONObject throws if it is not valid JSON. Without an "id" key, nothing is sent
            // and no progress is shown.
            if(owner.activity.deviceModel.addOn != "{}"){
                val addOn = JSONObject(owner.activity.deviceModel.addOn)
                if(addOn.has("id")){
                    owner.activity.showInfinityProgress()
                    // The request is built inside the callback so that its headers see the
                    // refreshed session.
                    RecipeApplication.refreshToken {
                        val url = "https://api.appliance-cloud.example/prod/plugs/" + addOn.getString("id")
                        val deletePlugRequest = PlugDeleteRequest(owner, Request.Method.DELETE, url, PlugDeleteResponseListener(owner), PlugDeleteErrorListener(owner))
                        // 20 s timeout, no retries
                        deletePlugRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
                        // Each click creates its own request queue.
                        val queue = Volley.newRequestQueue(owner.activity)
                        queue.add(deletePlugRequest)
                    }

                }
            }
        }
    }

    internal class AddOrDeletePlugClickListener(private val owner: MoreDialog, private val context: Context) : View.OnClickListener{
        override fun onClick(v: View?) {
            owner.moreDialog.dismiss()
            // This guard keeps a second dialog from opening over one already showing.
            if(!owner.activity.dialogShowing){
                // The same "{}" rule as in DeletePlugClickListener chooses between adding and
                // deleting.
                if(owner.activity.deviceModel.addOn == "{}") {
                    owner.activity.addPlugDialog = owner.activity.AddPlugDialog(context)
                    owner.activity.addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // context must be an ApplianceTvActivity. The cast throws ClassCastException
                    // otherwise.
                    owner.activity.addPlugDialog.ownerActivity = (context as ApplianceTvActivity)
                    owner.activity.addPlugDialog.show()
                }else{
                    owner.activity.deletePlugDialog = owner.activity.DeletePlugDialog(context)
                    owner.activity.deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    owner.activity.deletePlugDialog.ownerActivity = (context as ApplianceTvActivity)
                    owner.activity.deletePlugDialog.show()
                }
            }
        }
    }

    internal class RenameMoreClickListener(private val owner: MoreDialog, private val context: Context) : View.OnClickListener{
        override fun onClick(v: View?) {
            owner.moreDialog.dismiss()
            if(!owner.activity.dialogShowing){
                owner.activity.renameDialog = owner.activity.RenameDialog(context)
                owner.activity.renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                owner.activity.renameDialog.ownerActivity = (context as ApplianceTvActivity)
                owner.activity.renameDialog.show()
            }
        }
    }

    internal class DeleteMoreClickListener(private val owner: MoreDialog, private val context: Context) : View.OnClickListener{
        override fun onClick(v: View?) {
            owner.moreDialog.dismiss()
            if(!owner.activity.dialogShowing){
                owner.activity.deleteDialog = owner.activity.DeleteDialog(context)
                owner.activity.deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                owner.activity.deleteDialog.ownerActivity = (context as ApplianceTvActivity)
                owner.activity.deleteDialog.show()
            }
        }
    }


    internal class RenameCancelClickListener(private val owner: RenameDialog) : View.OnClickListener{
        override fun onClick(v: View?) {
            owner.renameDialog.dismiss()
        }
    }

    class RenameSaveHandler

    class RenameSaveRequest constructor(private val owner:RenameSaveHandler, private val jsonObject:JSONObject, method:Int, url:String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, body, listener, errorListener) {
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            val accessToken = RecipeApplication.cognitoUserSession.accessToken

            headers["Authorization"] = "Bearer " + accessToken.jwtToken
            headers["Content-Type"] = "application/json"
            return headers
        }
    }

    internal class RenameTextWatcher(private val owner:RenameDialog, private val pattern: Pattern, private val context: Context):TextWatcher{
        override fun afterTextChanged(p0: Editable?) {

        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        /**
         * The checks run in a fixed order. Empty input disables Save without showing an error.
         * Forbidden characters or an edge space show the name error. A name equal to the current
         * one shows the duplicate error. Only then is Save enabled.
         */
        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            if(owner.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()){
                // find() matches anywhere in the text, so one forbidden character is enough.
                // first() and last() are safe because emptiness was checked above. For example,
                // "Lamp " fails on its trailing space.
                if(pattern.matcher(owner.findViewById<EditText>(R.id.nameEdit).text.toString()).find() || owner.findViewById<EditText>(R.id.nameEdit).text.toString().first() == ' ' || owner.findViewById<EditText>(R.id.nameEdit).text.toString().last() == ' '){
                    owner.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context,R.drawable.background_error_edit)
                    owner.findViewById<TextView>(R.id.nameErrorText).text = owner.activity.getString(R.string.message_error_name)
                    owner.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    owner.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }else{
                    // Edge spaces were already rejected, so trim() only strips other edge
                    // whitespace before comparing with the stored name.
                    if(owner.findViewById<EditText>(R.id.nameEdit).text.toString().trim() == owner.activity.deviceModel.name){
                        owner.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context,R.drawable.background_error_edit)
                        owner.findViewById<TextView>(R.id.nameErrorText).text = owner.activity.getString(R.string.message_error_overlap_name)
                        owner.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                        owner.findViewById<FrameLayout>(R.id.save).isEnabled = false
                    }else{
                        owner.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context,R.drawable.background_default_edit_unfocused)
                        owner.findViewById<TextView>(R.id.nameErrorText).text = ""
                        owner.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        owner.findViewById<FrameLayout>(R.id.save).isEnabled = true
                    }
                }
            }else{
                owner.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context,R.drawable.background_default_edit_unfocused)
                owner.findViewById<TextView>(R.id.nameErrorText).text = ""
                owner.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                owner.findViewById<FrameLayout>(R.id.save).isEnabled = false
            }
            // This shows the current length against 10, for example "7/10". Nothing here caps the
            // length.
            owner.findViewById<TextView>(R.id.nameEditCount).text = "${owner.findViewById<EditText>(R.id.nameEdit).length()}/10"
        }
    }
    
}
