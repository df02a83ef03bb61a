/*
 * Shows and edits one light group. refreshByDatabase fills the screen from the lightsGroup and
 * device tables, and refreshByServer shows the progress dialog and hands a RefreshGroupAction to
 * the token refresh. Each button opens one of the inner dialogs, whose listeners send the
 * requests. The activity owns the SQLite database from onCreate to onDestroy, and every dialog
 * reads it, and the loaded lightsGroupModel, through the outer instance. The dialogs share the
 * dialogShowing flag: each sets it in its init and clears it in dismiss, and the openers here
 * check it, so they skip opening a dialog while another is up.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.LightsGroupModel
import java.util.regex.Pattern
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * One light group of a hub: its lights, power, brightness and colour, and the zigbee switch that
 * commands it. Started with the extras hdx, gdx, all, gid and groupName; gdx -1 opens the choice of
 * lights for a new group named groupName.
 */
class LightsGroupDetailActivity : AppCompatActivity() {
    /**
     * Hub index used in every hub and device query; it stays 1 when the extra is missing.
     */
    var hdx = 1
    /**
     * Row key in lightsGroup. -1 means the group has no row yet: the more menu and swipe refresh
     * do nothing, and onResume opens the lights dialog instead of loading.
     */
    var gdx = -1
    /**
     * When true, the more menu hides rename, edit lights and delete.
     */
    var all = false
    var gid = ""
    /**
     * Null when the extra is absent; refreshByDatabase overwrites it with the stored name.
     */
    var groupName: String? = null
    var scrollRefresh = false
    /**
     * Opened writable in onCreate and closed in onDestroy; the !! reads assume they happen between
     * the two.
     */
    var sqLiteDatabase: SQLiteDatabase? = null
    var dialogShowing = false
    /**
     * Set only by refreshByDatabase. MoreDialog.show, RenameDialog and DeleteDialog read it, and
     * the gdx != -1 guard on the more button keeps the menu from opening before a row has loaded.
     */
    lateinit var lightsGroupModel: LightsGroupModel
    /**
     * Created on the first showInfinityProgress and reused after that.
     */
    var progressDialog: ProgressDialog? = null
    private lateinit var sqLiteManager: SQLiteManager
    private lateinit var moreDialog: MoreDialog
    private lateinit var lightsEditDialog: LightsEditDialog
    lateinit var renameDialog: RenameDialog
    lateinit var deleteDialog: DeleteDialog
    lateinit var addSwitchDialog: AddSwitchDialog
    lateinit var deleteSwitchDialog: DeleteSwitchDialog
    private lateinit var switchUpdateDialog: SwitchUpdateDialog

    /**
     * Loads the lightsGroup row for gdx into lightsGroupModel, then redraws every part of the
     * screen from it. If no row matches, the earlier model stays in use; on a first call with no
     * matching row, reading the lateinit model throws.
     */
    fun refreshByDatabase() {
        sqLiteDatabase!!.rawQuery("SELECT * FROM lightsGroup WHERE gdx = ?", arrayOf(gdx.toString())).use {
            if (it.moveToFirst()) {
                lightsGroupModel = LightsGroupModel(it.getInt(it.getColumnIndex("gdx")), hdx, it.getString(it.getColumnIndex("gid")),
                    it.getString(it.getColumnIndex("address")), it.getString(it.getColumnIndex("name")),
                    it.getString(it.getColumnIndex("didList")), it.getString(it.getColumnIndex("contents")),
                    it.getString(it.getColumnIndex("connectivity")), it.getInt(it.getColumnIndex("sequence")),
                    it.getString(it.getColumnIndex("addOn")), it.getInt(it.getColumnIndex("deletable")) > 0)
            }
        }

        groupName = lightsGroupModel.name
        findViewById<TextView>(R.id.titleText).text = if (lightsGroupModel.name == "all") getString(R.string.all_lights) else lightsGroupModel.name

        // The stored didList is "[a, b]": wrapped as the value of "data" it parses as a JSON array.
        val didList = JSONObject(JSONTokener("{data:${lightsGroupModel.didList}}")).getJSONArray("data")
        // The count comes from didList and the names from device rows of this hub, so a did with
        // no row is left out of the names: three dids with one unknown show a count of 3 but two
        // names.
        findViewById<TextView>(R.id.countText).text = String.format(getString(R.string.count_lights), didList.length())
        val names = ArrayList<String>()
        for (i in 0 until didList.length()) {
            sqLiteDatabase!!.rawQuery("SELECT name FROM device WHERE hdx = ? AND did = ?", arrayOf(hdx.toString(), didList.getString(i))).use {
                if (it.moveToFirst()) names.add(it.getString(0))
            }
        }
        // No matching names, including an empty didList, shows the none string.
        findViewById<TextView>(R.id.listText).text = if (names.isEmpty()) getString(R.string.none) else names.joinToString(", ")

        val contents = JSONObject(lightsGroupModel.contents)
        // Stored brightness runs from 0 to 255 and is shown as a percent: 128 gives 128 / 255 *
        // 100 = 50.2, rounded to 50, and 255 gives 100. A missing value reads as 0.
        val brightness = (contents.optInt("brightness").toFloat() / 255 * 100).roundToInt()
        findViewById<AppCompatSeekBar>(R.id.brightness).progress = brightness
        findViewById<TextView>(R.id.brightnessText).text = "$brightness%"

        // The colour row is offered only for groups whose lights take a colour temperature.
        if (contents.optBoolean("validYellowValue") && contents.has("yellowValue")) {
            findViewById<LinearLayout>(R.id.colorCon).visibility = View.VISIBLE
            // yellowValue is set as the seek bar's progress unchanged.
            findViewById<AppCompatSeekBar>(R.id.color).progress = contents.getInt("yellowValue")
        } else {
            findViewById<LinearLayout>(R.id.colorCon).visibility = View.GONE
        }

        // Any connectivity text other than exactly online counts as offline and disables the
        // power, brightness and colour controls.
        val online = lightsGroupModel.connectivity == "online"
        findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, if (online) R.color.color5 else R.color.color7))
        findViewById<FrameLayout>(R.id.powerOn).isEnabled = online
        findViewById<FrameLayout>(R.id.powerOff).isEnabled = online
        // Brightness also needs validBrightness in the contents; a missing flag reads as false.
        findViewById<AppCompatSeekBar>(R.id.brightness).isEnabled = online && contents.optBoolean("validBrightness")
        findViewById<AppCompatSeekBar>(R.id.color).isEnabled = online

        // Only the exact text "{}" means no switch.
        if (lightsGroupModel.addOn == "{}") {
            findViewById<LinearLayout>(R.id.switchCon).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.switchCon).visibility = View.VISIBLE
            // Any addOn other than {} must parse as a JSON object, or the constructor throws.
            val addOn = JSONObject(lightsGroupModel.addOn)
            val switchOnline = addOn.optString("connectivity") == "online"
            findViewById<TextView>(R.id.switchStateText).text = getString(if (switchOnline) R.string.switch_connected else R.string.switch_disconnected)
            // Update is offered only for an online switch that has isZigbeeUpdatable set.
            findViewById<FrameLayout>(R.id.switchUpdateCon).visibility =
                if (switchOnline && addOn.optBoolean("isZigbeeUpdatable")) View.VISIBLE else View.GONE
        }
    }

    fun refreshByServer() {
        // The progress dialog is shown before the token refresh; RefreshGroupAction receives this
        // activity.
        showInfinityProgress()
        RecipeApplication.refreshToken(RefreshGroupAction(this))
    }

    fun showInfinityProgress() {
        // Posted to the UI thread so network callbacks can call it. One dialog is created lazily
        // and reused, and it is shown only when not already showing and the activity is not
        // finishing, so repeated calls never stack dialogs. It is not cancelable, so back does not
        // close it.
        runOnUiThread {
            if (progressDialog == null)
                progressDialog = ProgressDialog(this@LightsGroupDetailActivity)

            if (!isFinishing && !progressDialog!!.isShowing) {
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.ownerActivity = this@LightsGroupDetailActivity
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        }
    }

    fun dismissInfinityProgress() {
        // Does nothing when no dialog was ever created, when it is already hidden, or while the
        // activity is finishing.
        runOnUiThread {
            if (!isFinishing && progressDialog != null && progressDialog!!.isShowing)
                progressDialog!!.dismiss()
        }
    }

    /** The hub's id, for a group made on it. */
    fun hubId(): String {
        // Returns an empty string when the hub table has no row for hdx.
        sqLiteDatabase!!.rawQuery("SELECT hid FROM hub WHERE hdx = ?", arrayOf(hdx.toString())).use {
            return if (it.moveToFirst()) it.getString(0) else ""
        }
    }

    /**
     * Runs on every return to the screen, so an existing group is redrawn from the database at
     * once and then refreshed from the server each time.
     */
    override fun onResume() {
        super.onResume()

        // A new group has no row yet: its lights are chosen first.
        if (gdx == -1) {
            // The guard keeps a resume while a dialog is open from stacking a second lights
            // dialog.
            if (!dialogShowing) {
                lightsEditDialog = LightsEditDialog(this)
                lightsEditDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                lightsEditDialog.ownerActivity = this
                lightsEditDialog.show()
            }
        } else {
            refreshByDatabase()
            refreshByServer()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter transition is set first; finish sets the matching exit transition.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        // Extras are read before super.onCreate. Each default equals the field's initial value, so
        // a missing extra leaves that field as declared.
        intent.extras?.let {
            hdx = it.getInt("hdx", 1)
            gdx = it.getInt("gdx", -1)
            all = it.getBoolean("all", false)
            gid = it.getString("gid", "")
            groupName = it.getString("groupName")
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lights_group_detail)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase

        // The title shows the extra at once, since refreshByDatabase runs only in onResume and
        // never for a new group.
        findViewById<TextView>(R.id.titleText).text = groupName

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        findViewById<FrameLayout>(R.id.more).setOnClickListener {
            // A new group has no loaded model for MoreDialog.show to read.
            if (!dialogShowing && gdx != -1) {
                moreDialog = MoreDialog(this)
                moreDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                moreDialog.ownerActivity = this
                moreDialog.show()
            }
        }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner stops at once; refreshByServer shows the progress dialog instead,
            // and a new group gets no refresh.
            swipeRefreshLayout.isRefreshing = false
            if (gdx != -1)
                refreshByServer()
        }

        // The power, brightness and colour listeners each hold this activity.
        findViewById<FrameLayout>(R.id.powerOn).setOnClickListener(PowerOnClickListener(this))
        findViewById<FrameLayout>(R.id.powerOff).setOnClickListener(PowerOffClickListener(this))
        findViewById<AppCompatSeekBar>(R.id.brightness).setOnSeekBarChangeListener(BrightnessSeekListener(this))
        findViewById<AppCompatSeekBar>(R.id.color).setOnSeekBarChangeListener(ColorSeekListener(this))

        findViewById<FrameLayout>(R.id.switchUpdateCon).setOnClickListener {
            if (!dialogShowing) {
                switchUpdateDialog = SwitchUpdateDialog(this)
                switchUpdateDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                switchUpdateDialog.ownerActivity = this
                switchUpdateDialog.show()
            }
        }
    }

    override fun finish() {
        // A group made here is new to the screen that opened this one, which scrolls to it.
        if (scrollRefresh)
            setResult(222)
        super.finish()
        // The exit transition is set after super.finish so it applies to this close.
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The database is closed before its helper; the isOpen check skips a database that is
        // already closed.
        if (sqLiteDatabase != null && sqLiteDatabase!!.isOpen)
            sqLiteDatabase!!.close()

        sqLiteManager.close()
    }

    /**
     * Bare spinner dialog with no title and a wrap-content window; the spinner is tinted with
     * color4 through SRC_IN.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_progress)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Bottom-sheet menu of group actions; activity and moreDialog let the listeners reach the
     * activity and close the sheet.
     */
    inner class MoreDialog(context: Context) : BottomSheetDialog(context, R.style.WhiteNavigationBarBottomSheetDialog) {
        val activity = this@LightsGroupDetailActivity
        val moreDialog: MoreDialog = this
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_group_more)

            findViewById<LinearLayout>(R.id.rename)!!.setOnClickListener(LightsGroupDetailActivityMoreDialogRenameListener(this, context))
            findViewById<LinearLayout>(R.id.editLights)!!.setOnClickListener {
                // Dismissing first clears dialogShowing, so the check below passes and the lights
                // dialog can open.
                moreDialog.dismiss()
                if (!dialogShowing) {
                    lightsEditDialog = LightsEditDialog(context)
                    lightsEditDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    lightsEditDialog.ownerActivity = this@LightsGroupDetailActivity
                    lightsEditDialog.show()
                }
            }
            findViewById<LinearLayout>(R.id.addSwitch)!!.setOnClickListener(MoreDialogSwitchListener(this, context))
            findViewById<LinearLayout>(R.id.deleteGroup)!!.setOnClickListener(MoreDialogDeleteListener(this, context))
        }

        override fun show() {
            super.show()

            // The label is chosen at each show from the current addOn: {} offers adding a switch,
            // anything else deleting it.
            findViewById<TextView>(R.id.switchText)!!.text =
                getString(if (lightsGroupModel.addOn == "{}") R.string.add_switch else R.string.delete_switch)

            // The group of all the hub's lights keeps its name and lights, and stays.
            val editable = if (all) View.GONE else View.VISIBLE
            findViewById<LinearLayout>(R.id.rename)!!.visibility = editable
            findViewById<LinearLayout>(R.id.editLights)!!.visibility = editable
            findViewById<LinearLayout>(R.id.deleteGroup)!!.visibility = editable
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * The hub's lights, those of the group checked; ok creates the group (gdx -1) or gives it the
     * checked lights.
     */
    inner class LightsEditDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        val activity = this@LightsGroupDetailActivity
        val outer = this@LightsGroupDetailActivity
        val lightsEditDialog: LightsEditDialog = this
        /**
         * One box per listed light, in query order; groupList reads their checked state.
         */
        private val checkBoxes = ArrayList<CheckBox>()
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_lights_edit)

            this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

            findViewById<TextView>(R.id.titleText).text = groupName

            // A new group has no loaded model, so it starts with nothing checked.
            val didList = if (gdx == -1) JSONArray() else JSONObject(JSONTokener("{data:${lightsGroupModel.didList}}")).getJSONArray("data")
            // Lights are listed in sequence order, and only devices whose type contains bulb or
            // roomlight get a box.
            sqLiteDatabase!!.rawQuery("SELECT did, name, type FROM device WHERE hdx = ? ORDER BY sequence", arrayOf(hdx.toString())).use {
                while (it.moveToNext()) {
                    val type = it.getString(2)
                    if (type.contains("bulb") || type.contains("roomlight")) {
                        val checkBox = CheckBox(context)
                        checkBox.text = it.getString(1)
                        // The tag says how the group list names the light: a hub by hubId, a node by nodeId.
                        checkBox.tag = JSONObject().put(if (type.contains("hub")) "hubId" else "nodeId", it.getString(0))
                        // The box is checked if its did appears anywhere in the group's list.
                        for (i in 0 until didList.length())
                            if (didList.getString(i) == it.getString(0)) checkBox.isChecked = true
                        checkBoxes.add(checkBox)
                        findViewById<LinearLayout>(R.id.lightsList).addView(checkBox)
                    }
                }
            }

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(LightsEditDismissListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(LightsEditDialogClickListener(this))
        }

        /** The checked lights, as the group's groupList names them. */
        fun groupList(): JSONArray {
            val groupList = JSONArray()
            // Each checked box adds its tag object, e.g. {"nodeId": did}, in the order the boxes
            // were added.
            for (checkBox in checkBoxes)
                if (checkBox.isChecked) groupList.put(checkBox.tag)
            return groupList
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
            // A new group that got no lights is not made.
            if (gdx == -1)
                finish()
        }
    }

    /**
     * Name editor that opens with the current name and the cursor at its end.
     */
    inner class RenameDialog(context: Context) : Dialog(context) {
        val activity = this@LightsGroupDetailActivity
        val renameDialog: RenameDialog = this
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_rename)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<EditText>(R.id.nameEdit).setText(lightsGroupModel.name)
            findViewById<EditText>(R.id.nameEdit).setSelection(findViewById<EditText>(R.id.nameEdit).text.length)
            // The counter starts from the current name, e.g. 3/10 for a three-letter name.
            findViewById<TextView>(R.id.nameEditCount).text = "${findViewById<EditText>(R.id.nameEdit).length()}/10"
            // The pattern matches any character that is not an ASCII letter, a digit, a Hangul
            // syllable or whitespace; the watcher gets it together with this dialog.
            findViewById<EditText>(R.id.nameEdit).addTextChangedListener(RenameDialogTextWatcher(this, Pattern.compile("[^A-Za-z0-9가-힣\\s]"), context))
            // Save starts disabled; the watcher enables it for a name that passes its checks.
            findViewById<FrameLayout>(R.id.save).isEnabled = false

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(RenameDialogCancelListener(this))
            findViewById<FrameLayout>(R.id.save).setOnClickListener(LightsGroupDetailActivityRenameDialogClickListener(this, context))
        }

        override fun show() {
            super.show()

            findViewById<EditText>(R.id.nameEdit).requestFocus()
            // The keyboard request is posted, so it runs after the edit text has been attached and
            // focused rather than inside show.
            findViewById<EditText>(R.id.nameEdit).post(LightsGroupDetailActivityRenameDialogShowRunnable(this))
        }

        override fun dismiss() {
            // The keyboard is hidden before super.dismiss, while the edit text is still attached
            // and has its window token.
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation whose title carries the group name; DeleteGroupClickListener receives
     * this dialog.
     */
    inner class DeleteDialog(context: Context) : Dialog(context) {
        val activity = this@LightsGroupDetailActivity
        val deleteDialog: DeleteDialog = this
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_two_button)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = String.format(getString(R.string.dialog_title_delete_group), lightsGroupModel.name)
            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DismissDeleteDialogListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteGroupClickListener(this))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Full-screen dialog that starts a switch scan as soon as it shows; closing it before
     * addFinish is set sends a cancel request.
     */
    inner class AddSwitchDialog(context: Context) : Dialog(context, R.style.FullScreenDialog) {
        val activity = this@LightsGroupDetailActivity
        val addSwitchDialog: AddSwitchDialog = this
        /**
         * If this is still false at dismiss, a cancel request is sent.
         */
        var addFinish = false
        /**
         * Timer of a running scan; dismiss cancels it when it is set.
         */
        var scanSwitchTimer: CountDownTimer? = null
        /**
         * Set by cancelSwitch; while true, startScanSwitch returns without doing anything.
         */
        var cancelingSwitch = false
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_add_switch)

            this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DismissDialogClickListener(this))
            findViewById<LinearLayout>(R.id.refresh).setOnClickListener(StartScanClickListener(this))
        }

        fun startScanSwitch() {
            // A scan is refused while a cancel request is still waiting for its answer.
            if (cancelingSwitch)
                return

            // Each scan shows the progress dialog and runs StartScanSwitchAction after the token
            // refresh.
            showInfinityProgress()
            RecipeApplication.refreshToken(StartScanSwitchAction(this))
        }

        fun cancelSwitch() {
            // The flag is set before the request, so a scan started meanwhile is refused.
            cancelingSwitch = true
            RecipeApplication.refreshToken(LightsGroupDetailActivityCancelSwitchAction(this))
        }

        override fun show() {
            super.show()

            startScanSwitch()
        }

        override fun dismiss() {
            // The timer is stopped and the progress and refresh views are hidden before the cancel
            // request and the dismiss.
            scanSwitchTimer?.cancel()
            findViewById<ProgressBar>(R.id.switchProgress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE

            if (!addFinish)
                cancelSwitch()

            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Yes/no confirmation for removing the group's switch; outer gives the listeners the activity.
     */
    inner class DeleteSwitchDialog(context: Context) : Dialog(context) {
        val outer = this@LightsGroupDetailActivity
        val deleteSwitchDialog: DeleteSwitchDialog = this
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_two_button)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.title).text = getString(R.string.dialog_title_delete_switch)
            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DismissDeleteSwitchDialogListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(LightsGroupDetailActivityDeleteSwitchClickListener(this))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Asks whether to update the switch; SwitchUpdateOkListener receives this dialog.
     */
    inner class SwitchUpdateDialog(context: Context) : Dialog(context) {
        val activity = this@LightsGroupDetailActivity
        val switchUpdateDialog: SwitchUpdateDialog = this
        init {
            dialogShowing = true

            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(R.layout.dialog_switch_update)

            this.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(SwitchUpdateDismissListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(SwitchUpdateOkListener(this))
        }

        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }
}
