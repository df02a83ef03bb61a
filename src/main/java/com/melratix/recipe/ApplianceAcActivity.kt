package com.melratix.recipe

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.regex.Pattern

class ApplianceAcActivity: Activity() {

    var dialogShowing = false

    private lateinit var deviceModel: DeviceModel
    private lateinit var moreDialog: Dialog
    private lateinit var renameDialog: RenameDialog
    private lateinit var addPlugDialog: AddPlugDialog
    private lateinit var deletePlugDialog: DeletePlugDialog
    /**
     * Every dialog below reads deviceModel while it is built, so it must be set before any dialog
     * opens or access throws UninitializedPropertyAccessException.
     */
    private lateinit var deleteDialog: DeleteDialog

    /**
     * Shared click handler for this screen. A null view or an unlisted id does nothing.
     */
    fun applianceAcClick(view: View?) {
        when(view?.id) {
            R.id.buttonBack -> {onBackPressed()}
            R.id.buttonMore -> {
                dialogShowing = true
                moreDialog = MoreDialog(this)
                // The transparent window background lets the layout's own shape show instead of
                // the default dialog frame.
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.ownerActivity = this
                moreDialog.show()
            }
            // The three power button ids belong to different power layouts and all toggle through
            // one handler.
            R.id.applianceAcPowerButton -> {
                applianceAcPowerButtonClicked()
            }
            R.id.applianceAcPowerButtonOn -> {
                applianceAcPowerButtonClicked()
            }
            R.id.applianceAcPowerButton2 -> {
                applianceAcPowerButtonClicked()
            }
            R.id.applianceAcModeLeftButton -> {applianceAcModeButtonClicked("left")}
            R.id.applianceAcModeRightButton -> {applianceAcModeButtonClicked("right")}
            R.id.applianceAcModeButton -> {applianceAcModeButtonClicked("center")}
            // The bottom labels act like the left and right mode buttons.
            R.id.applianceAcModeTextBottomLeft -> {applianceAcModeButtonClicked("left")}
            R.id.applianceAcModeTextBottomRight -> {applianceAcModeButtonClicked("right")}
            else -> {}
        }
    }

    inner class MoreDialog (context: Context) :Dialog(context) {
        init {
            setCanceledOnTouchOutside(true)
            setCancelable(true)

            val typeface = ResourcesCompat.getFont(context, R.font.spoqahansans_regular)

            setContentView(R.layout.dialog_more)

            findViewById<TextView>(R.id.rename).typeface = typeface

            findViewById<TextView>(R.id.rename).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    moreDialog.dismiss()
                    if(dialogShowing) return
                    renameDialog = RenameDialog(context)
                    renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // The dialog must be built with this activity as its context; any other
                    // context makes this cast throw ClassCastException.
                    renameDialog.ownerActivity = context as ApplianceAcActivity
                    renameDialog.show()
                }
            })
            if(deviceModel.addOn == "{}") findViewById<TextView>(R.id.plug).text = "Add Plug"
                else findViewById<TextView>(R.id.plug).text = "Delete Plug"
            findViewById<TextView>(R.id.plug).typeface = typeface
            findViewById<TextView>(R.id.plug).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    moreDialog.dismiss()
                    if(dialogShowing) return
                    if(deviceModel.addOn == "{}"){
                        addPlugDialog = AddPlugDialog(context)
                        addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        addPlugDialog.ownerActivity = context as ApplianceAcActivity
                        addPlugDialog.show()
                    }else{
                        deletePlugDialog = DeletePlugDialog(context)
                        deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        deletePlugDialog.ownerActivity = context as ApplianceAcActivity
                        deletePlugDialog.show()
                    }
                }
            })
            findViewById<TextView>(R.id.delete).typeface = typeface
            findViewById<TextView>(R.id.delete).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    moreDialog.dismiss()
                    if(dialogShowing) return
                    deleteDialog = DeleteDialog(context)
                    deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    deleteDialog.ownerActivity = context as ApplianceAcActivity
                    deleteDialog.show()
                }
            })
        }
    }

    inner class RenameDialog (context: Context) : Dialog(context) {
        init {
            setCanceledOnTouchOutside(true)
            setCancelable(true)

            val typeface2 = ResourcesCompat.getFont(context, R.font.spoqahansans_regular)
            val typeface3 = ResourcesCompat.getFont(context, R.font.spoqahansans_bold)

            setContentView(R.layout.dialog_rename)

            findViewById<TextView>(R.id.nameTitle).typeface = typeface3
            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            findViewById<EditText>(R.id.nameEdit).typeface = typeface2
            findViewById<EditText>(R.id.nameEdit).requestFocus()
            // The cursor is placed after the prefilled name.
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.toString().toCharArray().size)
            // The keyboard opens together with the dialog.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            val pattern = Pattern.compile("[^a-zA-Z0-9 ]")
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(object : TextWatcher {

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    if(findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()){
                        // A name passes only if it is made of ASCII letters, digits and spaces and
                        // neither starts nor ends with a space. For example, "Bedroom AC" passes,
                        // while "AC-1" fails on '-' and " AC" fails on the leading space.
                        if(!pattern.matcher(findViewById<EditText>(R.id.nameEdit).text.toString()).find() && findViewById<EditText>(R.id.nameEdit).text.toString().first() != ' ' && findViewById<EditText>(R.id.nameEdit).text.toString().last() != ' '){
                            // A name that is valid but equal to the current one gets the duplicate
                            // error instead, and save stays disabled.
                            if(findViewById<EditText>(R.id.nameEdit).text.toString().trim() == deviceModel.name){
                                findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                                findViewById<TextView>(R.id.nameErrorText).text = getString(R.string.message_error_overlap_name)
                                findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                                findViewById<FrameLayout>(R.id.save).isEnabled = false
                            }else{
                                findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                                findViewById<TextView>(R.id.nameErrorText).text = ""
                                findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                findViewById<FrameLayout>(R.id.save).isEnabled = true
                            }
                        }else{
                            findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_error_edit)
                            findViewById<TextView>(R.id.nameErrorText).text = getString(R.string.message_error_name)
                            findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                            findViewById<FrameLayout>(R.id.save).isEnabled = false
                        }
                    }else{
                        findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context, R.drawable.background_default_edit_unfocused)
                        findViewById<TextView>(R.id.nameErrorText).text = ""
                        findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                        findViewById<FrameLayout>(R.id.save).isEnabled = false
                    }
                    // The count is in UTF-16 chars, so "Bedroom AC" shows "10/10". The field
                    // itself is not cut off here.
                    findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).text.toString().toCharArray().size}/10"
                }

                override fun afterTextChanged(p0: Editable?) {

                }

            })
            findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).text.toString().toCharArray().size}/10"
            findViewById<TextView>(R.id.nameEditCount).typeface = typeface2
            findViewById<TextView>(R.id.nameErrorText).typeface = typeface2
            findViewById<TextView>(R.id.cancelText).typeface = typeface3
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                renameDialog.dismiss()
            }
            findViewById<TextView>(R.id.saveText).typeface = typeface3
            findViewById<FrameLayout>(R.id.save).setOnClickListener {
                renameDialog.dismiss()
                // The dialog's views can still be read after dismiss. A name that is unchanged
                // after trimming sends no request.
                if(findViewById<EditText>(R.id.nameEdit).text.toString().trim() == deviceModel.name) return@setOnClickListener
                findViewById<EditText>(R.id.nameEdit).isEnabled = false
                showInfinityProgress()
                RecipeApplication.refreshToken {
                    val jsonObject = JSONObject()
                    // The trimmed text is sent, matching the comparison above.
                    jsonObject.put("name", "${findViewById<EditText>(R.id.nameEdit).text.toString().trim()}")
                    val jsonRequest = object : JsonObjectRequest(Request.Method.PUT, "https://api.appliance-cloud.example/prod/appliances/${deviceModel.applianceId}", jsonObject, RenameResponseListener(), RenameErrorListener()) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val params: MutableMap<String, String> = HashMap()
                            // getHeaders runs when Volley sends the request, so it reads the
                            // session token that the refreshToken callback has just left in place.
                            params["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                            params["Content-Type"] = "application/json"
                            return params
                        }
                    }
                    // This gives a 20 s socket timeout and zero retries, so the PUT is never
                    // resent. A slow server shows up as TimeoutError after 20 s.
                    jsonRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
                    Volley.newRequestQueue(this@ApplianceAcActivity).add(jsonRequest)
                }
            }
            findViewById<FrameLayout>(R.id.save).isEnabled = false
        }

        inner class RenameResponseListener : Response.Listener<JSONObject>{
            override fun onResponse(response: JSONObject?) {
                dismissInfinityProgress()
                dialogShowing = false
                // The screen title comes from the server's reply rather than the typed text. A
                // null response leaves the name empty.
                deviceModel.name = response?.getString("name")?:""
                // All three title views are updated so that each power layout shows the new name.
                findViewById<TextView>(R.id.applianceAcPowerTitle).text = deviceModel.name
                findViewById<TextView>(R.id.applianceAcPowerTitleOn).text = deviceModel.name
                findViewById<TextView>(R.id.applianceAcPowerTitle2).text = deviceModel.name
                // The event is posted sticky, so a subscriber that registers later still receives
                // the renamed model.
                EventBus.getDefault().postSticky(MessageEvent("renameAppliance", deviceModel))
                Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_rename_appliance_success).format(deviceModel.name), Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }

        inner class RenameErrorListener : Response.ErrorListener{
            override fun onErrorResponse(error: VolleyError) {
                dismissInfinityProgress()
                // After a timeout the outcome of the PUT is unknown, so the screen reloads its
                // state from the server.
                if(error is TimeoutError){
                    Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_rename_appliance_fail), Toast.LENGTH_SHORT).show()
                    refreshByServer()
                    dismiss()
                }else{
                    // A body containing "not found" means the appliance no longer exists on the
                    // server, so the screen closes instead of refreshing.
                    if(error.networkResponse?.data != null && error.networkResponse?.data!!.isNotEmpty() && String(error.networkResponse.data).contains("not found")){
                        dismissInfinityProgress()
                        Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                        finish()
                    }else{
                        Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_rename_appliance_fail), Toast.LENGTH_SHORT).show()
                        refreshByServer()
                        dismiss()
                    }
                }

            }
        }
    }

    inner class AddPlugDialog (context: Context) : Dialog(context) {
        init {
            setCanceledOnTouchOutside(true)
            setCancelable(true)

            val typeface = ResourcesCompat.getFont(context, R.font.spoqahansans_regular)

            setContentView(R.layout.dialog_add_plug)
            findViewById<TextView>(R.id.dialogText).typeface = typeface
            findViewById<TextView>(R.id.noText).typeface = typeface
            findViewById<TextView>(R.id.yesText).typeface = typeface

            findViewById<FrameLayout>(R.id.confirm).setOnClickListener(YesClickListener())
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                addPlugDialog.dismiss()
            }
        }

        inner class YesClickListener : View.OnClickListener {

            override fun onClick(p0: View?) {
                addPlugDialog.dismiss()
                // deviceModel is passed as an extra, so it must be Serializable or Parcelable.
                val intent = Intent(context, AddConnectPlug::class.java)
                intent.putExtra("fromType", "addPlug")
                intent.putExtra("fromDevice", deviceModel)
                startActivity(intent)
            }

        }
    }

    inner class DeletePlugDialog (context: Context) : Dialog(context) {
        init {
            setCanceledOnTouchOutside(true)
            setCancelable(true)

            val typeface = ResourcesCompat.getFont(context, R.font.spoqahansans_regular)

            setContentView(R.layout.dialog_delete_plug)
            findViewById<TextView>(R.id.dialogText).typeface = typeface
            findViewById<TextView>(R.id.noText).typeface = typeface
            findViewById<TextView>(R.id.yesText).typeface = typeface

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                deletePlugDialog.dismiss()
            }
            findViewById<FrameLayout>(R.id.confirm).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    deletePlugDialog.dismiss()
                    // addOn must be JSON object text, because JSONObject throws on anything else.
                    // The delete request is only sent when that object has an "id"; otherwise the
                    // confirm tap just closes the dialog.
                    if(deviceModel.addOn != "{}"){
                        val jsonObject = JSONObject(deviceModel.addOn)
                        if(jsonObject.has("id")){
                            showInfinityProgress()
                            RecipeApplication.refreshToken {
                                // The plug is deleted by the id stored in addOn, not by
                                // applianceId.
                                val stringRequest = object : StringRequest(Request.Method.DELETE, "https://api.appliance-cloud.example/prod/plugs/${jsonObject.getString("id")}", Response.Listener<String> {
                                    dismissInfinityProgress()
                                    // After a successful delete the screen reloads from the
                                    // server, which updates addOn and the Add/Delete Plug label.
                                    refreshByServer()
                                }, Response.ErrorListener { error ->
                                    if(error is TimeoutError){
                                        Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                                        refreshByServer()
                                    }else{
                                        // As with rename, a "not found" body closes the screen,
                                        // and other errors reload the state.
                                        if(error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data).contains("not found")){
                                            dismissInfinityProgress()
                                            Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                            finish()
                                        }else{
                                            Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                                            refreshByServer()
                                        }
                                    }
                                }) {
                                    override fun getHeaders(): MutableMap<String, String> {
                                        val params: MutableMap<String, String> = HashMap()
                                        params["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                                        return params
                                    }
                                }
                                stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
                                Volley.newRequestQueue(this@ApplianceAcActivity).add(stringRequest)
                            }
                        }
                    }
                }
            })
        }

    }

    inner class DeleteDialog (context: Context) : Dialog(context) {
        init {
            setCanceledOnTouchOutside(true)
            setCancelable(true)

            val typeface = ResourcesCompat.getFont(context, R.font.spoqahansans_regular)

            setContentView(R.layout.dialog_delete)
            findViewById<TextView>(R.id.dialogText).typeface = typeface
            findViewById<TextView>(R.id.noText).typeface = typeface
            findViewById<TextView>(R.id.yesText).typeface = typeface

            findViewById<FrameLayout>(R.id.confirm).setOnClickListener(DeleteClickListener(context))
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                deleteDialog.dismiss()
            }
        }

        inner class DeleteClickListener (private val context: Context) : View.OnClickListener {

            override fun onClick(p0: View?) {
                deleteDialog.dismiss()
                showInfinityProgress()
                RecipeApplication.refreshToken {
                    // On success the appliance is gone, so this screen is finished.
                    val deleteApplianceRequest = object : StringRequest(Request.Method.DELETE, "https://api.appliance-cloud.example/prod/appliances/${deviceModel.applianceId}", Response.Listener<String> {
                        dismissInfinityProgress()
                        finish()
                    }, object :Response.ErrorListener{
                        override fun onErrorResponse(error: VolleyError) {
                            // After a timeout the appliance may or may not be deleted, so the
                            // state is reloaded instead of closing the screen.
                            if(error is TimeoutError){
                                Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                                refreshByServer()
                            }else{
                                if(error.networkResponse?.data != null && error.networkResponse?.data!!.isNotEmpty() && String(error.networkResponse.data).contains("not found")){
                                    dismissInfinityProgress()
                                    Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                                    finish()
                                }else{
                                    Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
                                    refreshByServer()
                                }
                            }
                        }
                    }) {
                        // The DELETE has no body, so only the Authorization header is sent.
                        override fun getHeaders(): MutableMap<String, String> {
                            val params: MutableMap<String, String> = HashMap()
                            params["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                            return params
                        }
                    }
                    deleteApplianceRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
                    Volley.newRequestQueue(this@ApplianceAcActivity).add(deleteApplianceRequest)
                }
            }

        }

    }
}
