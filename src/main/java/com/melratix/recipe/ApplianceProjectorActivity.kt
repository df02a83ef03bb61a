/*
 * Shows one stored appliance, a projector-style device picked by the hdx and ddx intent extras,
 * and lets the user control, rename, attach a plug to or delete it. Each refresh first reads the
 * local "device" row into deviceModel and redraws the views from it. A server refresh then runs
 * behind a modal progress dialog; RefreshResponseListener writes the answer back into the same row
 * and calls refreshByDatabase again. The inner dialogs share the dialogShowing flag, the progress
 * dialog and deviceModel with the activity. Network calls go through
 * RecipeApplication.refreshToken and send the Cognito access token as a bearer header.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.nio.charset.Charset
import android.database.SQLException
import java.util.HashMap
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Lifecycle order matters here: onCreate opens the database and wires the views, onResume loads
 * deviceModel before anything reads it, and onDestroy closes the database. Dialogs and listeners
 * reach the activity's state directly as inner classes.
 */
class ApplianceProjectorActivity : AppCompatActivity() {
    internal lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var sqLiteManager: SQLiteManager

    /**
     * hdx and ddx default to 1 and are replaced by intent extras in onCreate. Both go into the
     * WHERE clause of every row update, so they must match an existing row for updates to take
     * effect.
     */
    internal var hdx = 1
    internal var ddx = 1

    /**
     * Created on first use inside showInfinityProgress and reused after that, so one progress
     * dialog serves every request.
     */
    internal lateinit var progressDialog: ProgressDialog

    private lateinit var moreDialog: MoreDialog
    internal lateinit var renameDialog: RenameDialog
    internal lateinit var addPlugDialog: AddPlugDialog
    internal lateinit var deletePlugDialog: DeletePlugDialog
    internal lateinit var deleteDialog: DeleteDialog

    private lateinit var inputMethodManager: InputMethodManager

    internal lateinit var deviceModel: DeviceModel

    /**
     * Set in each dialog's init and cleared in its dismiss; the "more" button opens nothing while
     * it is true, which keeps a second dialog from stacking on the first.
     */
    internal var dialogShowing = false

    // 디비 가져오기
    internal fun refreshByDatabase() {
        try {
            // The ddx value is formatted into the query string from the string resource, not bound
            // as an argument.
            var cursor =
                sqLiteDatabase.rawQuery(String.format(getString(R.string.query_select_device_by_ddx), ddx), null)
            // use closes the cursor even if a column read throws.
            cursor.use { cursor ->
                cursor.moveToFirst()
                // With no row for ddx, deviceModel is not reassigned. The view updates below then
                // use whatever an earlier refresh stored, and are skipped if none did.
                if (0 < cursor.count) {
                    // 디비에 정보가 있는 경우
                    val ddx = cursor.getInt(cursor.getColumnIndex("ddx"))
                    // hdx comes from the activity field, not from a column, so the model always
                    // carries the hdx this screen was opened with.
                    val hdx = hdx
                    val hid = cursor.getString(cursor.getColumnIndex("hid"))
                    val did = cursor.getString(cursor.getColumnIndex("did"))
                    val address = cursor.getString(cursor.getColumnIndex("address"))
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val contents = cursor.getString(cursor.getColumnIndex("contents"))
                    val connectivity = cursor.getString(cursor.getColumnIndex("connectivity"))
                    val sequence = cursor.getInt(cursor.getColumnIndex("sequence"))
                    val addOn = cursor.getString(cursor.getColumnIndex("addOn"))

                    // The whole model is replaced rather than edited in place, so every field
                    // reflects the row just read.
                    deviceModel = DeviceModel(
                        ddx,
                        hdx,
                        hid,
                        did,
                        address,
                        type,
                        name,
                        contents,
                        connectivity,
                        sequence,
                        addOn
                    )
                }
            }
        } catch (e: SQLException) {
            // Only android.database.SQLException is caught here. Any other exception from the
            // query propagates.
            e.printStackTrace()
        }

        // Returns only when no refresh has ever found a row; onResume then finishes the activity.
        if (!::deviceModel.isInitialized) {
            return
        }


        (findViewById(R.id.titleText) as TextView).text = deviceModel.name
        (findViewById(R.id.nameText) as TextView).text = deviceModel.name

        // controls 파싱해서 "power" 있는지 확인
        var contents = deviceModel.contents
        // contents must be a JSON object with a "controls" array; otherwise JSONObject or
        // getJSONArray throws JSONException, which propagates out of this method.
        var jsonObject = JSONObject(contents)
        var inputObjectArray = jsonObject.getJSONArray("controls")

        var hasPower = false
        var hasAvmute = false

        // Each element is compared as a string; for example, controls ["power","avmute"] sets both
        // flags, while ["on","off"] sets neither.
        for (i in 0 until inputObjectArray.length()) {
            var inputObject = inputObjectArray.get(i)
            if (inputObject == "power") {
                hasPower = true
            }
            if (inputObject == "avmute") {
                hasAvmute = true
            }
        }

        // "power" 있으면 on off 버튼 사라지고 power 버튼 나타남
        // 없으면 on off 버튼 보이고 power 버튼 사라짐
        if (hasPower) {
            (findViewById(R.id.on) as ImageView).visibility = View.GONE
            (findViewById(R.id.off) as ImageView).visibility = View.GONE
            (findViewById(R.id.power) as ImageView).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.on) as ImageView).visibility = View.VISIBLE
            (findViewById(R.id.off) as ImageView).visibility = View.VISIBLE
            (findViewById(R.id.power) as ImageView).visibility = View.GONE
        }

        // Only "online" and "offline" restyle the views; any other connectivity value leaves the
        // colors, alphas and enabled states as an earlier refresh left them. Alpha 85 of 255 gives
        // the dimmed offline buttons.
        if (deviceModel.connectivity == "online") {
            (findViewById(R.id.titleText) as TextView).setTextColor(ContextCompat.getColor(this, R.color.color5))
            (findViewById(R.id.nameText) as TextView).setTextColor(ContextCompat.getColor(this, R.color.color5))
            (findViewById(R.id.typeText) as TextView).setTextColor(ContextCompat.getColor(this, R.color.color6))
            (findViewById(R.id.on) as ImageView).background.alpha = 255
            (findViewById(R.id.off) as ImageView).background.alpha = 255
            (findViewById(R.id.power) as ImageView).background.alpha = 255
            (findViewById(R.id.on) as ImageView).isEnabled = true
            (findViewById(R.id.off) as ImageView).isEnabled = true
            (findViewById(R.id.power) as ImageView).isEnabled = true

            // "avmute" 있으면 mute 버튼 활성화, 없으면 비활성화
            if (hasAvmute) {
                // mute 버튼 오버레이 지움
                (findViewById(R.id.mute) as ImageView).isEnabled = true
                (findViewById(R.id.mute) as ImageView).background =
                    ContextCompat.getDrawable(this, R.drawable.icon_mute_enable)
                (findViewById(R.id.muteFilter) as View).visibility = View.GONE
            } else {
                // mute 버튼 오버레이 추가
                (findViewById(R.id.mute) as ImageView).isEnabled = false
                (findViewById(R.id.mute) as ImageView).background =
                    ContextCompat.getDrawable(this, R.drawable.icon_mute_disable)
                (findViewById(R.id.muteFilter) as View).visibility = View.VISIBLE
            }

        } else if (deviceModel.connectivity == "offline") {
            (findViewById(R.id.titleText) as TextView).setTextColor(ContextCompat.getColor(this, R.color.color7))
            (findViewById(R.id.nameText) as TextView).setTextColor(ContextCompat.getColor(this, R.color.color7))
            (findViewById(R.id.typeText) as TextView).setTextColor(ContextCompat.getColor(this, R.color.color7))
            (findViewById(R.id.on) as ImageView).background.alpha = 85
            (findViewById(R.id.off) as ImageView).background.alpha = 85
            (findViewById(R.id.power) as ImageView).background.alpha = 85
            (findViewById(R.id.on) as ImageView).isEnabled = false
            (findViewById(R.id.off) as ImageView).isEnabled = false
            (findViewById(R.id.power) as ImageView).isEnabled = false

            // mute 버튼 오버레이 추가
            (findViewById(R.id.mute) as ImageView).isEnabled = false
            (findViewById(R.id.mute) as ImageView).background =
                ContextCompat.getDrawable(this, R.drawable.icon_mute_disable)
            (findViewById(R.id.muteFilter) as View).visibility = View.VISIBLE
        }


        // 플러그 유무에 따라 표시
        if (deviceModel.addOn == "{}") {
            (findViewById(R.id.plugCon) as LinearLayout).visibility = View.GONE
        } else {
            (findViewById(R.id.plugCon) as LinearLayout).visibility = View.VISIBLE
            // A non-"{}" addOn must parse as JSON with a "connectivity" key, or getString throws
            // JSONException.
            var plugJson = JSONObject(deviceModel.addOn)
            val plugConnectivity = plugJson.getString("connectivity")

            // 플러그 연결 상태
            if (plugConnectivity == "online") {
                (findViewById(R.id.plugDisconnectText) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.plugConnectText) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.plugWhiteFilter) as View).visibility = View.GONE
                // consumingWatt is read only while the plug is online; a value of 12 shows as
                // "12W", and the offline branch shows "--" instead.
                var watt = plugJson.getInt("consumingWatt")
                (findViewById(R.id.plugWattText) as TextView).text = "${watt}W"
            } else {
                (findViewById(R.id.plugConnectText) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.plugDisconnectText) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.plugWhiteFilter) as View).visibility = View.VISIBLE
                (findViewById(R.id.plugWattText) as TextView).text = "--"
            }
        }
    }

    // 서버 가져오기
    internal fun refreshByServer() {
        // The progress dialog stays up until the refresh answer comes.
        showInfinityProgress()
        // The progress dialog is shown first and the request work is handed to RefreshByServerTask
        // through refreshToken.
        RecipeApplication.refreshToken(RefreshByServerTask(this))
    }

    private fun sendControl(control: String) {
        // The control string is one of "on", "off", "power" or "avmute", set by the button
        // handlers in onCreate.
        showInfinityProgress()
        RecipeApplication.refreshToken(SendControlTask(this, control))
    }

    /**
     * Untitled, wrap-content dialog whose indeterminate spinner is tinted with color4 through an
     * SRC_IN filter.
     */
    internal inner class ProgressDialog(context: Context) : Dialog(context) {

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            (findViewById(R.id.progressBar) as ProgressBar).indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Bottom sheet with three actions. Each action dismisses this sheet and opens the matching
     * dialog, and show() picks the plug label from deviceModel.
     */
    internal inner class MoreDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val activity = this@ApplianceProjectorActivity
        val moreDialog = this

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)
            // 이름 변경
            (findViewById<LinearLayout>(R.id.rename) as LinearLayout).setOnClickListener {
                // Dismissing first clears dialogShowing, and the new dialog's init sets it again.
                // In the other order the flag would end up false while the rename dialog is open.
                moreDialog.dismiss()
                renameDialog = RenameDialog(context)
                renameDialog.show()
            }
            // 플러그 삽입
            (findViewById<LinearLayout>(R.id.addPlug) as LinearLayout).setOnClickListener {
                moreDialog.dismiss()
                // An addOn of exactly "{}" means no plug is attached, so the same menu item either
                // adds or removes a plug.
                if (deviceModel.addOn == "{}") {
                    addPlugDialog = AddPlugDialog(context)
                    addPlugDialog.show()
                } else {
                    deletePlugDialog = DeletePlugDialog(context)
                    deletePlugDialog.show()
                }
            }
            // 가전 삭제
            (findViewById<LinearLayout>(R.id.deleteAppliance) as LinearLayout).setOnClickListener {
                moreDialog.dismiss()
                deleteDialog = DeleteDialog(context)
                deleteDialog.show()
            }
        }

        /**
         * The label is set on every show, after super.show(), so it follows the addOn value
         * current at that moment.
         */
        override fun show() {
            super.show()
            if (deviceModel.addOn == "{}") {
                (findViewById<TextView>(R.id.plugText) as TextView).text = context.getString(R.string.add_plug)
            } else {
                (findViewById<TextView>(R.id.plugText) as TextView).text = context.getString(R.string.delete_plug)
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Name editor that validates the new name on the server, then sends the rename and writes the
     * new name into the local row. The keyboard is opened on show and hidden on dismiss.
     */
    internal inner class RenameDialog(context: Context) : Dialog(context) {
        val activity = this@ApplianceProjectorActivity
        private inner class ShowSoftInputRunnable : Runnable {
            override fun run() {
                inputMethodManager.showSoftInput(
                    findViewById<View>(R.id.nameEdit),
                    0
                )
            }
        }

        /**
         * Runs the two-step rename. A name-rule check comes first, and only a ResponseStatus of
         * 200 from it leads to the update request.
         */
        private inner class RenameClickListener(private val context: Context) : View.OnClickListener {
            override fun onClick(view: View) {
                val name = findViewById<EditText>(R.id.nameEdit)
                // A blank or whitespace-only name shows a toast and sends nothing, so the progress
                // dialog never appears.
                if (name.text.trim().isEmpty()) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.toast_register_appliance_name),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    showInfinityProgress()
                    // The text is captured before any request starts, so later edits or the
                    // clearing in dismiss cannot change what is sent.
                    val name_string = findViewById<EditText>(R.id.nameEdit).text.toString()
                    inputMethodManager.hideSoftInputFromWindow(
                        findViewById<EditText>(R.id.nameEdit).windowToken,
                        0
                    )


                    /**
                     * 이름 규칙 검증을 통과하면 friendlyName 변경을 요청한다
                     */
                    RecipeApplication.refreshToken {
                        // The same JSONObject is the body of both requests; the second request
                        // only adds irDevId to it.
                        val data =
                            JSONObject()
                        data.put("friendlyName", name_string)
                        val nameCheckRequest = object : JsonObjectRequest(
                                Request.Method.POST,
                                "https://api.vendor.example/prod/system/alexa-naming-rule-validation",
                                data,
                                object : Response.Listener<JSONObject> {
                                    public override fun onResponse(response: JSONObject) {
                                        // A missing ResponseStatus key counts as a rejection, the
                                        // same as any status other than 200.
                                        if(response.has("ResponseStatus") && response.getInt("ResponseStatus")==HttpURLConnection.HTTP_OK) {
                                            // The rename dialog closes here, but the progress
                                            // dialog stays up until the refreshByServer call below
                                            // resolves.
                                            this@RenameDialog.renameDialog.dismiss()

                                            // Because data is shared, the second body holds both
                                            // friendlyName and irDevId.
                                            data.put(
                                                "irDevId",
                                                deviceModel.did
                                            )


                                            val renameRequest : JsonObjectRequest = object : JsonObjectRequest(
                                                Request.Method.POST,
                                                "https://api.vendor.example/prod/irdev/update-friendlyname",
                                                data,
                                                object : Response.Listener<JSONObject> {
                                                    public override fun onResponse(response: JSONObject) {
                                                        if(response.has("ResponseStatus") && response.getInt("ResponseStatus")==HttpURLConnection.HTTP_OK) {
                                                            val contentValues = ContentValues()
                                                            contentValues.put("name", name_string)
                                                            // Updates only the name column of the row matching
                                                            // this screen's hdx and ddx; the server refresh
                                                            // below then overwrites it with the server's value.
                                                            sqLiteDatabase!!.update(
                                                                "device",
                                                                contentValues,
                                                                "hdx = " + hdx + " " + "AND ddx = " + ddx,
                                                                null
                                                            )
                                                            // deviceModel.name still holds the old name at this
                                                            // point, so the message formats old name, then new
                                                            // name.
                                                            val msg = java.lang.String.format(
                                                                context.getString(R.string.toast_add_device_appliance_rename_success),
                                                                deviceModel.name,
                                                                name_string
                                                            )
                                                            Toast.makeText(
                                                                context,
                                                                msg,
                                                                Toast.LENGTH_SHORT
                                                            ).show()
                                                        } else {
                                                            Toast.makeText(
                                                                this@ApplianceProjectorActivity,
                                                                getString(R.string.toast_rename_fail),
                                                                Toast.LENGTH_SHORT
                                                            ).show()
                                                        }
                                                        // Success and failure both end in a server refresh,
                                                        // which re-shows the progress dialog and redraws
                                                        // from the server's state.
                                                        refreshByServer()
                                                    }
                                                },
                                                object : Response.ErrorListener {
                                                    public override fun onErrorResponse(error: VolleyError) {
                                                        Toast.makeText(
                                                            this@ApplianceProjectorActivity,
                                                            getString(R.string.toast_rename_fail),
                                                            Toast.LENGTH_SHORT
                                                        ).show()
                                                        refreshByServer()
                                                    }
                                                }
                                            ) {
                                                // Built for each request, so the current access
                                                // token from the Cognito session is sent.
                                                public override fun getHeaders(): MutableMap<String, String> {
                                                    val headers = HashMap<String, String>()
                                                    val cognitoTokens: CognitoAccessToken = RecipeApplication.cognitoUserSession.getAccessToken()
                                                    headers.put("Authorization", "Bearer " + cognitoTokens.jwtToken)
                                                    headers.put("Content-Type", "application/json")
                                                    return headers
                                                }
                                            }
                                            // A 20000 ms timeout with 0 retries: a slow or failed
                                            // call goes straight to the error listener and is not
                                            // resent.
                                            renameRequest.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
                                            // The request goes to the app's one request queue.
                                            RecipeApplication.requestQueue.add(renameRequest)
                                        } else {
                                            // On a rejected name the field is emptied while the
                                            // dialog stays open; Save stays enabled until the next
                                            // edit runs the watcher.
                                            findViewById<EditText>(R.id.nameEdit).setText("")
                                            if(findViewById<EditText>(R.id.nameEdit).hasFocus())
                                                findViewById<EditText>(R.id.nameEdit).clearFocus()
                                            dismissInfinityProgress()
                                            if(response.has("errorMessage")) {
                                                val errorMessage = response.getString("errorMessage")
                                                // An errorMessage containing "Exist" gets the
                                                // duplicate-name toast and returns, so the "not
                                                // allows" check below is skipped.
                                                if(errorMessage.contains("Exist")) {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.message_error_overlap_name),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                    return
                                                }
                                            }
                                            // Any other errorMessage that lacks "not allows" ends
                                            // with no toast at all.
                                            if(response.has("errorMessage")) {
                                                val errorMessage = response.getString("errorMessage")
                                                if(errorMessage.contains("not allows")) {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.message_error_not_available_name),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        }
                                    }
                                },
                                object : Response.ErrorListener {
                                    // Network or HTTP failures of the name check empty the field,
                                    // close the progress dialog and show the rename-failed toast;
                                    // the dialog itself stays open.
                                    override fun onErrorResponse(error: VolleyError) {
                                        val name =
                                            findViewById<EditText>(R.id.nameEdit)
                                        name.setText(null)
                                        dismissInfinityProgress()
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.toast_rename_fail),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                        ) {
                            public override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                val cognitoTokens: CognitoAccessToken = RecipeApplication.cognitoUserSession.getAccessToken()
                                headers.put("Authorization", "Bearer " + cognitoTokens.jwtToken)
                                headers.put("Content-Type", "application/json")
                                return headers
                            }
                        }


                        nameCheckRequest.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
                        RecipeApplication.requestQueue.add(nameCheckRequest)
                    }

                }
            }
        }

        val renameDialog = this
        /**
         * This dialog's own InputMethodManager, fetched in init; show and dismiss use it rather
         * than the activity's.
         */
        lateinit var inputMethodManager : InputMethodManager

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // 이름 변경
            (findViewById(R.id.nameEdit) as EditText).setText(deviceModel.name)
            (findViewById(R.id.nameEdit) as EditText).setSelection((findViewById(R.id.nameEdit) as EditText).text.length)
            (findViewById(R.id.nameEditCount) as TextView).text = "${(findViewById(R.id.nameEdit) as EditText).length()}/10"

            // Matches any character other than ASCII letters, digits, whitespace or a Hangul
            // syllable in U+AC00 to U+D7A3.
            val invalidCharPattern = Pattern.compile("[^A-Za-z0-9\uAC00-\uD7A3\\s]")

            (findViewById(R.id.nameEdit) as EditText).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Counts characters and enables Save only for non-blank text with no matched
                // character. For example, "TV 1" shows 4/10 and enables Save, while "TV!" disables
                // it. The counter does not cap the length. Save is disabled after the watcher is
                // attached, so the preset name needs one edit before it can be saved.
                override fun afterTextChanged(s: Editable?) {
                    val text = s?.toString() ?: ""
                    (findViewById(R.id.nameEditCount) as TextView).text = "${text.length}/10"
                    // 비어 있거나 허용되지 않는 문자가 있으면 저장 불가
                    (findViewById(R.id.save) as FrameLayout).isEnabled = text.isNotBlank() && !invalidCharPattern.matcher(text).find()
                }
            })
            (findViewById(R.id.cancel) as FrameLayout).setOnClickListener {
                renameDialog.dismiss()
            }
            (findViewById(R.id.save) as FrameLayout).isEnabled = false
            (findViewById(R.id.save) as FrameLayout).setOnClickListener(RenameClickListener(context))
        }

        /**
         * The keyboard request is posted so it runs after the focused EditText is attached to the
         * shown window.
         */
        override fun show() {
            super.show()
            (findViewById(R.id.nameEdit) as EditText).requestFocus()
            (findViewById(R.id.nameEdit) as EditText).post {
                inputMethodManager.showSoftInput(findViewById(R.id.nameEdit), 0)
            }
        }

        /**
         * The keyboard is hidden and the field emptied before super.dismiss(), while the EditText
         * still has a window token.
         */
        override fun dismiss() {
            inputMethodManager.hideSoftInputFromWindow((findViewById(R.id.nameEdit) as EditText).windowToken, 0)
            (findViewById(R.id.nameEdit) as EditText).setText("")
            if ((findViewById(R.id.nameEdit) as EditText).hasFocus()) {
                (findViewById(R.id.nameEdit) as EditText).clearFocus()
            }
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Full-screen plug-adding dialog. Showing it starts a scan, the refresh row starts another,
     * and dismissing it cancels any pending add.
     */
    internal inner class AddPlugDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        val activity = this@ApplianceProjectorActivity
        val owner get() = activity
        val addPlugDialog = this

        /**
         * Once cancelPlug sets this, startScanPlug does nothing more for this dialog instance.
         */
        var cancelingPlug = false
        var addFinish = false

        var scanPlugTimer: CountDownTimer? = null

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)

            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // refreshCon 레이아웃 애니메이션 추가
            val refreshLayoutTransition = LayoutTransition()
            // Animates size changes of refreshCon over 100 ms.
            refreshLayoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            refreshLayoutTransition.setDuration(100)
            (findViewById(R.id.refreshCon) as LinearLayout).layoutTransition = refreshLayoutTransition

            (findViewById(R.id.cancel) as FrameLayout).setOnClickListener {
                addPlugDialog.dismiss()
            }
            (findViewById(R.id.refresh) as LinearLayout).setOnClickListener {
                startScanPlug()
            }
        }

        /**
         * Shows the progress dialog and hands a ScanPlugTask for this dialog to refreshToken
         * through its invoke reference.
         */
        internal fun startScanPlug() {
            if (cancelingPlug) {
                return
            }
            showInfinityProgress()
            RecipeApplication.refreshToken(ScanPlugTask(this)::invoke)
        }

        /**
         * The flag is set before the cancel action is queued, so a refresh tap during cancellation
         * starts no new scan.
         */
        internal fun cancelPlug() {
            cancelingPlug = true
            RecipeApplication.refreshToken(ApplianceProjectorActivityCancelPlugAction(this))
        }

        override fun show() {
            super.show()

            // Scanning starts only after the dialog is visible, so showing it is enough to begin.
            startScanPlug()
        }

        /**
         * The timer is cancelled and the progress and refresh views are hidden before the window
         * goes away; addFinish decides whether the server side is told to cancel.
         */
        override fun dismiss() {
            // 플러그 스캔 타이머 끄기
            scanPlugTimer?.cancel()

            (findViewById(R.id.plugProgress) as ProgressBar).visibility = View.GONE
            (findViewById(R.id.refresh) as LinearLayout).visibility = View.GONE

            if (!addFinish) {
                // 추가가 끝나지 않았으면 스캔 취소
                cancelPlug()
            }

            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation for removing the plug, built on the shared two-button layout; the yes
     * action is ApplianceProjectorActivityDeletePlugDialogClickListener.
     */
    internal inner class DeletePlugDialog(context: Context) : Dialog(context) {
        val activity = this@ApplianceProjectorActivity
        val deletePlugDialog = this

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // 플러그 삭제
            (findViewById(R.id.title) as TextView).text = context.getString(R.string.dialog_title_delete_plug)
            (findViewById(R.id.cancelText) as TextView).text = context.getString(R.string.dialog_button_no)
            (findViewById(R.id.okText) as TextView).text = context.getString(R.string.dialog_button_yes)
            (findViewById(R.id.cancel) as FrameLayout).setOnClickListener {
                deletePlugDialog.dismiss()
            }
            (findViewById(R.id.ok) as FrameLayout).setOnClickListener(ApplianceProjectorActivityDeletePlugDialogClickListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation for deleting the appliance, titled with the quoted device name; the yes
     * action is ApplianceProjectorActivityDeleteDialogConfirmListener.
     */
    internal inner class DeleteDialog(context: Context) : Dialog(context) {
        val activity = this@ApplianceProjectorActivity
        val deleteDialog = this

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // 가전 삭제
            (findViewById(R.id.title) as TextView).text = String.format(
                context.getString(R.string.dialog_title_delete_list), "'" + deviceModel.name + "' " + context.getString(
                    R.string.appliances_lower_case
                )
            )
            (findViewById(R.id.cancelText) as TextView).text = context.getString(R.string.dialog_button_no)
            (findViewById(R.id.okText) as TextView).text = context.getString(R.string.dialog_button_yes)
            (findViewById(R.id.cancel) as FrameLayout).setOnClickListener {
                deleteDialog.dismiss()
            }
            (findViewById(R.id.ok) as FrameLayout).setOnClickListener(ApplianceProjectorActivityDeleteDialogConfirmListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Runs on every return to the screen, so the view always shows the local row first, then the
     * server's state.
     */
    override fun onResume() {
        super.onResume()
        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (::deviceModel.isInitialized) refreshByServer() else finish()
    }

    /**
     * Reads hdx and ddx, opens the database and wires every listener; the views are filled later,
     * in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation is set before super.onCreate, and finish() sets the reverse
        // animation.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        val intent = intent
        val extras = intent.extras
        // With no extras both ids stay 1; with extras, a missing key also falls back to 1.
        if (extras != null) {
            hdx = extras.getInt("hdx", 1)
            ddx = extras.getInt("ddx", 1)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appliance_projector)

        sqLiteManager = SQLiteManager(this)
        // A writable handle, because the rename and refresh code update the "device" table through
        // it.
        sqLiteDatabase = sqLiteManager.writableDatabase

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.color10))

        (findViewById(R.id.back) as FrameLayout).setOnClickListener {
            finish()
        }

        (findViewById(R.id.more) as FrameLayout).setOnClickListener {
            // 디비에 가전이 있는 경우
            if (::deviceModel.isInitialized && !dialogShowing) {
                // A new MoreDialog is built on each tap, so its init and show read the current
                // deviceModel.
                moreDialog = MoreDialog(this)
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.setOwnerActivity(this)
                moreDialog.show()
            }
        }

        // A pull only triggers a server refresh; the scroll listeners below keep pulling possible
        // only at the top of the scroll.
        val swipeRefreshLayout = findViewById(R.id.swipeRefresh) as SwipeRefreshLayout

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The spinner starts at 0 and ends 30 dp down, converted to pixels for this display.
        swipeRefreshLayout.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        swipeRefreshLayout.setOnRefreshListener{
            // The swipe spinner stops at once; the modal progress dialog from refreshByServer
            // shows the wait instead.
            swipeRefreshLayout.isRefreshing = false
            refreshByServer()
        }

        // 안드로이드 6.0 이상
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (findViewById(R.id.scrollView) as TopFadeEdgeScrollView).setOnScrollChangeListener(
                NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                    if (0 <= scrollY && scrollY <= 100) {
                        (findViewById(R.id.titleText) as TextView).alpha = scrollY * 0.01f
                    } else if (scrollY == 0) {
                        (findViewById(R.id.titleText) as TextView).alpha = 0f
                    } else if (scrollY > 100) {
                        (findViewById(R.id.titleText) as TextView).alpha = 1f
                    }
                    // 스크롤이 맨 위일 때만 SwipeRefreshLayout 활성화
                    if (scrollY == 0) {
                        // At the very top, pulling is re-enabled and any leftover spinner is
                        // cleared.
                        swipeRefreshLayout.isRefreshing = false
                        swipeRefreshLayout.isEnabled = true
                    } else if (swipeRefreshLayout.isEnabled) {
                        // Pulling stays disabled anywhere below the top; the isEnabled check keeps
                        // the setter from running on every scroll event.
                        swipeRefreshLayout.isEnabled = false
                    }
                }
            )
        } else {
            (findViewById(R.id.scrollView) as TopFadeEdgeScrollView).viewTreeObserver.addOnScrollChangedListener(
                object :
                    ViewTreeObserver.OnScrollChangedListener {
                    override fun onScrollChanged() {
                        // On versions before Android 6.0 the offset is read from the view itself,
                        // because this listener gets no values. The title fades in as before:
                        // scrollY 50 gives alpha 0.5, and anything past 100 gives 1.
                        val scrollY = (findViewById(R.id.scrollView) as TopFadeEdgeScrollView).scrollY // For ScrollView
                        if (0 <= scrollY && scrollY <= 100) {
                            (findViewById(R.id.titleText) as TextView).alpha = scrollY * 0.01f
                        } else if (scrollY == 0) {
                            (findViewById(R.id.titleText) as TextView).alpha = 0f
                        } else if (scrollY > 100) {
                            (findViewById(R.id.titleText) as TextView).alpha = 1f
                        }
                        // 스크롤이 맨 위일 때만 SwipeRefreshLayout 활성화
                        if (scrollY == 0) {
                            swipeRefreshLayout.isRefreshing = false
                            swipeRefreshLayout.isEnabled = true
                        } else if (swipeRefreshLayout.isEnabled) {
                            swipeRefreshLayout.isEnabled = false
                        }
                    }
                })
        }

        (findViewById(R.id.on) as ImageView).setOnClickListener {
            // Each button sends its own control string; "power" and "avmute" match the controls
            // entries that refreshByDatabase checks.
            sendControl("on")
        }

        (findViewById(R.id.off) as ImageView).setOnClickListener {
            sendControl("off")
        }

        (findViewById(R.id.power) as ImageView).setOnClickListener {
            sendControl("power")
        }

        (findViewById(R.id.mute) as ImageView).setOnClickListener {
            sendControl("avmute")
        }

        // 레이아웃 애니메이션 처리 추가
        val layoutTransition = LayoutTransition()
        // One LayoutTransition instance animates size changes in both the control bar and the
        // content container.
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        (findViewById(R.id.controlBar) as LinearLayout).layoutTransition = layoutTransition
        (findViewById(R.id.contentCon) as LinearLayout).layoutTransition = layoutTransition
    }

    /**
     * Every exit path gets the reverse slide, including the finish calls from onResume and the
     * refresh listener.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * The database is closed only if onCreate got as far as opening it and it is still open; the
     * manager is closed after that.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen()) {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()
    }

    /**
     * Runs on the UI thread, so network callbacks can call it. It does nothing while the activity
     * is finishing or the dialog is already visible, so repeated calls show one dialog.
     * setCancelable(false) keeps back presses from closing it.
     */
    internal fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this)
            }
            if (!isFinishing) {
                if (!progressDialog.isShowing) {
                    progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog.setOwnerActivity(this)
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                }
            }
        }
    }
    /**
     * Also posted to the UI thread. It skips a dialog that was never created or is not showing,
     * and does nothing while the activity is finishing.
     */
    internal fun dismissInfinityProgress() {
        runOnUiThread{
            if (!isFinishing) {
                if ((::progressDialog.isInitialized) && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * Handles a string response holding the appliance state: it stores that state in the local
     * row, then redraws through refreshByDatabase.
     */
    private inner class RefreshResponseListener : Response.Listener<String?> {
        override fun onResponse(response: String?) {
            // If the database is gone or closed, nothing is stored; the user gets a toast and the
            // screen closes.
            if (this@ApplianceProjectorActivity::sqLiteDatabase.isInitialized && sqLiteDatabase.isOpen) {
                val contentValues = ContentValues()

                /**
                 * name 이 없으면 unknown_name 을, plug 가 없으면 빈 객체("{}")를 저장한다.
                 * contents 의 aid 와 controls 는 응답 값으로 덮어쓴다.
                 */
                val data = JSONObject(response)
                // The body must be an object with a "data" object holding an integer address,
                // irId, controls and connectivity; any of these missing makes the JSON calls
                // throw.
                val json = data.getJSONObject("data")
                contentValues.put("address", json.getInt("address"))
                if (json.has("name")) {
                    contentValues.put("name", json.getString("name"))
                } else {
                    contentValues.put("name", getString(R.string.unknown_name))
                }
                // Keys in the stored contents survive; only aid and controls are replaced. For
                // example, {"aid":"a1","controls":["on"],"x":1} with irId "a2" and controls
                // ["power"] becomes {"aid":"a2","controls":["power"],"x":1}.
                val previousJson = JSONObject(deviceModel.contents)
                previousJson.put("aid", json.getString("irId"))
                previousJson.put("controls", json.getJSONArray("controls"))
                contentValues.put("contents", previousJson.toString())
                contentValues.put("connectivity", json.getString("connectivity"))
                if (json.has("plug")) {
                    // The plug value is stored as its JSON text, which refreshByDatabase parses
                    // again; with no plug key, "{}" marks that no plug is attached.
                    contentValues.put("addOn", json.getString("plug"))
                } else {
                    contentValues.put("addOn", "{}")
                }
                sqLiteDatabase!!.update(
                    "device",
                    contentValues,
                    "hdx = $hdx AND ddx = $ddx",
                    null
                )

                // The redraw comes before the progress dialog closes, so the views already show
                // the new state when the dialog goes away.
                refreshByDatabase()
                dismissInfinityProgress()
            } else {
                dismissInfinityProgress()
                Toast.makeText(
                    this@ApplianceProjectorActivity,
                    getString(R.string.toast_refresh_appliance_fail),
                    Toast.LENGTH_SHORT
                ).show()
                // The refresh-failed toast is made first, then the screen closes.
                finish()
            }
        }
    }

    /**
     * StringRequest that sends the Cognito bearer token and decodes the body as UTF-8.
     */
    private inner class RefreshStringRequest(
        method: Int,
        url: String?,
        listener: Response.Listener<String?>?,
        errorListener: Response.ErrorListener?
    ) : StringRequest(
        method, url, listener, errorListener
    ) {
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            /**
             * Authorization 필드에 토큰 내용 straight over
             */
            val cognitoAccessToken =
                RecipeApplication.cognitoUserSession.getAccessToken()
            headers["Authorization"] = "Bearer " + cognitoAccessToken.jwtToken
            headers["Content-Type"] = "application/json"
            return headers
        }

        /**
         * The body bytes are decoded as UTF-8 whatever charset the response headers name, and the
         * cache headers Volley parses are attached to the result.
         */
        override fun parseNetworkResponse(response: NetworkResponse): Response<String?> {
            return try {
                val utf8String =
                    String(response.data, Charset.forName("UTF-8"))
                Response.success(
                    utf8String,
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (e: UnsupportedEncodingException) {
                super.parseNetworkResponse(response)
            }
        }
    }
}
