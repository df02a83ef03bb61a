/*
 * Shows one blind appliance, chosen by the ddx extra, and lets the user tilt it, open or close it,
 * set its open percent, and rename, recode or delete it. onCreate wires the views and listeners
 * once. Each onResume calls refreshByDatabase, which loads deviceModel from the stored row and
 * recolours and enables the controls by connectivity, and then calls refreshByServer. Each control
 * action shows the non-cancelable progress dialog and hands its control word and percent to a
 * callback object passed to RecipeApplication.refreshToken; dismissInfinityProgress is the
 * matching close. The More sheet opens one of three modal dialogs, and the shared dialogShowing
 * flag stops the More button from stacking them.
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
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.ReselectSpinner
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import android.database.SQLException
import java.util.regex.Pattern
import org.json.JSONObject

class ApplianceBlindActivity : AppCompatActivity() {
    /**
     * Database helper, created in onCreate and closed after its database in onDestroy.
     */
    private lateinit var sqLiteManager: SQLiteManager
    /**
     * Writable handle taken from sqLiteManager in onCreate; onDestroy closes it only if it was set
     * and is still open.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase

    private lateinit var inputMethodManager: InputMethodManager

    /**
     * A new sheet is built on every accepted More click, and its show() reads
     * deviceModel.connectivity at that moment.
     */
    private lateinit var moreDialog: MoreDialog
    /**
     * This field and the next two are assigned by the MoreDialog rows, so each holds only the most
     * recently built instance.
     */
    lateinit var renameDialog: RenameDialog
    lateinit var changeCodeDialog: ChangeCodeDialog
    lateinit var deleteDialog: DeleteDialog
    /**
     * Created on the first showInfinityProgress call and reused after that; other code reaches it
     * only behind an isInitialized check.
     */
    lateinit var progressDialog: ProgressDialog

    /**
     * hdx and ddx come from the launching intent's extras and default to 1 when the extras or keys
     * are missing. ddx selects the database row, while hdx is copied into DeviceModel as given
     * rather than read from the row.
     */
    var hdx = 1
    var ddx = 1
    /**
     * Set by each dialog's constructor and cleared in its dismiss; the More button ignores clicks
     * while it is true.
     */
    var dialogShowing = false

    /**
     * Assigned only in refreshByDatabase. A lateinit property cannot be unset, so a later query
     * that finds no row keeps the previous model and the screen still redraws from it.
     */
    lateinit var deviceModel: DeviceModel

    /**
     * Loads the row for ddx into deviceModel, then redraws the name, version, seek bar and the
     * enabled state of each control from it. It leaves the views untouched only when no model has
     * ever been loaded.
     */
    fun refreshByDatabase()
    {
        //DB Query
        try
        {
            // The query is a string resource with ddx formatted into it. Only the first row is
            // read, and use closes the cursor even if a getter throws.
            sqLiteDatabase.rawQuery(String.format(getString(R.string.query_select_device_by_ddx), ddx), null).use { cursor ->
                cursor.moveToFirst()
                // moveToFirst returns false on an empty cursor, so the count check keeps the
                // getters from running with no row.
                if (cursor.count > 0)
                {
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
                        cursor.getString(cursor.getColumnIndex("addOn")))
                }
            }
        }
        catch (e: SQLException)
        {
            // A failed query is only logged, and the isInitialized check below decides whether
            // drawing goes on.
            e.printStackTrace()
        }
        if (!::deviceModel.isInitialized)
        {
            return
        }
        //Init
        findViewById<TextView>(R.id.titleText).text = deviceModel.name
        findViewById<TextView>(R.id.nameText).text = deviceModel.name
        // contents must be a JSON object string. "version" and "percent" are optional, but
        // "controls" must be present as an array.
        val contentsJson = JSONObject(deviceModel.contents)
        if (contentsJson.has("version"))
        {
            // A version of 1.2 reads as v1.2. Without the key, the label keeps whatever text it
            // had.
            findViewById<TextView>(R.id.versionText).text = "v" + contentsJson.getString("version")
        }
        val controlJsonArray = contentsJson.getJSONArray("controls")
        if (contentsJson.has("percent"))
        {
            // Setting progress from code sends nothing, because the seek bar listener sends only
            // when a touch stops.
            findViewById<AppCompatSeekBar>(R.id.openClosePercent).progress = contentsJson.getInt("percent")
        }
        // openClose becomes true if any controls entry equals "open" or "close". For example,
        // ["tiltUp", "close"] gives true and ["tiltUp", "tiltDown"] gives false.
        var openClose = false
        for (i in 0 until controlJsonArray.length())
        {
            if (controlJsonArray.get(i) == "open" || controlJsonArray.get(i) == "close")
            {
                openClose = true
            }
        }
        //Online
        if (deviceModel.connectivity == "online")
        {
            // When online, the texts take the active colours and the spinner and both tilt buttons
            // are enabled, whatever controls lists.
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.versionText).setTextColor(ContextCompat.getColor(this, R.color.color6))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color6))
            findViewById<TextView>(R.id.tiltText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.upDownText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<ReselectSpinner>(R.id.spinner).alpha = 1f
            findViewById<ReselectSpinner>(R.id.spinner).isEnabled = true
            findViewById<ImageView>(R.id.tilt1).isEnabled = true
            findViewById<ImageView>(R.id.tilt2).isEnabled = true
            findViewById<ReselectSpinner>(R.id.spinner).background = ContextCompat.getDrawable(this, R.drawable.icon_blind_spinner_enable)
            findViewById<ImageView>(R.id.tilt1).background = ContextCompat.getDrawable(this, R.drawable.icon_tilt1_enable)
            findViewById<ImageView>(R.id.tilt2).background = ContextCompat.getDrawable(this, R.drawable.icon_tilt2_enable)
            // Up and down are enabled only when the device lists open or close. Otherwise
            // openClosePercentFilter is made visible and its empty click listener takes the
            // touches.
            if (openClose)
            {
                findViewById<ImageView>(R.id.up).isEnabled = true
                findViewById<ImageView>(R.id.down).isEnabled = true
                findViewById<ImageView>(R.id.up).background = ContextCompat.getDrawable(this, R.drawable.icon_up_enable)
                findViewById<ImageView>(R.id.down).background = ContextCompat.getDrawable(this, R.drawable.icon_down_enable)
                findViewById<View>(R.id.openClosePercentFilter).visibility = View.GONE
            }
            else
            {
                findViewById<ImageView>(R.id.up).isEnabled = false
                findViewById<ImageView>(R.id.down).isEnabled = false
                findViewById<ImageView>(R.id.up).background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
                findViewById<ImageView>(R.id.down).background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)
                findViewById<View>(R.id.openClosePercentFilter).visibility = View.VISIBLE
            }
        }
        //Offline
        else if (deviceModel.connectivity == "offline")
        {
            // When offline, the spinner and all four buttons are disabled and the filter is shown.
            // A connectivity value other than online or offline leaves colours and enabled states
            // as they were.
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.versionText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.tiltText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.upDownText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<ReselectSpinner>(R.id.spinner).alpha = 0.3f
            findViewById<ReselectSpinner>(R.id.spinner).isEnabled = false
            findViewById<ImageView>(R.id.tilt1).isEnabled = false
            findViewById<ImageView>(R.id.tilt2).isEnabled = false
            findViewById<ImageView>(R.id.up).isEnabled = false
            findViewById<ImageView>(R.id.down).isEnabled = false
            findViewById<ReselectSpinner>(R.id.spinner).background = ContextCompat.getDrawable(this, R.drawable.icon_blind_spinner_disable)
            findViewById<ImageView>(R.id.tilt1).background = ContextCompat.getDrawable(this, R.drawable.icon_tilt1_disable)
            findViewById<ImageView>(R.id.tilt2).background = ContextCompat.getDrawable(this, R.drawable.icon_tilt2_disable)
            findViewById<ImageView>(R.id.up).background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
            findViewById<ImageView>(R.id.down).background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)
            findViewById<View>(R.id.openClosePercentFilter).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the progress dialog first, then passes a RefreshByServerLambda bound to this activity
     * to RecipeApplication.refreshToken. This method does not close the dialog itself.
     */
    fun refreshByServer()
    {
        showInfinityProgress()
        RecipeApplication.refreshToken(RefreshByServerLambda(this))
    }

    /**
     * This private method is the single path for control actions in this class. The tilt and
     * up/down buttons pass percent -1, and the seek bar passes "up" with its progress, for example
     * 40.
     */
    private fun sendControl(control: String, percent: Int)
    {
        showInfinityProgress()
        RecipeApplication.refreshToken(SendControlLambda(this, control, percent))
    }

    /**
     * Can be called off the main thread, because the work is posted with runOnUiThread. The dialog
     * is shown only if it is not already showing and the activity is not finishing. It is
     * non-cancelable, so back presses and outside taps do not close it.
     */
    fun showInfinityProgress()
    {
        runOnUiThread {
            if (!::progressDialog.isInitialized)
            {
                progressDialog = ProgressDialog(this@ApplianceBlindActivity)
            }
            if (!isFinishing && !progressDialog.isShowing)
            {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.ownerActivity = this
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    /**
     * Counterpart of showInfinityProgress. It does nothing if the dialog was never created, is not
     * showing, or the activity is finishing.
     */
    fun dismissInfinityProgress()
    {
        runOnUiThread {
            if (!isFinishing && ::progressDialog.isInitialized && progressDialog.isShowing)
            {
                progressDialog.dismiss()
            }
        }
    }

    override fun onResume()
    {
        super.onResume()

        // Reloading here rather than in onCreate means the screen redraws from the database each
        // time it comes back to the foreground.
        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (::deviceModel.isInitialized) refreshByServer() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Sets the enter slide; the overridden finish() plays the reverse pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        val extras = intent.extras
        if (extras != null)
        {
            // Read before super.onCreate. Missing keys fall back to 1, the same as the field
            // defaults.
            hdx = extras.getInt("hdx", 1)
            ddx = extras.getInt("ddx", 1)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appliance_blind)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            // Ignored until a model has loaded, and while one of the dialogs is up, so this button
            // cannot open a second one on top.
            if (!::deviceModel.isInitialized || dialogShowing)
            {
                return@setOnClickListener
            }

            moreDialog = MoreDialog(this)
            moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            moreDialog.ownerActivity = this
            moreDialog.show()
        }
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The refresh indicator's end position is 30dp converted to pixels for this screen, for
        // example 90 px at density 3.
        swipeRefreshLayout.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe indicator is stopped at once, and the progress dialog shown by
            // refreshByServer covers the wait instead.
            swipeRefreshLayout.isRefreshing = false
            refreshByServer()
        }
        // Both branches apply the same title and refresh rules. On API 23 and up the listener gets
        // scrollY passed in, while the older branch reads it from the view.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Between 0 and 100 px of scroll, the toolbar title fades in linearly, so scrollY 40
            // gives alpha 0.4. Past 100 the alpha is pinned at 1.
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, scrollX, scrollY, oldScrollX, oldScrollY ->

                if (scrollY < 0 || 100 < scrollY)
                {
                    if (scrollY == 0)
                    {
                        //Toolbar Title Animation
                        findViewById<TextView>(R.id.titleText).alpha = 0f
                    }
                    else if (scrollY > 100)
                    {
                        //Toolbar Title Animation
                        findViewById<TextView>(R.id.titleText).alpha = 1f
                    }
                }
                else
                {
                    //Toolbar Title Animation
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                }
                // Pull-to-refresh is enabled only at the very top, so a downward drag in
                // mid-content scrolls the content instead of starting a refresh.
                if (scrollY == 0)
                {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                }
                else
                {
                    if (swipeRefreshLayout.isEnabled)
                    {
                        swipeRefreshLayout.isEnabled = false
                    }
                }
            })
        }
        else
        {
            // This view-tree callback receives no positions, so scrollY is read from the scroll
            // view on each call.
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener {
                val scrollY = findViewById<TopFadeEdgeScrollView>(R.id.scrollView).scrollY
                if (scrollY < 0 || 100 < scrollY)
                {
                    if (scrollY == 0)
                    {
                        //Toolbar Title Animation
                        findViewById<TextView>(R.id.titleText).alpha = 0f
                    }
                    else if (scrollY > 100)
                    {
                        //Toolbar Title Animation
                        findViewById<TextView>(R.id.titleText).alpha = 1f
                    }
                }
                else
                {
                    //Toolbar Title Animation
                    findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                }
                if (scrollY == 0)
                {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                }
                else
                {
                    if (swipeRefreshLayout.isEnabled)
                    {
                        swipeRefreshLayout.isEnabled = false
                    }
                }
            }
        }
        // The spinner offers ALL and 1 through 7, and the same item layout serves both the closed
        // view and the drop-down.
        val menuSpinnerArray = arrayOf("ALL", "1", "2", "3", "4", "5", "6", "7")
        val menuAdapter = ArrayAdapter<String>(this, R.layout.item_spinner, menuSpinnerArray)
        menuAdapter.setDropDownViewResource(R.layout.item_spinner)
        findViewById<ReselectSpinner>(R.id.spinner).adapter = menuAdapter
        // Each of the four buttons sends a fixed control word with percent -1. Disabled views
        // receive no clicks, so these fire only while refreshByDatabase has enabled them.
        findViewById<ImageView>(R.id.tilt1).setOnClickListener {
            val control = "tiltUp"
            val percent = -1
            sendControl(control, percent)
        }
        findViewById<ImageView>(R.id.tilt2).setOnClickListener {
            val control = "tiltDown"
            val percent = -1
            sendControl(control, percent)
        }
        findViewById<ImageView>(R.id.up).setOnClickListener {
            val control = "open"
            val percent = -1
            sendControl(control, percent)
        }
        findViewById<ImageView>(R.id.down).setOnClickListener {
            val control = "close"
            val percent = -1
            sendControl(control, percent)
        }
        //Consumes clicks while the filter is shown
        findViewById<View>(R.id.openClosePercentFilter).setOnClickListener { }
        //Control Bar Animation LayoutTransition
        val transition = LayoutTransition()
        // One transition object is shared by three containers. Enabling CHANGING also animates
        // children that move or resize for reasons other than being added or removed.
        transition.enableTransitionType(LayoutTransition.CHANGING)
        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = transition
        //Content Animation LayoutTransition
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = transition
        findViewById<RelativeLayout>(R.id.nameCon).layoutTransition = transition
        //SeekBar OpenClose Percent
        findViewById<AppCompatSeekBar>(R.id.openClosePercent).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener
        {
            // Dragging sends nothing; only the release in onStopTrackingTouch does.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
            {

            }
            override fun onStartTrackingTouch(seekBar: SeekBar)
            {

            }
            override fun onStopTrackingTouch(seekBar: SeekBar)
            {
                //Open Close Script
                val control = "up"
                // On release, "up" is sent with the bar's current progress, for example 60 after
                // dragging to 60.
                val percent = findViewById<AppCompatSeekBar>(R.id.openClosePercent).progress
                sendControl(control, percent)
            }
        })
    }

    /**
     * Overridden so every finish() call here, from the back frame and from onResume, plays the
     * reverse slide.
     */
    override fun finish()
    {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * Closes the database handle if it was opened and is still open, then closes the helper.
     */
    override fun onDestroy()
    {
        super.onDestroy()

        if (::sqLiteDatabase.isInitialized)
        {
            if (sqLiteDatabase.isOpen)
            {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()
    }

    /**
     * An untitled, wrap-content dialog whose indeterminate spinner is tinted color4. SRC_IN keeps
     * the drawable's shape and replaces its colour.
     */
    inner class ProgressDialog: Dialog
    {
        constructor(context: Context): super(context)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }
    /**
     * Bottom sheet with rename, change code and delete rows. Each row dismisses the sheet before
     * building its dialog: dismiss clears dialogShowing, and the new dialog's constructor sets it
     * again. In the reverse order the flag would end false while a dialog is open.
     */
    inner class MoreDialog: BottomSheetDialog
    {
        val moreDialog = this
        val activity = this@ApplianceBlindActivity

        constructor(context: Context): super(context, R.style.WhiteNavigationBarBottomSheetDialog)
        {
            // Set in the constructor, before show, so the flag is already true when the More click
            // handler returns.
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_blind_more)

            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener {
                moreDialog.dismiss()
                renameDialog = RenameDialog(context)
                renameDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                renameDialog.ownerActivity = this@ApplianceBlindActivity
                renameDialog.show()
            }
            findViewById<LinearLayout>(R.id.changeCode)!!.setOnClickListener {
                moreDialog.dismiss()
                changeCodeDialog = ChangeCodeDialog(context)
                changeCodeDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                changeCodeDialog.ownerActivity = this@ApplianceBlindActivity
                changeCodeDialog.show()
            }
            findViewById<LinearLayout>(R.id.deleteAppliance)!!.setOnClickListener {
                moreDialog.dismiss()
                deleteDialog = DeleteDialog(context)
                deleteDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                deleteDialog.ownerActivity = this@ApplianceBlindActivity
                deleteDialog.show()
            }
        }

        override fun show()
        {
            super.show()

            // Change code is offered only when online. Offline hides it, and any other
            // connectivity value leaves the row as the layout declares it.
            if (deviceModel.connectivity == "online")
            {
                findViewById<LinearLayout>(R.id.changeCode)!!.visibility = View.VISIBLE
            }
            else if (deviceModel.connectivity == "offline")
            {
                findViewById<LinearLayout>(R.id.changeCode)!!.visibility = View.GONE
            }
        }
        override fun dismiss()
        {
            super.dismiss()

            dialogShowing = false
        }
    }
    /**
     * Edits deviceModel.name with a live n/10 counter. Characters outside letters, digits,
     * whitespace and the pattern's extra range are stripped as they are typed. Save is handed to
     * RenameDialogClickListener.
     */
    inner class RenameDialog: Dialog
    {
        val renameDialog = this
        val activity = this@ApplianceBlindActivity
        lateinit var inputMethodManager: InputMethodManager

        constructor(context: Context): super(context)
        {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // The field is pre-filled with the current name and the cursor placed at the end. The
            // watcher is added after this, so the pre-fill does not trigger it.
            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).length()}/10"
            val pattern = Pattern.compile("[^A-Za-z0-9\uac00-\ud7a3\\s]")
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(object: TextWatcher
            {
                override fun afterTextChanged(s: Editable?)
                {

                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
                {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {
                    val currentTextCount = s.toString().length
                    findViewById<TextView>(R.id.nameEditCount).text = (currentTextCount).toString() + "/" + "10"
                    // setText below re-enters onTextChanged with the cleaned text, where the
                    // pattern no longer matches. Typing "ab#c" shows one toast and leaves "abc"
                    // with the counter at 3/10.
                    if (pattern.matcher(s.toString()).find())
                    {
                        val toast = Toast.makeText(context, getString(R.string.rename_blocked_character), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.TOP, 0, 60)
                        toast.show()
                        findViewById<EditText>(R.id.nameEdit).setText(s.toString().replace("[^A-Za-z0-9\uac00-\ud7a3\\s]".toRegex(), ""))
                        findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
                    }
                    // Read from the field rather than s, because after cleaning, s still holds the
                    // text before stripping.
                    val text = findViewById<EditText>(R.id.nameEdit).text.toString()
                    // Save stays disabled for an unchanged or empty name; for example, retyping
                    // the stored name exactly keeps it off.
                    if (text == deviceModel.name)
                    {
                        findViewById<FrameLayout>(R.id.save).isEnabled = false
                        return
                    }
                    if (text.isNullOrEmpty())
                    {
                        findViewById<FrameLayout>(R.id.save).isEnabled = false
                        return
                    }
                    findViewById<FrameLayout>(R.id.save).isEnabled = true
                }
            })
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                renameDialog.dismiss()
            }
            // Disabled until the watcher sees a real change, since the pre-filled text equals
            // deviceModel.name.
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(RenameDialogClickListener(this, context))
        }

        override fun show()
        {
            super.show()

            // Focus is requested first, and the keyboard request is posted so it runs on a later
            // pass of the main loop, after show has attached the window.
            findViewById<EditText>(R.id.nameEdit).requestFocus()
            findViewById<EditText>(R.id.nameEdit).post {
                inputMethodManager.showSoftInput(findViewById<EditText>(R.id.nameEdit), InputMethodManager.SHOW_IMPLICIT)
            }
        }
        override fun dismiss()
        {
            // Hides the keyboard while the field still has its window token. Clearing the text
            // then runs the watcher once more and disables save, and dialogShowing is reset only
            // after the real dismiss.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            findViewById<EditText>(R.id.nameEdit).setText("")
            if (findViewById<EditText>(R.id.nameEdit).hasFocus())
            {
                findViewById<EditText>(R.id.nameEdit).clearFocus()
            }
            super.dismiss()

            dialogShowing = false
        }
    }
    /**
     * Edits the remote code from contents with a live n/6 counter and hex-only input. contentsJson
     * is parsed once here, so it reflects deviceModel as it was when the dialog opened.
     */
    inner class ChangeCodeDialog: Dialog
    {
        val changeCodeDialog = this
        val activity = this@ApplianceBlindActivity
        lateinit var inputMethodManager: InputMethodManager

        constructor(context: Context): super(context)
        {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_change_code)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            val contentsJson = JSONObject(deviceModel.contents)
            var remoteCode = ""
            // remoteCode and aid stay empty when contents lacks the key. Both, together with the
            // parsed JSON, go to ChangeCodeSaveListener.
            if (contentsJson.has("remoteCode"))
            {
                remoteCode = contentsJson.getString("remoteCode")
            }
            var aid = ""
            if (contentsJson.has("aid"))
            {
                aid = contentsJson.getString("aid")
            }
            findViewById<EditText>(R.id.codeEdit).setText(remoteCode)
            findViewById<EditText>(R.id.codeEdit).setSelection(findViewById<EditText>(R.id.codeEdit).text.length)
            findViewById<TextView>(R.id.codeEditCount).text = "${findViewById<EditText>(R.id.codeEdit).length()}/6"
            val pattern = Pattern.compile("^[0-9a-fA-F]+$")
            findViewById<EditText>(R.id.codeEdit).addTextChangedListener(object: TextWatcher
            {
                override fun afterTextChanged(s: Editable?)
                {

                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
                {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {
                    val currentTextCount = s.toString().length
                    findViewById<TextView>(R.id.codeEditCount).text = (currentTextCount).toString() + "/" + "6"
                    // The anchored pattern with find() requires the whole text to be hex. "1A2G"
                    // fails, shows a toast, and becomes "1A2" through the re-entrant setText.
                    // Empty text skips the check.
                    if (s.toString().isNotEmpty() && !pattern.matcher(s.toString()).find())
                    {
                        val toast = Toast.makeText(context, getString(R.string.change_code_blocked_character), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.TOP, 0, 60)
                        toast.show()
                        findViewById<EditText>(R.id.codeEdit).setText(s.toString().replace("[^0-9a-fA-F]".toRegex(), ""))
                        findViewById<EditText>(R.id.codeEdit).setSelection(findViewById<EditText>(R.id.codeEdit).text.length)
                    }
                    val text = findViewById<EditText>(R.id.codeEdit).text.toString()
                    // Save is enabled only for a non-empty code that differs from the stored one.
                    if (text == remoteCode)
                    {
                        findViewById<FrameLayout>(R.id.save).isEnabled = false
                        return
                    }
                    if (text.isNullOrEmpty())
                    {
                        findViewById<FrameLayout>(R.id.save).isEnabled = false
                        return
                    }
                    findViewById<FrameLayout>(R.id.save).isEnabled = true
                }
            })
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                changeCodeDialog.dismiss()
            }
            // Off at first because the pre-filled text equals remoteCode.
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(ChangeCodeSaveListener(this, context, aid, contentsJson, remoteCode))
        }

        override fun show()
        {
            super.show()

            findViewById<EditText>(R.id.codeEdit).requestFocus()
            findViewById<EditText>(R.id.codeEdit).post {
                inputMethodManager.showSoftInput(findViewById<EditText>(R.id.codeEdit), InputMethodManager.SHOW_IMPLICIT)
            }
        }
        override fun dismiss()
        {
            // Same teardown order as RenameDialog.dismiss: hide the keyboard, clear the text, drop
            // focus, dismiss, then clear the flag.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)
            findViewById<EditText>(R.id.codeEdit).setText("")
            if (findViewById<EditText>(R.id.codeEdit).hasFocus())
            {
                findViewById<EditText>(R.id.codeEdit).clearFocus()
            }
            super.dismiss()

            dialogShowing = false
        }
    }
    /**
     * Yes/no confirmation whose title formats the quoted device name plus the appliances word into
     * the dialog_title_delete_list resource. No only dismisses, and Yes is handled by
     * ApplianceBlindActivityDeleteDialogClickListener.
     */
    inner class DeleteDialog: Dialog
    {
        val deleteDialog = this
        val activity = this@ApplianceBlindActivity

        constructor(context: Context): super(context)
        {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = String.format(context.getString(R.string.dialog_title_delete_list), "'" + deviceModel.name + "' " + context.getString(R.string.appliances_lower_case))
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)
            findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
                deleteDialog.dismiss()
            }
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(ApplianceBlindActivityDeleteDialogClickListener(this, context))
        }

        override fun dismiss()
        {
            // After the real dismiss, dialogShowing is cleared so the More button responds again.
            super.dismiss()

            dialogShowing = false
        }
    }
}
