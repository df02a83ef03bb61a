/*
 * Shows one TV appliance identified by the ddx extra, lets the user send remote-control commands,
 * and opens dialogs for renaming, deleting the appliance, and adding or removing a plug. onCreate
 * reads the extras, opens the SQLite database and wires every button; onResume then calls
 * refreshByDatabase, which loads the stored row into deviceModel and enables or hides controls
 * from its JSON "contents" and "addOn" fields, and then refreshByServer. Network actions first
 * show a blocking progress dialog and then pass a callback to RecipeApplication.refreshToken. The
 * inner dialogs share the activity's dialogShowing flag: each sets it when constructed and clears
 * it on dismiss, so only one of them is opened at a time.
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import android.database.SQLException
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Owns the database handle, the loaded device and the dialog instances; the nested listener
 * classes reach this state through an owner dialog's activity property.
 */
class ApplianceTvActivity : AppCompatActivity() {
    /**
     * Opened as writable in onCreate and closed in onDestroy; internal so that nested classes and
     * callbacks can query or update the stored device.
     */
    internal lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var sqLiteManager: SQLiteManager
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Created on first use by showInfinityProgress and then reused, which is why both progress
     * methods check isInitialized.
     */
    internal lateinit var progressDialog: ProgressDialog
    private lateinit var moreDialog: MoreDialog
    internal lateinit var renameDialog: RenameDialog
    internal lateinit var addPlugDialog: AddPlugDialog
    internal lateinit var deletePlugDialog: DeletePlugDialog
    internal lateinit var deleteDialog: DeleteDialog
    /**
     * True while a rename, more, add-plug, delete-plug or delete dialog exists; set in their init
     * blocks, cleared in their dismiss overrides, and checked before opening another one.
     */
    internal var dialogShowing = false

    /**
     * Both default to 1 and are replaced in onCreate by the "hdx" and "ddx" extras; ddx selects
     * the database row, while hdx is copied into DeviceModel unchanged.
     */
    internal var hdx = 1
    internal var ddx = 1
    /**
     * Stays uninitialized until a row for ddx is found, so onResume, the more button and
     * refreshByDatabase all test isInitialized before using it.
     */
    internal lateinit var deviceModel: DeviceModel

    /**
     * Reloads deviceModel from the local table and restyles the whole screen from it: connectivity
     * sets colours and enabled states, the "controls" array decides which buttons work, and addOn
     * drives the plug panel.
     */
    internal fun refreshByDatabase() {
        try {
            val query = getString(R.string.query_select_device_by_ddx)
            // The string resource holds the SQL with a format placeholder; ddx is an Int, so
            // formatting yields a number such as 7 in the WHERE clause.
            val sql = query.format(ddx)
            // use closes the cursor even when reading a column throws.
            sqLiteDatabase.rawQuery(sql, null).use { cursor ->
                cursor.moveToFirst()
                // Only the first row is read; when the query returns nothing, deviceModel keeps
                // whatever value an earlier refresh gave it.
                if (cursor.count > 0) {
                    // Every field comes from the cursor except hdx, which is the activity's value
                    // from the intent extras.
                    deviceModel = DeviceModel(
                        cursor.getInt(cursor.getColumnIndex("ddx")),
                        hdx,
                        cursor.getString(cursor.getColumnIndex("hid")),
                        cursor.getString(cursor.getColumnIndex("did")),
                        cursor.getString(cursor.getColumnIndex("address")),
                        cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("contents")),
                        cursor.getString(cursor.getColumnIndex("connectivity")),
                        cursor.getInt(cursor.getColumnIndex("sequence")),
                        cursor.getString(cursor.getColumnIndex("addOn"))
                    )
                }
            }
        } catch (e: SQLException) {
            // Only SQLException is handled here; it is printed and the method carries on with the
            // previous deviceModel, if there is one.
            e.printStackTrace()
        }

        // Nothing has ever been loaded, so there is no device to draw; onResume then closes the
        // screen.
        if (!::deviceModel.isInitialized) {
            return
        }

        findViewById<TextView>(R.id.titleText).text = deviceModel.name
        findViewById<TextView>(R.id.nameText).text = deviceModel.name

        // Each flag goes from 0 to 1 when the controls array names a matching command; they are
        // never reset inside the loop.
        var powerAble = 0
        var externalAble = 0
        var volumeAble = 0
        var channelAble = 0
        var muteAble = 0
        var channel0Able = 0
        var undoAble = 0

        val contents = deviceModel.contents
        // JSONObject and getJSONArray throw JSONException if contents is not JSON or lacks
        // "controls"; nothing in this method catches that.
        val jsonObject = JSONObject(contents)
        val jsonArray = jsonObject.getJSONArray("controls")
        for (i in 0 until jsonArray.length()) {
            // jsonArray[i] is an Any, so == calls equals and only string entries can match.
            // Example: ["power","volUp","chDown"] sets powerAble, volumeAble and channelAble to 1
            // and leaves the rest at 0.
            if (jsonArray[i] == "power") {
                powerAble = 1
            }

            if (jsonArray[i] == "input") {
                externalAble = 1
            }

            // Either half of the volume pair is enough to enable both the plus and the minus
            // buttons.
            if (jsonArray[i] == "volUp" || jsonArray[i] == "volDown") {
                volumeAble = 1
            }

            if (jsonArray[i] == "chUp" || jsonArray[i] == "chDown") {
                channelAble = 1
            }

            if (jsonArray[i] == "mute") {
                muteAble = 1
            }

            if (jsonArray[i] == "num0") {
                channel0Able = 1
            }

            if (jsonArray[i] == "preCh") {
                undoAble = 1
            }
        }

        // A device with a "power" command gets the single toggle; otherwise the separate on and
        // off buttons are shown.
        if (powerAble != 0) {
            findViewById<ImageView>(R.id.on).visibility = View.GONE
            findViewById<ImageView>(R.id.off).visibility = View.GONE
            findViewById<ImageView>(R.id.power).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.on).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.off).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.power).visibility = View.GONE

        }

        // The external button is changed only when the array has more than two entries; with
        // ["on","off"] (length 2) it keeps the visibility it had from the layout or an earlier
        // refresh.
        if (jsonArray.length() > 2) {
            if (externalAble != 0) {
                findViewById<ImageView>(R.id.external).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.external).visibility = View.GONE
            }
        }

        // Only "online" and "offline" restyle the screen; any other connectivity value leaves the
        // colours and enabled states as they were.
        if (deviceModel.connectivity == "online") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))

            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color5))

            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color6))

            // 255 is a fully opaque background; the offline branch below uses 85, about a third of
            // full opacity.
            findViewById<ImageView>(R.id.on).background.alpha = 255
            findViewById<ImageView>(R.id.off).background.alpha = 255
            findViewById<ImageView>(R.id.power).background.alpha = 255
            findViewById<ImageView>(R.id.external).background.alpha = 255

            findViewById<ImageView>(R.id.on).isEnabled = true
            findViewById<ImageView>(R.id.off).isEnabled = true
            findViewById<ImageView>(R.id.power).isEnabled = true
            findViewById<ImageView>(R.id.external).isEnabled = true


            // Supported volume gets enabled buttons and the enable drawables; unsupported volume
            // gets disabled buttons, the disable drawables and the color7 label.
            val plus = findViewById<ImageView>(R.id.plus)
            val minus = findViewById<ImageView>(R.id.minus)
            if (volumeAble != 0) {
                plus.isEnabled = true
                minus.isEnabled = true
                plus.background = ContextCompat.getDrawable(this, R.drawable.icon_plus_enable)
                minus.background = ContextCompat.getDrawable(this, R.drawable.icon_minus_enable)
                findViewById<TextView>(R.id.volumeText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            } else {
                plus.isEnabled = false
                minus.isEnabled = false
                plus.background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
                minus.background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)
                findViewById<TextView>(R.id.volumeText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            }

            val up = findViewById<ImageView>(R.id.up)
            val down = findViewById<ImageView>(R.id.down)
            if (channelAble != 0) {
                up.isEnabled = true
                down.isEnabled = true
                up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_enable)
                down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_enable)
                findViewById<TextView>(R.id.channelText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            } else {
                up.isEnabled = false
                down.isEnabled = false
                up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
                down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)
                findViewById<TextView>(R.id.channelText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            }

            // The filter views cover unsupported controls: GONE exposes the real button, VISIBLE
            // puts the overlay and its own click listener on top.
            if (muteAble != 0) {
                findViewById<View>(R.id.muteFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.muteFilter).visibility = View.VISIBLE
            }

            if (channel0Able != 0) {
                findViewById<View>(R.id.numberFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.numberFilter).visibility = View.VISIBLE
                // Without "num0" the number pad container channelCon is collapsed as well.
                findViewById<LinearLayout>(R.id.channelCon).visibility = View.GONE
            }

            if (undoAble != 0) {
                findViewById<View>(R.id.undoFilter).visibility = View.GONE
            } else {
                findViewById<View>(R.id.undoFilter).visibility = View.VISIBLE
            }

        } else if (deviceModel.connectivity == "offline") {
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            // Offline, every control is dimmed and disabled whatever the controls array allows.
            findViewById<ImageView>(R.id.on).background.alpha = 85
            findViewById<ImageView>(R.id.off).background.alpha = 85
            findViewById<ImageView>(R.id.power).background.alpha = 85
            findViewById<ImageView>(R.id.external).background.alpha = 85

            findViewById<ImageView>(R.id.on).isEnabled = false
            findViewById<ImageView>(R.id.off).isEnabled = false
            findViewById<ImageView>(R.id.power).isEnabled = false
            findViewById<ImageView>(R.id.external).isEnabled = false

            findViewById<ImageView>(R.id.plus).isEnabled = false
            findViewById<ImageView>(R.id.minus).isEnabled = false

            findViewById<ImageView>(R.id.up).isEnabled = false
            findViewById<ImageView>(R.id.down).isEnabled = false

            findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)

            findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)

            findViewById<ImageView>(R.id.up).background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)

            findViewById<ImageView>(R.id.down).background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)

            findViewById<TextView>(R.id.volumeText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            findViewById<TextView>(R.id.channelText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            // All three overlays are shown and the number pad is collapsed while offline.
            findViewById<View>(R.id.muteFilter).visibility = View.VISIBLE
            findViewById<View>(R.id.numberFilter).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.channelCon).visibility = View.GONE
            findViewById<View>(R.id.undoFilter).visibility = View.VISIBLE
        }

        // The literal "{}" marks a device without a plug; any other value is parsed, and getString
        // or getInt throw if "connectivity" or "consumingWatt" is missing.
        if (deviceModel.addOn == "{}") {
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.VISIBLE
            val jsonAdd = JSONObject(deviceModel.addOn)
            if (jsonAdd.getString("connectivity") == "online") {
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.GONE
                // consumingWatt 35 is shown as "35W"; an offline plug shows "--" instead.
                findViewById<TextView>(R.id.plugWattText).text = jsonAdd.getInt("consumingWatt").toString() + "W"
            } else {
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.VISIBLE
                findViewById<View>(R.id.plugWhiteFilter).visibility = View.VISIBLE
                findViewById<TextView>(R.id.plugWattText).text = "--"

            }
        }
    }

    /**
     * The spinner shown here is hidden again through dismissInfinityProgress; the work itself runs
     * in the callback given to refreshToken.
     */
    internal fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceTvActivityRefreshByServerLambda(this))
    }

    /**
     * control is one of the command names from the controls array, such as "volUp" or "num5", and
     * goes to the refreshToken callback together with this activity.
     */
    private fun sendControl(control: String) {
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceTvActivitySendControlLambda(this, control))
    }

    /**
     * Every return to the screen reloads from the database first, so the server refresh only
     * starts when a stored device exists.
     */
    override fun onResume() {
        super.onResume()
        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (::deviceModel.isInitialized) refreshByServer() else finish()
    }

    /**
     * Reads the extras and sets the entry animation before super.onCreate, then inflates the
     * layout, opens the database and attaches every listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Slide-in animation; finish() plays the reverse pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        val intent = intent
        val extras = intent.extras
        // Without extras, hdx and ddx keep their default of 1.
        if (extras != null) {
            hdx = extras.getInt("hdx", 1)
            ddx = extras.getInt("ddx", 1)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appliance_tv)

        sqLiteManager = SQLiteManager(this)
        // Writable because other code reaching sqLiteDatabase may also update the device row.
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // 상태표시줄 색상
        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        // The menu opens only once a device is loaded and no other dialog is open.
        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            if (::deviceModel.isInitialized && !dialogShowing) {
                moreDialog = MoreDialog(this)
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(0))
                moreDialog.ownerActivity = this@ApplianceTvActivity
                moreDialog.show()
            }
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)

        // 스와이프 바가 나타나는 위치 조정
        swipeRefreshLayout.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        // The swipe indicator is stopped at once because refreshByServer shows its own blocking
        // progress dialog.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            refreshByServer()
        }

        // 스크롤에 따라 제목을 나타내고 스와이프 상태 조정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (scrollY in 0..100) {
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                } else if (scrollY == 0) {
                    findViewById<TextView>(R.id.titleText).alpha = 0f
                } else if (scrollY > 100) {
                    findViewById<TextView>(R.id.titleText).alpha = 1f
                }

                // Pull-to-refresh is allowed only at the very top; once scrolled it is disabled so
                // that dragging down scrolls the content instead of refreshing.
                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else if (swipeRefreshLayout.isEnabled) {
                    swipeRefreshLayout.isEnabled = false
                }
            })
        } else {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                val scrollY = findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY

                if (scrollY in 0..100) {
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                } else if (scrollY == 0) {
                    findViewById<TextView>(R.id.titleText).alpha = 0f
                } else if (scrollY > 100) {
                    findViewById<TextView>(R.id.titleText).alpha = 1f
                }

                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else if (swipeRefreshLayout.isEnabled) {
                    swipeRefreshLayout.isEnabled = false
                }
            }
        }

        // Each button sends the same command name that refreshByDatabase looks for in the controls
        // array.
        findViewById<ImageView>(R.id.on).setOnClickListener {
            sendControl("on")
        }

        findViewById<ImageView>(R.id.off).setOnClickListener {
            sendControl("off")
        }

        findViewById<ImageView>(R.id.power).setOnClickListener {
            sendControl("power")
        }

        findViewById<ImageView>(R.id.external).setOnClickListener {
            sendControl("input")
        }

        findViewById<ImageView>(R.id.plus).setOnClickListener {
            sendControl("volUp")
        }

        findViewById<ImageView>(R.id.minus).setOnClickListener {
            sendControl("volDown")
        }

        findViewById<ImageView>(R.id.up).setOnClickListener {
            sendControl("chUp")
        }

        findViewById<ImageView>(R.id.down).setOnClickListener {
            sendControl("chDown")
        }

        findViewById<FrameLayout>(R.id.channel1).setOnClickListener {
            sendControl("num1")
        }

        findViewById<FrameLayout>(R.id.channel2).setOnClickListener {
            sendControl("num2")
        }

        findViewById<FrameLayout>(R.id.channel3).setOnClickListener {
            sendControl("num3")
        }

        findViewById<FrameLayout>(R.id.channel4).setOnClickListener {
            sendControl("num4")
        }

        findViewById<FrameLayout>(R.id.channel5).setOnClickListener {
            sendControl("num5")
        }

        findViewById<FrameLayout>(R.id.channel6).setOnClickListener {
            sendControl("num6")
        }

        findViewById<FrameLayout>(R.id.channel7).setOnClickListener {
            sendControl("num7")
        }

        findViewById<FrameLayout>(R.id.channel8).setOnClickListener {
            sendControl("num8")
        }

        findViewById<FrameLayout>(R.id.channel9).setOnClickListener {
            sendControl("num9")
        }

        findViewById<FrameLayout>(R.id.channel0).setOnClickListener {
            sendControl("num0")
        }

        findViewById<FrameLayout>(R.id.mute).setOnClickListener {
            sendControl("mute")
        }

        // The overlay views get listeners of their own, so a tap on a covered control never
        // reaches the button underneath.
        findViewById<View>(R.id.muteFilter).setOnClickListener(MuteFilterClickListener)

        // NumberClickListener is given the activity, unlike the overlay listeners, which are
        // shared objects.
        findViewById<FrameLayout>(R.id.number).setOnClickListener(NumberClickListener(this))

        findViewById<View>(R.id.numberFilter).setOnClickListener(NumberFilterClickListener)

        findViewById<FrameLayout>(R.id.undo).setOnClickListener {
            sendControl("preCh")
        }

        findViewById<View>(R.id.undoFilter).setOnClickListener(UndoFilterClickListener)

        // One transition is shared by both containers; CHANGING animates their size when children
        // such as channelCon switch between VISIBLE and GONE.
        val layoutTransition = LayoutTransition()

        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = layoutTransition
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = layoutTransition
    }

    /**
     * Safe to call from network callbacks because the work runs on the UI thread; it builds the
     * dialog once and shows it only if it is not already up, so repeated calls never stack
     * spinners.
     */
    internal fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this@ApplianceTvActivity)
            }

            if (!isFinishing && !progressDialog.isShowing) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(0))
                progressDialog.ownerActivity = this@ApplianceTvActivity
                // Not cancelable, so the user cannot close the spinner by hand while a request is
                // running.
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    /**
     * Every check is needed: the dialog may never have been created, may already be hidden, or the
     * activity may be finishing.
     */
    internal fun dismissInfinityProgress() {
        runOnUiThread {
            if (!isFinishing && ::progressDialog.isInitialized && progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Applies the exit animation after every finish, including those called from listeners and
     * onResume.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * The database handle is closed before the helper that opened it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::sqLiteDatabase.isInitialized && sqLiteDatabase.isOpen) {
            sqLiteDatabase.close()
        }
        sqLiteManager.close()
    }

    /**
     * Rename dialog: opens with the current name selected at the end, checks input as it changes,
     * and keeps Save disabled until the text is valid and differs from the stored name.
     */
    inner class RenameDialog(context: Context) : Dialog(context) {
        val activity = this@ApplianceTvActivity
        /**
         * Self-reference through which the nested listener classes dismiss this dialog.
         */
        internal var renameDialog = this@RenameDialog
        lateinit var inputMethodManager: InputMethodManager

        override fun show() {
            super.show()
            // Focus is requested after super.show(), and the keyboard runnable is posted so that
            // it runs once the field is laid out and attached to a window.
            findViewById<EditText>(R.id.nameEdit).requestFocus()
            findViewById<EditText>(R.id.nameEdit).post(ShowKeyboardRunnable(this))
        }

        override fun dismiss() {
            // The keyboard is hidden while the field still has its window token, before the dialog
            // is dismissed.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            // Clearing the text fires the text watcher once more; the empty-text branch only
            // disables Save.
            findViewById<EditText>(R.id.nameEdit).text = null
            if (findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                findViewById<EditText>(R.id.nameEdit).clearFocus()
            }
            super.dismiss()
            dialogShowing = false
        }

        /**
         * Runs at construction, so dialogShowing is already true before show() is called.
         */
        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            // The counter shows the current length over 10; "Living TV" shows "9/10".
            findViewById<TextView>(R.id.nameEditCount).text = findViewById<EditText>(R.id.nameEdit).length().toString() + "/10"
            // Matches any character that is not a Latin letter, a digit, a Hangul syllable in the
            // 가 to 힣 range, or whitespace; one match is enough to reject the name.
            var invalidCharPattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
            // The watcher is attached after setText, so the prefilled name does not trigger it;
            // Save therefore starts disabled on the line below.
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(RenameTextWatcher(this, invalidCharPattern, context))
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(RenameCancelClickListener(this))
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(SaveRenameClickListener(this, context))
        }
    }

    /**
     * Bare dialog holding a spinner tinted color4; showInfinityProgress and
     * dismissInfinityProgress control it.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            // SRC_IN keeps the spinner's shape and replaces its colour with color4.
            progressBar.indeterminateDrawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN))
        }
    }

    /**
     * Bottom sheet menu with rename, plug and delete entries; each entry closes the sheet before
     * opening its own dialog.
     */
    inner class MoreDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val activity = this@ApplianceTvActivity
        internal var moreDialog = this@MoreDialog

        /**
         * The plug label is chosen on each show, reading "add" when addOn is "{}" and "delete"
         * otherwise; findViewById on a BottomSheetDialog returns a nullable view, hence the !!.
         */
        override fun show() {
            super.show()
            if (deviceModel.addOn == "{}") {
                findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.add_plug)
            } else {
                findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.delete_plug)
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)
            // Inside init, context is the constructor argument, which is the activity when the
            // sheet is built from onCreate; the listeners cast it to ApplianceTvActivity.
            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener(RenameMoreClickListener(this, context))
            findViewById<LinearLayout>(R.id.addPlug)!!.setOnClickListener(AddOrDeletePlugClickListener(this, context))
            findViewById<LinearLayout>(R.id.deleteAppliance)!!.setOnClickListener(DeleteMoreClickListener(this, context))
        }
    }

    /**
     * Full-screen plug pairing dialog: show() starts a scan, and dismissing it before addFinish is
     * set cancels the pairing on the server.
     */
    inner class AddPlugDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        val activity = this@ApplianceTvActivity
        /**
         * While false, dismiss() calls cancelPlug; it is set elsewhere once pairing succeeds.
         */
        internal var addFinish = false
        /**
         * Once a cancel is under way, startScanPlug returns at once, so a late tap on the refresh
         * button cannot start a new scan.
         */
        internal var cancelingPlug = false
        /**
         * Nullable because no timer runs until a scan sets one; dismiss cancels it if present.
         */
        internal var scanPlugTimer: CountDownTimer? = null

        internal var addPlugDialog = this@AddPlugDialog
        /**
         * Shows the spinner and hands the scan to refreshToken with this dialog as owner.
         */
        internal fun startScanPlug() {
            if (cancelingPlug) {
                return
            }
            showInfinityProgress()
            RecipeApplication.refreshToken(StartScanPlug(this))
        }

        /**
         * The flag is set before the request starts, so startScanPlug is blocked from then on.
         */
        internal fun cancelPlug() {
            cancelingPlug = true
            RecipeApplication.refreshToken(ApplianceTvActivityCancelPlugAction(this))
        }

        override fun show() {
            super.show()
            startScanPlug()
        }

        /**
         * Stops the timer and hides the scan indicators, cancels an unfinished pairing, and only
         * then closes the window and clears dialogShowing.
         */
        override fun dismiss() {
            if (scanPlugTimer != null) {
                scanPlugTimer!!.cancel()
            }
            findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE
            if (!addFinish) {
                cancelPlug()
            }
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            val layoutTransition = LayoutTransition()
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            // 100 ms transition for size changes inside refreshCon.
            layoutTransition.setDuration(100)
            findViewById<LinearLayout>(R.id.refreshCon).layoutTransition = layoutTransition
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DismissClickListener(this))
            findViewById<LinearLayout>(R.id.refresh).setOnClickListener(ScanClickListener(this))
        }

    }

    /**
     * Yes/no confirmation for removing the plug; Yes is handled by DeletePlugClickListener.
     */
    inner class DeletePlugDialog(context: Context) : Dialog(context) {
        val activity = this@ApplianceTvActivity
        internal var deletePlugDialog = this@DeletePlugDialog

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<TextView>(R.id.title).text = context.getString(R.string.dialog_title_delete_plug)
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DeletePlugDismissListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeletePlugClickListener(this, context))
        }
    }

    /**
     * Yes/no confirmation for deleting the appliance; the title puts the quoted name and the
     * appliance word into the format string, so "Living TV" becomes "'Living TV' " followed by
     * that resource text.
     */
    inner class DeleteDialog(context: Context) : Dialog(context) {
        val activity = this@ApplianceTvActivity
        internal var deleteDialog = this@DeleteDialog

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            val titleFormat = context.getString(R.string.dialog_title_delete_list)
            findViewById<TextView>(R.id.title).text = titleFormat.format("'" + deviceModel.name + "' " + context.getString(R.string.appliances_lower_case))
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CancelDeleteClickListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(OkDeleteClickListener(this, context))
        }
    }

    /**
     * DELETE request that returns the raw response body as a string and sends the current access
     * token as a bearer token.
     */
    internal class PlugDeleteRequest constructor(private val owner: DeletePlugDialog, method:Int, url:String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {
        /**
         * Replaces the default header map; the token is read when Volley sends the request, which
         * happens inside the refreshToken callback.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            val accessToken = RecipeApplication.cognitoUserSession.accessToken

            headers["Authorization"] = "Bearer " + accessToken.jwtToken
            headers["Content-Type"] = "application/json"
            return headers
        }
    }

    /**
     * Success shows a toast and reloads from the server; a null body counts as failure but also
     * reloads, so the screen always ends up re-synced.
     */
    internal class PlugDeleteResponseListener(private val owner: DeletePlugDialog):Response.Listener<String>{
        override fun onResponse(response: String?) {
            // The spinner is dismissed before refreshByServer shows it again, so the reload gets a
            // fresh dialog.
            owner.activity.dismissInfinityProgress()
            if(response != null) {
                Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
                owner.activity.refreshByServer()
            }else {
                Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                owner.activity.refreshByServer()
            }
        }
    }

    /**
     * A timeout or an unrecognised error shows the failure toast and reloads; a body containing
     * "not found" means the appliance is gone, so the screen closes.
     */
    internal class PlugDeleteErrorListener(private val owner: DeletePlugDialog):Response.ErrorListener{
        override fun onErrorResponse(error: VolleyError) {
            if(error is TimeoutError){
                Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_delete_plug_fail), Toast.LENGTH_SHORT).show()
                owner.activity.refreshByServer()
            }else if(error.networkResponse != null && error.networkResponse.data.isNotEmpty()){
                // The error body bytes are decoded with the platform default charset, which is
                // UTF-8 on Android.
                val message = String(error.networkResponse.data)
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

    /**
     * Closes the confirmation first, which clears dialogShowing, and deletes only when addOn is a
     * real object with an "id"; otherwise the tap does nothing more.
     */
    internal class DeletePlugClickListener(private val owner: DeletePlugDialog , private val context: Context) : View.OnClickListener{
        override fun onClick(v: View?) {
            owner.deletePlugDialog.dismiss()
            if(owner.activity.deviceModel.addOn != "{}"){
                val addOn = JSONObject(owner.activity.deviceModel.addOn)
                if(addOn.has("id")){
                    owner.activity.showInfinityProgress()
                    RecipeApplication.refreshToken {
                        // The plug id from addOn becomes the last path segment of the plugs
                        // endpoint.
                        val url = "https://api.appliance-cloud.example/prod/plugs/" + addOn.getString("id")
                        val deletePlugRequest = PlugDeleteRequest(owner, Request.Method.DELETE, url, PlugDeleteResponseListener(owner), PlugDeleteErrorListener(owner))
                        // 20 s timeout, no retries
                        deletePlugRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                        // The request goes to the app's one request queue.
                        RecipeApplication.requestQueue.add(deletePlugRequest)
                    }

                }
            }
        }
    }

    /**
     * The menu is dismissed first so that dialogShowing is false again before the check; then "{}"
     * opens the add dialog and anything else opens the delete confirmation.
     */
    internal class AddOrDeletePlugClickListener(private val owner: MoreDialog, private val context: Context) : View.OnClickListener{
        override fun onClick(v: View?) {
            owner.moreDialog.dismiss()
            if(!owner.activity.dialogShowing){
                if(owner.activity.deviceModel.addOn == "{}") {
                    owner.activity.addPlugDialog = owner.activity.AddPlugDialog(context)
                    owner.activity.addPlugDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // The cast holds because context is the activity passed on from the MoreDialog
                    // constructor.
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

    /**
     * Same order as the plug entry: close the menu, confirm no other dialog is open, then build
     * and show the rename dialog.
     */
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

    /**
     * Opens the appliance delete confirmation after the same dismiss-then-check sequence.
     */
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


    /**
     * Cancel goes through the dialog's dismiss override, so the keyboard is hidden and the text is
     * cleared.
     */
    internal class RenameCancelClickListener(private val owner: RenameDialog) : View.OnClickListener{
        override fun onClick(v: View?) {
            owner.renameDialog.dismiss()
        }
    }

    /**
     * Has no members; it is only the owner type taken by RenameSaveRequest.
     */
    class RenameSaveHandler

    /**
     * JSON request that passes body straight to JsonObjectRequest and adds the same bearer and
     * content-type headers as the plug delete request.
     */
    class RenameSaveRequest constructor(private val owner:RenameSaveHandler, private val jsonObject:JSONObject, method:Int, url:String, body: JSONObject?, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : JsonObjectRequest(method, url, body, listener, errorListener) {
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            val accessToken = RecipeApplication.cognitoUserSession.accessToken

            headers["Authorization"] = "Bearer " + accessToken.jwtToken
            headers["Content-Type"] = "application/json"
            return headers
        }
    }

    /**
     * Checks the name on every edit and sets the field background, the error text, the Save colour
     * and Save's enabled state together.
     */
    internal class RenameTextWatcher(private val owner:RenameDialog, private val pattern: Pattern, private val context: Context):TextWatcher{
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // An empty field gets no error message, but Save stays disabled.
            if(owner.findViewById<EditText>(R.id.nameEdit).text.isNotEmpty()){
                // Rejected when the text contains any character the pattern matches or starts or
                // ends with a space: "TV!" fails on "!", and " TV" fails on its first character.
                if(pattern.matcher(owner.findViewById<EditText>(R.id.nameEdit).text.toString()).find() || owner.findViewById<EditText>(R.id.nameEdit).text.toString().first() == ' ' || owner.findViewById<EditText>(R.id.nameEdit).text.toString().last() == ' '){
                    owner.findViewById<EditText>(R.id.nameEdit).background = ContextCompat.getDrawable(context,R.drawable.background_error_edit)
                    owner.findViewById<TextView>(R.id.nameErrorText).text = owner.activity.getString(R.string.message_error_name)
                    owner.findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(context, R.color.color4))
                    owner.findViewById<FrameLayout>(R.id.save).isEnabled = false
                }else{
                    // A name that is valid but equal to the stored name is shown as a duplicate
                    // error, so Save only turns on for a real change.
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
            // The counter is refreshed after every branch, so it always matches the field's
            // length.
            owner.findViewById<TextView>(R.id.nameEditCount).text = "${owner.findViewById<EditText>(R.id.nameEdit).length()}/10"
        }
    }
}
