/*
 * Shows the control screen for one fan appliance, chosen by the hdx and ddx intent extras.
 * onResume first loads the device row for ddx from SQLite into deviceModel, then either asks the
 * server to refresh through RecipeApplication.refreshToken or closes the screen. refreshByDatabase
 * turns the "controls" list in the device's contents JSON, its connectivity and its addOn plug
 * JSON into view visibility, enabled state and colours. Every control tap goes through
 * sendControl, which shows a non-cancelable progress dialog and then passes an action object to
 * refreshToken. The inner dialogs other than ProgressDialog set the shared dialogShowing flag when
 * built and clear it on dismiss, and the "more" button opens a dialog only while the flag is
 * false.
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

class ApplianceFanActivity : AppCompatActivity() {
    /**
     * Stays uninitialized when no row matches ddx, so refreshByDatabase, onResume and the "more"
     * button check isInitialized before reading it; once set, a later query with no row leaves the
     * previous model in place.
     */
    lateinit var deviceModel: DeviceModel

    /**
     * Both default to 1 and are replaced from the intent extras in onCreate, also with 1 as the
     * default. Only ddx goes into the select query; hdx is copied into the model as given and is
     * not read from the table.
     */
    var hdx = 1
    var ddx = 1

    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Created lazily on the UI thread by showInfinityProgress, which is why
     * dismissInfinityProgress checks isInitialized first.
     */
    lateinit var progressDialog: ProgressDialog
    private lateinit var moreDialog: MoreDialog
    lateinit var renameDialog: RenameDialog
    lateinit var addPlugDialog: AddPlugDialog
    lateinit var deleteDialog: DeleteDialog
    lateinit var deletePlugDialog: DeletePlugDialog
    private lateinit var sqLiteManager: SQLiteManager
    /**
     * Opened from sqLiteManager in onCreate and closed in onDestroy, so it is usable between those
     * two calls.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase

    /**
     * Guard shared by the activity and its dialogs: true from a dialog's construction until its
     * dismiss, and while true the "more" button does nothing.
     */
    var dialogShowing = false

    /**
     * Rebuilds deviceModel from the stored row for ddx and redraws the screen from it; it does no
     * network work.
     */
    fun refreshByDatabase(){
        try {
            // The string resource holds a format placeholder that receives ddx; for ddx = 3 the
            // query selects the row whose ddx is 3.
            var query = getString(R.string.query_select_device_by_ddx)
            query  = String.format(query,ddx)

            // use closes the cursor even when reading a column throws.
            sqLiteDatabase.rawQuery(query, null).use { cursor ->
                cursor.moveToFirst()

                // The result of moveToFirst is not checked; the count test is what guards the
                // reads. Only the first row is used.
                if(cursor.count > 0){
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
        }catch (e: SQLException){
            // Only SQLException is caught here; a JSONException from the parsing below reaches the
            // caller.
            e.printStackTrace()
        }

        // Without a model there is nothing to draw, so the views keep whatever they showed before.
        if(!this::deviceModel.isInitialized) return

        val title = findViewById<TextView>(R.id.titleText)
        title.text = deviceModel.name

        val name = findViewById<TextView>(R.id.nameText)
        name.text = deviceModel.name

        // contents must be a JSON object with a "controls" array, or JSONObject or getJSONArray
        // throws.
        val contentsObj = JSONObject(deviceModel.contents)
        val controlsArr = contentsObj.getJSONArray("controls")

        var power = false
        var windVolume = false
        var windVolumeUpDown = false
        var verticalRotation = false
        var horizontalRotation = false
        var timer = false
        var fanMode = false

        // Each flag is set independently, so order and duplicate entries make no difference; the
        // flags are only ever set to true inside the loop.
        for(i in 0 until controlsArr.length()){
            if(controlsArr.get(i) == "power")   power = true
            if(controlsArr.get(i) == "windVolume")  windVolume = true
            // Either "windVolumeUp" or "windVolumeDown" alone is enough to show and enable both
            // the plus and minus buttons.
            if(controlsArr.get(i) == "windVolumeUp" || controlsArr.get(i) == "windVolumeDown")  windVolumeUpDown = true
            if(controlsArr.get(i) == "verticalRotation")  verticalRotation = true
            if(controlsArr.get(i) == "horizontalRotation")  horizontalRotation = true
            if(controlsArr.get(i) == "timer")  timer = true
            if(controlsArr.get(i) == "fanMode")  fanMode = true
        }

        // A device with a single "power" toggle shows one button; any other device shows separate
        // on and off buttons.
        if(power) {
            findViewById<ImageView>(R.id.on).visibility = View.GONE
            findViewById<ImageView>(R.id.off).visibility = View.GONE
            findViewById<ImageView>(R.id.power).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.on).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.off).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.power).visibility = View.GONE
        }

        // Exactly one of the two wind containers is shown: wind2Con for step up/down control,
        // wind1Con otherwise.
        if(windVolumeUpDown) {
            findViewById<LinearLayout>(R.id.wind1Con).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wind2Con).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.wind2Con).visibility = View.GONE
            findViewById<LinearLayout>(R.id.wind1Con).visibility = View.VISIBLE
        }

        // Only "online" and "offline" are handled; for any other connectivity value neither branch
        // runs and the controls keep their previous colours, alpha and enabled state.
        if(deviceModel.connectivity == "online"){
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color5))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color6))

            // 255 is full opacity, while the offline branch uses 85, about one third of 255, to
            // dim the buttons.
            findViewById<ImageView>(R.id.on).background.alpha = 255
            findViewById<ImageView>(R.id.off).background.alpha = 255
            findViewById<ImageView>(R.id.power).background.alpha = 255

            findViewById<ImageView>(R.id.on).isEnabled = true
            findViewById<ImageView>(R.id.off).isEnabled = true
            findViewById<ImageView>(R.id.power).isEnabled = true

            // While online, the wind button is enabled only for devices listing "windVolume", and
            // plus and minus only for devices with up/down control.
            if(windVolume) findViewById<ImageView>(R.id.wind).isEnabled = true
            else findViewById<ImageView>(R.id.wind).isEnabled = false
            if(windVolumeUpDown){
                findViewById<ImageView>(R.id.plus).isEnabled = true
                findViewById<ImageView>(R.id.minus).isEnabled = true
            }else{
                findViewById<ImageView>(R.id.plus).isEnabled = false
                findViewById<ImageView>(R.id.minus).isEnabled = false
            }

            if(windVolume)
                findViewById<ImageView>(R.id.wind).background = ContextCompat.getDrawable(this, R.drawable.icon_wind_enable)
            else
                findViewById<ImageView>(R.id.wind).background = ContextCompat.getDrawable(this, R.drawable.icon_wind_disable)
            if(windVolumeUpDown){
                findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_enable)
                findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_enable)
            }else{
                findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
                findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)
            }

            // Each filter view is hidden only when the matching control is available; offline,
            // every filter is shown.
            findViewById<View>(R.id.wind1Filter).visibility = View.GONE
            findViewById<View>(R.id.wind2Filter).visibility = View.GONE

            if(verticalRotation) findViewById<View>(R.id.rotationFilter).visibility = View.GONE
            else findViewById<View>(R.id.rotationFilter).visibility = View.VISIBLE

            if(horizontalRotation) findViewById<View>(R.id.rotation2Filter).visibility = View.GONE
            else findViewById<View>(R.id.rotation2Filter).visibility = View.VISIBLE

            if(timer) findViewById<View>(R.id.timerFilter).visibility = View.GONE
            else findViewById<View>(R.id.timerFilter).visibility = View.VISIBLE

            if(fanMode) findViewById<View>(R.id.modeFilter).visibility = View.GONE
            else findViewById<View>(R.id.modeFilter).visibility = View.VISIBLE
        }else if(deviceModel.connectivity == "offline"){
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.nameText).setTextColor(ContextCompat.getColor(this, R.color.color7))
            findViewById<TextView>(R.id.typeText).setTextColor(ContextCompat.getColor(this, R.color.color7))

            // Dims the button backgrounds to 85 of 255 and disables them, so taps cannot call
            // sendControl while the device is offline.
            findViewById<ImageView>(R.id.on).background.alpha = 85
            findViewById<ImageView>(R.id.off).background.alpha = 85
            findViewById<ImageView>(R.id.power).background.alpha = 85

            findViewById<ImageView>(R.id.on).isEnabled = false
            findViewById<ImageView>(R.id.off).isEnabled = false
            findViewById<ImageView>(R.id.power).isEnabled = false

            findViewById<ImageView>(R.id.wind).isEnabled = false
            findViewById<ImageView>(R.id.plus).isEnabled = false
            findViewById<ImageView>(R.id.minus).isEnabled = false

            findViewById<ImageView>(R.id.wind).background = ContextCompat.getDrawable(this, R.drawable.icon_wind_disable)
            findViewById<ImageView>(R.id.plus).background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
            findViewById<ImageView>(R.id.minus).background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)

            findViewById<View>(R.id.wind1Filter).visibility = View.VISIBLE
            findViewById<View>(R.id.wind2Filter).visibility = View.VISIBLE

            findViewById<View>(R.id.rotationFilter).visibility = View.VISIBLE

            findViewById<View>(R.id.rotation2Filter).visibility = View.VISIBLE

            findViewById<View>(R.id.timerFilter).visibility = View.VISIBLE

            findViewById<View>(R.id.modeFilter).visibility = View.VISIBLE
        }

        // The plug panel is hidden only when addOn is exactly the text "{}"; any other value is
        // parsed and must contain "connectivity".
        if(deviceModel.addOn == "{}"){
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.plugCon).visibility = View.VISIBLE

            val addOnObj = JSONObject(deviceModel.addOn)
            val plugConnectivity = addOnObj.getString("connectivity")

            // Anything other than "online" counts as disconnected: the white filter covers the
            // panel and the wattage shows "--".
            if(plugConnectivity == "online"){
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.VISIBLE

                findViewById<View>(R.id.plugWhiteFilter).visibility = View.GONE
                // Reads consumingWatt as an integer, so a value of 15 is shown as "15W"; the key
                // must exist when the plug is online.
                findViewById<TextView>(R.id.plugWattText).text = "${addOnObj.getInt("consumingWatt")}W"
            }else{
                findViewById<LinearLayout>(R.id.plugConnectText).visibility = View.GONE
                findViewById<LinearLayout>(R.id.plugDisconnectText).visibility = View.VISIBLE

                findViewById<View>(R.id.plugWhiteFilter).visibility = View.VISIBLE
                findViewById<TextView>(R.id.plugWattText).text = "--"
            }
        }
    }

    /**
     * Shows the blocking progress dialog first, then hands the work to
     * RecipeApplication.refreshToken through an action object bound to this activity; this method
     * does not dismiss the dialog.
     */
    fun refreshByServer(){
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceFanActivityRefreshByServerAction(this))
    }

    /**
     * control is the command name sent for a tap, such as "windVolumeUp", and matches the names
     * used in the device's controls list.
     */
    private fun sendControl(control: String){
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceFanActivitySendControlAction(this, control))
    }

    /**
     * Runs on the UI thread so background callbacks can call it. It makes no new dialog while one
     * is showing, makes none if the activity is finishing, and stays on screen through back
     * presses because it is not cancelable.
     */
    fun showInfinityProgress(){
        runOnUiThread {
            if(!this::progressDialog.isInitialized)
                progressDialog = ProgressDialog(this)
            if (!isFinishing)
                if(!progressDialog.isShowing) {
                    progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog.ownerActivity = this
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                }
        }
    }

    /**
     * Applies the same finishing and initialization checks as showInfinityProgress, so calling it
     * when no progress dialog exists does nothing.
     */
    fun dismissInfinityProgress() {
        runOnUiThread {
            if (!isFinishing && this::progressDialog.isInitialized)
                if(progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
        }
    }

    /**
     * Runs on every return to the screen, so the stored state is drawn first and the server
     * refresh follows.
     */
    override fun onResume(){
        super.onResume()

        refreshByDatabase()
        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (this::deviceModel.isInitialized) refreshByServer() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plays the enter animation and reads the extras before super.onCreate; the layout is set
        // only afterwards.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        val extras = intent.extras
        if(extras != null){
            hdx = extras.getInt("hdx", 1)
            ddx = extras.getInt("ddx", 1)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appliance_fan)

        sqLiteManager = SQLiteManager(this)
        // The writable database stays open for the life of the activity and is closed in
        // onDestroy.
        sqLiteDatabase = sqLiteManager.writableDatabase

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        // Builds a new MoreDialog on each tap, but only once a device model exists and no other
        // dialog is open.
        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            if(this::deviceModel.isInitialized)
                if(!dialogShowing){
                    moreDialog = MoreDialog(this)
                    moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    moreDialog.ownerActivity = this
                    moreDialog.show()
                }
        }

        val swipeRefreshView = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshView.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // Converts 30 dp to pixels for the spinner's end position; on a screen with density 2 that
        // is 60 px.
        swipeRefreshView.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        swipeRefreshView.setOnRefreshListener {
            // The swipe spinner is stopped at once, because refreshByServer shows its own progress
            // dialog.
            swipeRefreshView.isRefreshing = false
            refreshByServer()
        }

        // Before API 23 the scroll position is read from the view tree observer; from API 23 on,
        // the NestedScrollView listener supplies scrollY. Both branches apply the same fade and
        // refresh rules.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver
                .addOnScrollChangedListener {
                    val scrollView: TopFadeEdgeScrollView =
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView)
                    val scrollY = scrollView.scrollY
                    // The title fades in over the first 100 px of scroll: scrollY 40 gives alpha
                    // 0.4, and above 100 it is 1. A negative scrollY leaves the alpha unchanged.
                    if (scrollY < 0 || 100 < scrollY) {
                        if (scrollY == 0) {
                            findViewById<TextView>(R.id.titleText).alpha = 0.0f
                        } else if (100 < scrollY) {
                            findViewById<TextView>(R.id.titleText).alpha = 1f
                        }
                    } else {
                        findViewById<TextView>(R.id.titleText).alpha =
                            scrollY * 0.01f
                    }

                    // Pull-to-refresh is enabled only at the very top, so it cannot capture a drag
                    // while the content is scrolled.
                    if (scrollY == 0) {
                        swipeRefreshView.isRefreshing = false
                        swipeRefreshView.isEnabled = true
                    } else {
                        if (swipeRefreshView.isEnabled)
                            swipeRefreshView.isEnabled = false
                    }
                }
        }else{
            findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(
                NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                    if (scrollY < 0 || 100 < scrollY) {
                        if (scrollY == 0) {
                            findViewById<TextView>(R.id.titleText).alpha = 0.0f
                        } else if (100 < scrollY) {
                            findViewById<TextView>(R.id.titleText).alpha = 1f
                        }
                    } else {
                        findViewById<TextView>(R.id.titleText).alpha = scrollY * 0.01f
                    }

                    if (scrollY == 0) {
                        swipeRefreshView.isRefreshing = false
                        swipeRefreshView.isEnabled = true
                    } else {
                        if (swipeRefreshView.isEnabled)
                            swipeRefreshView.isEnabled = false
                    }
                }
            )
        }

        // Each button sends its fixed command name; availability is controlled by the enabled
        // state and filters that refreshByDatabase sets.
        findViewById<ImageView>(R.id.on).setOnClickListener {
            sendControl("on")
        }

        findViewById<ImageView>(R.id.off).setOnClickListener {
            sendControl("off")
        }

        findViewById<ImageView>(R.id.power).setOnClickListener {
            sendControl("power")
        }

        findViewById<ImageView>(R.id.wind).setOnClickListener {
            sendControl("windVolume")
        }

        findViewById<ImageView>(R.id.plus).setOnClickListener {
            sendControl("windVolumeUp")
        }

        findViewById<ImageView>(R.id.minus).setOnClickListener {
            sendControl("windVolumeDown")
        }

        findViewById<FrameLayout>(R.id.rotation).setOnClickListener {
            sendControl("verticalRotation")
        }

        // The filter overlays get their own listener objects, apart from the rotation, timer and
        // mode controls they cover.
        findViewById<View>(R.id.rotationFilter).setOnClickListener(RotationFilterClickListener())

        findViewById<FrameLayout>(R.id.rotation2).setOnClickListener {
            sendControl("horizontalRotation")
        }

        findViewById<View>(R.id.rotation2Filter).setOnClickListener(Rotation2FilterClickListener())

        findViewById<FrameLayout>(R.id.timer).setOnClickListener {
            sendControl("timer")
        }

        findViewById<View>(R.id.timerFilter).setOnClickListener(TimerFilterClickListener())

        findViewById<FrameLayout>(R.id.mode).setOnClickListener {
            sendControl("fanMode")
        }

        findViewById<View>(R.id.modeFilter).setOnClickListener(ModeFilterClickListener())

        // One CHANGING transition is shared by both containers, so size changes caused by the
        // visibility toggles in refreshByDatabase are animated.
        val mLayoutTransition = LayoutTransition()
        mLayoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        findViewById<LinearLayout>(R.id.controlBar).layoutTransition = mLayoutTransition
        findViewById<LinearLayout>(R.id.contentCon).layoutTransition = mLayoutTransition
    }

    /**
     * Every path that closes the screen, including the back button and onResume, plays the reverse
     * slide animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy(){
        super.onDestroy()

        // Closes the database only if it was opened and is still open, then closes its helper.
        if(this::sqLiteDatabase.isInitialized) if(sqLiteDatabase.isOpen) sqLiteDatabase.close()
        sqLiteManager.close()
    }

    /**
     * Bottom sheet that offers rename, add or delete plug, and delete appliance; each listener
     * receives this dialog and its context.
     */
    inner class MoreDialog(context: Context): BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog){
        var moreDialog = this
        fun getActivity() = this@ApplianceFanActivity

        init {
            // Set during construction, before show, so the "more" button cannot build a second
            // dialog while this one exists.
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)

            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener(ApplianceFanActivityRenameClickListener(moreDialog, context))

            findViewById<LinearLayout>(R.id.addPlug)!!.setOnClickListener(AddOrDeletePlugClickListener(moreDialog, context))

            findViewById<LinearLayout>(R.id.deleteAppliance)!!.setOnClickListener(ApplianceFanActivityDeleteDialogClickListener(moreDialog, context))
        }

        /**
         * The label is set after super.show and uses the same exact "{}" test as
         * refreshByDatabase: no plug offers adding one, and an existing plug offers deletion.
         */
        override fun show()
        {
            super.show()

            if(deviceModel.addOn == "{}"){
                findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.add_plug)
            }else{
                findViewById<TextView>(R.id.plugText)!!.text = context.getString(R.string.delete_plug)
            }
        }

        /**
         * Clearing the flag after super.dismiss lets the "more" button open a dialog again.
         */
        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Unlike the other inner dialogs it never touches dialogShowing, so it can appear over them.
     * SRC_IN tints only the spinner's drawn pixels with color4.
     */
    inner class ProgressDialog(context: Context): Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Edits the device name; the text watcher and the save and cancel listeners get this dialog so
     * they can reach its views and the activity.
     */
    inner class RenameDialog(context: Context): Dialog(context) {
        var renameDialog = this
        val activity = this@ApplianceFanActivity
        /**
         * The property activity already generates a JVM getter named getActivity, so JvmName
         * renames this function to avoid a signature clash.
         */
        @JvmName("activityOf") fun getActivity() = activity

        /**
         * Separate from the activity's field of the same name and fetched from the dialog's
         * context in init.
         */
        lateinit var inputMethodManager: InputMethodManager

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Pre-fills the current name, puts the cursor at its end, and shows the count out of
            // 10; a name of "Fan" shows "3/10".
            findViewById<EditText>(R.id.nameEdit).setText(deviceModel.name)
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).length()}/10"
            // Matches any character that is not an ASCII letter, digit, Hangul syllable or
            // whitespace; the text watcher receives the pattern.
            val pattern: Pattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(ApplianceFanActivityNameTextWatcher(renameDialog, pattern, context))

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(RenameCancelListener(renameDialog))
            // Save starts disabled, so the unchanged name cannot be saved until the watcher
            // enables it.
            findViewById<FrameLayout>(R.id.save).isEnabled = false
            findViewById<FrameLayout>(R.id.save).setOnClickListener(RenameDialogConfirmListener(renameDialog, context))
        }

        override fun show(){
            super.show()

            // Focus is requested after super.show, and the runnable is posted so it runs after the
            // view has been laid out.
            findViewById<EditText>(R.id.nameEdit).requestFocus()

            findViewById<EditText>(R.id.nameEdit).post(RenameShowRunnable(renameDialog))
        }

        override fun dismiss(){
            // The keyboard is hidden and the field cleared before super.dismiss, while the field
            // still has a window token.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            findViewById<EditText>(R.id.nameEdit).setText("")
            if(findViewById<EditText>(R.id.nameEdit).hasFocus())    findViewById<EditText>(R.id.nameEdit).clearFocus()

            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * Full-screen dialog that begins a plug scan as soon as it is shown and asks to cancel the
     * pairing when dismissed before it finishes.
     */
    inner class AddPlugDialog(context: Context): Dialog(context, R.style.FullScreenDialog) {
        var addPlugDialog= this
        val activity = this@ApplianceFanActivity

        /**
         * Not assigned here; dismiss cancels it if it was set, so a running countdown does not
         * outlive the dialog.
         */
        var scanPlugTimer : CountDownTimer? = null
        /**
         * While false, dismiss calls cancelPlug; it must be set to true after a successful add to
         * skip that call.
         */
        var addFinish = false
        /**
         * Once true it is never reset in this dialog, so every later startScanPlug call on the
         * same instance returns at once.
         */
        var cancelingPlug = false

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val mLayoutTransition = LayoutTransition()
            mLayoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            // Uses a shorter 100 ms animation for the refresh area than the default.
            mLayoutTransition.setDuration(100)
            findViewById<LinearLayout>(R.id.refreshCon).layoutTransition = mLayoutTransition

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DismissPlugDialogListener(addPlugDialog))

            findViewById<LinearLayout>(R.id.refresh).setOnClickListener(StartScanPlugListener(addPlugDialog))
        }

        /**
         * Does nothing after cancelPlug has run; otherwise it shows the progress dialog and hands
         * the scan to refreshToken.
         */
        fun startScanPlug(){
            if(cancelingPlug) return

            showInfinityProgress()
            RecipeApplication.refreshToken(ApplianceFanActivityStartScanPlugAction(addPlugDialog))
        }

        fun cancelPlug(){
            // The flag is set before the cancel request, so a scan started later by the refresh
            // button is ignored.
            cancelingPlug = true
            RecipeApplication.refreshToken(CancelPlugAction(addPlugDialog))
        }

        override fun show(){
            super.show()

            // Showing the dialog starts the first scan; the refresh button starts later ones.
            startScanPlug()
        }

        override fun dismiss(){
            // Stops the timer and hides the progress and refresh views before any cancel request,
            // so no countdown fires after dismissal.
            scanPlugTimer?.cancel()

            findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

            if(!addFinish) cancelPlug()

            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * Confirms deletion of the appliance; the OK listener gets this dialog and its context.
     */
    inner class DeleteDialog(context: Context): Dialog(context) {
        var deleteDialog = this
        val activity = this@ApplianceFanActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // The title resource is formatted with the quoted name followed by the lower-case
            // appliances word; a name of Living gives "'Living' " and then that word.
            findViewById<TextView>(R.id.title).text = "${String.format(context.getString(R.string.dialog_title_delete_list), "'${deviceModel.name}' ${context.getString(R.string.appliances_lower_case)}")}"
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DeleteCancelListener(deleteDialog))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteOkListener(deleteDialog, context))
        }

        override fun dismiss(){
            super.dismiss()

            dialogShowing = false
        }
    }

    /**
     * Confirms removal of the plug add-on, using the same two-button layout as DeleteDialog with
     * its own title and listeners.
     */
    inner class DeletePlugDialog(context: Context): Dialog(context) {
        var deletePlugDialog= this
        fun getActivity() = this@ApplianceFanActivity

        init {
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = context.getString(R.string.dialog_title_delete_plug)
            findViewById<TextView>(R.id.cancelText).text = context.getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = context.getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(ApplianceFanActivityDeletePlugDialogCancelListener(deletePlugDialog))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(ApplianceFanActivityDeletePlugClickListener(deletePlugDialog, context))
        }

        /**
         * Like the other dialogs, it clears dialogShowing only after super.dismiss.
         */
        override fun dismiss(){
            super.dismiss()

            dialogShowing = false
        }
    }
}
