/*
 * Shows and controls one stored appliance, identified by the hdx and ddx intent extras, and offers
 * rename, delete and plug add or remove actions. Each time the screen resumes, refreshByDatabase
 * loads the device row from SQLite and redraws buttons, filters and plug status from its JSON
 * contents and addOn columns, and then refreshByServer asks the server for fresh data. Every
 * server call first shows the shared progress dialog and then goes through
 * RecipeApplication.refreshToken with an action object. The dialogs share the dialogShowing flag:
 * each sets it in its init block and clears it in dismiss, and the More button checks it so only
 * one menu opens at a time.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel

import android.database.SQLException
import java.util.regex.Pattern

import org.json.JSONObject
import android.content.ContentValues
import android.widget.Toast
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap

/**
 * Activity for the air purifier screen. It keeps one writable database handle open from onCreate
 * until onDestroy, and the inner dialogs and listeners use that handle and deviceModel directly.
 */
class ApplianceAirpurifierActivity : AppCompatActivity() {
    /**
     * Opened in onCreate and closed in onDestroy, after the database it hands out has been closed.
     */
    private lateinit var sqLiteManager: SQLiteManager
    lateinit var sqLiteDatabase: SQLiteDatabase

    /**
     * Both keys default to 1 when the intent carries no extras or lacks a key. ddx selects the
     * device row, and hdx and ddx together select the row that a rename updates.
     */
    var hdx = 1
    var ddx = 1

    /**
     * Created on first use and then reused, so repeated show calls never stack a second spinner.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * True from the moment a dialog's init block runs until its dismiss finishes. The More button
     * ignores taps while it is set.
     */
    var dialogShowing = false
    /**
     * Only set by refreshByDatabase when the query finds a row. Code that reads it checks
     * isInitialized first or runs only after the More dialog has opened.
     */
    lateinit var deviceModel: DeviceModel
    private lateinit var moreDialog: MoreDialog
    lateinit var renameDialog: RenameDialog
    lateinit var deleteDialog: DeleteDialog
    lateinit var addPlugDialog: AddPlugDialog
    lateinit var deletePlugDialog: DeletePlugDialog

    private lateinit var inputMethodManager: InputMethodManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation is set before super.onCreate so it applies to this launch. finish
        // sets the matching reverse animation.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        // Intent에서 hdx, ddx 받아오기
        if(intent.extras != null) {
            // getInt returns the given default 1 when the key is missing, so a launch with extras
            // but no ddx still queries ddx 1.
            hdx = intent.extras!!.getInt("hdx", 1)
            ddx = intent.extras!!.getInt("ddx", 1)
        }

        // The extras are read before the layout is built, so hdx and ddx are ready for every
        // listener set below.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appliance_airpurifier)

        sqLiteManager = SQLiteManager(this)
        // A writable handle is needed because the rename flow updates the device table through it.
        sqLiteDatabase = sqLiteManager.writableDatabase

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            // A tap before the device row has loaded, or while another dialog is up, does nothing.
            // MoreDialog's init block sets dialogShowing, which blocks a second menu.
            if(this::deviceModel.isInitialized && !dialogShowing) {
                moreDialog = MoreDialog(this)
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.setOwnerActivity(this)
                moreDialog.show()
            }
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // Places the refresh spinner 30 dp below the top, converted to pixels for the current
        // screen density.
        swipeRefreshLayout.setProgressViewOffset(true, 0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        // The pull indicator is stopped at once because refreshByServer shows its own blocking
        // progress dialog in its place.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false

            refreshByServer()
        }

        // View scroll-change listeners only exist from API 23 (M) on. Older devices get a
        // ViewTreeObserver listener that reads scrollY itself. Both branches apply the same title
        // fade and refresh rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val onScrollChangeListener =
                    NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                        if(0 <= scrollY && scrollY <= 100) {
                            // The title fades in over the first 100 px of scroll. For example,
                            // scrollY 40 gives alpha 0.4 and scrollY 100 gives 1.0.
                            findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                        }
                        else{
                            if(scrollY == 0) {
                                findViewById<TextView>(R.id.titleText).alpha = 0f
                            }
                            else if(scrollY > 100) {
                                // Past 100 px the title stays fully opaque. A negative scrollY
                                // matches no branch, so alpha keeps its last value.
                                findViewById<TextView>(R.id.titleText).alpha = 1f
                            }
                        }

                        // Pull-to-refresh is enabled only at the very top. This keeps the swipe
                        // gesture from stealing downward drags while the content is scrolled.
                        if(scrollY == 0){
                            swipeRefreshLayout.isRefreshing = false
                            swipeRefreshLayout.isEnabled = true
                        }
                        else if(swipeRefreshLayout.isEnabled) {
                            swipeRefreshLayout.isEnabled = false
                        }
                    }
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(onScrollChangeListener)
        }
        else {
            // Same logic as the API 23 branch above. The scroll position is read from the scroll
            // view on each callback because this listener gets no coordinates.
            val onScrollChangedListener =
                    ViewTreeObserver.OnScrollChangedListener {
                        val scrollY = findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY

                        if(0 <= scrollY && scrollY <= 100) {
                            findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                        }
                        else{
                            if(scrollY == 0) {
                                findViewById<TextView>(R.id.titleText).alpha = 0f
                            }
                            else if(scrollY > 100) {
                                findViewById<TextView>(R.id.titleText).alpha = 1f
                            }
                        }

                        if(scrollY == 0){
                            swipeRefreshLayout.isRefreshing = false
                            swipeRefreshLayout.isEnabled = true
                        }
                        else if(swipeRefreshLayout.isEnabled) {
                            swipeRefreshLayout.isEnabled = false
                        }
                    }
            // The listener is registered on the scroll view's tree observer, so it fires for
            // scroll changes anywhere in that view tree.
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener(onScrollChangedListener)
        }

        // Every control button hands a command string to sendControl. refreshByDatabase decides
        // which of these buttons are visible or enabled.
        findViewById<ImageView>(R.id.on).setOnClickListener {
            sendControl("on")
        }

        findViewById<ImageView>(R.id.off).setOnClickListener {
            sendControl("off")
        }

        // The single power button appears instead of the on and off pair only when the device's
        // controls list contains "power".
        findViewById<ImageView>(R.id.power).setOnClickListener {
            sendControl("power")
        }

        // "windVolume" drives the single wind button, while plus and minus send "windVolumeUp" and
        // "windVolumeDown" for devices whose controls list has either of them.
        findViewById<ImageView>(R.id.wind).setOnClickListener {
            sendControl("windVolume")
        }

        findViewById<ImageView>(R.id.plus).setOnClickListener {
            sendControl("windVolumeUp")
        }

        findViewById<ImageView>(R.id.minus).setOnClickListener {
            sendControl("windVolumeDown")
        }

        // The mode, rotation and timer buttons each have a filter view that refreshByDatabase
        // shows when the feature is unavailable or the device is offline.
        findViewById<FrameLayout>(R.id.mode).setOnClickListener {
            sendControl("airpurifierMode")
        }

        // The filter listeners do nothing. Registering them marks each filter view clickable, so a
        // tap on a filter is handled there.
        findViewById<View>(R.id.modeFilter).setOnClickListener (ModeFilterClickListener)

        findViewById<FrameLayout>(R.id.rotation).setOnClickListener {
            sendControl("horizontalRotation")
        }

        findViewById<View>(R.id.rotationFilter).setOnClickListener (RotationFilterClickListener)

        findViewById<FrameLayout>(R.id.timer).setOnClickListener {
            sendControl("timer")
        }

        findViewById<View>(R.id.timerFilter).setOnClickListener (TimerFilterClickListener)

        // 레이아웃 변화 애니메이션
        val controlLayoutTransaction = LayoutTransition()
        // One LayoutTransition with CHANGING enabled animates size changes in both containers,
        // such as the visibility switches made by refreshByDatabase.
        controlLayoutTransaction.enableTransitionType(LayoutTransition.CHANGING)
        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = controlLayoutTransaction
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = controlLayoutTransaction


    }

    /**
     * Plays the reverse slide so the exit mirrors the enter animation set in onCreate. It applies
     * to every finish call, including the one made from onResume.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The isInitialized check protects against onDestroy running before onCreate assigned the
        // handle. isOpen avoids closing it twice.
        if(this::sqLiteDatabase.isInitialized){
            if(sqLiteDatabase.isOpen){
                sqLiteDatabase.close()
            }
        }
        // The helper is closed after the database handle it handed out.
        sqLiteManager.close()
    }

    override fun onResume() {
        super.onResume()

        // Must run before the check below, because it is the only place deviceModel gets its
        // value.
        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (this::deviceModel.isInitialized) refreshByServer() else finish()
    }

    /**
     * Loads the device row for ddx and redraws the screen from it. If the query returns no row,
     * deviceModel keeps its earlier value. If it was never set, nothing is drawn.
     */
    internal fun refreshByDatabase() {
        try{
            // The query template from resources is filled with ddx through String.format, so its
            // placeholder must accept an integer.
            val sql = String.format(getString(R.string.query_select_device_by_ddx), ddx)
            val cursor = sqLiteDatabase.rawQuery(sql, null)
            // use closes the cursor even if a column read throws. A column missing from the result
            // gives index -1 and makes the read fail.
            cursor.use {
                it.moveToFirst()
                if (it.count > 0) {
                    // The row's own ddx is read from the cursor, but hdx comes from the intent and
                    // not from the row.
                    deviceModel = DeviceModel(
                            it.getInt(it.getColumnIndex("ddx")),
                            hdx,
                            it.getString(it.getColumnIndex("hid")),
                            it.getString(it.getColumnIndex("did")),
                            it.getString(it.getColumnIndex("address")),
                            it.getString(it.getColumnIndex("type")),
                            it.getString(it.getColumnIndex("name")),
                            it.getString(it.getColumnIndex("contents")),
                            it.getString(it.getColumnIndex("connectivity")),
                            it.getInt(it.getColumnIndex("sequence")),
                            it.getString(it.getColumnIndex("addOn")))
                }
            }
        }
        catch (e : SQLException) {
            // SQL failures are only logged. deviceModel then keeps its old value or stays unset,
            // and drawing depends on the check below.
            e.printStackTrace()
        }

        // With no device loaded there is nothing to draw. onResume then closes the screen.
        if (!this::deviceModel.isInitialized) return
        findViewById<TextView>(R.id.titleText).text = deviceModel.name
        findViewById<TextView>(R.id.nameText).text = deviceModel.name

        // contents must be a JSON object with a "controls" array. A malformed value or a missing
        // key throws JSONException, which nothing here catches.
        val contents = JSONObject(deviceModel.contents)
        val controls = contents.getJSONArray("controls")

        var hasPower = false
        var hasWindVolume = false
        var hasWindUpDown = false
        var hasAirpurifierMode = false
        var hasHorizontalRotation = false
        var hasTimer = false

        // Each flag becomes true when the matching string appears anywhere in the array. For
        // example, ["power", "windVolumeUp"] sets hasPower and hasWindUpDown only.
        for(i in 0 until controls.length()) {
            if (controls.get(i) == "power") {
                hasPower = true
            }

            if (controls.get(i) == "windVolume") {
                hasWindVolume = true
            }

            if (controls.get(i) == "windVolumeUp" || controls.get(i) == "windVolumeDown") {
                hasWindUpDown = true
            }

            if (controls.get(i) == "airpurifierMode") {
                hasAirpurifierMode = true
            }

            if (controls.get(i) == "horizontalRotation") {
                hasHorizontalRotation = true
            }

            if (controls.get(i) == "timer") {
                hasTimer = true
            }
        }

        // A device with a single power command shows one toggle button. Any other device shows
        // separate on and off buttons.
        if(hasPower){
            findViewById<ImageView>(R.id.on).visibility = View.GONE
            findViewById<ImageView>(R.id.off).visibility = View.GONE
            findViewById<ImageView>(R.id.power).visibility = View.VISIBLE
        }
        else{
            findViewById<ImageView>(R.id.on).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.off).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.power).visibility = View.GONE
        }

        // wind2Con (with plus and minus) and wind1Con are mutually exclusive. Exactly one is
        // visible, chosen by hasWindUpDown.
        if(hasWindUpDown){
            findViewById<LinearLayout>(R.id.wind1Con).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wind2Con).visibility = View.VISIBLE
        }
        else{
            findViewById<LinearLayout>(R.id.wind2Con).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wind1Con).visibility = View.VISIBLE
        }

        // Colors, button state and filters are set only for "online" or "offline". Any other
        // connectivity value leaves them as the previous refresh drew them.
        if(deviceModel.connectivity == "online") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color6))

            // Resets full opacity on the button backgrounds, undoing the 85 alpha an earlier
            // offline refresh may have applied.
            findViewById<ImageView>(R.id.on).background.alpha = 255
            findViewById<ImageView>(R.id.off).background.alpha = 255
            findViewById<ImageView>(R.id.power).background.alpha = 255

            findViewById<ImageView>(R.id.on).isEnabled = true
            findViewById<ImageView>(R.id.off).isEnabled = true
            findViewById<ImageView>(R.id.power).isEnabled = true

            // Even when online, the wind and plus or minus buttons are enabled only if the device
            // declares the matching control, and their background drawable is switched to match.
            if (hasWindVolume) {
                findViewById<ImageView>(R.id.wind).isEnabled = true
                findViewById<ImageView>(R.id.wind).background = ContextCompat.getDrawable(this, R.drawable.icon_wind_enable)
            }
            else {
                findViewById<ImageView>(R.id.wind).isEnabled = false
                findViewById<ImageView>(R.id.wind).background = ContextCompat.getDrawable(this, R.drawable.icon_wind_disable)
            }

            if(hasWindUpDown){
                findViewById<ImageView>(R.id.plus).isEnabled = true
                findViewById<ImageView>(R.id.minus).isEnabled = true
                findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_enable)
                findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_enable)
            }
            else{
                findViewById<ImageView>(R.id.plus).isEnabled = false
                findViewById<ImageView>(R.id.minus).isEnabled = false
                findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
                findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)
            }

            // The wind filters are cleared whenever the device is online, while the mode, rotation
            // and timer filters depend on the declared controls.
            findViewById<View>(R.id.wind1Filter).visibility = View.GONE
            findViewById<View>(R.id.wind2Filter).visibility = View.GONE

            if(hasAirpurifierMode){
                findViewById<View>(R.id.modeFilter).visibility = View.GONE
            }
            else{
                findViewById<View>(R.id.modeFilter).visibility = View.VISIBLE
            }

            if(hasHorizontalRotation){
                findViewById<View>(R.id.rotationFilter).visibility = View.GONE
            }
            else{
                findViewById<View>(R.id.rotationFilter).visibility = View.VISIBLE
            }

            if(hasTimer){
                findViewById<View>(R.id.timerFilter).visibility = View.GONE
            }
            else{
                findViewById<View>(R.id.timerFilter).visibility = View.VISIBLE
            }
        }
        else if(deviceModel.connectivity == "offline") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            // An alpha of 85 out of 255 draws the backgrounds at about one third opacity.
            findViewById<ImageView>(R.id.on).background.alpha = 85
            findViewById<ImageView>(R.id.off).background.alpha = 85
            findViewById<ImageView>(R.id.power).background.alpha = 85

            findViewById<ImageView>(R.id.on).isEnabled = false
            findViewById<ImageView>(R.id.off).isEnabled = false
            findViewById<ImageView>(R.id.power).isEnabled = false

            findViewById<ImageView>(R.id.wind).isEnabled = false
            findViewById<ImageView>(R.id.wind).background = ContextCompat.getDrawable(this, R.drawable.icon_wind_disable)

            findViewById<ImageView>(R.id.plus).isEnabled = false
            findViewById<ImageView>(R.id.minus).isEnabled = false
            findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
            findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)

            // Showing every filter covers all the feature controls together while the device is
            // offline.
            findViewById<View>(R.id.wind1Filter).visibility = View.VISIBLE
            findViewById<View>(R.id.wind2Filter).visibility = View.VISIBLE
            findViewById<View>(R.id.modeFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.rotationFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.timerFilter).visibility = View.VISIBLE
        }

        // The plug section is hidden only when addOn is exactly "{}". Any other text must be a
        // JSON object with a "connectivity" key, or parsing throws.
        if(deviceModel.addOn == "{}"){
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.GONE
        }
        else {
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.VISIBLE

            // The plug's connectivity is checked separately from the appliance's own, so an online
            // appliance can show a disconnected plug.
            val plugControlModel = JSONObject(deviceModel.addOn)
            if(plugControlModel.getString("connectivity") == "online") {
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.VISIBLE

                findViewById<View>(R.id.plugWhiteFilter).visibility = View.GONE

                // The watt value must be an integer field. For example, consumingWatt 35 is shown
                // as "35W".
                findViewById<TextView>(R.id.plugWattText).text = plugControlModel.getInt("consumingWatt").toString() + "W"
            }
            else{
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.VISIBLE

                findViewById<View>(R.id.plugWhiteFilter).visibility = View.VISIBLE

                findViewById<TextView>(R.id.plugWattText).text = "--"
            }
        }
    }

    /**
     * Shows the blocking progress dialog, then passes the activity to the token-refresh action
     * that performs the server reload.
     */
    internal fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceAirpurifierActivityRefreshByServerAction(this))
    }

    /**
     * control is one of the command strings set in onCreate, such as "windVolumeUp". It goes with
     * the activity to the token-refresh action.
     */
    private fun sendControl(control: String) {
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceAirpurifierActivitySendControlAction(this, control))
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. It does nothing
     * once the activity is finishing.
     */
    internal fun showInfinityProgress() {
        this.runOnUiThread {
            // The dialog is created lazily and kept for the activity's lifetime, so nested calls
            // such as rename followed by refreshByServer reuse one spinner.
            if (progressDialog == null) {
                progressDialog = ProgressDialog(this)
            }

            // The isShowing check makes repeated calls harmless. Showing a dialog on a finishing
            // activity is skipped.
            if (!this.isFinishing && !progressDialog!!.isShowing) {
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.setOwnerActivity(this)
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        }
    }

    /**
     * Also posted to the UI thread, and skipped while the activity is finishing. Calling it when
     * no dialog exists or none is showing does nothing.
     */
    internal fun dismissInfinityProgress() {
        this.runOnUiThread {
            // When the activity is finishing the dismiss is skipped, and the dialog is left to
            // close with its window.
            if (!this.isFinishing) {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Untitled, wrap-sized dialog holding an indeterminate progress bar. showInfinityProgress
     * makes it non-cancelable, so the user cannot close it with back.
     */
    inner class ProgressDialog constructor(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            if (window != null) {
                window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
            val progress = findViewById<ProgressBar>(R.id.progressBar)
            // SRC_IN replaces the spinner drawable's colors with color4 while keeping its shape.
            progress.indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Bottom sheet menu with rename, plug and delete rows. Each row's listener receives this
     * dialog and the context.
     */
    inner class MoreDialog constructor(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val moreDialog = this
        val activity = this@ApplianceAirpurifierActivity
        init {
            // Set during construction so the More button stays inert while this menu or any dialog
            // opened from it is up.
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)

            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener(ApplianceAirpurifierActivityRenameClickListener(this, context))
            findViewById<LinearLayout>(R.id.addPlug)!!.setOnClickListener(PlugClickListener(this, context))
            findViewById<LinearLayout>(R.id.deleteAppliance)!!.setOnClickListener(DeleteDialogClickListener(this, context))
        }

        /**
         * The plug row label is chosen at each show, after super.show, because addOn can change
         * between openings: "{}" offers adding a plug and anything else offers deleting it.
         */
        override fun show() {
            super.show()

            if(deviceModel.addOn == "{}") {
                findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.add_plug)
            }
            else{
                findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.delete_plug)
            }
        }

        /**
         * Clears the shared flag after the sheet closes so the More button works again.
         */
        override fun dismiss() {
            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * Rename dialog with a 10-character counter and a keyboard that opens on show.
     * RenameClickListener reads its EditText and its inputMethodManager.
     */
    inner class RenameDialog constructor(context: Context) : Dialog(context) {
        val renameDialog = this
        val activity = this@ApplianceAirpurifierActivity
        /**
         * Its own keyboard manager taken from the dialog context, used by the save listener and by
         * dismiss.
         */
        lateinit var inputMethodManager : InputMethodManager

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)
            if (window != null) {
                window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Starts from the current name with the cursor at the end of the text.
            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            // The counter shows the current length over the limit of 10. For example, a
            // 4-character name shows "4/10".
            findViewById<TextView>(R.id.nameEditCount).text = findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"

            // 특수문자 정규식 허용 패턴
            val pattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
            // The pattern matches any character that is not an ASCII letter, digit, Hangul
            // syllable or whitespace, and it is handed to the text watcher along with this dialog.
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(NameTextWatcher(this, pattern, context))

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DismissRenameClickListener(this))

            // Save starts disabled, so the unchanged name cannot be submitted until something else
            // enables it.
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(RenameClickListener(context, this))
        }

        /**
         * The keyboard request is posted to run on a later pass of the UI loop, once the dialog
         * window is showing, with the field already focused.
         */
        override fun show() {
            super.show()

            findViewById<EditText>(R.id.nameEdit).requestFocus()
            findViewById<EditText>(R.id.nameEdit).post (ShowSoftInputRunnable(this))
        }

        override fun dismiss() {
            // The keyboard is hidden and the field emptied before super.dismiss, while the field
            // still belongs to the shown window.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            findViewById<EditText>(R.id.nameEdit).setText("")
            if(findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                findViewById<EditText>(R.id.nameEdit).clearFocus()
            }

            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation built from the shared two-button layout. Its title names the device, and
     * its OK listener receives this dialog and the context.
     */
    inner class DeleteDialog constructor(context: Context) : Dialog(context) {
        val deleteDialog = this
        val activity = this@ApplianceAirpurifierActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            if (window != null) {
                window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }

            // The title template receives the quoted device name followed by the lower-case
            // appliance word. For example, a device named Purifier is passed as "'Purifier' " plus
            // that word.
            findViewById<TextView>(R.id.title).text = String.format(context.getString(R.string.dialog_title_delete_list), "'"+deviceModel.name+"' "+context.getString(R.string.appliances_lower_case))
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(ApplianceAirpurifierActivityDeleteDialogCancelListener(this))

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteDialogDeleteListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * Full-screen dialog that starts a plug scan as soon as it is shown and cancels pairing on
     * dismiss unless addFinish was set first.
     */
    inner class AddPlugDialog constructor(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        val addPlugDialog = this
        val activity = this@ApplianceAirpurifierActivity
        /**
         * Once cancelPlug has run this stays true, so startScanPlug ignores any later scan
         * request, including one from the refresh row.
         */
        var cancelingPlug = false
        /**
         * Callers must set this before dismiss when pairing succeeded, or dismiss will also send
         * the cancel request.
         */
        var addFinish = false
        /**
         * Cancelled in dismiss when set, so its callbacks do not act on a closed dialog.
         */
        var scanPlugTimer: CountDownTimer? = null

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)
            if (window != null) {
                window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            }

            // 레이아웃 변화 애니메이션
            val controlLayoutTransaction = LayoutTransition()
            controlLayoutTransaction.enableTransitionType(LayoutTransition.CHANGING)
            // Shortens the CHANGING animation of the refresh container to 100 ms.
            controlLayoutTransaction.setDuration(100)
            findViewById<LinearLayout>(R.id.refreshCon).layoutTransition = controlLayoutTransaction

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(AddPlugDialogCancelListener(this))

            findViewById<LinearLayout>(R.id.refresh).setOnClickListener(AddPlugStartScanListener(this))
        }

        /**
         * Scanning starts only after super.show, so progress appears above an already visible
         * dialog.
         */
        override fun show() {
            super.show()

            startScanPlug()
        }

        /**
         * Order matters: the timer stops and the progress and refresh views hide before the cancel
         * request and before the window closes.
         */
        override fun dismiss() {
            if(scanPlugTimer != null) {
                scanPlugTimer!!.cancel()
            }
            findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE

            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

            // An unfinished add is reported to the server as cancelled. A completed one skips this
            // step.
            if(!addFinish){
                cancelPlug()
            }

            super.dismiss()

            dialogShowing = false
        }

        /**
         * Shows the activity's progress dialog and runs the scan request through the token-refresh
         * action, unless a cancel has already begun.
         */
        internal fun startScanPlug() {
            if(cancelingPlug) {
                return
            }

            showInfinityProgress()
            RecipeApplication.refreshToken(ApplianceAirpurifierActivityStartScanPlugAction(this))
        }

        /**
         * The flag is set before the request is queued, so a scan started while the cancel is
         * pending returns early.
         */
        internal fun cancelPlug() {
            cancelingPlug = true

            RecipeApplication.refreshToken(ApplianceAirpurifierActivityCancelPlugLambda(this))
        }
    }

    /**
     * Confirmation dialog for removing the attached plug, using the same two-button layout as
     * DeleteDialog. The OK listener receives this dialog and the context.
     */
    inner class DeletePlugDialog constructor(context: Context) : Dialog(context) {
        val deletePlugDialog = this
        val activity = this@ApplianceAirpurifierActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            if (window != null) {
                window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }

            // The title is a fixed string, unlike DeleteDialog's, because no device name is
            // inserted.
            findViewById<TextView>(R.id.title).text = context.getString(R.string.dialog_title_delete_plug)
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(ApplianceAirpurifierActivityDeletePlugDialogCancelListener(this))

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeletePlugClickListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * StringRequest that sends the current session's bearer token and always decodes the body as
     * UTF-8.
     */
    class RefreshStringRequest(private val owner: Any, method: Int, url: String,
        listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

        /**
         * Headers are built on each send, so the access token is read from RecipeApplication's
         * session at send time.
         */
        override fun getHeaders() : Map<String, String> {
            val map: MutableMap<String, String> = HashMap()

            val accessToken = RecipeApplication.cognitoUserSession.accessToken

            map["Authorization"] = "Bearer " + accessToken.jwtToken
            map["Content-Type"] = "application/json"

            return map
        }

        /**
         * Ignores any charset in the response headers and decodes the bytes as UTF-8, with cache
         * data taken from the headers.
         */
        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                // If the decoding throws, the catch hands the response to StringRequest's own
                // parsing, which uses the header charset.
                val jsonData = String(response.data, Charset.forName("UTF-8"))

                return Response.success(
                    jsonData,
                    HttpHeaderParser.parseCacheHeaders(response))

            } catch (e: UnsupportedEncodingException) {
                return super.parseNetworkResponse(response)
            }

        }

    }

    /**
     * Save handler for RenameDialog. It validates the name on the server, then updates it on the
     * server and in the local device row, and finally reloads from the server.
     */
    inner class RenameClickListener : View.OnClickListener {
        private val context: Context
        private val dialog: RenameDialog

        constructor(context: Context, dialog: RenameDialog) {
            this.context = context
            this.dialog = dialog
        }

        override fun onClick(v: View?) {
            // Read as a CharSequence only for the blank check below.
            val name:CharSequence = dialog.findViewById<EditText>(R.id.nameEdit).text

            // Names made only of whitespace are rejected locally with a toast, and no request is
            // sent.
            if (name.trim().isEmpty()) {
                Toast.makeText(context, context.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()
                return
            }

            showInfinityProgress()

            // Copied into a String now, because RenameDialog.dismiss later empties the EditText,
            // and the update request and the database write still need the name.
            var newName = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()

            // The keyboard is closed before the network calls begin, while the dialog is still
            // open.
            dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)


            // Both requests run inside the token-refresh callback, so the session token read by
            // the getHeaders overrides is current.
            RecipeApplication.refreshToken{
                val jsonBody = JSONObject()
                // The same JSON object is reused for the second request, which adds irDevId to it.
                jsonBody.put("friendlyName", newName)

                // Validate the new name first, then update it on the server
                val URL = "https://api.vendor.example/prod/system/alexa-naming-rule-validation"
                // First request: the server checks the proposed name. Its response decides whether
                // the update request is sent at all.
                val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
                    Request.Method.POST, URL, jsonBody,
                    Response.Listener { response ->
                        try {
                            // ResponseStatus must exist and equal 200. Any other response counts
                            // as a rejected name and goes to the else branch.
                            if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                // The dialog closes before the second request, which clears
                                // dialogShowing. The progress dialog stays up while the update
                                // runs.
                                dialog.renameDialog.dismiss()

                                // Identifies the device to rename by its did from the loaded
                                // deviceModel.
                                jsonBody.put("irDevId", deviceModel.did)

                                val URL = "https://api.vendor.example/prod/irdev/update-friendlyname"
                                val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
                                    Request.Method.POST, URL, jsonBody,
                                    Response.Listener { response ->
                                        try {
                                            if (response.has("ResponseStatus")) {
                                                // Only a 200 status updates the local row. Other
                                                // statuses and a missing status both show the
                                                // failure toast.
                                                if (response.getInt("ResponseStatus") == 200) {
                                                    // ContentValues
                                                    val values = ContentValues()
                                                    values.put("name", newName)
                                                    // The where clause is built from the hdx and ddx
                                                    // fields. For example, hdx 1 and ddx 7 update the
                                                    // row matching "hdx = 1 AND ddx = 7".
                                                    sqLiteDatabase.update("device", values, "hdx = " + hdx + " AND ddx = " + ddx, null)
                                                    // deviceModel.name still holds the old name here, so
                                                    // the toast reports both the old and the new name
                                                    // before refreshByServer reloads the model.
                                                    Toast.makeText(context, context.getString(R.string.toast_add_device_appliance_rename_success).format(deviceModel.name, newName), Toast.LENGTH_SHORT).show()
                                                }
                                                else {
                                                    Toast.makeText(this@ApplianceAirpurifierActivity, getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT ).show()
                                                }
                                            }else{
                                                Toast.makeText(this@ApplianceAirpurifierActivity, getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT ).show()
                                            }
                                            // Every outcome of the update request, success or
                                            // failure, ends with a server reload.
                                            refreshByServer()

                                        }finally {}
                                    }, Response.ErrorListener {
                                        // Network or HTTP failure of the update: show a failure
                                        // toast and reload from the server as well.
                                        Toast.makeText(this@ApplianceAirpurifierActivity, getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT ).show()
                                        refreshByServer()
                                    }) {
                                    override fun getHeaders(): MutableMap<String, String> {
                                        val params: MutableMap<String, String> = HashMap()
                                        val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                                        params["Authorization"] = "Bearer " + accessToken.jwtToken
                                        params["Content-Type"] = "application/json"
                                        return params
                                    }
                                }

                                // Each attempt waits 20000 ms with zero retries, so a timed-out
                                // request is never sent twice.
                                jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                                RecipeApplication.requestQueue.add(jsonObjectRequest)
                            } else {
                                // A rejected name clears the field and drops its focus. The dialog
                                // stays open so the user can try another name.
                                dialog.findViewById<EditText>(R.id.nameEdit).setText("")
                                if (dialog.findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                                    dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()
                                }
                                dismissInfinityProgress()

                                // The server's errorMessage is matched by substring: text
                                // containing "Exist" maps to the duplicate-name toast and ends the
                                // handler.
                                if (response.has("errorMessage")) {
                                    val errorMsg = response.getString("errorMessage")
                                    if (errorMsg.contains("Exist")) {
                                        Toast.makeText(context, context.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                                        return@Listener
                                    }
                                }
                                // Text containing "not allows" maps to the name-not-available
                                // toast. Any other message shows no toast.
                                if (response.has("errorMessage")) {
                                    val errorMsg = response.getString("errorMessage")
                                    if (errorMsg.contains("not allows")) {
                                        Toast.makeText(context, context.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                        finally {}
                    },
                    Response.ErrorListener {
                        // Validation failed at the network level: the field is emptied, progress
                        // is dismissed and a generic failure toast is shown, with the dialog left
                        // open.
                        dialog.findViewById<EditText>(R.id.nameEdit).text = null
                        dismissInfinityProgress()

                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                    }) {
                    override fun getHeaders(): MutableMap<String, String> {
                        val params: MutableMap<String, String> = HashMap()
                        val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                        params["Authorization"] = "Bearer " + accessToken.jwtToken
                        params["Content-Type"] = "application/json"
                        return params
                    }
                }

                // Same 20000 ms timeout with no retries as the update request, queued on the
                // shared application request queue.
                jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                RecipeApplication.requestQueue.add(jsonObjectRequest)


            }
        }
    }

    /**
     * Opens the soft keyboard for the rename field. RenameDialog.show posts it to the field after
     * requesting focus.
     */
    private inner class ShowSoftInputRunnable(private val dialog: RenameDialog) : Runnable {
        override fun run() {
            dialog.inputMethodManager.showSoftInput(dialog.findViewById(R.id.nameEdit), 0)
        }
    }

    /**
     * Empty handler. It makes the mode filter clickable, so a tap on the filter does nothing.
     */
    object ModeFilterClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    /**
     * Empty handler registered on the rotation filter, so a tap on the filter does nothing.
     */
    object RotationFilterClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    /**
     * Empty handler registered on the timer filter, so a tap on the filter does nothing.
     */
    object TimerFilterClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

}
