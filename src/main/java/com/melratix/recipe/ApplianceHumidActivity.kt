/*
 * Shows one humidifier-type device loaded from the local SQLite table by ddx: its name, online or
 * offline state, which controls it offers and an attached plug add-on. It also lets the user send
 * controls and manage the device through dialogs. onCreate reads hdx and ddx from the intent and
 * wires the views. Each onResume rebuilds deviceModel in refreshByDatabase and then calls
 * refreshByServer. refreshByServer and sendControl both show the shared progress dialog and hand
 * an action object to RecipeApplication.refreshToken. The five dialog classes share the
 * dialogShowing flag: each sets it in init and clears it in dismiss.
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
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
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

class ApplianceHumidActivity : AppCompatActivity() {
    /**
     * Assigned only in refreshByDatabase, and only when the query returns a row. Code that can run
     * before that checks isInitialized first, as onResume and the more button do.
     */
    internal lateinit var deviceModel: DeviceModel

    /**
     * Both default to 1 and are overwritten from intent extras in onCreate. ddx selects the
     * database row, while hdx is copied into the model as is rather than read from the row.
     */
    internal var hdx = 1
    internal var ddx = 1

    /**
     * Set true by each dialog's init and false by its dismiss. The more button reads it so a
     * second sheet cannot open over an open dialog.
     */
    internal var dialogShowing = false
    /**
     * Created lazily by showInfinityProgress and reused for every later request.
     */
    internal lateinit var progressDialog: ProgressDialog
    private lateinit var moreDialog: MoreDialog
    /**
     * These dialogs are built anew each time they are opened from the more sheet, so their fields
     * hold only the most recent instance.
     */
    internal lateinit var renameDialog: RenameDialog
    internal lateinit var deleteDialog: DeleteDialog
    internal lateinit var addPlugDialog: AddPlugDialog
    internal lateinit var deletePlugDialog: DeletePlugDialog

    private lateinit var sqLiteManager: SQLiteManager
    /**
     * Writable handle opened in onCreate and closed in onDestroy. It is internal, so other classes
     * in the module can query through it while the activity lives.
     */
    internal lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Reads the device row into deviceModel, then redraws the whole screen from it. For example,
     * controls ["power","timer"] on an online device show the single power button, a disabled
     * humidity icon with its overlay, the mode overlay shown and the timer overlay hidden.
     */
    internal fun refreshByDatabase() {
        try {
            // The query text is a string resource with a format slot filled by ddx. The use block
            // closes the cursor even when reading throws.
            sqLiteDatabase.rawQuery(getString(R.string.query_select_device_by_ddx).format(ddx), null).use { cr ->
                cr.moveToFirst()
                if (cr.count > 0) {
                    // This local shadows the field with the row's own ddx. hdx has no column read
                    // here and comes from the activity field.
                    val ddx = cr.getInt(cr.getColumnIndex("ddx"))
                    val hdx = hdx
                    val hid = cr.getString(cr.getColumnIndex("hid"))
                    val did = cr.getString(cr.getColumnIndex("did"))
                    val address = cr.getString(cr.getColumnIndex("address"))
                    val type = cr.getString(cr.getColumnIndex("type"))
                    val name = cr.getString(cr.getColumnIndex("name"))
                    val contents = cr.getString(cr.getColumnIndex("contents"))
                    val connectivity = cr.getString(cr.getColumnIndex("connectivity"))
                    val sequence = cr.getInt(cr.getColumnIndex("sequence"))
                    val addOn = cr.getString(cr.getColumnIndex("addOn"))
                    deviceModel = DeviceModel(ddx, hdx, hid, did, address, type, name, contents, connectivity, sequence, addOn)
                }
            }
        } catch (se: SQLException) {
            // Only SQLException is caught. If a previous call had already set deviceModel,
            // rendering below goes on with that older model.
            se.printStackTrace()
        }

        // With no model ever loaded there is nothing to render, and every step below reads
        // deviceModel.
        if (!this::deviceModel.isInitialized) return

        findViewById<TextView>(R.id.titleText).text = deviceModel.name
        findViewById<TextView>(R.id.nameText).text = deviceModel.name

        var power = false
        var humid = false
        var mode = false
        var timer = false
        val contents = deviceModel.contents
        // contents must be JSON with a "controls" array. Otherwise JSONException leaves this
        // method uncaught, after the name texts are already set.
        val controlsArray = JSONObject(contents).getJSONArray("controls")
        // Each entry is compared with four names. Order and repeats make no difference, and
        // unknown names are ignored.
        for (i in 0 until controlsArray.length()) {
            if (controlsArray.get(i) == "power") {
                power = true
            }
            if (controlsArray.get(i) == "humidityVolume") {
                humid = true
            }
            if (controlsArray.get(i) == "humidMode") {
                mode = true
            }
            if (controlsArray.get(i) == "timer") {
                timer = true
            }
        }
        // A device listing "power" gets one toggle button; any other device gets separate on and
        // off buttons.
        if (power) {
            findViewById<ImageView>(R.id.on).visibility = View.GONE
            findViewById<ImageView>(R.id.off).visibility = View.GONE
            findViewById<ImageView>(R.id.power).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.on).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.off).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.power).visibility = View.GONE
        }

        // Only the exact strings "online" and "offline" are handled. Any other value leaves
        // colours, alpha and enabled states as the layout or the previous render left them.
        if (deviceModel.connectivity == "online") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color6))
            // Alpha 255 is fully opaque; the offline branch uses 85, about a third, to dim the
            // buttons.
            findViewById<ImageView>(R.id.on).background.alpha = 255
            findViewById<ImageView>(R.id.off).background.alpha = 255
            findViewById<ImageView>(R.id.power).background.alpha = 255
            findViewById<ImageView>(R.id.on).isEnabled = true
            findViewById<ImageView>(R.id.off).isEnabled = true
            findViewById<ImageView>(R.id.power).isEnabled = true
            // The humidity button is the only control here that is disabled as well as covered.
            // Mode and timer depend on their overlays alone, which swallow taps.
            if (humid) {
                findViewById<ImageView>(R.id.humid).isEnabled = true
                findViewById<ImageView>(R.id.humid).background = ContextCompat.getDrawable(this, R.drawable.icon_humid_enable)
                findViewById<View>(R.id.humidFilter).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.humid).isEnabled = false
                findViewById<ImageView>(R.id.humid).background = ContextCompat.getDrawable(this, R.drawable.icon_humid_disable)
                findViewById<View>(R.id.humidFilter).visibility = View.VISIBLE
            }
            if (mode) {
                findViewById<View>(R.id.modeFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.modeFilter).visibility = View.VISIBLE
            }
            if (timer) {
                findViewById<View>(R.id.timerFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.timerFilter).visibility = View.VISIBLE
            }
        } else if (deviceModel.connectivity == "offline") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<ImageView>(R.id.on).background.alpha = 85
            findViewById<ImageView>(R.id.off).background.alpha = 85
            findViewById<ImageView>(R.id.power).background.alpha = 85
            findViewById<ImageView>(R.id.on).isEnabled = false
            findViewById<ImageView>(R.id.off).isEnabled = false
            findViewById<ImageView>(R.id.power).isEnabled = false
            findViewById<ImageView>(R.id.humid).isEnabled = false
            findViewById<ImageView>(R.id.humid).background = ContextCompat.getDrawable(this, R.drawable.icon_humid_disable)
            findViewById<View>(R.id.humidFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.modeFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.timerFilter).visibility = View.VISIBLE
        }

        // Only the exact text "{}" means no add-on. Any other value is parsed as JSON that needs a
        // "connectivity" key, and when it is online an integer "consumingWatt" too. For example,
        // {"connectivity":"online","consumingWatt":12} shows "12W".
        if (deviceModel.addOn == "{}") {
            findViewById<View>(R.id.plugCon).visibility = View.GONE
        } else {
            findViewById<View>(R.id.plugCon).visibility = View.VISIBLE
            val addOn = JSONObject(deviceModel.addOn)
            if (addOn.getString("connectivity") == "online") {
                findViewById<View>(R.id.plugDisconnectText).visibility = View.GONE
                findViewById<View>(R.id.plugConnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.GONE
                findViewById<TextView>(R.id.plugWattText).text = "${addOn.getInt("consumingWatt")}W"
            } else {
                findViewById<View>(R.id.plugConnectText).visibility = View.GONE
                findViewById<View>(R.id.plugDisconnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.VISIBLE
                findViewById<TextView>(R.id.plugWattText).text = "--"
            }
        }
    }

    /**
     * Shows the blocking progress dialog and hands the refresh to RecipeApplication.refreshToken
     * with an action bound to this activity.
     */
    internal fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceHumidActivityRefreshByServerAction(this))
    }

    /**
     * control uses the same names as the device's controls array ("on", "off", "power",
     * "humidityVolume", "humidMode", "timer"). The progress dialog stays up until something calls
     * dismissInfinityProgress.
     */
    private fun sendControl(control: String) {
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceHumidActivitySendControlAction(this, control))
    }

    /**
     * Runs on the UI thread so any thread may call it. It does nothing while the activity is
     * finishing or the dialog is already up, so repeated calls do not stack dialogs.
     */
    internal fun showInfinityProgress() = runOnUiThread {
        if (!this::progressDialog.isInitialized) progressDialog = ProgressDialog(this)
        if (isFinishing || progressDialog.isShowing) return@runOnUiThread
        progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog.ownerActivity = this@ApplianceHumidActivity
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    /**
     * A title-less dialog sized to its content. Its indeterminate spinner is tinted with color4
     * through SRC_IN, which keeps the spinner's shape and replaces its colour.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)

            setContentView(R.layout.dialog_progress)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            val customProgress = findViewById<ProgressBar>(R.id.progressBar)
            customProgress.indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Each check lets this run whether or not show ever ran, and after the activity has started
     * finishing.
     */
    internal fun dismissInfinityProgress() = runOnUiThread {
        if (!isFinishing && this::progressDialog.isInitialized && progressDialog.isShowing) progressDialog.dismiss()
    }

    /**
     * Runs on first start and on every return to the foreground, so changes written to the
     * database elsewhere reappear here.
     */
    override fun onResume() {
        super.onResume()

        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (this::deviceModel.isInitialized) refreshByServer() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets the entry animation before super.onCreate; finish plays the mirrored pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        // A missing key falls back to 1, and with no extras at all both fields keep their initial
        // 1.
        intent?.extras?.let {
            hdx = it.getInt("hdx", 1)
            ddx = it.getInt("ddx", 1)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appliance_humid)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            // Ignored until a device row is loaded and while any dialog is open.
            if (!this::deviceModel.isInitialized) return@setOnClickListener
            if (dialogShowing) return@setOnClickListener
            moreDialog = MoreDialog(this)
            moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            moreDialog.ownerActivity = this
            moreDialog.show()
        }

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)

        // The spinner start offset is 30 dp converted to pixels for the current screen density.
        swipeRefresh.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        swipeRefresh.setOnRefreshListener {
            // The pull spinner is cleared at once, because the progress dialog from
            // refreshByServer shows the wait instead.
            swipeRefresh.isRefreshing = false
            refreshByServer()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above the scroll listener receives scrollY directly. Older versions
            // use the fallback below, which reads scrollY from the view.
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY in 0..100) {
                    // The title fades in over the first 100 px: scrollY 50 gives alpha 0.5, and
                    // anything past 100 keeps it at 1.
                    findViewById<TextView>(R.id.titleText).alpha = scrollY.toFloat() * 0.01f
                } else {
                    if (scrollY == 0) {
                        findViewById<TextView>(R.id.titleText).alpha = 0f
                    } else if (scrollY > 100) {
                        findViewById<TextView>(R.id.titleText).alpha = 1f
                    }
                }
                // Pull-to-refresh is enabled only at the very top, so a downward drag mid-page
                // scrolls instead of refreshing.
                if (scrollY == 0) {
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = true
                } else {
                    if (swipeRefresh.isEnabled) swipeRefresh.isEnabled = false
                }
            })
        } else {
            // Same fading and refresh gating as above, for versions below API 23.
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                val scrollY = findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY

                if (scrollY in 0..100) {
                    findViewById<TextView>(R.id.titleText).alpha = scrollY.toFloat() * 0.01f
                } else {
                    if (scrollY == 0) {
                        findViewById<TextView>(R.id.titleText).alpha = 0f
                    } else if (scrollY > 100) {
                        findViewById<TextView>(R.id.titleText).alpha = 1f
                    }
                }
                if (scrollY == 0) {
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = true
                } else {
                    if (swipeRefresh.isEnabled) swipeRefresh.isEnabled = false
                }
            }
        }

        // Each button sends its control name. Whether on/off or power is visible is decided in
        // refreshByDatabase.
        findViewById<ImageView>(R.id.on).setOnClickListener {
            sendControl("on")
        }
        findViewById<ImageView>(R.id.off).setOnClickListener {
            sendControl("off")
        }
        findViewById<ImageView>(R.id.power).setOnClickListener {
            sendControl("power")
        }
        findViewById<ImageView>(R.id.humid).setOnClickListener {
            sendControl("humidityVolume")
        }
        findViewById<FrameLayout>(R.id.mode).setOnClickListener { v ->
            sendControl("humidMode")
        }
        // Consumes taps on the overlay so the disabled control below is not triggered
        findViewById<View>(R.id.modeFilter).setOnClickListener { }
        findViewById<FrameLayout>(R.id.timer).setOnClickListener { v ->
            sendControl("timer")
        }
        findViewById<View>(R.id.timerFilter).setOnClickListener { }

        // One transition is shared by both containers, so the visibility changes made in
        // refreshByDatabase animate their size changes.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = layoutTransition
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = layoutTransition
    }

    /**
     * Every way out, including the back button and onResume with no device, plays the reverse
     * slide.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The database is closed only if onCreate got far enough to open it.
        if (this::sqLiteDatabase.isInitialized) if (sqLiteDatabase.isOpen) sqLiteDatabase.close()
        sqLiteManager.close()
    }

    /**
     * Bottom sheet offering rename, add or delete plug, and delete appliance. Each entry dismisses
     * the sheet before opening the next dialog.
     */
    inner class MoreDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        /**
         * Self reference used inside the click listeners to dismiss this sheet.
         */
        var moreDialog: MoreDialog = this
        val activity = this@ApplianceHumidActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)

            setContentView(R.layout.dialog_appliance_more)

            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener {
                // Dismissing first matters: it clears dialogShowing, and the next dialog's init
                // sets it again. In the reverse order the flag would end up false while a dialog
                // is open.
                moreDialog.dismiss()
                renameDialog = RenameDialog(context)
                renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                renameDialog.ownerActivity = this@ApplianceHumidActivity
                renameDialog.show()
            }
            findViewById<LinearLayout>(R.id.addPlug)!!.setOnClickListener {
                moreDialog.dismiss()
                // Without an add-on the entry adds a plug, otherwise it removes the attached one
                if (deviceModel.addOn == "{}") {
                    addPlugDialog = AddPlugDialog(context)
                    addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    addPlugDialog.ownerActivity = this@ApplianceHumidActivity
                    addPlugDialog.show()
                } else {
                    deletePlugDialog = DeletePlugDialog(context)
                    deletePlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    deletePlugDialog.ownerActivity = this@ApplianceHumidActivity
                    deletePlugDialog.show()
                }
            }
            findViewById<LinearLayout>(R.id.deleteAppliance)!!.setOnClickListener {
                moreDialog.dismiss()
                deleteDialog = DeleteDialog(context)
                deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                deleteDialog.ownerActivity = this@ApplianceHumidActivity
                deleteDialog.show()
            }
        }

        /**
         * The plug label is set after super.show, from the add-on state at the moment the sheet
         * opens.
         */
        override fun show() {
            super.show()
            if (deviceModel.addOn == "{}") findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.add_plug)
            else findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.delete_plug)
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Edits the device name: the field is pre-filled, a length counter runs, and saving is gated
     * by a character pattern.
     */
    inner class RenameDialog(context: Context) : Dialog(context) {
        var renameDialog: RenameDialog = this
        val activity = this@ApplianceHumidActivity
        lateinit var inputMethodManager: InputMethodManager

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)

            setContentView(R.layout.dialog_rename)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // The field starts with the current name, the cursor at its end, and a counter such as
            // "5/10" for "Humid".
            with(findViewById<EditText>(R.id.nameEdit)) {
                setText(deviceModel.name)
                setSelection(text.length)
                this@RenameDialog.findViewById<TextView>(R.id.nameEditCount).text = "${length()}/10"
                // Matches any one character that is not an ASCII letter, a digit, a Hangul
                // syllable or whitespace. For example, "Room 1" passes and "Room#1" is blocked.
                val pattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        val name = s?.toString() ?: ""
                        renameDialog.findViewById<TextView>(R.id.nameEditCount).text = "${name.length}/10"
                        // Saving is only possible for a non-blank name without disallowed characters
                        renameDialog.findViewById<FrameLayout>(R.id.save).isEnabled =
                                name.isNotBlank() && !pattern.matcher(name).find()
                    }
                })
            }
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener { dismiss() }
            // The watcher was attached after setText, so the pre-filled name never ran it. Save
            // stays disabled until the user edits the field.
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            // Tapping save is handled by a listener that receives this dialog and its context.
            findViewById<FrameLayout>(R.id.save).setOnClickListener(ApplianceHumidActivityRenameDialogClickListener(this, context))
        }

        override fun show() {
            super.show()
            // The keyboard request is posted so it runs after the dialog window is attached and
            // the field has focus.
            findViewById<EditText>(R.id.nameEdit).requestFocus()
            findViewById<EditText>(R.id.nameEdit).post {
                inputMethodManager.showSoftInput(findViewById<EditText>(R.id.nameEdit), InputMethodManager.SHOW_IMPLICIT)
            }
        }

        override fun dismiss() {
            // Hides the keyboard and empties the field before the window closes, then clears the
            // shared flag.
            with(findViewById<EditText>(R.id.nameEdit)) {
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                setText("")
                if (hasFocus()) clearFocus()
            }
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Full-screen dialog that starts a plug scan when shown. On dismiss it stops the timer and,
     * unless adding has finished, sends a cancel request.
     */
    inner class AddPlugDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        var addPlugDialog: AddPlugDialog = this
        val activity = this@ApplianceHumidActivity
        /**
         * Cancelled on dismiss when one has been set.
         */
        internal var scanPlugTimer: CountDownTimer? = null
        /**
         * While false at dismiss, cancelPlug is sent; once true, closing skips the cancel.
         */
        internal var addFinish = false
        internal var cancelingPlug = false

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)

            setContentView(R.layout.dialog_add_plug)

            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

            val transition = LayoutTransition()
            transition.enableTransitionType(LayoutTransition.CHANGING)
            // 100 ms animation for size changes in the refresh container when its children change
            // visibility.
            transition.setDuration(100)
            findViewById<LinearLayout>(R.id.refreshCon).layoutTransition = transition

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener { dismiss() }
            // Refresh starts another scan, subject to the cancelingPlug check in startScanPlug.
            findViewById<LinearLayout>(R.id.refresh).setOnClickListener { startScanPlug() }
        }

        /**
         * Shows the progress dialog and hands the scan to RecipeApplication.refreshToken with
         * ScanPlugLambda bound to this dialog.
         */
        internal fun startScanPlug() {
            if (cancelingPlug) return

            showInfinityProgress()

            RecipeApplication.refreshToken(ScanPlugLambda(this))
        }

        internal fun cancelPlug() {
            // cancelingPlug stays true until the cancel request answers, and startScanPlug is
            // blocked until then.
            cancelingPlug = true
            RecipeApplication.refreshToken(ApplianceHumidActivityCancelPlugAction(this))
        }

        override fun show() {
            super.show()

            // A scan begins as soon as the dialog appears, without waiting for a tap.
            startScanPlug()
        }

        override fun dismiss() {
            // The timer is stopped first so it cannot fire against a closing dialog.
            scanPlugTimer?.let { it.cancel() }

            findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

            // cancelPlug is sent before super.dismiss, while this dialog still exists.
            if (addFinish.not()) cancelPlug()

            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation for removing the attached plug; the yes button's listener receives this
     * dialog and its context.
     */
    inner class DeletePlugDialog(context: Context) : Dialog(context) {
        var deletePlugDialog: DeletePlugDialog = this
        /**
         * Both fields refer to the same enclosing activity.
         */
        val activity = this@ApplianceHumidActivity
        val deleteActivity = this@ApplianceHumidActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)

            setContentView(R.layout.dialog_two_button)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = context.getString(R.string.dialog_title_delete_plug)
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener { dismiss() }
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(ApplianceHumidActivityDeletePlugClickListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation for deleting the whole appliance. The title fills the format slot with
     * the quoted name plus the appliance word; "Bedroom" yields "'Bedroom' " followed by the
     * appliances_lower_case text.
     */
    inner class DeleteDialog(context: Context) : Dialog(context) {
        var deleteDialog: DeleteDialog = this
        val deleteActivity = this@ApplianceHumidActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)

            setContentView(R.layout.dialog_two_button)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = context.getString(R.string.dialog_title_delete_list).format("'${deviceModel.name}' ${context.getString(R.string.appliances_lower_case)}")
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener { dismiss() }
            // Confirming is handled by a listener that receives this dialog and its context.
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(ApplianceHumidActivityDeleteDialogConfirmListener(this, context))
        }

        /**
         * Clears the shared flag so the more button works again.
         */
        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }
}
