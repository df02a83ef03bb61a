/*
 * Shows and controls one vacuum appliance. Its row is loaded from the local SQLite database by ddx
 * and drawn on screen, then a server refresh follows on every resume. Button taps and
 * pull-to-refresh both show one shared, non-cancelable progress dialog and then hand an action
 * object holding this activity to RecipeApplication.refreshToken. The inner dialogs (more menu,
 * rename, add plug, delete plug, delete appliance) each set the shared dialogShowing flag when
 * built and clear it on dismiss. deviceModel is the state they all read, and the more button opens
 * its menu only once refreshByDatabase has set it.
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
import android.view.ViewGroup
import android.view.Window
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

class ApplianceVacuumActivity : AppCompatActivity() {
    private lateinit var sqLiteManager: SQLiteManager
    /**
     * Opened once in onCreate and closed in onDestroy, so it stays open for the whole life of the
     * activity.
     */
    internal lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Set only by refreshByDatabase and stays unset until a row for ddx has been read, which is
     * why onResume and the more button check isInitialized first.
     */
    internal lateinit var deviceModel: DeviceModel

    internal lateinit var moreDialog : MoreDialog
    internal lateinit var renameDialog : RenameDialog
    internal lateinit var addPlugDialog : AddPlugDialog
    internal lateinit var deletePlugDialog : DeletePlugDialog
    internal lateinit var deleteDialog : DeleteDialog

    /**
     * True from a dialog's construction until its dismiss; the more button opens nothing while it
     * is set.
     */
    internal var dialogShowing : Boolean = false

    /**
     * Created on the first showInfinityProgress call and reused after that.
     */
    internal var progressDialog: ProgressDialog? = null

    /**
     * Both default to 1 and are replaced by the intent extras of the same names when present; ddx
     * selects the database row and hdx is copied into the model.
     */
    internal var hdx = 1
    internal var ddx = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation slides in from the right; finish() plays the mirrored pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        val bundle = intent.extras
        if (bundle != null) {
            // If the extras or a key are missing, the index keeps its default of 1.
            hdx = bundle.getInt("hdx", 1)
            ddx = bundle.getInt("ddx", 1)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appliance_vacuum)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener { finish() }
        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            // A fresh MoreDialog is built only once a model is loaded and no dialog of this screen
            // is up. MoreDialog's init sets dialogShowing at once, so a quick second tap is
            // ignored.
            if (::deviceModel.isInitialized && !dialogShowing) {
                moreDialog = MoreDialog(this)

                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.ownerActivity = this
                moreDialog.show()
            }
        }
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The spinner's offset runs from the top edge to 30dp below it, converted to pixels for
        // this display.
        swipeRefreshLayout.setProgressViewOffset(true, 0,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once; the modal dialog from refreshByServer shows
            // the progress instead.
            swipeRefreshLayout.isRefreshing = false
            refreshByServer()
        }

        // API 23 and up listen on the view itself. Older versions use a view-tree scroll callback
        // and read scrollY from the view, and both branches apply the same rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                when {
                    // The title fades in over the first 100 px of scroll: scrollY 50 gives alpha
                    // 0.5, and anything above 100 gives 1. A negative scrollY matches neither
                    // inner case and leaves alpha as it was.
                    scrollY < 0 || 100 < scrollY -> {
                        when (scrollY) {
                            0 -> { findViewById<TextView>(R.id.titleText).alpha = 0f }
                            in 101..Int.MAX_VALUE -> { findViewById<TextView>(R.id.titleText).alpha = 1f }
                        }
                    }
                    else -> { findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f }
                }

                // Pull-to-refresh is enabled only while the content sits at the very top, so a
                // downward drag further down scrolls instead of refreshing.
                when (scrollY) {
                    0 -> {
                        swipeRefreshLayout.isRefreshing = false
                        swipeRefreshLayout.isEnabled = true
                    }
                    else -> {
                        if (swipeRefreshLayout.isEnabled) swipeRefreshLayout.isEnabled = false
                    }
                }
            })
        } else {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                // This callback carries no offsets, so the current scrollY is read from the view
                // each time.
                val scrollY = findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY
                when {
                    scrollY < 0 || 100 < scrollY -> {
                        when (scrollY) {
                            0 -> { findViewById<TextView>(R.id.titleText).alpha = 0f }
                            in 101..Int.MAX_VALUE -> { findViewById<TextView>(R.id.titleText).alpha = 1f }
                        }
                    }
                    else -> { findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f }
                }

                when (scrollY) {
                    0 -> {
                        swipeRefreshLayout.isRefreshing = false
                        swipeRefreshLayout.isEnabled = true
                    }
                    else -> {
                        if (swipeRefreshLayout.isEnabled) swipeRefreshLayout.isEnabled = false
                    }
                }
            }
        }

        // Each button sends a fixed control keyword through sendControl. refreshByDatabase
        // decides, from the device's controls list and connectivity, whether on/off or power is
        // visible and which buttons are enabled.
        findViewById<ImageView>(R.id.on).setOnClickListener {
            sendControl("on")
        }
        findViewById<ImageView>(R.id.off).setOnClickListener {
            sendControl("off")
        }
        findViewById<ImageView>(R.id.power).setOnClickListener {
            sendControl("power")
        }

        findViewById<ImageView>(R.id.start).setOnClickListener {
            sendControl("play")
        }
        findViewById<ImageView>(R.id.stop).setOnClickListener {
            sendControl("pause")
        }
        findViewById<FrameLayout>(R.id.charge).setOnClickListener {
            sendControl("toBase")
        }
        // refreshByDatabase shows these filter views when the device lacks the matching control or
        // is offline.
        findViewById<View>(R.id.chargeFilter).setOnClickListener(chargeFilterClickListener)
        findViewById<FrameLayout>(R.id.timer).setOnClickListener {
            sendControl("timer")
        }
        findViewById<View>(R.id.timerFilter).setOnClickListener(timerFilterClickListener)

        // One LayoutTransition with CHANGING enabled is shared by both containers, so their size
        // changes animate when refreshByDatabase toggles the visibility of their children.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = layoutTransition
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = layoutTransition
    }

    override fun onResume() {
        super.onResume()

        // The screen is filled from the database first, then refreshed from the server.
        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (::deviceModel.isInitialized) refreshByServer() else finish()
    }

    override fun finish() {
        super.finish()

        // This runs after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The database handle is closed before the manager that produced it.
        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) sqLiteDatabase.close()
        }
        sqLiteManager.close()
    }

    internal fun refreshByDatabase() {
        try {
            val queryTemplate = getString(R.string.query_select_device_by_ddx)
            // ddx is formatted into the string resource template, so the template needs one
            // placeholder that accepts an Int.
            val query = String.format(queryTemplate, ddx)
            // use closes the cursor even when a column read throws.
            sqLiteDatabase.rawQuery(query, null).use { cursor ->
                cursor.moveToFirst()
                // Only the first row is read.
                if (cursor.count > 0) {
                    // getColumnIndex returns -1 for a missing column, so every name here must be a
                    // column of the table the query selects.
                    val cursorDdx = cursor.getInt(cursor.getColumnIndex("ddx"))
                    val hid = cursor.getString(cursor.getColumnIndex("hid"))
                    val did = cursor.getString(cursor.getColumnIndex("did"))
                    val address = cursor.getString(cursor.getColumnIndex("address"))
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val contents = cursor.getString(cursor.getColumnIndex("contents"))
                    val connectivity = cursor.getString(cursor.getColumnIndex("connectivity"))
                    val sequence = cursor.getInt(cursor.getColumnIndex("sequence"))
                    val addOn = cursor.getString(cursor.getColumnIndex("addOn"))

                    // ddx comes from the row, but hdx comes from the intent extras.
                    deviceModel = DeviceModel(cursorDdx,
                        hdx,
                        hid,
                        did,
                        address,
                        type,
                        name,
                        contents,
                        connectivity,
                        sequence,
                        addOn)
                }
            }
        } catch (e: SQLException) {
            // A failed query is only logged, and drawing then goes on with whatever model an
            // earlier call set.
            e.printStackTrace()
        }

        // deviceModel is set by the query above or by an earlier call. If no row matched and it was
        // never set, nothing is drawn. A missing row otherwise leaves the previous model in place.
        if (!::deviceModel.isInitialized) return
        findViewById<TextView>(R.id.titleText).text = deviceModel.name
        findViewById<TextView>(R.id.nameText).text = deviceModel.name

        // contents must be JSON with a controls array. The catch above covers only SQLException,
        // so a JSONException from these two calls propagates.
        val contentsJson = JSONObject(deviceModel.contents)
        val controlsJson = contentsJson.getJSONArray("controls")

        var hasPower = false
        var hasPlay = false
        var hasPause = false
        var hasToBase = false
        var hasTimer = false

        // Each entry is compared by equals against five known keywords, so order and duplicates
        // make no difference and unknown entries are ignored. For example, ["power","play"] sets
        // only hasPower and hasPlay.
        for (i in 0 until controlsJson.length()) {
            if (controlsJson.get(i) == "power") hasPower = true
            if (controlsJson.get(i) == "play") hasPlay = true
            if (controlsJson.get(i) == "pause") hasPause = true
            if (controlsJson.get(i) == "toBase") hasToBase = true
            if (controlsJson.get(i) == "timer") hasTimer = true
        }

        // A device that lists power gets one toggle button; any other device gets separate on and
        // off buttons.
        if (hasPower) {
            findViewById<ImageView>(R.id.on).visibility = View.GONE
            findViewById<ImageView>(R.id.off).visibility = View.GONE
            findViewById<ImageView>(R.id.power).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.on).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.off).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.power).visibility = View.GONE
        }

        // A connectivity other than online or offline leaves the colours, alpha values and enabled
        // states as an earlier call set them.
        if (deviceModel.connectivity == "online") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color6))
            // Background alpha runs from 0 to 255: 255 is fully opaque here, and the offline
            // branch uses 85, which is one third.
            findViewById<ImageView>(R.id.on).background.alpha = 255
            findViewById<ImageView>(R.id.off).background.alpha = 255
            findViewById<ImageView>(R.id.power).background.alpha = 255
            findViewById<ImageView>(R.id.on).isEnabled = true
            findViewById<ImageView>(R.id.off).isEnabled = true
            findViewById<ImageView>(R.id.power).isEnabled = true

            // Start and stop are enabled only when the device lists play or pause. Each one's
            // filter view is hidden while the button is enabled and shown while it is not.
            if (hasPlay) {
                findViewById<ImageView>(R.id.start).isEnabled = true
                findViewById<ImageView>(R.id.start).background = ContextCompat.getDrawable(this, R.drawable.icon_start_enable)
                findViewById<View>(R.id.startFilter).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.start).isEnabled = false
                findViewById<ImageView>(R.id.start).background = ContextCompat.getDrawable(this, R.drawable.icon_start_disable)
                findViewById<View>(R.id.startFilter).visibility = View.VISIBLE
            }
            if (hasPause) {
                findViewById<ImageView>(R.id.stop).isEnabled = true
                findViewById<ImageView>(R.id.stop).background = ContextCompat.getDrawable(this, R.drawable.icon_stop_enable)
                findViewById<View>(R.id.stopFilter).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.stop).isEnabled = false
                findViewById<ImageView>(R.id.stop).background = ContextCompat.getDrawable(this, R.drawable.icon_stop_disable)
                findViewById<View>(R.id.stopFilter).visibility = View.VISIBLE
            }
            // The charge and timer buttons keep their enabled state; only their filter views
            // change.
            if (hasToBase) {
                findViewById<View>(R.id.chargeFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.chargeFilter).visibility = View.VISIBLE
            }
            if (hasTimer) {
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

            findViewById<ImageView>(R.id.start).isEnabled = false
            findViewById<ImageView>(R.id.stop).isEnabled = false
            findViewById<ImageView>(R.id.start).background = ContextCompat.getDrawable(this, R.drawable.icon_start_disable)
            findViewById<ImageView>(R.id.stop).background = ContextCompat.getDrawable(this, R.drawable.icon_stop_disable)
            findViewById<View>(R.id.startFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.stopFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.chargeFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.timerFilter).visibility = View.VISIBLE
        }

        // The add-on counts as absent only when the stored text is exactly {}. Any other text is
        // parsed as JSON that must hold connectivity and, when online, consumingWatt.
        if (deviceModel.addOn == "{}") {
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.VISIBLE
            val addOnJson = JSONObject(deviceModel.addOn)
            if (addOnJson.getString("connectivity") == "online") {
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.GONE

                // A consumingWatt of 12 shows as 12W; an offline plug shows -- instead.
                findViewById<TextView>(R.id.plugWattText).text = addOnJson.getInt("consumingWatt").toString() + "W"
            } else {
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.VISIBLE

                findViewById<TextView>(R.id.plugWattText).text = "--"
            }
        }
    }

    internal fun refreshByServer() {
        // The progress dialog is shown before the token request. Nothing in this method dismisses
        // it; dismissInfinityProgress is the matching call.
        showInfinityProgress()
        RecipeApplication.refreshToken(RefreshByServerBlock(this))
    }

    private fun sendControl(control : String) {
        showInfinityProgress()
        // The control keyword travels inside the action object, together with this activity.
        RecipeApplication.refreshToken(ApplianceVacuumActivitySendControlAction(this, control))
    }

    internal fun showInfinityProgress() {
        // Posted to the UI thread, so this may be called from any thread. One dialog is created
        // lazily and reused. The isShowing check means repeated calls show it once, and
        // isFinishing stops it from opening over a closing activity.
        runOnUiThread {
            if (progressDialog == null) progressDialog = ProgressDialog(this)
            if (!isFinishing && !progressDialog!!.isShowing) {
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.ownerActivity = this
                // Non-cancelable, so neither back nor an outside tap closes it; only
                // dismissInfinityProgress does.
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        }
    }

    internal fun dismissInfinityProgress() {
        // Also posted to the UI thread. It does nothing if no dialog was ever created or if the
        // dialog is already hidden.
        runOnUiThread {
            if (!isFinishing && progressDialog != null) {
                if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            }
        }
    }

    /**
     * A small untitled dialog sized to its content. SRC_IN keeps the spinner drawable's shape and
     * paints it in color4.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            if (window != null) window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val mProgressBar = findViewById<ProgressBar>(R.id.progressBar)
            mProgressBar.indeterminateDrawable.setColorFilter(PorterDuffColorFilter(
                ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN))
        }
    }

    /**
     * A bottom-sheet menu with items to rename, to add or delete the plug, and to delete the
     * appliance; each item's listener receives this dialog and the context.
     */
    inner class MoreDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val moreDialog = this
        val activity = this@ApplianceVacuumActivity

        init {
            // Set in init rather than in show, so the flag is up from construction until dismiss.
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)

            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener(ApplianceVacuumActivityMoreRenameClickListener(this, context))
            findViewById<LinearLayout>(R.id.addPlug)!!.setOnClickListener(ApplianceVacuumActivityMoreAddOrDeletePlugClickListener(this, context))
            findViewById<LinearLayout>(R.id.deleteAppliance)!!.setOnClickListener(ApplianceVacuumActivityMoreDeleteClickListener(this, context))
        }

        override fun show() {
            super.show()
            // The label is set after super.show every time the sheet opens, from the current
            // addOn: {} gives the add-plug text, and anything else gives the delete-plug text.
            if (deviceModel.addOn == "{}") findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.add_plug)
            else findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.delete_plug)
        }

        override fun dismiss() {
            super.dismiss()

            // Cleared after super.dismiss. Every dialog below does the same, which lets the more
            // button open again.
            dialogShowing = false
        }
    }

    /**
     * An edit dialog for the device name, with its own InputMethodManager apart from the
     * activity's.
     */
    inner class RenameDialog(context: Context) : Dialog(context) {
        val renameDialog = this
        val activity = this@ApplianceVacuumActivity
        lateinit var inputMethodManager: InputMethodManager

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)

            if (window != null) window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            // The cursor is placed after the last character of the prefilled name.
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)

            // The counter shows the current length over 10: the name Robot gives 5/10.
            findViewById<TextView>(R.id.nameEditCount).text = findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"

            // The pattern matches any single character outside ASCII letters, digits, the Hangul
            // syllable range 가 to 힣 and whitespace; RenameNameWatcher receives it together with
            // this dialog.
            val pattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(RenameNameWatcher(this, pattern, context))

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(ApplianceVacuumActivityRenameCancelClickListener(this))

            // Save starts disabled, even though the name is prefilled.
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(ApplianceVacuumActivityRenameDialogClickListener(this, context))
        }

        override fun show() {
            super.show()

            findViewById<EditText>(R.id.nameEdit).requestFocus()
            // Focus is requested after super.show. ShowNameEditRunnable is posted to the edit
            // field's queue, so it runs after this call has returned.
            findViewById<EditText>(R.id.nameEdit).post(ShowNameEditRunnable(this))
        }

        override fun dismiss() {
            // The keyboard is hidden while the window token is still valid, before super.dismiss
            // removes the window; the text and focus are cleared after that.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            findViewById<EditText>(R.id.nameEdit).setText("")
            if (findViewById<EditText>(R.id.nameEdit).hasFocus()) findViewById<EditText>(R.id.nameEdit).clearFocus()
            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * A full-screen dialog that starts a plug scan when shown and, on dismiss, calls cancelPlug
     * unless addFinish is set.
     */
    inner class AddPlugDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        val addPlugDialog = this
        val activity = this@ApplianceVacuumActivity

        /**
         * When true, dismiss skips cancelPlug.
         */
        internal var addFinish = false

        /**
         * Once cancelPlug sets it, it stays true for this dialog, and startScanPlug then returns
         * at once.
         */
        internal var cancelingPlug = false

        /**
         * Null until assigned; dismiss cancels it if present, so it cannot fire after the dialog
         * is gone.
         */
        internal var scanPlugTimer : CountDownTimer? = null

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)

            if (window != null) window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val layoutTransition = LayoutTransition()
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            // The refresh row uses a shorter 100 ms change animation.
            layoutTransition.setDuration(100)
            findViewById<LinearLayout>(R.id.refreshCon).layoutTransition = layoutTransition

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(ApplianceVacuumActivityAddPlugDismissListener(this))
            findViewById<LinearLayout>(R.id.refresh).setOnClickListener(ApplianceVacuumActivityStartScanPlugListener(this))
        }

        internal fun startScanPlug() {
            // Stops the refresh link or show from starting a new scan once cancelling has begun.
            if (cancelingPlug) return

            showInfinityProgress()
            RecipeApplication.refreshToken(ScanPlugAction(this))
        }

        internal fun cancelPlug() {
            // The flag is set before the request, so any later startScanPlug call is dropped.
            cancelingPlug = true

            RecipeApplication.refreshToken(ApplianceVacuumActivityCancelPlugAction(this))
        }

        override fun show() {
            super.show()

            // A scan starts right away each time the dialog appears.
            startScanPlug()
        }

        override fun dismiss() {
            if (scanPlugTimer != null) {
                scanPlugTimer!!.cancel()
            }

            // The progress bar and the refresh link are hidden before the window closes.
            findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

            // Dialog.cancel also goes through dismiss, so closing with the back key cancels the
            // attempt too.
            if (!addFinish) cancelPlug()

            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * A yes/no confirmation for removing the plug, built on the shared two-button layout.
     */
    inner class DeletePlugDialog(context: Context) : Dialog(context) {
        val deletePlugDialog = this
        val activity = this@ApplianceVacuumActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            if (window != null) window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = context.getString(R.string.dialog_title_delete_plug)
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(ApplianceVacuumActivityDeletePlugDialogCancelListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(ApplianceVacuumActivityDeletePlugClickListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * A yes/no confirmation for deleting the appliance. It reads deviceModel.name in init, so a
     * model must already be loaded.
     */
    inner class DeleteDialog(context: Context) : Dialog(context) {
        val deleteDialog = this
        val activity = this@ApplianceVacuumActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            if (window != null) window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // The template gets one argument: the quoted name, a space and the appliances string.
            // The name Robot gives 'Robot' followed by that string.
            findViewById<TextView>(R.id.title).text = String.format(context.getString(R.string.dialog_title_delete_list),
                "'" + deviceModel.name + "' " + context.getString(R.string.appliances_lower_case))
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(ApplianceVacuumActivityDeleteDialogCancelListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(ApplianceVacuumActivityDeleteDialogConfirmListener(this, context))
        }

        override fun dismiss() {
            super.dismiss()

            dialogShowing = false
        }
    }
}
