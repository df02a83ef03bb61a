/*
 * Shows and controls one air-conditioner-type device, chosen by the ddx extra, and redraws its
 * controls from stored state. refreshByDatabase reads the device row into deviceModel and sets the
 * visibility, enabled state and labels of every control. refreshByServer asks the server to sync
 * and redraws again when the sync succeeds. Each control button goes through sendControl, which
 * posts one control key and, on success, calls refreshByServer, so the screen is redrawn from
 * stored state rather than from the button pressed. The inner dialogs for options, rename,
 * smart-plug add and removal, and deletion share the dialogShowing flag and one infinite progress
 * dialog.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.Service
import android.content.Context
import android.content.Intent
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
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel

import android.database.SQLException
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_appliance_ac.*
import kotlinx.android.synthetic.main.dialog_add_plug.*
import kotlinx.android.synthetic.main.dialog_appliance_more.*
import kotlinx.android.synthetic.main.dialog_rename.*
import kotlinx.android.synthetic.main.dialog_two_button.*
import kotlinx.android.synthetic.main.dialog_two_button.cancel

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class ApplianceAcActivity : AppCompatActivity() {

    /**
     * Owns the database helper; onDestroy closes the database first and then this helper.
     */
    private lateinit var sqLiteManager: SQLiteManager
    /**
     * Opened in onCreate and queried by refreshByDatabase; onDestroy closes it only if it was
     * initialized and is still open.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase
    /**
     * The activity's keyboard manager, fetched in onCreate; RenameDialog looks up its own manager
     * for showing and hiding the keyboard.
     */
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Read from the "hdx" extra in onCreate, 1 when missing, and copied into each DeviceModel that
     * refreshByDatabase builds instead of being read from the row.
     */
    var hdx = 1
    /**
     * Identifies the device in the database query and, as deviceDDX, in the request bodies; read
     * from the "ddx" extra, 1 when missing.
     */
    var ddx = 1
    /**
     * Assigned only by refreshByDatabase, and only when the query returns a row; onResume finishes
     * the screen when the first load leaves it unset, and the more button checks isInitialized
     * before opening the options.
     */
    lateinit var deviceModel: DeviceModel
    /**
     * Created lazily by showInfinityProgress and then reused, so requests that overlap share one
     * spinner instead of stacking dialogs.
     */
    lateinit var progressDialog: ProgressDialog // 진행중 dialog (무한 progress)
    /**
     * Each dialog sets this to true in its init block and back to false in its dismiss, so it is
     * already true once a dialog is constructed, before show() is called.
     */
    var dialogShowing = false // dialog가 보여지는 상태를 체크함. 다른 dialog가 보여지는 경우 중복 dialog 노출을 막기 위해 체크함.
    private lateinit var moreDialog: MoreDialog // 기기관련 옵션 dialog
    lateinit var renameDialog: RenameDialog // 이름변경 dialog
    lateinit var deleteDialog: DeleteDialog // 기기삭제 dialog
    lateinit var addPlugDialog: AddPlugDialog // 스마트 플러그 등록 dialog
    lateinit var deletePlugDialog: DeletePlugDialog // 스마트 플러그 해제 dialog

    /**
     * Dispatches by view id; a null view or an id that is not listed falls into the empty else
     * branch and does nothing. All three power ids lead to the same power toggle, and every mode
     * id ends in the same acMode control.
     */
    fun applianceAcClick(view: View?) {
        when(view?.id) {
            R.id.buttonBack -> {onBackPressed()}
            R.id.buttonMore -> {
                dialogShowing = true
                moreDialog = MoreDialog(this)
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.ownerActivity = this
                moreDialog.show()
            }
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
            R.id.applianceAcModeTextBottomLeft -> {applianceAcModeButtonClicked("left")}
            R.id.applianceAcModeTextBottomRight -> {applianceAcModeButtonClicked("right")}
            else -> {}
        }
    }

    // The power buttons of the older layouts toggle the power.
    private fun applianceAcPowerButtonClicked() {
        sendControl("power")
    }

    // The mode buttons of the older layouts; the device's one mode control steps to its next mode.
    private fun applianceAcModeButtonClicked(position: String) {
        sendControl("acMode")
    }

    override fun onResume() {
        super.onResume()

        // The database is drawn first so the stored state is on screen while the sync runs; this
        // call is also what sets deviceModel, which the check below depends on.
        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (::deviceModel.isInitialized) refreshByServer() else finish()
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        // 다음 화면 전환 애니메이션 효과(열기)
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        // The extras are read before super.onCreate; without a bundle, both ids keep their initial
        // value of 1.
        val bundle = intent.extras
        if (bundle != null) {
            hdx =
                bundle.getInt("hdx", 1) // 선택된 기기 hdx (없을경우 1)
            ddx =
                bundle.getInt("ddx", 1) // 선택된 기기 ddx(없을경우 1)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appliance_ac)

        // The database must be open before onResume runs, because refreshByDatabase queries it
        // there.
        sqLiteManager = SQLiteManager(this)
        // writableDatabase opens the database through the helper; this is the handle that
        // onDestroy closes.
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager =
            this.getSystemService(Service.INPUT_METHOD_SERVICE) as InputMethodManager

        val window = window
        // The status bar is tinted directly through Window.statusBarColor, which exists from API
        // 21.
        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        // The back view calls finish() directly, so it goes through the finish override below and
        // gets the closing animation.
        back.setOnClickListener {
            finish()
        }

        more.setOnClickListener {
            // 기기가 있을 때만, 다른 Dialog가 보여지지 않을때만
            if (::deviceModel.isInitialized && !dialogShowing) {
                moreDialog =
                    MoreDialog(this)// 기기와 관련된 옵션 dialog
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.ownerActivity = this
                moreDialog.show()
            }
        }

        // swipe to refresh - 스크롤이 최상단일 경우 refresh
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)

        // Converts 30dp to pixels for the spinner's resting offset; on a screen with density 3.0
        // that is 90 px, and toInt() truncates any fraction.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 30f,
            this.resources.displayMetrics
        ).toInt()
        // With scale set to true the spinner grows as it is pulled; it starts at 0 and settles at
        // the 30dp offset computed above.
        swipeRefresh.setProgressViewOffset(true, 0, px)

        swipeRefresh.setOnRefreshListener {
            // The pull indicator is cleared at once because refreshByServer shows its own blocking
            // progress dialog instead.
            swipeRefresh.isRefreshing = false

            refreshByServer()
        }

        // A View's OnScrollChangeListener needs API 23; older versions read scrollY through the
        // view tree observer, and both branches run the same logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY < 0 || 100 < scrollY) {
                    if (scrollY == 0) {
                        titleText.alpha = 0f
                    } else if (scrollY > 100) {
                        titleText.alpha = 1f
                    }
                } else {
                    titleText.alpha = scrollY.toFloat() * 0.01f
                }

                // Pull-to-refresh is enabled only when the content is at the very top, so a pull
                // in mid-scroll scrolls the page instead of starting a refresh.
                if (scrollY == 0) {
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = true
                } else if (swipeRefresh.isEnabled) {
                    swipeRefresh.isEnabled = false
                }
            })
        } else {
            // This listener receives no coordinates, so scrollY is read from the scroll view
            // itself.
            scrollView.viewTreeObserver.addOnScrollChangedListener {
                val scrollY = scrollView.scrollY

                if (scrollY < 0 || 100 < scrollY) {
                    if (scrollY == 0) {
                        titleText.alpha = 0f
                    } else if (scrollY > 100) {
                        titleText.alpha = 1f
                    }
                } else {
                    titleText.alpha = scrollY.toFloat() * 0.01f
                }

                if (scrollY == 0) {
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = true
                } else if (swipeRefresh.isEnabled) {
                    swipeRefresh.isEnabled = false
                }
            }
        }

        // Each control view maps to one control key that sendControl posts; on and off are shown
        // only when the device's controls list has no "power" key.
        on.setOnClickListener {
            sendControl("on")
        }

        off.setOnClickListener {
            sendControl("off")
        }

        power.setOnClickListener {
            sendControl("power")
        }

        up.setOnClickListener {
            sendControl("up")
        }

        down.setOnClickListener {
            sendControl("down")
        }

        // The acMode, udWind and windVolume views each sit under a filter view, which
        // refreshByDatabase shows when the control is unsupported, has no current value or the
        // device is offline.
        mode.setOnClickListener {
            sendControl("acMode")
        }

        // 비활성화 필터 위의 클릭이 아래 컨트롤로 전달되지 않도록 함
        modeFilter.setOnClickListener { }

        rotation.setOnClickListener {
            sendControl("udWind")
        }

        rotationFilter.setOnClickListener { }

        wind.setOnClickListener {
            sendControl("windVolume")
        }

        windFilter.setOnClickListener { }

        // One CHANGING transition is shared by both containers; it animates their size changes
        // when refreshByDatabase switches the visibility of children such as the filters and the
        // plug area.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        controlBar.layoutTransition = layoutTransition
        contentCon.layoutTransition = layoutTransition
    }

    /**
     * Every close path, including the back view, a successful deletion and an unknown device, goes
     * through this override, so each one gets the closing animation after finish() has been
     * requested.
     */
    override fun finish() {
        super.finish()

        // 이전 화면 전환 애니메이션 효과(닫기)
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * The progress dialog is dismissed here because dismissInfinityProgress skips its work once
     * isFinishing is true; a dialog still showing when the activity is destroyed would leak its
     * window.
     */
    override fun onDestroy() {
        if (::progressDialog.isInitialized && progressDialog.isShowing) {
            progressDialog.dismiss()
        }

        super.onDestroy()

        // The database is closed before its helper; the isInitialized guard covers a destroy that
        // comes before onCreate assigned it.
        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }

        sqLiteManager.close()
    }

    // 무한 progress dialog
    inner class ProgressDialog(context: Context) : Dialog(context) {
        /**
         * No title and a wrap-content size leave a bare spinner; showInfinityProgress sets the
         * transparent background, the owner and the non-cancelable flag before showing it.
         */
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // Loading Indicator Color
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            // SRC_IN replaces the spinner's own colour with color4 while keeping its shape.
            progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Bottom sheet of device options. Each option builds the next dialog first and then dismisses
     * this sheet, so the next dialog's init runs before this sheet's dismiss.
     */
    inner class MoreDialog(context: Context) : BottomSheetDialog(
        context,
        R.style.WhiteNavigationBarBottomSheetDialog
    ) {
        private val moreDialog = this

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)

            rename.setOnClickListener {
                renameDialog = RenameDialog(context)

                // The activity's moreDialog field holds this sheet; its dismiss also resets
                // dialogShowing.
                this@ApplianceAcActivity.moreDialog.dismiss()
                renameDialog.show()
            }

            addPlug.setOnClickListener {
                // A stored addOn of exactly "{}" means that no plug is registered, so the option
                // adds one; any other value opens the removal confirmation instead.
                if (deviceModel.addOn == "{}") {
                    addPlugDialog = AddPlugDialog(context)

                    this@ApplianceAcActivity.moreDialog.dismiss()
                    addPlugDialog.show()
                } else {
                    deletePlugDialog = DeletePlugDialog(context)

                    this@ApplianceAcActivity.moreDialog.dismiss()
                    deletePlugDialog.show()
                }
            }

            // Deletion is offered for every device; the confirmation title is built from
            // deviceModel.name.
            deleteAppliance.setOnClickListener {
                deleteDialog = DeleteDialog(context)

                this@ApplianceAcActivity.moreDialog.dismiss()
                deleteDialog.show()
            }
        }

        /**
         * The label is set after super.show() from the current deviceModel.addOn, using the same
         * "{}" rule as the click handler above.
         */
        override fun show() {
            super.show()

            if (deviceModel.addOn == "{}") {
                plugText.text = context.getString(R.string.add_plug)
            } else {
                plugText.text = context.getString(R.string.delete_plug)
            }
        }

        /**
         * Clears the shared flag after the sheet is gone.
         */
        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Edits the device name, filters characters as they are typed and posts the new name; a
     * successful reply triggers a full server sync instead of updating the screen here.
     */
    inner class RenameDialog(context: Context) : Dialog(context) {
        val renameDialog = this
        val activity = this@ApplianceAcActivity
        /**
         * This dialog's own keyboard manager, used by show() and dismiss().
         */
        val inputMethodManager: InputMethodManager

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // keyboard manager
            inputMethodManager = context.getSystemService(Service.INPUT_METHOD_SERVICE) as InputMethodManager

            // The current name is put in place before the TextWatcher is attached, so the watcher
            // does not run for it: save stays disabled (set below) until the user edits the field,
            // even though it is not empty.
            nameEdit.setText(deviceModel.name)
            nameEdit.setSelection(nameEdit.text.length)
            // The counter reads length/10, so a 6-character name shows 6/10; this text only
            // displays the count.
            nameEditCount.text = "${nameEdit.length()}/10"

            // 이름에서 허용하지 않는 단어를 걸러냄
            val pattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")

            // The pattern matches any one character that is not an ASCII letter, a digit, a Hangul
            // syllable in the 가–힣 range or whitespace. afterTextChanged removes every match, so
            // "Room#2!" becomes "Room2", and shows one toast. The setText call fires this watcher
            // again, but the cleaned text has no match, so that second pass only updates the
            // counter and the save button.
            nameEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s.toString() != "") {
                        if (pattern.matcher(s.toString()).find()) { // 허용된 단어만 있어야 함(알파벳, 숫자, 한글, 스페이스)
                            nameEdit.setText(s.toString().replace(pattern.toRegex(), ""))
                            nameEdit.setSelection(nameEdit.length())

                            Util.showToast(context, context.getString(R.string.toast_name_invalid_character))
                        }
                    }

                    // The counter is refreshed on every change, including the clearing done by
                    // dismiss(), which brings it back to 0/10 and disables save.
                    nameEditCount.text = "${nameEdit.text.length}/10"

                    // Save is enabled for any non-empty text; a name made only of spaces passes
                    // the filter and counts as non-empty.
                    if (nameEdit.length() < 1) {
                        save.isEnabled = false
                    } else {
                        save.isEnabled = true
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })

            cancel.setOnClickListener {
                renameDialog.dismiss()
            }

            save.isEnabled = false
            // Posts sid, deviceDDX and the edited name. On success the progress dialog is left up:
            // refreshByServer finds it already showing and dismisses it when its own sync ends.
            save.setOnClickListener {
                val data = JSONObject()
                data.put("sid", Auth.getSid())
                data.put("deviceDDX", ddx)
                data.put("name", nameEdit.text.toString())

                this@ApplianceAcActivity.showInfinityProgress()
                RecipeApplication.controlApi.postData(Constant.URL_V1_DEVICE_CONTROL_NAME, data)
                    .enqueue(callback {
                        var jsonObject = JSONObject()

                        try {
                            val responseString = it.body()?.string()

                            when {
                                // Only HTTP OK with resultCode 0 closes the dialog; any other
                                // resultCode keeps the dialog open and resyncs the device.
                                it.code() == Constant.RESPONSE_CODE_OK -> {
                                    jsonObject = JSONObject(responseString!!)

                                    val resultCode = jsonObject.getInt("resultCode")

                                    when (resultCode) {
                                        0 -> {
                                            renameDialog.dismiss()
                                            this@ApplianceAcActivity.refreshByServer() // 이름 변경이 성공한 경우, sync를 호출함.
                                        }
                                        else -> {
                                            // 문제가 발생함. refresh.
                                            this@ApplianceAcActivity.refreshByServer()
                                        }
                                    }
                                }
                                else -> {
                                    // A non-OK reply may carry a JSON body with its own
                                    // resultCode. When the body is missing or is not JSON, the
                                    // empty object has no such key and RESULT_CODE_HTTP is used,
                                    // so the error dialog always receives a code.
                                    try {
                                        jsonObject = JSONObject(responseString!!)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    } catch (e: NullPointerException) {
                                        e.printStackTrace()
                                    }

                                    val resultCode = if (jsonObject.has("resultCode")) {
                                        jsonObject.getInt("resultCode")
                                    } else {
                                        Constant.RESULT_CODE_HTTP
                                    }

                                    this@ApplianceAcActivity.dismissInfinityProgress()
                                    Util.setErrorDialog(
                                        this@ApplianceAcActivity,
                                        it.code(),
                                        resultCode.toString()
                                    )
                                }
                            }
                        } catch (e1: JSONException) {
                            // Parse failures on this path are only printed.
                            e1.printStackTrace()
                        } catch (e2: NullPointerException) {
                            e2.printStackTrace()
                        }
                    })
            }
        }

        /**
         * The keyboard request is posted, so it runs on a later pass of the message queue, after
         * show() has put up the dialog's window and focused the field.
         */
        override fun show() {
            super.show()

            nameEdit.requestFocus()
            nameEdit.post {
                // 키보드 표시
                inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        /**
         * Hides the keyboard while nameEdit still has a window token, before super.dismiss removes
         * the window. Clearing the text resets the field for the next use and, through the
         * watcher, returns the counter to 0/10.
         */
        override fun dismiss() {
            // 키보드 숨김
            inputMethodManager.hideSoftInputFromWindow(nameEdit.windowToken, 0)

            // nameEdit 초기화 (already editted object가 사용되지 않도록 처리)
            nameEdit.setText("")
            if (nameEdit.hasFocus()) {
                nameEdit.clearFocus()
            }

            super.dismiss()
            dialogShowing = false
        }

        /**
         * Volley listener for a rename reply carrying "name"; a null response sets the name to an
         * empty string. It updates the three power-title views and posts a sticky event, which
         * EventBus keeps for subscribers that register later, then shows the formatted success
         * toast and closes the dialog.
         */
        inner class RenameResponseListener : Response.Listener<JSONObject>{
            override fun onResponse(response: JSONObject?) {
                dismissInfinityProgress()
                dialogShowing = false
                deviceModel.name = response?.getString("name")?:""
                findViewById<TextView>(R.id.applianceAcPowerTitle).text = deviceModel.name
                findViewById<TextView>(R.id.applianceAcPowerTitleOn).text = deviceModel.name
                findViewById<TextView>(R.id.applianceAcPowerTitle2).text = deviceModel.name
                EventBus.getDefault().postSticky(MessageEvent("renameAppliance", deviceModel))
                Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_rename_appliance_success).format(deviceModel.name), Toast.LENGTH_SHORT).show()
                dismiss()
            }
        }

        /**
         * A timeout shows the failure toast, resyncs and closes the dialog. A response body
         * containing "not found" closes the whole screen. Any other error behaves like the
         * timeout.
         */
        inner class RenameErrorListener : Response.ErrorListener{
            override fun onErrorResponse(error: VolleyError) {
                dismissInfinityProgress()
                if(error is TimeoutError){
                    Toast.makeText(this@ApplianceAcActivity, getString(R.string.toast_rename_appliance_fail), Toast.LENGTH_SHORT).show()
                    refreshByServer()
                    dismiss()
                }else{
                    // The body must be present and non-empty before it is decoded as a String and
                    // searched for "not found".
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

    /**
     * Full-screen flow for registering a smart plug: show() sends the connect request, a 30-second
     * timer waits for the plug, and a failure, the timeout or a dismiss while addFinish is false
     * each send a cancel request.
     */
    inner class AddPlugDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        var scanPlugTimer: CountDownTimer? = null // 정해진 시간동안 등록(scan)중인 기기를 찾고, 시간이 지난 경우(디바이스를 찾지 못한 경우) timeout.
        var cancelingPlug = false // disconnect 요청에 대한 서버응답을 기다리는 중일 때(disconnect 두 번 보내지 않음)
        var addFinish = false // add가 완료되었을 경우에는 dismiss할 때 cancel하지 않음.
        val addPlugDialog = this
        val activity = this@ApplianceAcActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)

            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

            val layoutTransition = LayoutTransition()
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            // A 100 ms transition animates refreshCon as the refresh button and plugProgress swap
            // places.
            layoutTransition.setDuration(100)
            refreshCon.layoutTransition = layoutTransition

            cancel.setOnClickListener {
                addPlugDialog.dismiss()
            }

            // Retry: swaps the refresh button for the progress view and sends the connect request
            // again.
            refresh.setOnClickListener {
                refresh.visibility = View.GONE
                plugProgress.visibility = View.VISIBLE

                startScanPlug()
            }
        }

        /**
         * The connect request comes first. On resultCode 0 the dialog becomes non-cancelable and
         * the timer starts; a non-zero resultCode or a non-OK reply ends in cancelPlug.
         */
        fun startScanPlug() {
            // 해제 요청 중일 때는 등록 리퀘스트를 날리지 않음.
            if (cancelingPlug) {
                return
            }

            // The request body is built and sent inside refreshToken's block, after the token
            // refresh.
            this@ApplianceAcActivity.showInfinityProgress()
            RecipeApplication.refreshToken {
                val data = JSONObject()
                data.put("sid", Auth.getSid())
                data.put("deviceDDX", ddx)

                RecipeApplication.controlApi.postData(Constant.URL_V1_DEVICE_SYNC_CONNECT, data).enqueue(callback {
                    val responseString = it.body()?.string()

                    when {
                        it.code() == Constant.RESPONSE_CODE_OK -> {
                            val jsonObject = JSONObject(responseString!!)

                            val resultCode = jsonObject.getInt("resultCode")

                            when (resultCode) {
                                0 -> {
                                    // 등록 요청 성공 - 요청 성공하고, timeout(기기를 찾지 못한경우), 기기 등록이 완료되는 등의 경우에만 dismiss하게끔 cancelable = false를 해놓음.
                                    this@ApplianceAcActivity.dismissInfinityProgress()
                                    setCancelable(false)

                                    // 등록 완료될 때까지 context 화면을 blur
                                    plugWhiteFilter.visibility = View.VISIBLE
                                    // The white filter covers the plug area during the scan, and
                                    // refresh is hidden so the scan cannot be restarted;
                                    // refreshByDatabase sets the filter again from the plug's
                                    // connectivity.
                                    refresh.visibility = View.GONE

                                    // The timer runs 30000 ms with 1000 ms ticks. onTick does
                                    // nothing, so only onFinish matters: if the timer is still
                                    // running after 30 s, cancelPlug withdraws the registration.
                                    scanPlugTimer = object : CountDownTimer(30000, 1000) {
                                        override fun onTick(leftMillis: Long) {

                                        }

                                        override fun onFinish() {
                                            cancelPlug()
                                        }
                                    }
                                    scanPlugTimer!!.start()
                                }
                                else -> {
                                    // 문제가 발생함. refresh(등록 취소).
                                    this@ApplianceAcActivity.dismissInfinityProgress()
                                    // cancelPlug is sent before the toast, which shows only the
                                    // bare resultCode number.
                                    cancelPlug()
                                    Util.showToast(this@ApplianceAcActivity, resultCode.toString())
                                }
                            }
                        }
                        else -> {
                            // Same fallback as in RenameDialog's save: RESULT_CODE_HTTP is used
                            // when the body has no resultCode.
                            var jsonObject = JSONObject()

                            try {
                                jsonObject = JSONObject(responseString!!)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            val resultCode = if (jsonObject.has("resultCode")) {
                                jsonObject.getInt("resultCode")
                            } else {
                                Constant.RESULT_CODE_HTTP
                            }

                            this@ApplianceAcActivity.dismissInfinityProgress()
                            Util.setErrorDialog(this@ApplianceAcActivity, it.code(), resultCode.toString())
                            cancelPlug()
                        }
                    }
                })
            }
        }

        /**
         * cancelingPlug is set before the request and cleared when a reply arrives, so
         * startScanPlug will not send a connect while a cancel is still pending.
         */
        fun cancelPlug() {
            cancelingPlug = true
            RecipeApplication.refreshToken {
                val data = JSONObject()
                data.put("sid", Auth.getSid())
                data.put("deviceDDX", ddx)

                RecipeApplication.controlApi.postData(Constant.URL_V1_DEVICE_SYNC_CANCEL, data).enqueue(callback {
                    val responseString = it.body()?.string()

                    // Cleared before the reply is inspected, so the flag resets on success and on
                    // failure alike.
                    cancelingPlug = false
                    when {
                        it.code() == Constant.RESPONSE_CODE_OK -> {
                            val jsonObject = JSONObject(responseString!!)

                            val resultCode = jsonObject.getInt("resultCode")

                            when (resultCode) {
                                0 -> {
                                    // 등록 취소가 성공한 경우
                                    if (scanPlugTimer != null) {
                                        scanPlugTimer!!.cancel()
                                    }

                                    // setCancelable(true) undoes the lock set by startScanPlug
                                    // before the dialog is dismissed.
                                    setCancelable(true)
                                    // The isShowing check keeps a reply that arrives after the
                                    // dialog is already gone from dismissing it again.
                                    if (isShowing) {
                                        addPlugDialog.dismiss()
                                    }
                                }
                                else -> {
                                    // 정해진 에러에 해당하는 경우
                                    if (scanPlugTimer != null) {
                                        scanPlugTimer!!.cancel()
                                    }

                                    setCancelable(true)

                                    // When the cancel is refused, the dialog stays open with the
                                    // refresh button shown, so the user can try the connect again.
                                    plugProgress.visibility = View.GONE
                                    refresh.visibility = View.VISIBLE

                                    Util.showToast(this@ApplianceAcActivity, resultCode.toString())
                                }
                            }
                        }
                        else -> {
                            var jsonObject = JSONObject()

                            try {
                                jsonObject = JSONObject(responseString!!)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }

                            // Same RESULT_CODE_HTTP fallback; the timer is stopped and the retry
                            // button restored just as for a refused cancel.
                            val resultCode = if (jsonObject.has("resultCode")) {
                                jsonObject.getInt("resultCode")
                            } else {
                                Constant.RESULT_CODE_HTTP
                            }

                            if (scanPlugTimer != null) {
                                scanPlugTimer!!.cancel()
                            }

                            setCancelable(true)

                            plugProgress.visibility = View.GONE
                            refresh.visibility = View.VISIBLE

                            Util.setErrorDialog(this@ApplianceAcActivity, it.code(), resultCode.toString())
                        }
                    }
                })
            }
        }

        /**
         * Showing the dialog starts the scan at once; no separate start step exists.
         */
        override fun show() {
            super.show()

            startScanPlug()
        }

        /**
         * The timer is cancelled first, so its onFinish cannot send another cancelPlug after the
         * dialog is gone. A cancel request is then sent unless addFinish is true.
         */
        override fun dismiss() {
            if (scanPlugTimer != null) {
                scanPlugTimer!!.cancel()
            }

            plugProgress.visibility = View.GONE
            refresh.visibility = View.GONE

            if (!addFinish) {
                cancelPlug()
            }

            super.dismiss()
            dialogShowing = false
        }

        /**
         * Click listener that closes this dialog, which sends the cancel request unless addFinish
         * is set, and then opens AddConnectPlug with the device. putExtra needs DeviceModel to be
         * Parcelable or Serializable.
         */
        inner class YesClickListener : View.OnClickListener {

            override fun onClick(v: View?) {
                addPlugDialog.dismiss()
                val intent = Intent(context, AddConnectPlug::class.java)
                intent.putExtra("fromType", "addPlug")
                intent.putExtra("fromDevice", deviceModel)
                startActivity(intent)
            }

        }
    }

    /**
     * Confirmation for removing the registered smart plug; yes posts a disconnect request for it.
     */
    inner class DeletePlugDialog(context: Context) : Dialog(context) {
        val deletePlugDialog = this

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            title.text = context.getString(R.string.dialog_title_delete_plug)
            cancelText.text = context.getString(R.string.dialog_button_no)
            okText.text = context.getString(R.string.dialog_button_yes)

            cancel.setOnClickListener {
                deletePlugDialog.dismiss()
            }

            ok.setOnClickListener {
                val data = JSONObject()
                data.put("sid", Auth.getSid())
                // smartPlugDDX receives deviceModel.addOn exactly as stored, which is the same
                // string that the "{}" checks look at.
                data.put("smartPlugDDX", deviceModel.addOn)

                this@ApplianceAcActivity.showInfinityProgress()
                RecipeApplication.controlApi.postData(Constant.URL_V1_DEVICE_SYNC_DISCONNECT, data)
                    .enqueue(callback {
                        val responseString = it.body()?.string()

                        when {
                            it.code() == Constant.RESPONSE_CODE_OK -> {
                                val jsonObject = JSONObject(responseString!!)

                                val resultCode = jsonObject.getInt("resultCode")

                                when (resultCode) {
                                    // On success the progress stays up; refreshByServer dismisses
                                    // it when the sync ends and then redraws the plug area.
                                    0 -> {
                                        deletePlugDialog.dismiss()
                                        this@ApplianceAcActivity.refreshByServer() // 기기해제에 성공한 경우, sync를 호출함.
                                    }
                                    else -> {
                                        // When the server refuses, the progress is dismissed
                                        // before the dialog, and then the code is shown in a
                                        // toast.
                                        this@ApplianceAcActivity.dismissInfinityProgress()
                                        deletePlugDialog.dismiss()
                                        Util.showToast(this@ApplianceAcActivity, resultCode.toString())
                                    }
                                }
                            }
                            else -> {
                                var jsonObject = JSONObject()

                                try {
                                    jsonObject = JSONObject(responseString!!)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }

                                val resultCode = if (jsonObject.has("resultCode")) {
                                    jsonObject.getInt("resultCode")
                                } else {
                                    Constant.RESULT_CODE_HTTP
                                }

                                this@ApplianceAcActivity.dismissInfinityProgress()
                                deletePlugDialog.dismiss()
                                Util.setErrorDialog(
                                    this@ApplianceAcActivity,
                                    it.code(),
                                    resultCode.toString()
                                )
                            }
                        }
                    })
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Confirmation for deleting the device; yes posts a delete request and, on success, closes the
     * screen.
     */
    inner class DeleteDialog(context: Context) : Dialog(context) {
        val deleteDialog = this
        val activity = this@ApplianceAcActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            // The title fills dialog_title_delete_list with the quoted device name followed by the
            // lowercase appliances string.
            title.text = String.format(context.getString(R.string.dialog_title_delete_list), "'${deviceModel.name}' " + context.getString(R.string.appliances_lower_case))
            cancelText.text = context.getString(R.string.dialog_button_no)
            okText.text = context.getString(R.string.dialog_button_yes)

            cancel.setOnClickListener {
                deleteDialog.dismiss()
            }

            // Posts sid and deviceDDX. On resultCode 0 the activity finishes without dismissing
            // the progress itself; onDestroy does that, because dismissInfinityProgress skips once
            // isFinishing is true.
            ok.setOnClickListener {
                val data = JSONObject()
                data.put("sid", Auth.getSid())
                data.put("deviceDDX", ddx)

                this@ApplianceAcActivity.showInfinityProgress()
                RecipeApplication.controlApi.postData(Constant.URL_V1_DEVICE_DELETE, data).enqueue(
                    callback {
                        val responseString = it.body()?.string()

                        when {
                            it.code() == Constant.RESPONSE_CODE_OK -> {
                                val jsonObject = JSONObject(responseString!!)

                                val resultCode = jsonObject.getInt("resultCode")

                                when (resultCode) {
                                    0 -> {
                                        deleteDialog.dismiss()
                                        this@ApplianceAcActivity.finish()
                                    }
                                    else -> {
                                        this@ApplianceAcActivity.dismissInfinityProgress()
                                        deleteDialog.dismiss()
                                        Util.showToast(this@ApplianceAcActivity, resultCode.toString())
                                    }
                                }
                            }
                            else -> {
                                var jsonObject = JSONObject()

                                try {
                                    jsonObject = JSONObject(responseString!!)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                } catch (e: NullPointerException) {
                                    e.printStackTrace()
                                }

                                val resultCode = if (jsonObject.has("resultCode")) {
                                    jsonObject.getInt("resultCode")
                                } else {
                                    Constant.RESULT_CODE_HTTP
                                }

                                this@ApplianceAcActivity.dismissInfinityProgress()
                                deleteDialog.dismiss()
                                Util.setErrorDialog(
                                    this@ApplianceAcActivity,
                                    it.code(),
                                    resultCode.toString()
                                )
                            }
                        }
                    }
                )
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }

        /**
         * Another delete path over Volley: it closes the confirmation, shows the progress and,
         * after a token refresh, sends an HTTP DELETE for deviceModel.did with a bearer
         * access-token header.
         */
        inner class DeleteClickListener (private val context: Context) : View.OnClickListener {

            override fun onClick(v: View?) {
                deleteDialog.dismiss()
                showInfinityProgress()
                RecipeApplication.refreshToken {
                    val deleteApplianceRequest = object : StringRequest(Request.Method.DELETE, "https://api.appliance-cloud.example/prod/appliances/${deviceModel.did}", Response.Listener<String> {
                        dismissInfinityProgress()
                        finish()
                    }, object :Response.ErrorListener{
                        override fun onErrorResponse(error: VolleyError) {
                            // A timeout shows a toast and resyncs. A response body containing "not
                            // found" means the device is already gone, so the screen closes. Any
                            // other error shows a toast and resyncs.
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
                        // Volley calls getHeaders when it sends the request, so the token is read
                        // at that point, inside the refreshToken block.
                        override fun getHeaders(): MutableMap<String, String> {
                            val params: MutableMap<String, String> = HashMap()
                            params["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                            return params
                        }
                    }
                    // A 20000 ms timeout with 0 retries sends the DELETE only once; a slow server
                    // shows up as a TimeoutError rather than a repeated delete.
                    deleteApplianceRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    RecipeApplication.requestQueue.add(deleteApplianceRequest)
                }
            }

        }
    }

    // 디바이스에 대해 sync 요청
    internal fun refreshByServer() {
        // Sends a sync for ddx. Only resultCode 0 leads to a redraw; every other outcome just
        // clears the progress and reports the code.
        showInfinityProgress()

        RecipeApplication.refreshToken {
            val data = JSONObject()
            data.put("sid", Auth.getSid())
            data.put("deviceDDX", ddx)

            RecipeApplication.controlApi.postData(Constant.URL_V1_DEVICE_SYNC, data).enqueue(callback {
                val responseString = it.body()?.string()

                when {
                    it.code() == Constant.RESPONSE_CODE_OK -> {
                        val jsonObject = JSONObject(responseString!!)

                        val resultCode = jsonObject.getInt("resultCode")

                        when (resultCode) {
                            0 -> {
                                this@ApplianceAcActivity.dismissInfinityProgress()
                                // After a successful sync the device's state is read from the server into
                                // the database, and the screen is redrawn from it.
                                ApplianceAcActivityRefreshByServerAction(this@ApplianceAcActivity).invoke()
                            }
                            else -> {
                                // 문제가 발생함.
                                this@ApplianceAcActivity.dismissInfinityProgress()
                                // The toast text is the bare resultCode number.
                                Util.showToast(this@ApplianceAcActivity, resultCode.toString())
                            }
                        }
                    }
                    else -> {
                        // Same RESULT_CODE_HTTP fallback as the other requests when the error body
                        // has no resultCode.
                        var jsonObject = JSONObject()

                        try {
                            jsonObject = JSONObject(responseString!!)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                        val resultCode = if (jsonObject.has("resultCode")) {
                            jsonObject.getInt("resultCode")
                        } else {
                            Constant.RESULT_CODE_HTTP
                        }

                        this@ApplianceAcActivity.dismissInfinityProgress()
                        Util.setErrorDialog(this@ApplianceAcActivity, it.code(), resultCode.toString())
                    }
                }
            })
        }
    }

    // 기기 제어 요청
    private fun sendControl(control: String) {
        // Shows the progress, then posts one control after the token refresh.
        showInfinityProgress()

        RecipeApplication.refreshToken {
            // 기기제어 - 서버 리퀘스트 이후, 값을 메모리(database)에 갱신하고 클라이언트에 반영함.
            val data = JSONObject()
            data.put("sid", Auth.getSid())
            // Body shape, for example for the up button: sid, controls {"up": JSON_OBJECT_ACT} and
            // deviceDDX, with one control key per request.
            val controls = JSONObject()
            controls.put(control, Constant.JSON_OBJECT_ACT)
            data.put("controls", controls)
            data.put("deviceDDX", ddx)

            RecipeApplication.controlApi.postData(
                Constant.URL_V1_DEVICE_CONTROL,
                data
            ).enqueue(
                callback {
                    val responseString = it.body()?.string()

                    // The progress is dismissed as soon as any reply arrives; on success
                    // refreshByServer shows it again for the sync, so the spinner can briefly
                    // disappear between the two requests.
                    this@ApplianceAcActivity.dismissInfinityProgress()
                    if (it.code() == Constant.RESPONSE_CODE_OK) {
                        try {
                            val jsonObject = JSONObject(responseString!!)

                            val responseResultCode = jsonObject.getInt("resultCode")

                            if (responseResultCode == 0) { // 제어요청을 DB에 반영, UI 새로고침해 제어상태를 적용함.
                                refreshByServer()
                            } else { // 문제가 발생함.
                                Util.showToast(
                                    this@ApplianceAcActivity,
                                    responseResultCode.toString()
                                )
                            }
                        } catch (e: JSONException) {
                            // A missing body fails the !! above and lands in the
                            // NullPointerException branch, which shows the same JSON error toast.
                            e.printStackTrace()
                            Util.showToast(
                                this@ApplianceAcActivity,
                                getString(R.string.toast_response_json_error)
                            )
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            Util.showToast(
                                this@ApplianceAcActivity,
                                getString(R.string.toast_response_json_error)
                            )
                        }
                    } else {
                        // Same RESULT_CODE_HTTP fallback before the error dialog.
                        var jsonObject = JSONObject()

                        try {
                            jsonObject = JSONObject(responseString!!)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                        val resultCode = if (jsonObject.has("resultCode")) {
                            jsonObject.getInt("resultCode")
                        } else {
                            Constant.RESULT_CODE_HTTP
                        }

                        Util.setErrorDialog(
                            this@ApplianceAcActivity,
                            it.code(),
                            resultCode.toString()
                        )
                    }
                }
            )
        }
    }

    // db에 저장된 기기 정보로 화면을 갱신함.
    internal fun refreshByDatabase() {
        // Reads the device row, if there is one, into deviceModel and redraws every control from
        // it. An existing deviceModel is kept when the query finds nothing, and with no model at
        // all the method returns before touching any view.
        try {
            // 현재 기기 정보를 db로부터 가져옴
            val sqlQuery = String.format(getString(R.string.query_select_device_by_ddx), ddx)
            // use closes the cursor even when a read throws; the result of moveToFirst is ignored,
            // and count > 0 decides whether the row is read.
            sqLiteDatabase.rawQuery(sqlQuery, null).use { cursor ->
                cursor.moveToFirst()
                if (cursor.count > 0) {
                    val currentDdx = cursor.getInt(cursor.getColumnIndex("ddx"))
                    val hid = cursor.getString(cursor.getColumnIndex("hid"))
                    val did = cursor.getString(cursor.getColumnIndex("did"))
                    val address = cursor.getString(cursor.getColumnIndex("address"))
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val contents = cursor.getString(cursor.getColumnIndex("contents"))
                    val connectivity = cursor.getString(cursor.getColumnIndex("connectivity"))
                    val sequence = cursor.getInt(cursor.getColumnIndex("sequence"))
                    val addOn = cursor.getString(cursor.getColumnIndex("addOn"))

                    // Only the first row is used, and hdx comes from the intent rather than from
                    // the row.
                    deviceModel =
                        DeviceModel(
                            currentDdx,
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
            // Only SQLException is caught here; the deviceModel check below then decides whether
            // anything is drawn.
            e.printStackTrace()
        }

        if (!::deviceModel.isInitialized) return
        titleText.text = deviceModel.name
        nameText.text = deviceModel.name
        // contents is the device's JSON state: its "controls" array lists the control keys the
        // device supports, and keys such as mode, temperature and windVolume hold the current
        // values.
        val contents = JSONObject(deviceModel.contents)

        val jsonArray = contents.getJSONArray("controls")
        var powerContains = false
        var temperatureContains = false
        var modeContains = false
        var rotationContains = false
        var windContains = false
        // Example: controls ["power","up","acMode"] sets power, temperature and mode to true and
        // rotation and wind to false; "up" or "down" alone is enough for temperature.
        for (i in 0 until jsonArray.length()) {
            if (jsonArray[i] == "power") {
                powerContains = true
            }
            if (jsonArray[i] == "up" || jsonArray[i] == "down") {
                temperatureContains = true
            }
            if (jsonArray[i] == "acMode") {
                modeContains = true
            }
            if (jsonArray[i] == "udWind") {
                rotationContains = true
            }
            if (jsonArray[i] == "windVolume") {
                windContains = true
            }
        }

        // A device with a "power" control gets the single toggle; otherwise the separate on and
        // off buttons are shown.
        if (powerContains) {
            on.visibility = View.GONE
            off.visibility = View.GONE

            power.visibility = View.VISIBLE
        } else {
            on.visibility = View.VISIBLE
            off.visibility = View.VISIBLE

            power.visibility = View.GONE
        }

        // Connectivity decides the whole control area; a value other than "online" or "offline"
        // matches neither branch and leaves those views as they were.
        if (deviceModel.connectivity == "online") {
            titleText.setTextColor(ContextCompat.getColor(this, R.color.color5))
            nameText.setTextColor(ContextCompat.getColor(this, R.color.color5))
            typeText.setTextColor(ContextCompat.getColor(this, R.color.color6))

            // 255 is full opacity; the offline branch uses 85, one third of that.
            on.background.alpha = 255
            off.background.alpha = 255
            power.background.alpha = 255

            on.isEnabled = true
            off.isEnabled = true
            power.isEnabled = true

            if (temperatureContains) {
                // In the mode that the code labels "Blow", the temperature controls are disabled
                // and greyed even when the device supports them.
                if (contents.has("mode") && contents.getString("mode") == "송풍") {
                    temperature.text = "--℃"
                    up.isEnabled = false
                    down.isEnabled = false

                    up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
                    down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)

                    temperatureFilter.visibility = View.VISIBLE
                } else {
                    // A supported temperature with no current value shows --℃ under the filter,
                    // while up and down stay enabled.
                    if (contents.has("temperature")) {
                        temperature.text = contents.getInt("temperature").toString() + "℃"
                        temperatureFilter.visibility = View.GONE
                    } else {
                        temperature.text = "--℃"
                        temperatureFilter.visibility = View.VISIBLE
                    }
                    up.isEnabled = true
                    down.isEnabled = true

                    up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_enable)
                    down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_enable)
                }
            } else {
                temperature.text = "--℃"
                up.isEnabled = false
                down.isEnabled = false

                up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
                down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)

                temperatureFilter.visibility = View.VISIBLE
            }

            // When the locale's country is KR the stored mode string is shown as it is; otherwise
            // the five known modes get the English labels Cool, Dehumidify, Blow, Heat and Auto,
            // and an unknown mode is shown raw.
            if (modeContains) {
                if (contents.has("mode")) {
                    modeFilter.visibility = View.GONE
                    if (contents.getString("mode") == "냉방") {
                        // API 24 and later read the first entry of the locale list; older versions
                        // use the single locale field, and both branches choose the same text.
                        if (Build.VERSION.SDK_INT >= 24) {
                            val locale =
                                this.resources.configuration.locales[0]
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Cool"
                            }
                        } else {
                            val locale = this.resources.configuration.locale
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Cool"
                            }
                        }
                    } else if (contents.getString("mode") == "제습") {
                        if (Build.VERSION.SDK_INT >= 24) {
                            val locale =
                                this.resources.configuration.locales[0]
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Dehumidify"
                            }
                        } else {
                            val locale = this.resources.configuration.locale
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Dehumidify"
                            }
                        }
                    } else if (contents.getString("mode") == "송풍") {
                        if (Build.VERSION.SDK_INT >= 24) {
                            val locale =
                                this.resources.configuration.locales[0]
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Blow"
                            }
                        } else {
                            val locale = this.resources.configuration.locale
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Blow"
                            }
                        }
                    } else if (contents.getString("mode") == "난방") {
                        if (Build.VERSION.SDK_INT >= 24) {
                            val locale =
                                this.resources.configuration.locales[0]
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Heat"
                            }
                        } else {
                            val locale = this.resources.configuration.locale
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Heat"
                            }
                        }
                    } else if (contents.getString("mode") == "자동") {
                        if (Build.VERSION.SDK_INT >= 24) {
                            val locale =
                                this.resources.configuration.locales[0]
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Auto"
                            }
                        } else {
                            val locale = this.resources.configuration.locale
                            if (locale.country == "KR") {
                                modeText.text = contents.getString("mode")
                            } else {
                                modeText.text = "Auto"
                            }
                        }
                    } else {
                        modeText.text = contents.getString("mode")
                    }
                } else {
                    // A supported mode control with no current mode keeps the filter and the
                    // generic operation-mode label.
                    modeFilter.visibility = View.VISIBLE
                    modeText.text = getString(R.string.operation_mode)
                }
            } else {
                modeFilter.visibility = View.VISIBLE
                modeText.text = getString(R.string.operation_mode)
            }

            // Rotation shows no value; only its filter depends on the udWind control.
            if (rotationContains) {
                rotationFilter.visibility = View.GONE
            } else {
                rotationFilter.visibility = View.VISIBLE
            }

            if (windContains) {
                // Wind is filtered in the mode labelled "Dehumidify" even when a volume is
                // present; otherwise "auto" and "natural" get localized labels and any other value
                // is shown raw.
                if (contents.has("windVolume")) {
                    if (contents.has("mode") && contents.getString("mode") == "제습") {
                        windFilter.visibility = View.VISIBLE
                        windText.text = getString(R.string.wind_intensity)
                    } else {
                        windFilter.visibility = View.GONE
                        if (contents.getString("windVolume") == "auto") {
                            if (Build.VERSION.SDK_INT >= 24) {
                                val locale =
                                    this.resources.configuration.locales[0]
                                if (locale.country == "KR") {
                                    windText.text = "자동"
                                } else {
                                    windText.text = "Auto"
                                }
                            } else {
                                val locale = this.resources.configuration.locale
                                if (locale.country == "KR") {
                                    windText.text = "자동"
                                } else {
                                    windText.text = "Auto"
                                }
                            }
                        } else if (contents.getString("windVolume") == "natural") {
                            if (Build.VERSION.SDK_INT >= 24) {
                                val locale =
                                    this.resources.configuration.locales[0]
                                if (locale.country == "KR") {
                                    windText.text = "자연"
                                } else {
                                    windText.text = "Natural"
                                }
                            } else {
                                val locale = this.resources.configuration.locale
                                if (locale.country == "KR") {
                                    windText.text = "자연"
                                } else {
                                    windText.text = "Natural"
                                }
                            }
                        } else {
                            windText.text = contents.getString("windVolume")
                        }
                    }
                } else {
                    windFilter.visibility = View.VISIBLE
                    windText.text = getString(R.string.wind_intensity)
                }
            } else {
                windFilter.visibility = View.VISIBLE
                windText.text = getString(R.string.wind_intensity)
            }
        } else if (deviceModel.connectivity == "offline") {
            // Offline disables every control whatever the controls list says, and resets the mode
            // and wind labels to their generic strings.
            titleText.setTextColor(ContextCompat.getColor(this, R.color.color7))
            nameText.setTextColor(ContextCompat.getColor(this, R.color.color7))
            typeText.setTextColor(ContextCompat.getColor(this, R.color.color7))

            on.background.alpha = 85
            off.background.alpha = 85
            power.background.alpha = 85

            on.isEnabled = false
            off.isEnabled = false
            power.isEnabled = false

            temperature.text = "--℃"
            up.isEnabled = false
            down.isEnabled = false

            up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
            down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)

            temperatureFilter.visibility = View.VISIBLE

            modeFilter.visibility = View.VISIBLE
            rotationFilter.visibility = View.VISIBLE
            windFilter.visibility = View.VISIBLE
            modeText.text = getString(R.string.operation_mode)
            windText.text = getString(R.string.wind_intensity)
        }


        // 스마트 플러그가 등록되지 않은 경우는 view 영역을 숨김.
        if (deviceModel.addOn == "{}") {
            // With no plug registered, the whole plug area is hidden.
            plugCon.visibility = View.GONE
        } else {
            plugCon.visibility = View.VISIBLE

            // Any addOn other than "{}" must be JSON with a "connectivity" key; an online plug
            // also needs an integer consumingWatt, so 12 shows as 12W.
            val addOn = JSONObject(deviceModel.addOn)

            if (addOn.getString("connectivity") == "online") {
                plugDisconnectText.visibility = View.GONE
                plugConnectText.visibility = View.VISIBLE

                plugWhiteFilter.visibility = View.GONE

                plugWattText.text = "${addOn.getInt("consumingWatt")}W"
            } else {
                plugConnectText.visibility = View.GONE
                plugDisconnectText.visibility = View.VISIBLE

                plugWhiteFilter.visibility = View.VISIBLE

                plugWattText.text = "--"
            }
        }
    }

    /**
     * runOnUiThread lets request callbacks call this. The dialog is created once and shown only
     * when the activity is not finishing and the dialog is not already showing, so the rename save
     * followed by refreshByServer keeps a single spinner.
     */
    internal fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this)
            }

            if (!isFinishing && !progressDialog.isShowing) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.ownerActivity = this
                // Non-cancelable, so back cannot hide the spinner; dismissInfinityProgress and
                // onDestroy are what dismiss it.
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    /**
     * Does nothing while the activity is finishing or before the dialog exists; in the finishing
     * case onDestroy dismisses it.
     */
    internal fun dismissInfinityProgress() {
        runOnUiThread {
            if (!isFinishing &&
                ::progressDialog.isInitialized &&
                progressDialog.isShowing
            ) {
                progressDialog.dismiss()
            }
        }
    }
}
