/*
 * Shows a remote-control screen for one stored appliance, chosen by the ddx extra, and sends
 * button presses for it. onResume reloads the device row from SQLite through refreshByDatabase,
 * which rebuilds deviceModel and restyles every control from the row's contents, connectivity and
 * addOn fields, then calls refreshByServer. Button taps go through sendControl. Both server paths
 * show a shared non-cancelable progress dialog and hand a task object to
 * RecipeApplication.refreshToken. The inner dialogs share the dialogShowing flag, which is set
 * when one is constructed and cleared when it is dismissed, so the more button opens no second
 * menu while one is up.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Activity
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
import android.text.InputFilter
import android.text.TextWatcher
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
import android.widget.Toast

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

class ApplianceSettopboxActivity : AppCompatActivity() {
    companion object {
        /**
         * Exposes deviceModel to code outside the class. Because the field is lateinit, calling
         * this before refreshByDatabase has loaded a row throws
         * UninitializedPropertyAccessException.
         */
        internal fun getDeviceModel(activity: ApplianceSettopboxActivity) = activity.deviceModel
    }

    /**
     * Both ids come from the launching intent's extras and stay 1 when there are no extras or a
     * key is missing. ddx selects the database row, while hdx is copied into every DeviceModel
     * built here instead of being read from the row.
     */
    internal var hdx = 1
    internal var ddx = 1
    /**
     * Created lazily by showInfinityProgress and reused for every later server call, so each
     * access first checks isInitialized.
     */
    internal lateinit var progressDialog: ProgressDialog
    private lateinit var moreDialog: MoreDialog
    /**
     * These fields are assigned a fresh instance each time the matching MoreDialog row is tapped.
     */
    internal lateinit var renameDialog: RenameDialog
    internal lateinit var addPlugDialog: AddPlugDialog
    internal lateinit var deletePlugDialog: DeletePlugDialog
    internal lateinit var deleteDialog: DeleteDialog
    private lateinit var sqLiteManager: SQLiteManager
    internal lateinit var sqLiteDatabase: SQLiteDatabase
    /**
     * Rebuilt by refreshByDatabase from the row matching ddx and uninitialized until such a row is
     * found. The more button, onResume and refreshByDatabase itself all check isInitialized before
     * using it.
     */
    internal lateinit var deviceModel: DeviceModel
    /**
     * True from the moment a menu dialog is constructed until its dismiss runs; while it is true
     * the more button does not open a new MoreDialog.
     */
    internal var dialogShowing = false
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Title-less, wrap-sized spinner dialog. Its indeterminate drawable is tinted to color4 with
     * SRC_IN, which keeps the drawable's shape and replaces its colour.
     */
    internal inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            val window = window
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, R.color.color4),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Bottom-sheet menu with rename, plug and delete rows. Each row first dismisses this sheet,
     * which clears dialogShowing, and then builds the next dialog, whose constructor sets the flag
     * again. Reversing that order would leave the flag false while the next dialog is open.
     */
    internal inner class MoreDialog(context: Context) :
        BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        /**
         * References to this dialog and the outer activity are kept as internal members, so code
         * holding only the dialog can reach both.
         */
        internal val moreDialog: MoreDialog = this
        internal val activity = this@ApplianceSettopboxActivity

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_appliance_more)
            // BottomSheetDialog.findViewById returns a nullable view, so the non-null assertion
            // throws if the layout lacks the row.
            val rename = findViewById<LinearLayout>(R.id.rename)!!
            rename.setOnClickListener {
                dismiss()
                renameDialog = RenameDialog(context)
                val window = renameDialog.window
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                renameDialog.ownerActivity = context as Activity
                renameDialog.show()
            }
            val addPlug = findViewById<LinearLayout>(R.id.addPlug)!!
            addPlug.setOnClickListener {
                dismiss()
                // An addOn of exactly "{}" means no plug is attached, so this row offers pairing;
                // any other value leads to the removal dialog.
                if (deviceModel.addOn == "{}") {
                    addPlugDialog = AddPlugDialog(context)
                    val window = addPlugDialog.window
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    addPlugDialog.ownerActivity = context as Activity
                    addPlugDialog.show()
                } else {
                    deletePlugDialog = DeletePlugDialog(context)
                    val window = deletePlugDialog.window
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    deletePlugDialog.ownerActivity = context as Activity
                    deletePlugDialog.show()
                }
            }
            val delete = findViewById<LinearLayout>(R.id.deleteAppliance)!!
            delete.setOnClickListener {
                dismiss()
                deleteDialog = DeleteDialog(context)
                val window = deleteDialog.window
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                deleteDialog.show()
            }
        }

        /**
         * The plug row label is set after super.show, so it reflects addOn at the moment the sheet
         * appears, using the same "{}" test as the click handler.
         */
        override fun show() {
            super.show()
            if (deviceModel.addOn == "{}") {
                val plugText = findViewById<TextView>(R.id.plugText)!!
                plugText.text = context.getString(R.string.add_plug)
            } else {
                val plugText = findViewById<TextView>(R.id.plugText)!!
                plugText.text = context.getString(R.string.delete_plug)
            }
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Name editor prefilled with the current device name. The save button starts disabled and is
     * enabled by the text watcher only once an edit leaves non-blank text. The click is handled by
     * ApplianceSettopboxActivityRenameClickListener, which receives this dialog and its context.
     */
    internal inner class RenameDialog(context: Context) : Dialog(context) {
        internal val renameDialog: RenameDialog = this
        internal val activity = this@ApplianceSettopboxActivity
        /**
         * Fetched in init and used by show and dismiss to open and close the keyboard for
         * nameEdit.
         */
        lateinit var inputMethodManager: InputMethodManager

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_rename)
            val window = window
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val nameEdit = findViewById<EditText>(R.id.nameEdit)
            nameEdit.setText(deviceModel.name)
            // Moves the cursor after the prefilled name, for example to index 2 for "TV".
            nameEdit.setSelection(nameEdit.text.length)
            val nameEditCount = findViewById<TextView>(R.id.nameEditCount)
            // The counter shows the current length over 10, so "TV" reads "2/10"; afterTextChanged
            // recomputes it on every edit.
            nameEditCount.text = "${nameEdit.length()}/10"
            // Matches any single character other than an ASCII letter, a digit, a Hangul syllable
            // in the 가-힣 range, or whitespace. A find() hit on the new text shows the error toast.
            val pattern = Pattern.compile("[^A-Za-z0-9가-힣\\s]")
            nameEdit.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Runs after every change: it warns about forbidden characters, installs the input
                // filter, updates the counter and sets the save state.
                override fun afterTextChanged(s: Editable?) {
                    val matcher = pattern.matcher(s.toString())
                    if (matcher.find()) {
                        val message = context.getString(R.string.name_error_message)
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                    val filter = arrayOfNulls<InputFilter>(1)
                    // The filter judges each inserted chunk as a whole. Returning "" drops the
                    // chunk and returning null keeps it. Pasting "ab!" therefore inserts nothing,
                    // while "ab c" passes because whitespace is allowed.
                    filter[0] = InputFilter { source, _, _, _, _, _ ->
                        val allowedPattern = Pattern.compile("[A-Za-z0-9가-힣\\s]*$")
                        if (!allowedPattern.matcher(source).matches()) {
                            return@InputFilter ""
                        }
                        null
                    }
                    // Assigning a new array replaces every filter on the field, including any
                    // declared in the layout.
                    nameEdit.filters = filter
                    nameEditCount.text = "${nameEdit.text.length}/10"
                    val save = findViewById<FrameLayout>(R.id.save)
                    // isNotBlank is false for "" and for whitespace-only text such as "  ", so
                    // such names leave save disabled.
                    save.isEnabled = nameEdit.text.isNotBlank()
                }
            })
            val cancel = findViewById<FrameLayout>(R.id.cancel)
            cancel.setOnClickListener { dismiss() }
            val save = findViewById<FrameLayout>(R.id.save)
            save.isEnabled = false
            save.setOnClickListener(ApplianceSettopboxActivityRenameClickListener(this, context))
        }

        /**
         * Focus is requested first, and showSoftInput is posted so that it runs once the dialog
         * window is up and the field holds focus.
         */
        override fun show() {
            super.show()
            val nameEdit = findViewById<EditText>(R.id.nameEdit)
            nameEdit.requestFocus()
            nameEdit.post { inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT) }
        }

        override fun dismiss() {
            val nameEdit = findViewById<EditText>(R.id.nameEdit)
            // The keyboard is hidden while the field still has a window token, that is, before
            // super.dismiss detaches the window. The field is then emptied and unfocused.
            inputMethodManager.hideSoftInputFromWindow(nameEdit.windowToken, 0)
            nameEdit.setText("")
            if (nameEdit.hasFocus()) {
                nameEdit.clearFocus()
            }
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Full-screen plug pairing screen. show starts a scan and the refresh row restarts it. The
     * cancel button, and any dismiss before an add has finished, run cancelPlug. Scanning and
     * cancelling both go through RecipeApplication.refreshToken with a task object that holds this
     * dialog.
     */
    internal inner class AddPlugDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        /**
         * Nullable countdown, cancelled with safe calls before each restarted scan and on dismiss.
         */
        internal var scanPlugTimer: CountDownTimer? = null
        /**
         * When this is still false at dismiss time, dismiss calls cancelPlug; none of this
         * dialog's own methods set it.
         */
        internal var addFinish = false
        /**
         * Set by cancelPlug and never cleared in this class, so after a cancel this instance
         * ignores startScanPlug. A new AddPlugDialog is built for each menu tap, so the flag
         * starts false each time.
         */
        internal var cancelingPlug = false
        internal val addPlugDialog: AddPlugDialog = this
        internal val activity = this@ApplianceSettopboxActivity

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_plug)
            val window = window
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Animates size changes inside the refresh row over 100 ms.
            val refreshLayoutTransition = LayoutTransition()
            refreshLayoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            refreshLayoutTransition.setDuration(100)
            val refreshCon = findViewById<LinearLayout>(R.id.refreshCon)
            refreshCon.layoutTransition = refreshLayoutTransition
            val cancel = findViewById<FrameLayout>(R.id.cancel)
            cancel.setOnClickListener {
                cancelPlug()
            }
            val refresh = findViewById<LinearLayout>(R.id.refresh)
            refresh.setOnClickListener {
                // The previous countdown is stopped before the new scan starts, so it does not
                // keep running alongside it.
                scanPlugTimer?.cancel()
                startScanPlug()
            }
        }

        /**
         * Does nothing once a cancel has begun. Otherwise it shows the spinner and passes the scan
         * task to refreshToken.
         */
        internal fun startScanPlug() {
            if (cancelingPlug) {
                return
            }
            showInfinityProgress()
            RecipeApplication.refreshToken(ApplianceSettopboxActivityAddPlugDialogStartScanPlug1(this))
        }

        internal fun cancelPlug() {
            // The dialog is marked as cancelling before the task is queued, so a later refresh tap
            // or show does not start another scan.
            cancelingPlug = true
            RecipeApplication.refreshToken(ApplianceSettopboxActivityCancelPlugAction(this))
        }

        override fun show() {
            super.show()
            startScanPlug()
        }

        override fun dismiss() {
            // Hides the spinner and the refresh row, then cancels the pairing unless an add has
            // finished, and clears dialogShowing only after super.dismiss.
            scanPlugTimer?.cancel()
            val plugProgress = findViewById<ProgressBar>(R.id.plugProgress)
            plugProgress.visibility = View.GONE
            val refresh = findViewById<LinearLayout>(R.id.refresh)
            refresh.visibility = View.GONE
            if (!addFinish) {
                cancelPlug()
            }
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation for removing the attached plug, built on the shared two-button layout.
     * No just dismisses; yes is handled by ApplianceSettopboxActivityDeletePlugDialog2 with this
     * dialog and its context.
     */
    internal inner class DeletePlugDialog(context: Context) : Dialog(context) {
        internal val deletePlugDialog: DeletePlugDialog = this
        internal val activity = this@ApplianceSettopboxActivity

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            val window = window
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val title = findViewById<TextView>(R.id.title)
            title.text = context.getString(R.string.dialog_title_delete_plug)
            val cancelText = findViewById<TextView>(R.id.cancelText)
            cancelText.text = context.getString(R.string.dialog_button_no)
            val okText = findViewById<TextView>(R.id.okText)
            okText.text = context.getString(R.string.dialog_button_yes)
            val cancel = findViewById<FrameLayout>(R.id.cancel)
            cancel.setOnClickListener { dismiss() }
            val ok = findViewById<FrameLayout>(R.id.ok)
            ok.setOnClickListener(ApplianceSettopboxActivityDeletePlugDialog2(this, context))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation for deleting the appliance itself. It uses the same layout as
     * DeletePlugDialog but has its own yes handler.
     */
    internal inner class DeleteDialog(context: Context) : Dialog(context) {
        internal val deleteDialog: DeleteDialog = this
        internal val activity = this@ApplianceSettopboxActivity

        init {
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)
            val window = window
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val title = findViewById<TextView>(R.id.title)
            var titleText = context.getString(R.string.dialog_title_delete_list)
            // Fills the title's format placeholder with the quoted name followed by a lowercase
            // noun. For a device named TV the argument is "'TV' " plus the appliances_lower_case
            // string.
            titleText = String.format(
                titleText,
                "'" + deviceModel.name + "' " + context.getString(R.string.appliances_lower_case)
            )
            title.text = titleText
            val cancelText = findViewById<TextView>(R.id.cancelText)
            cancelText.text = context.getString(R.string.dialog_button_no)
            val okText = findViewById<TextView>(R.id.okText)
            okText.text = context.getString(R.string.dialog_button_yes)
            val cancel = findViewById<FrameLayout>(R.id.cancel)
            cancel.setOnClickListener { dismiss() }
            val ok = findViewById<FrameLayout>(R.id.ok)
            ok.setOnClickListener(ApplianceSettopboxActivityDeleteDialog2(this, context))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Loads the row for ddx into deviceModel and restyles the screen from it. The controls array
     * in contents decides which buttons are offered, connectivity decides between enabled and
     * greyed styling, and addOn decides the plug panel. When no row matches, deviceModel keeps its
     * previous value; if it was never set, the method returns before touching any view.
     */
    internal fun refreshByDatabase() {
        try {
            val rawQuery =
                String.format(getString(R.string.query_select_device_by_ddx), ddx)
            // use closes the cursor even when reading a column throws.
            sqLiteDatabase.rawQuery(rawQuery, null).use { cursor ->
                cursor!!.moveToFirst()

                if (cursor.count > 0) {
                    // These locals shadow the ddx and hdx fields, and hdx is taken from the
                    // activity, not from the row.
                    val ddx = cursor.getInt(cursor.getColumnIndex("ddx"))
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
            // Only SQLException is caught. The method then continues to the isInitialized check
            // using whatever model it already had.
            e.printStackTrace()
        }

        if (!::deviceModel.isInitialized) return
        val titleText = findViewById<TextView>(R.id.titleText)
        titleText.text = deviceModel.name
        val nameText = findViewById<TextView>(R.id.nameText)
        nameText.text = deviceModel.name
        val contents = deviceModel.contents
        // contents must be a JSON object holding a controls array; otherwise JSONObject or
        // getJSONArray throws JSONException out of this method.
        val contentsJson = JSONObject(contents)
        val controlJsonArray =
            contentsJson.getJSONArray("controls")
        val controlJsonArrayLength = controlJsonArray.length()
        var hasPower = false
        var hasVolume = false
        var hasChannel = false
        var hasMute = false
        var hasChannelNumber = false
        var hasUndo = false
        // Scans the control names once. For example, ["power", "volUp", "num0"] sets hasPower,
        // hasVolume and hasChannelNumber and leaves channel, mute and undo false. One direction of
        // a pair, such as chUp alone, is enough to enable both arrows.
        for (i in 0 until controlJsonArrayLength) {
            if (controlJsonArray[i] == "power") {
                hasPower = true
            }
            if (controlJsonArray[i] == "volUp" || controlJsonArray[i] == "volDown") {
                hasVolume = true
            }
            if (controlJsonArray[i] == "chUp" || controlJsonArray[i] == "chDown") {
                hasChannel = true
            }
            if (controlJsonArray[i] == "mute") {
                hasMute = true
            }
            if (controlJsonArray[i] == "num0") {
                hasChannelNumber = true
            }
            if (controlJsonArray[i] == "preCh") {
                hasUndo = true
            }
        }
        // A power entry means a single toggle button is shown; without it, separate on and off
        // buttons are shown.
        if (hasPower) {
            val powerOn = findViewById<ImageView>(R.id.on)
            powerOn.visibility = View.GONE
            val powerOff = findViewById<ImageView>(R.id.off)
            powerOff.visibility = View.GONE
            val power = findViewById<ImageView>(R.id.power)
            power.visibility = View.VISIBLE
        } else {
            val powerOn = findViewById<ImageView>(R.id.on)
            powerOn.visibility = View.VISIBLE
            val powerOff = findViewById<ImageView>(R.id.off)
            powerOff.visibility = View.VISIBLE
            val power = findViewById<ImageView>(R.id.power)
            power.visibility = View.GONE
        }
        // Only the exact strings "online" and "offline" restyle the controls. Any other
        // connectivity value leaves the views as the previous refresh or the layout left them.
        if (deviceModel.connectivity == "online") {
            titleText.setTextColor(ContextCompat.getColor(this, R.color.color5))
            nameText.setTextColor(ContextCompat.getColor(this, R.color.color5))
            val typeText = findViewById<TextView>(R.id.typeText)
            typeText.setTextColor(ContextCompat.getColor(this, R.color.color6))

            val powerOn = findViewById<ImageView>(R.id.on)
            // Online uses full opacity, while the offline branch uses 85, about a third of 255.
            powerOn.background.alpha = 255
            val powerOff = findViewById<ImageView>(R.id.off)
            powerOff.background.alpha = 255
            val power = findViewById<ImageView>(R.id.power)
            power.background.alpha = 255
            powerOn.isEnabled = true
            powerOff.isEnabled = true
            power.isEnabled = true

            if (hasVolume) {
                val plus = findViewById<ImageView>(R.id.plus)
                plus.isEnabled = true
                val minus = findViewById<ImageView>(R.id.minus)
                minus.isEnabled = true
                plus.background = ContextCompat.getDrawable(this, R.drawable.icon_plus_enable)
                minus.background = ContextCompat.getDrawable(this, R.drawable.icon_minus_enable)
                val volumeText = findViewById<TextView>(R.id.volumeText)
                volumeText.setTextColor(ContextCompat.getColor(this, R.color.color5))
            } else {
                val plus = findViewById<ImageView>(R.id.plus)
                plus.isEnabled = false
                val minus = findViewById<ImageView>(R.id.minus)
                minus.isEnabled = false
                plus.background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
                minus.background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)
                val volumeText = findViewById<TextView>(R.id.volumeText)
                volumeText.setTextColor(ContextCompat.getColor(this, R.color.color7))
            }

            if (hasChannel) {
                val up = findViewById<ImageView>(R.id.up)
                up.isEnabled = true
                val down = findViewById<ImageView>(R.id.down)
                down.isEnabled = true
                up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_enable)
                down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_enable)
                val channelText = findViewById<TextView>(R.id.channelText)
                channelText.setTextColor(ContextCompat.getColor(this, R.color.color5))
            } else {
                val up = findViewById<ImageView>(R.id.up)
                up.isEnabled = false
                val down = findViewById<ImageView>(R.id.down)
                down.isEnabled = false
                up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
                down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)
                val channelText = findViewById<TextView>(R.id.channelText)
                channelText.setTextColor(ContextCompat.getColor(this, R.color.color7))
            }

            if (hasMute) {
                // Each filter view lies over its control. Hiding the filter exposes the control;
                // showing it greys the control out.
                val muteFilter = findViewById<View>(R.id.muteFilter)
                muteFilter.visibility = View.GONE
            } else {
                val muteFilter = findViewById<View>(R.id.muteFilter)
                muteFilter.visibility = View.VISIBLE
            }

            if (hasChannelNumber) {
                val numberFilter = findViewById<View>(R.id.numberFilter)
                numberFilter.visibility = View.GONE
            } else {
                val numberFilter = findViewById<View>(R.id.numberFilter)
                numberFilter.visibility = View.VISIBLE
                // Without number keys the keypad container is also collapsed, closing any keypad
                // the number button had opened.
                val channelCon = findViewById<LinearLayout>(R.id.channelCon)
                channelCon.visibility = View.GONE
            }

            if (hasUndo) {
                val undoFilter = findViewById<View>(R.id.undoFilter)
                undoFilter.visibility = View.GONE
            } else {
                val undoFilter = findViewById<View>(R.id.undoFilter)
                undoFilter.visibility = View.VISIBLE
            }
        } else if (deviceModel.connectivity == "offline") {
            titleText.setTextColor(ContextCompat.getColor(this, R.color.color7))
            nameText.setTextColor(ContextCompat.getColor(this, R.color.color7))
            val typeText = findViewById<TextView>(R.id.typeText)
            typeText.setTextColor(ContextCompat.getColor(this, R.color.color7))

            val powerOn = findViewById<ImageView>(R.id.on)
            powerOn.background.alpha = 85
            val powerOff = findViewById<ImageView>(R.id.off)
            powerOff.background.alpha = 85
            val power = findViewById<ImageView>(R.id.power)
            power.background.alpha = 85
            powerOn.isEnabled = false
            powerOff.isEnabled = false
            power.isEnabled = false

            val plus = findViewById<ImageView>(R.id.plus)
            plus.isEnabled = false
            val minus = findViewById<ImageView>(R.id.minus)
            minus.isEnabled = false
            val up = findViewById<ImageView>(R.id.up)
            up.isEnabled = false
            val down = findViewById<ImageView>(R.id.down)
            down.isEnabled = false
            plus.background = ContextCompat.getDrawable(this, R.drawable.icon_plus_disable)
            minus.background = ContextCompat.getDrawable(this, R.drawable.icon_minus_disable)
            up.background = ContextCompat.getDrawable(this, R.drawable.icon_up_disable)
            down.background = ContextCompat.getDrawable(this, R.drawable.icon_down_disable)
            val volumeText = findViewById<TextView>(R.id.volumeText)
            volumeText.setTextColor(ContextCompat.getColor(this, R.color.color7))
            val channelText = findViewById<TextView>(R.id.channelText)
            channelText.setTextColor(ContextCompat.getColor(this, R.color.color7))

            val muteFilter = findViewById<View>(R.id.muteFilter)
            muteFilter.visibility = View.VISIBLE
            val numberFilter = findViewById<View>(R.id.numberFilter)
            numberFilter.visibility = View.VISIBLE
            val channelCon = findViewById<LinearLayout>(R.id.channelCon)
            channelCon.visibility = View.GONE
            val undoFilter = findViewById<View>(R.id.undoFilter)
            undoFilter.visibility = View.VISIBLE
        }
        // A plug counts as present unless addOn is exactly "{}". In that case addOn must parse as
        // a JSON object with a connectivity string.
        if (deviceModel.addOn == "{}") {
            val plugCon = findViewById<LinearLayout>(R.id.plugCon)
            plugCon.visibility = View.GONE
        } else {
            val plugCon = findViewById<LinearLayout>(R.id.plugCon)
            plugCon.visibility = View.VISIBLE
            val addOn = JSONObject(deviceModel.addOn)
            val connectivity = addOn.getString("connectivity")
            if (connectivity == "online") {
                val plugDisconnectText = findViewById<LinearLayout>(R.id.plugDisconnectText)
                plugDisconnectText.visibility = View.GONE
                val plugConnectText = findViewById<LinearLayout>(R.id.plugConnectText)
                plugConnectText.visibility = View.VISIBLE
                val plugWhiteFilter = findViewById<View>(R.id.plugWhiteFilter)
                plugWhiteFilter.visibility = View.GONE
                val plugWattText = findViewById<TextView>(R.id.plugWattText)
                // consumingWatt is read as an integer, so
                // {"connectivity":"online","consumingWatt":12} shows "12W". A missing key throws
                // JSONException.
                plugWattText.text = "${addOn.getInt("consumingWatt")}W"
            } else {
                val plugConnectText = findViewById<LinearLayout>(R.id.plugConnectText)
                plugConnectText.visibility = View.GONE
                val plugDisconnectText = findViewById<LinearLayout>(R.id.plugDisconnectText)
                plugDisconnectText.visibility = View.VISIBLE
                val plugWhiteFilter = findViewById<View>(R.id.plugWhiteFilter)
                plugWhiteFilter.visibility = View.VISIBLE
                val plugWattText = findViewById<TextView>(R.id.plugWattText)
                // Any plug connectivity other than "online" shows the disconnected text, the white
                // overlay and "--".
                plugWattText.text = "--"
            }
        }
    }

    /**
     * Shows the spinner first, then passes a task holding this activity to
     * RecipeApplication.refreshToken.
     */
    internal fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken(ApplianceSettopboxActivityRefreshByServerTask(this@ApplianceSettopboxActivity))
    }

    /**
     * control is one of the names also used in the contents controls array, such as volUp or num5.
     * It goes to ControlTask together with this activity, after the spinner is shown.
     */
    private fun sendControl(control: String) {
        showInfinityProgress()
        RecipeApplication.refreshToken(
            ControlTask(
                this@ApplianceSettopboxActivity,
                control
            )
        )
    }

    /**
     * Posts to the UI thread so callers on background threads can use it. The dialog is created
     * once and reused, and it is not shown while the activity is finishing or when it is already
     * showing, so repeated calls do not stack dialogs.
     */
    internal fun showInfinityProgress() {

        this@ApplianceSettopboxActivity.runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this)
            }
            if (!isFinishing && !progressDialog.isShowing) {
                val window = progressDialog.window
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.ownerActivity = this
                // Back presses and outside taps cannot close the spinner.
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }

    /**
     * Also runs on the UI thread. It does nothing before the first show, while the activity is
     * finishing, or when no dialog is showing.
     */
    internal fun dismissInfinityProgress() {
        this@ApplianceSettopboxActivity.runOnUiThread {
            if (!this@ApplianceSettopboxActivity.isFinishing && ::progressDialog.isInitialized && progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the foreground, so stored changes made while another screen or
        // dialog was active appear before the server refresh starts.
        refreshByDatabase()

        // With no stored row for ddx there is nothing to show, so the screen closes.
        if (::deviceModel.isInitialized) refreshByServer() else finish()
    }

    /**
     * Reads the extras and sets the enter animation before super.onCreate, then wires the views;
     * data loading waits for onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        val intent = intent
        intent.extras?.let {
            hdx = it.getInt("hdx", 1)
            ddx = it.getInt("ddx", 1)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appliance_settopbox)

        sqLiteManager = SQLiteManager(this)
        // One writable database handle is opened here and kept for the activity's lifetime;
        // onDestroy closes it.
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        window.statusBarColor = ContextCompat.getColor(this, R.color.color10)

        val back = findViewById<FrameLayout>(R.id.back)
        back.setOnClickListener { finish() }

        val more = findViewById<FrameLayout>(R.id.more)
        more.setOnClickListener {
            // Opens the menu only when a device is loaded and no other menu dialog is showing. The
            // transparent window background lets the sheet's own layout shape show.
            if (::deviceModel.isInitialized && !dialogShowing) {
                moreDialog = MoreDialog(this)
                val window = moreDialog.window
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.ownerActivity = this
                moreDialog.show()
            }
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshLayout.setColorSchemeResources(
            R.color.colorPrimary,
            R.color.colorPrimaryDark
        )
        val start = 0
        // The swipe spinner is placed between 0 and 30 dp converted to pixels, for example 90 px
        // at a density of 3.0.
        val end = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30f,
            resources.displayMetrics
        ).toInt()
        swipeRefreshLayout.setProgressViewOffset(true, start, end)
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once, and the progress dialog shown by
            // refreshByServer indicates the work instead.
            swipeRefreshLayout.isRefreshing = false
            refreshByServer()
        }

        // View scroll listeners need API 23. Older versions use the view tree's scroll callback,
        // which reads scrollY itself and applies the same logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val scrollView = findViewById<TopFadeEdgeScrollView>(R.id.scrollView)
            scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                if (scrollY !in 0..100) {
                    if (scrollY == 0) {
                        val titleText = findViewById<TextView>(R.id.titleText)
                        titleText.alpha = 0f
                    } else if (scrollY > 100) {
                        val titleText = findViewById<TextView>(R.id.titleText)
                        titleText.alpha = 1f
                    }
                } else {
                    // The title fades in over the first 100 px of scroll: alpha is scrollY times
                    // 0.01, so 40 gives 0.4 and 100 gives 1, and values past 100 stay at 1. At the
                    // top the title is transparent while nameText shows the name.
                    val titleText = findViewById<TextView>(R.id.titleText)
                    titleText.alpha = scrollY * 0.01f
                }
                // Pull-to-refresh is enabled only at the very top, so a downward swipe mid-page
                // scrolls instead of refreshing.
                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else {
                    if (swipeRefreshLayout.isEnabled) {
                        swipeRefreshLayout.isEnabled = false
                    }
                }
            })
        } else {
            val scrollView = findViewById<TopFadeEdgeScrollView>(R.id.scrollView)
            scrollView.viewTreeObserver.addOnScrollChangedListener {
                val scrollY = scrollView.scrollY
                if (scrollY !in 0..100) {
                    if (scrollY == 0) {
                        val titleText = findViewById<TextView>(R.id.titleText)
                        titleText.alpha = 0f
                    } else if (scrollY > 100) {
                        val titleText = findViewById<TextView>(R.id.titleText)
                        titleText.alpha = 1f
                    }
                } else {
                    val titleText = findViewById<TextView>(R.id.titleText)
                    titleText.alpha = scrollY * 0.01f
                }
                if (scrollY == 0) {
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                } else {
                    if (swipeRefreshLayout.isEnabled) {
                        swipeRefreshLayout.isEnabled = false
                    }
                }
            }
        }

        // Each tap sends the control name that refreshByDatabase looks for in the controls list.
        // Buttons disabled there do not fire their click listeners.
        val powerOn = findViewById<ImageView>(R.id.on)
        powerOn.setOnClickListener { sendControl("on") }
        val powerOff = findViewById<ImageView>(R.id.off)
        powerOff.setOnClickListener { sendControl("off") }
        val power = findViewById<ImageView>(R.id.power)
        power.setOnClickListener { sendControl("power") }

        val volumeUp = findViewById<ImageView>(R.id.plus)
        volumeUp.setOnClickListener { sendControl("volUp") }
        val volumeDown = findViewById<ImageView>(R.id.minus)
        volumeDown.setOnClickListener { sendControl("volDown") }

        val channelUp = findViewById<ImageView>(R.id.up)
        channelUp.setOnClickListener { sendControl("chUp") }
        val channelDown = findViewById<ImageView>(R.id.down)
        channelDown.setOnClickListener { sendControl("chDown") }

        // The number keys send num0 to num9, but only num0 in the controls list decides whether
        // the keypad is offered.
        val channel1 = findViewById<FrameLayout>(R.id.channel1)
        channel1.setOnClickListener { sendControl("num1") }
        val channel2 = findViewById<FrameLayout>(R.id.channel2)
        channel2.setOnClickListener { sendControl("num2") }
        val channel3 = findViewById<FrameLayout>(R.id.channel3)
        channel3.setOnClickListener { sendControl("num3") }
        val channel4 = findViewById<FrameLayout>(R.id.channel4)
        channel4.setOnClickListener { sendControl("num4") }
        val channel5 = findViewById<FrameLayout>(R.id.channel5)
        channel5.setOnClickListener { sendControl("num5") }
        val channel6 = findViewById<FrameLayout>(R.id.channel6)
        channel6.setOnClickListener { sendControl("num6") }
        val channel7 = findViewById<FrameLayout>(R.id.channel7)
        channel7.setOnClickListener { sendControl("num7") }
        val channel8 = findViewById<FrameLayout>(R.id.channel8)
        channel8.setOnClickListener { sendControl("num8") }
        val channel9 = findViewById<FrameLayout>(R.id.channel9)
        channel9.setOnClickListener { sendControl("num9") }
        val channel0 = findViewById<FrameLayout>(R.id.channel0)
        channel0.setOnClickListener { sendControl("num0") }

        val mute = findViewById<FrameLayout>(R.id.mute)
        mute.setOnClickListener { sendControl("mute") }
        // The filter overlays swallow taps meant for unavailable controls
        val muteFilter = findViewById<View>(R.id.muteFilter)
        muteFilter.setOnClickListener { }

        val number = findViewById<FrameLayout>(R.id.number)
        // Toggles the keypad container between GONE and VISIBLE without sending anything.
        number.setOnClickListener {
            val channelCon = findViewById<LinearLayout>(R.id.channelCon)
            val visibility = channelCon.visibility
            channelCon.visibility = if (visibility == View.GONE) View.VISIBLE else View.GONE
        }
        val numberFilter = findViewById<View>(R.id.numberFilter)
        numberFilter.setOnClickListener { }

        val undo = findViewById<FrameLayout>(R.id.undo)
        undo.setOnClickListener { sendControl("preCh") }
        val undoFilter = findViewById<View>(R.id.undoFilter)
        undoFilter.setOnClickListener { }

        // One LayoutTransition instance animates size changes in both containers, such as the
        // keypad opening.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        val controlBar = findViewById<LinearLayout>(R.id.controlBar)
        controlBar.layoutTransition = layoutTransition
        val contentCon = findViewById<LinearLayout>(R.id.contentCon)
        contentCon.layoutTransition = layoutTransition
    }

    /**
     * Plays the exit animation on every call to finish, including the back arrow and the close
     * from onResume.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the database handle when it was opened and is still open, then closes the helper.
        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()
    }
}
