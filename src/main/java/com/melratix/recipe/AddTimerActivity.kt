/*
 * Builds and edits a countdown timer for one light group or one light. The user picks hours and
 * minutes, a target and an effect, and these choices build up the makeContents JSON.
 * refreshByDatabase runs on every resume and reloads the groups and devices for hdx from SQLite
 * into radio rows. On its first pass it also prefills an existing timer when sdx is nonzero, or
 * starts a blank one. Row click listeners and checked-change listeners keep colorType, the
 * brightness and tint panels and the brightness and yellowValue keys in step, and each change ends
 * in refreshSaveButton; saving and deleting both go through confirmation dialogs.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.LightsGroupModel
import com.melratix.recipe.model.ScheduleModel
import android.database.SQLException
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_add_timer.*

class AddTimerActivity : AppCompatActivity() {
    // Opened writable in onCreate from sqLiteManager and closed in onDestroy.
    lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var sqLiteManager: SQLiteManager

    // Cleared and refilled on every refreshByDatabase, with one entry per group row shown.
    val lightsGroupModel = mutableListOf<LightsGroupModel>()
    // Holds every device row for hdx, including types that get no radio row, so
    // GroupRowClickListener can look up any member did.
    val deviceModel = mutableListOf<DeviceModel>()

    // Created lazily by showInfinityProgress and reused after that.
    var progressDialog: ProgressDialog? = null

    // Read from the intent extras in onCreate, defaulting to 1, and substituted into each select
    // query.
    var hdx = 1
    // Zero means a new timer; any other value loads that schedule row and shows the delete button.
    var sdx = 0

    // Picker values; when both are zero, saving stays disabled and the save click shows the
    // duration toast.
    var hour = 0
    var minute = 0

    // 0 when the target's contents have no brightness, 1 with brightness only, 2 with brightness
    // and yellowValue. It decides which keys makeContents gets and whether the tint controls show.
    var colorType = 0

    private lateinit var radioGroup: RadioGroup

    // Currently checked effect radio; it is null until one is checked, and null blocks saving.
    private var previousEffectCheckedCompoundButton: CompoundButton? = null
    // Currently checked target radio, tracked by hand because the rows sit in two separate
    // containers rather than one RadioGroup. Null blocks saving and opening the effect page.
    var previousGroupAndLightsCheckedCompoundButton: CompoundButton? = null

    // Id of the chosen group or device, set by the row listeners or read from the stored schedule.
    var gidOrDid = ""
    // Holds the radio tag text, e.g. "group 5", and is compared with "type gidOrDid" of the stored
    // schedule to detect a changed target.
    var makeGroupAndLightsType = ""
    // Timer payload built by the listeners: power, duration as HH:MM:00, optional brightness on a
    // 0–255 scale, optional yellowValue and, when editing, endTimes copied from the stored row.
    var makeContents = JSONObject()

    // Set only in edit mode when the sdx row exists; refreshSaveButton compares against it and the
    // delete confirmation uses it.
    var scheduleModel: ScheduleModel? = null

    // Recreated on every save click.
    private lateinit var checkTimerDialog: CheckTimerDialog
    private lateinit var deleteTimerDialog: DeleteTimerDialog

    // Gives single selection across the group and device rows. Checking one radio unchecks the
    // previous one, then the target label, type tag, tint panels and brightness keys are
    // refreshed.
    private val onGroupAndLightsRadioCheckedListener = object : CompoundButton.OnCheckedChangeListener {
        @SuppressLint("SetTextI18n")
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Unchecking the previous radio below calls back here with false, which ends at this
            // return.
            if (!isChecked) {
                return
            }

            // jumpDrawablesToCurrentState skips the uncheck animation, so the old radio appears
            // cleared at once.
            if (previousGroupAndLightsCheckedCompoundButton != null) {
                previousGroupAndLightsCheckedCompoundButton?.isChecked = false
                previousGroupAndLightsCheckedCompoundButton?.jumpDrawablesToCurrentState()
            }

            previousGroupAndLightsCheckedCompoundButton = buttonView
            groupAndLightsText.text = buttonView.text

            // The tag is "group <gid>", "hub <did>" or "node <did>", as set in refreshByDatabase.
            makeGroupAndLightsType = previousGroupAndLightsCheckedCompoundButton?.tag.toString()

            // This runs synchronously inside the row listener's radio.isChecked = true, so
            // colorType here still belongs to the previous target. The row listeners repeat these
            // steps after updating it.
            if (colorType == 2) {
                colorCon.visibility = View.VISIBLE
                colorCon2.visibility = View.VISIBLE
            } else {
                colorCon.visibility = View.GONE
                colorCon2.visibility = View.GONE
            }

            // With effect1 (power off) no brightness keys are kept. Otherwise the 0–100 seek bar
            // is scaled to 0–255: progress 50 gives 50/100*255 = 127.5, which rounds to 128.
            if (effect1.isChecked) {
                makeContents.remove("brightness")
                makeContents.remove("yellowValue")
            } else {
                when (colorType) {
                    1 -> {
                        makeContents.put(
                            "brightness", (brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        makeContents.remove("yellowValue")
                    }
                    2 -> {
                        makeContents.put(
                            "brightness", (brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        makeContents.put("yellowValue", color2.progress)
                    }
                    else -> {
                        makeContents.remove("brightness")
                        makeContents.remove("yellowValue")
                    }
                }
            }

            // Every path ends here so the save button reflects the new state.
            refreshSaveButton()
        }
    }

    // Handles a tap on a group row: checks its radio, records gid, derives colorType from the
    // stored contents and updates the panels and makeContents to match.
    inner class GroupRowClickListener(
        private val gid: String,
        private val contentsJson: JSONObject,
        private val deviceList: JSONArray,
        private val radio: RadioButton,
        private val activity: AddTimerActivity
    ) : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            // Checking the radio first fires onGroupAndLightsRadioCheckedListener, but only if it
            // was not already checked.
            radio.isChecked = true
            activity.gidOrDid = gid

            activity.findViewById<TextView>(R.id.groupAndLightsText).text = radio.text.toString()

            // For the group with gid "0" under hdx 3, colorType comes from the member devices
            // rather than the group. The loop stops at 0 on the first device without brightness;
            // otherwise the last device decides, so device A with yellowValue then B without gives
            // 2, then 1. An empty list leaves colorType unchanged.
            if (activity.hdx == 3 && contentsJson.has("brightness") && gid == "0") {
                var i = 0

                while (i < deviceList.length()) {
                    // Every listed did must be present in deviceModel, otherwise the non-null
                    // assertion throws.
                    val contents = activity.deviceModel.find { deviceModel -> deviceModel.did == deviceList.get(i).toString() }!!.contents
                    val json = JSONObject(contents)

                    if (!json.has("brightness")) {
                        activity.colorType = 0

                        break
                    }

                    activity.colorType = if (json.has("yellowValue")) 2 else 1

                    ++i
                }
            } else {
                // Brightness plus yellowValue gives 2, brightness alone gives 1 and neither gives
                // 0.
                activity.colorType = when {
                    contentsJson.has("brightness") -> if (contentsJson.has("yellowValue")) {
                        2
                    } else {
                        1
                    }
                    else -> 0
                }
            }

            // The tint panels are shown only for colorType 2.
            if (activity.colorType == 2) {
                activity.colorCon.visibility = View.VISIBLE
                activity.colorCon2.visibility = View.VISIBLE
            } else {
                activity.colorCon.visibility = View.GONE
                activity.colorCon2.visibility = View.GONE
            }

            // Same key rules as the checked listener, now applied with the updated colorType; for
            // example, colorType 1 with the bar at 100 stores brightness 255 and drops
            // yellowValue.
            if (activity.effect1.isChecked) {
                activity.makeContents.remove("brightness")
                activity.makeContents.remove("yellowValue")
            } else {
                when (activity.colorType) {
                    1 -> {
                        activity.makeContents.put(
                            "brightness",
                            (activity.brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        activity.makeContents.remove("yellowValue")
                    }
                    2 -> {
                        activity.makeContents.put(
                            "brightness",
                            (activity.brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        activity.makeContents.put("yellowValue", activity.color2.progress)
                    }
                    else -> {
                        activity.makeContents.remove("brightness")
                        activity.makeContents.remove("yellowValue")
                    }
                }
            }

            // Reruns the save checks after the target change.
            activity.refreshSaveButton()
        }
    }

    // Same flow as GroupRowClickListener for a single device, with colorType taken straight from
    // the device's own contents and no member lookup.
    inner class DeviceRowClickListener(
        private val did: String,
        private val contentsJson: JSONObject,
        private val radio: RadioButton,
        private val activity: AddTimerActivity
    ) : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            radio.isChecked = true
            // Stored as gidOrDid, which is the field shared with groups, so the row type is known
            // only from the radio tag.
            activity.gidOrDid = did

            activity.findViewById<TextView>(R.id.groupAndLightsText).text = radio.text.toString()

            activity.colorType = when {
                contentsJson.has("brightness") -> if (contentsJson.has("yellowValue")) {
                    2
                } else {
                    1
                }
                else -> 0
            }

            activity.colorCon.visibility = if (activity.colorType == 2) {
                View.VISIBLE
            } else {
                View.GONE
            }

            activity.colorCon2.visibility = if (activity.colorType== 2) {
                View.VISIBLE
            } else {
                View.GONE
            }

            if (activity.effect1.isChecked) {
                activity.makeContents.remove("brightness")
                activity.makeContents.remove("yellowValue")
            } else {
                when (activity.colorType) {
                    1 -> {
                        activity.makeContents.put(
                            "brightness",
                            (activity.brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        activity.makeContents.remove("yellowValue")
                    }
                    2 -> {
                        activity.makeContents.put(
                            "brightness",
                            (activity.brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        activity.makeContents.put("yellowValue", activity.color2.progress)
                    }
                    else -> {
                        activity.makeContents.remove("brightness")
                        activity.makeContents.remove("yellowValue")
                    }
                }
            }

            activity.refreshSaveButton()
        }
    }

    // Shared by the three effect radios, with the same manual single selection as the target
    // radios.
    private val onEffectRadioCheckedListener = object : CompoundButton.OnCheckedChangeListener {
        @SuppressLint("SetTextI18n")
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (!isChecked) {
                return
            }

            if (previousEffectCheckedCompoundButton != null) {
                previousEffectCheckedCompoundButton?.isChecked = false
                previousEffectCheckedCompoundButton?.jumpDrawablesToCurrentState()
            }

            previousEffectCheckedCompoundButton = buttonView
            effectText.text = buttonView.text

            // effect1 means power off and hides the brightness and tint panels. Any other effect
            // means power on and fills the brightness keys according to colorType.
            if (buttonView.id == R.id.effect1) {
                brightnessColorCon.visibility = View.GONE
                brightnessColor2Con.visibility = View.GONE

                makeContents.put("power", "off")
                makeContents.remove("brightness")
                makeContents.remove("yellowValue")
            } else {
                brightnessColorCon.visibility = View.VISIBLE
                brightnessColor2Con.visibility = View.VISIBLE

                makeContents.put("power", "on")
                when (colorType) {
                    1 -> {
                        makeContents.put(
                            "brightness", (brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        makeContents.remove("yellowValue")
                    }
                    2 -> {
                        makeContents.put(
                            "brightness", (brightness.progress.toFloat() / 100 * 255).roundToInt()
                        )
                        makeContents.put("yellowValue", color2.progress)
                    }
                    else -> {
                        makeContents.remove("brightness")
                        makeContents.remove("yellowValue")
                    }
                }
            }

            refreshSaveButton()
        }
    }

    // Rebuilds the group and device lists for hdx from the database. While titleText is still
    // empty, it also sets up the form once for edit or new mode.
    @SuppressLint("SetTextI18n")
    fun refreshByDatabase() {
        radioGroup.removeAllViews()

        try {
            // The query text comes from string resources, with hdx substituted by String.format.
            var query = String.format(getString(R.string.query_select_lights_group_by_hdx), hdx)
            // use closes the cursor even when parsing a row throws.
            sqLiteDatabase.rawQuery(query, null).use { cursor ->
                findViewById<LinearLayout>(R.id.groupRadioListCon).removeAllViews()
                lightsGroupModel.clear()

                while (cursor.moveToNext()) {
                    val gdx = cursor.getInt(cursor.getColumnIndex("gdx"))
                    val gid = cursor.getString(cursor.getColumnIndex("gid"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val didListString = cursor.getString(cursor.getColumnIndex("didList"))
                    // The didList text is wrapped as {data:...} and read with JSONTokener, which
                    // accepts the unquoted key, so a stored ["d1","d2"] becomes the array under
                    // data.
                    val didList = JSONTokener("{data:$didListString}").nextValue() as JSONObject
                    val jsonArray = didList.get("data") as JSONArray
                    val contents = cursor.getString(cursor.getColumnIndex("contents"))
                    val contentsJson = JSONObject(contents)
                    // Any positive stored integer counts as deletable.
                    val deletable = cursor.getInt(cursor.getColumnIndex("deletable")) > 0
                    lightsGroupModel.add(
                        LightsGroupModel(
                            gdx,
                            hdx,
                            gid,
                            cursor.getString(cursor.getColumnIndex("address")),
                            name,
                            jsonArray.toString(),
                            contentsJson.toString(),
                            cursor.getString(cursor.getColumnIndex("connectivity")),
                            cursor.getInt(cursor.getColumnIndex("sequence")),
                            cursor.getString(cursor.getColumnIndex("addOn")),
                            deletable
                        )
                    )

                    val radioRow = View.inflate(this, R.layout.item_schedule_group_and_lights, null)
                    val radio = radioRow.findViewById<RadioButton>(R.id.radio)
                    // This tag format is later copied into makeGroupAndLightsType by the checked
                    // listener.
                    radio.tag = "group $gid"

                    // The group named "all" is shown with the localized all-lights label instead
                    // of its stored name.
                    if (name != "all") {
                        radio.text = name
                    } else {
                        radio.text = getString(R.string.all_lights)
                    }

                    radio.setOnCheckedChangeListener(onGroupAndLightsRadioCheckedListener)

                    // The row receives the parsed contents and member array, so a click needs no
                    // further query.
                    radioRow.setOnClickListener(GroupRowClickListener(gid, contentsJson, jsonArray, radio, this))

                    findViewById<LinearLayout>(R.id.groupRadioListCon).addView(radioRow)
                }
            }

            query = String.format(getString(R.string.query_select_device_by_hdx), hdx)
            sqLiteDatabase.rawQuery(query, null).use { cursor ->
                findViewById<LinearLayout>(R.id.lightsRadioListCon).removeAllViews()
                // Every device is added to the model list whether or not it gets a radio row.
                deviceModel.clear()

                while (cursor.moveToNext()) {
                    val hid = cursor.getString(cursor.getColumnIndex("hid"))
                    val did = cursor.getString(cursor.getColumnIndex("did"))
                    val ddx = cursor.getInt(cursor.getColumnIndex("ddx"))
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val contentsString = cursor.getString(cursor.getColumnIndex("contents"))
                    val contents = JSONObject(contentsString)

                    deviceModel.add(
                        DeviceModel(
                            ddx,
                            hdx,
                            hid,
                            did,
                            cursor.getString(cursor.getColumnIndex("address")),
                            type,
                            name,
                            contents.toString(),
                            cursor.getString(cursor.getColumnIndex("connectivity")),
                            cursor.getInt(cursor.getColumnIndex("sequence")),
                            cursor.getString(cursor.getColumnIndex("addOn"))
                        )
                    )

                    // Only types containing bulb or roomlight get a selectable row.
                    if (type.contains("bulb") || type.contains("roomlight")) {
                        val radioRow = View.inflate(this, R.layout.item_schedule_group_and_lights, null)
                        val radio = radioRow.findViewById<RadioButton>(R.id.radio)

                        // Types that also contain hub are tagged "hub"; all other light rows are
                        // tagged "node".
                        if (type.contains("hub")) {
                            radio.tag = "hub $did"
                        } else {
                            radio.tag = "node $did"
                        }

                        radio.text = name

                        radio.setOnCheckedChangeListener(onGroupAndLightsRadioCheckedListener)
                        radioRow.setOnClickListener(DeviceRowClickListener(did, contents, radio, this))
                        findViewById<LinearLayout>(R.id.lightsRadioListCon).addView(radioRow)
                    }
                }
            }
        } catch (exception: SQLException) {
            // A failing query is only printed; setup below still runs with whatever rows were
            // added before it.
            exception.printStackTrace()
        }

        // titleText is empty only before the first pass, so later resumes keep the user's edits
        // instead of reloading the stored timer.
        if (titleText.text == "") {
            if (sdx != 0) {
                titleText.text = getString(R.string.edit_timer)

                val query = String.format(getString(R.string.query_select_schedule_by_sdx), sdx)
                sqLiteDatabase.rawQuery(query, null).use { cursor ->
                    cursor.moveToFirst()

                    // A missing row leaves scheduleModel null and makeContents untouched.
                    if (cursor.count > 0) {
                        val type = cursor.getString(cursor.getColumnIndex("type"))
                        gidOrDid = cursor.getString(cursor.getColumnIndex("gidOrDid"))

                        val contentsString = cursor.getString(cursor.getColumnIndex("contents"))
                        val contents = JSONObject(contentsString)

                        // Only the known keys are copied, so the stored row and the working
                        // payload start equal for refreshSaveButton.
                        makeContents.put("power", contents.getString("power"))
                        makeContents.put("duration", contents.getString("duration"))

                        if (contents.has("endTimes")) {
                            makeContents.put("endTimes", contents.getInt("endTimes"))
                        }

                        if (contents.has("brightness")) {
                            makeContents.put("brightness", contents.getInt("brightness"))

                            if (contents.has("yellowValue")) {
                                makeContents.put("yellowValue", contents.getInt("yellowValue"))
                            }
                        }

                        scheduleModel = ScheduleModel(
                            cursor.getInt(cursor.getColumnIndex("sdx")),
                            hdx,
                            cursor.getString(cursor.getColumnIndex("sid")),
                            cursor.getString(cursor.getColumnIndex("scheduleOrTimer")),
                            type,
                            gidOrDid,
                            cursor.getString(cursor.getColumnIndex("name")),
                            contents.toString(),
                            cursor.getInt(cursor.getColumnIndex("sequence"))
                        )

                        // Rebuilds the "type id" tag format, so choosing the same target again
                        // compares equal.
                        if (type != "") {
                            makeGroupAndLightsType = "$type $gidOrDid"
                        }

                        // Duration is read as H:M:S text: "01:30:00" gives hour 1 and minute 30.
                        // Fewer than two parts or non-numeric text throws here.
                        val durationSplit = contents.getString("duration").split(":")
                        hour = durationSplit[0].toInt()
                        minute = durationSplit[1].toInt()

                        findViewById<NumberPicker>(R.id.numberPickerHour).value = hour
                        findViewById<NumberPicker>(R.id.numberPickerMin).value = minute

                        // Checking an effect radio runs onEffectRadioCheckedListener at once,
                        // which sets power and rewrites the brightness keys for the colorType
                        // current at that moment.
                        if (contents.getString("power") == "off") {
                            findViewById<RadioButton>(R.id.effect1).isChecked = true
                        } else if (contents.getString("power") == "on") {
                            findViewById<RadioButton>(R.id.effect2).isChecked = true

                            if (contents.has("brightness")) {
                                // The stored 0–255 value is scaled to percent, e.g. 128 gives
                                // 50.2, which rounds to 50. If it rounds to 100 and the bar
                                // already sits at 100, setting progress again does not call
                                // onProgressChanged, so both labels are written directly.
                                if ((contents.getInt("brightness").toFloat() / 255 * 100).roundToInt() == 100) {
                                    if (brightness.progress == 100) {
                                        findViewById<TextView>(R.id.brightnessText).text = "100%"
                                        findViewById<TextView>(R.id.brightnessText2).text = "100%"
                                    } else {
                                        brightness.progress = (contents.getInt("brightness").toFloat() / 255 * 100).roundToInt()
                                    }
                                } else {
                                    brightness.progress = (contents.getInt("brightness").toFloat() / 255 * 100).roundToInt()
                                }

                                if (contents.has("yellowValue")) {
                                    // The tint preview uses hue 45 with saturation yellowValue/255
                                    // at full value: 0 gives white and 255 gives full saturation.
                                    color2.progress = contents.getInt("yellowValue")
                                    color.setColorFilter(
                                        Color.HSVToColor(floatArrayOf(45f, color2.progress / 255f, 1f)),
                                        PorterDuff.Mode.SRC_IN
                                    )
                                }
                            }
                        }

                        // Called on the main thread from onResume, so runOnUiThread runs the
                        // RefreshRunnable immediately.
                        runOnUiThread(RefreshRunnable(type, contents, this))
                    }
                }

                // Delete is offered only in edit mode.
                findViewById<LinearLayout>(R.id.deleteTimer).visibility = View.VISIBLE
            } else {
                titleText.text = getString(R.string.add_timer)

                // New timers start with duration "00:00:00" from the zeroed pickers.
                val hourString = String.format("%02d", hour)
                val minString = String.format("%02d", minute)
                makeContents.put("duration", "$hourString:$minString:00")

                findViewById<NumberPicker>(R.id.numberPickerHour).value = hour
                findViewById<NumberPicker>(R.id.numberPickerMin).value = minute

                // Calls the group tab's listener directly, so the group list is shown first.
                groupCon.callOnClick()

                findViewById<LinearLayout>(R.id.deleteTimer).visibility = View.GONE
            }
        }
    }

    // Shows the blocking spinner before handing a RefreshByServerAction to
    // RecipeApplication.refreshToken.
    fun refreshByServer() {
        showInfinityProgress()

        RecipeApplication.refreshToken(RefreshByServerAction(this))
    }

    // Enables the save button and colors its label. For a new timer, it enables saving when the
    // duration is nonzero, a target and an effect are chosen, and, if the brightness panel is
    // visible, brightnessText no longer reads ？%. For an edit, the comparison with scheduleModel
    // runs before those same checks.
    fun refreshSaveButton() {
        if (sdx == 0) {
            if ((hour == 0 && minute == 0) || previousGroupAndLightsCheckedCompoundButton == null
                || previousEffectCheckedCompoundButton == null
                || (brightnessColorCon.visibility == View.VISIBLE
                        && findViewById<TextView>(R.id.brightnessText).text == "？%")
            ) {
                findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(this, R.color.color4)
                )
                save.isEnabled = false
            } else {
                findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(this, R.color.colorPrimary)
                )
                save.isEnabled = true
            }
        } else {
            // Saving stays disabled while target and contents equal the stored timer
            if (scheduleModel != null && makeGroupAndLightsType == "${scheduleModel!!.type} ${scheduleModel!!.gidOrDid}" &&
                JSONObject(scheduleModel!!.contents).getString("power") == makeContents.getString("power") &&
                JSONObject(scheduleModel!!.contents).getString("duration") == makeContents.getString("duration") &&
                ((JSONObject(scheduleModel!!.contents).has("brightness") && makeContents.has("brightness") &&
                        JSONObject(scheduleModel!!.contents).getInt("brightness") == makeContents.getInt("brightness") &&
                        ((JSONObject(scheduleModel!!.contents).has("yellowValue") && makeContents.has("yellowValue") &&
                                JSONObject(scheduleModel!!.contents).getInt("yellowValue") == makeContents.getInt("yellowValue")) ||
                                (!JSONObject(scheduleModel!!.contents).has("yellowValue") && !makeContents.has("yellowValue"))))
                        || (!JSONObject(scheduleModel!!.contents).has("brightness") && !makeContents.has("brightness")))
            ) {
                // Equal means the same tag, power and duration, plus brightness equal on both
                // sides with yellowValue equal or absent on both, or brightness absent on both.
                // getString throws if makeContents lacks power or duration.
                findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(this, R.color.color4)
                )
                save.isEnabled = false
            } else {
                if ((hour == 0 && minute == 0) || previousGroupAndLightsCheckedCompoundButton == null
                    || previousEffectCheckedCompoundButton == null
                    || (brightnessColorCon.visibility == View.VISIBLE
                            && findViewById<TextView>(R.id.brightnessText).text == "？%")
                ) {
                    findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(this, R.color.color4))
                    save.isEnabled = false
                } else {
                    findViewById<TextView>(R.id.saveText).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    save.isEnabled = true
                }
            }
        }
    }

    // Sets the divider height through reflection where NumberPicker has no public setter
    @SuppressLint("DiscouragedPrivateApi")
    private fun setDividerHeight(picker: NumberPicker, height: Int) {
        // Scans the declared fields by name and stops at the first match; if none matches, the
        // picker keeps its default divider.
        for (field in NumberPicker::class.java.declaredFields) {
            if (field.name == "mSelectionDividerHeight") {
                field.isAccessible = true

                field.set(picker, height)

                break
            }
        }
    }

    // Posts its work with runOnUiThread, so background callbacks may call it. The isFinishing
    // check avoids showing a dialog on a closing activity.
    fun showInfinityProgress() {
        runOnUiThread {
            if (progressDialog == null) {
                progressDialog = ProgressDialog(this)
            }

            if (!isFinishing && !progressDialog!!.isShowing) {
                progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog!!.ownerActivity = this
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
        }
    }

    // Dismisses only a dialog that exists and is showing; calling it before any show does nothing.
    fun dismissInfinityProgress() {
        runOnUiThread {
            if (!isFinishing && progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    // Untitled wrap-content dialog whose indeterminate spinner is tinted with color4.
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(context, R.color.color4),
                    PorterDuff.Mode.SRC_IN
                )
        }
    }

    // Asks the user to confirm saving. Its title is filled in show() from hour, minute and the
    // effect label of ownerActivity, which the save click sets before showing.
    inner class CheckTimerDialog(context: Context) : Dialog(context) {
        val checkTimerDialog = this
        val activity = this@AddTimerActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            window?.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CheckTimerCancelListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(CheckTimerDialogConfirmListener(this))
        }

        @SuppressLint("SetTextI18n")
        override fun show() {
            super.show()

            // Runs after super.show(), so the text uses the current picker values, e.g. hour 1 and
            // minute 30 read as 1, the hour label, 30, the minute label, the later label, then the
            // effect.
            findViewById<TextView>(R.id.title).text = String.format(getString(R.string.dialog_title_save_timer),
                "$hour${getString(R.string.hour)} $minute${getString(R.string.min)} ${getString(R.string.later)} " +
                        "${ownerActivity?.findViewById<TextView>(R.id.effectText)?.text}")
        }
    }

    // Closes the confirmation without saving.
    inner class CheckTimerCancelListener(private val checkTimerDialog: CheckTimerDialog) : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            checkTimerDialog.dismiss()
        }
    }

    // Starts the server step through refreshByServer and leaves the dialog as it is.
    inner class CheckTimerOkListener(private val checkTimerDialog: CheckTimerDialog) : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            refreshByServer()
        }
    }

    // Asks the user to confirm deletion, with the timer summary in quotes and followed by the
    // timer label.
    inner class DeleteTimerDialog(context: Context) : Dialog(context) {
        val deleteTimerDialog = this
        val activity = this@AddTimerActivity

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            window?.setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT
            )

            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DeleteTimerCancelListener(this))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteTimerDialogConfirmListener(this))
        }

        @SuppressLint("SetTextI18n")
        override fun show() {
            super.show()

            findViewById<TextView>(R.id.title).text = String.format(getString(R.string.dialog_title_delete_list),
                "'$hour${getString(R.string.hour)} $minute${getString(R.string.min)} ${getString(R.string.later)} " +
                        "${ownerActivity?.findViewById<TextView>(R.id.effectText)?.text}' ${getString(R.string.timer_lower_case)}")
        }
    }

    // Closes the confirmation without deleting.
    inner class DeleteTimerCancelListener(private val deleteTimerDialog: DeleteTimerDialog) : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            deleteTimerDialog.dismiss()
        }
    }

    inner class DeleteTimerOkListener(private val deleteTimerDialog: DeleteTimerDialog) : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            // Needs scheduleModel, which exists only when sdx is nonzero and its row was found;
            // the delete button is shown only when sdx is nonzero.
            scheduleModel!!.makeScheduleData(true)
        }
    }

    // Wires every control once; data loading happens later, in onResume through refreshByDatabase.
    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_timer)

        // Missing extras keep hdx at 1 and sdx at 0.
        intent.extras?.let {
            hdx = it.getInt("hdx", 1)
            sdx = it.getInt("sdx", 0)
        }

        radioGroup = RadioGroup(this)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase

        findViewById<FrameLayout>(R.id.back_0).setOnClickListener { finish() }

        // Starts disabled until refreshSaveButton allows it.
        save.isEnabled = false
        save.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Checks run in the same order as in refreshSaveButton; the first one that fails
                // shows its toast and stops.
                if (hour == 0 && minute == 0) {
                    Toast.makeText(
                        this@AddTimerActivity, getString(R.string.toast_add_timer_times),
                        Toast.LENGTH_SHORT
                    ).show()

                    return
                }

                if (previousGroupAndLightsCheckedCompoundButton == null) {
                    Toast.makeText(
                        this@AddTimerActivity, getString(R.string.toast_add_schedule_group_and_lights),
                        Toast.LENGTH_SHORT
                    ).show()

                    return
                }

                if (previousEffectCheckedCompoundButton == null) {
                    Toast.makeText(
                        this@AddTimerActivity, getString(R.string.toast_add_schedule_effect),
                        Toast.LENGTH_SHORT
                    ).show()

                    return
                }

                if (brightnessColorCon.visibility == View.VISIBLE && findViewById<TextView>(R.id.brightnessText).text == "？%") {
                    Toast.makeText(
                        this@AddTimerActivity, getString(R.string.toast_add_schedule_brightness),
                        Toast.LENGTH_SHORT
                    ).show()

                    return
                }

                // A new dialog is built on each click; the transparent window background lets the
                // layout's own shape show.
                checkTimerDialog = CheckTimerDialog(this@AddTimerActivity)
                checkTimerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                checkTimerDialog.ownerActivity = this@AddTimerActivity

                if (!checkTimerDialog.isShowing) {
                    checkTimerDialog.show()
                }
            }
        })

        // Hours range from 0 to 23 and minutes from 0 to 59.
        numberPickerHour.minValue = 0
        numberPickerHour.maxValue = 23
        // Blocking descendant focus keeps the inner text field from taking focus and opening the
        // keyboard.
        numberPickerHour.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        // setSelectionDividerHeight exists from API 29; earlier versions use the reflective
        // helper. 1 dp is converted to pixels and truncated, e.g. density 2.75 gives 2.
        if (Build.VERSION.SDK_INT >= 29) {
            numberPickerHour.setSelectionDividerHeight(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1f, resources.displayMetrics
                ).toInt()
            )
        } else {
            setDividerHeight(
                numberPickerHour, TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1f, resources.displayMetrics
                ).toInt()
            )
        }

        numberPickerMin.minValue = 0
        numberPickerMin.maxValue = 59
        numberPickerMin.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS

        if (Build.VERSION.SDK_INT >= 29) {
            numberPickerMin.setSelectionDividerHeight(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1f, resources.displayMetrics
                ).toInt()
            )
        } else {
            setDividerHeight(
                numberPickerMin, TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    1f, resources.displayMetrics
                ).toInt()
            )
        }

        // Each picker change rebuilds duration from both values, e.g. hour 2 and minute 5 give
        // "02:05:00".
        numberPickerHour.setOnValueChangedListener { _, _, newValue ->
            hour = newValue

            makeContents.put(
                "duration",
                "${String.format("%02d", hour)}:${String.format("%02d", minute)}:00"
            )

            refreshSaveButton()
        }

        numberPickerMin.setOnValueChangedListener { _, _, newValue ->
            minute = newValue

            makeContents.put(
                "duration",
                "${String.format("%02d", hour)}:${String.format("%02d", minute)}:00"
            )

            refreshSaveButton()
        }

        // Opens the target page.
        groupAndLightCon.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_1)
            }
        })

        // The effect page opens only after a target is chosen, since colorType comes from the
        // target.
        effectCon.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (previousGroupAndLightsCheckedCompoundButton == null) {
                    Toast.makeText(
                        this@AddTimerActivity, getString(R.string.toast_set_status_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    viewFlipper.displayedChild = viewFlipper.indexOfChild(page_2)
                }
            }
        })

        // Swaps in backward slide animations for the return to page_0, then restores the forward
        // ones for the next page change.
        back_1.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                viewFlipper.inAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.from_left
                )
                viewFlipper.outAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.to_right
                )

                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_0)

                viewFlipper.inAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.from_right
                )
                viewFlipper.outAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.to_left
                )
            }
        })

        // Group and Lights act as tabs: selecting one recolors both labels and shows only its
        // list, and tapping the selected tab does nothing.
        groupCon.setOnClickListener {
            if (!groupCon.isSelected) {
                groupCon.isSelected = true
                lightsCon.isSelected = false

                groupText.setTextColor(ContextCompat.getColor(this, R.color.white))
                lightsText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))

                lightsRadioListCon.visibility = View.GONE
                groupRadioListCon.visibility = View.VISIBLE
            }
        }

        lightsCon.setOnClickListener {
            if (!lightsCon.isSelected) {
                groupCon.isSelected = false
                lightsCon.isSelected = true

                groupText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                lightsText.setTextColor(ContextCompat.getColor(this, R.color.white))

                groupRadioListCon.visibility = View.GONE
                lightsRadioListCon.visibility = View.VISIBLE
            }
        }

        back_2.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                viewFlipper.inAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.from_left
                )
                viewFlipper.outAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.to_right
                )

                viewFlipper.displayedChild = viewFlipper.indexOfChild(page_0)

                viewFlipper.inAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.from_right
                )
                viewFlipper.outAnimation = AnimationUtils.loadAnimation(
                    this@AddTimerActivity,
                    R.anim.to_left
                )
            }
        })

        effect1.setOnCheckedChangeListener(onEffectRadioCheckedListener)

        // Tapping the whole row checks its radio, which fires onEffectRadioCheckedListener.
        effect1Con.setOnClickListener {
            effect1.isChecked = true
        }

        effect2.setOnCheckedChangeListener(onEffectRadioCheckedListener)

        effect2Con.setOnClickListener {
            effect2.isChecked = true
        }

        effect3.setOnCheckedChangeListener(onEffectRadioCheckedListener)

        effect3Con.setOnClickListener {
            effect3.isChecked = true
        }

        // The labels follow the bar live in percent, but the 0–255 value goes into makeContents
        // only when dragging stops.
        brightness.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.brightnessText).text = "$progress%"
                findViewById<TextView>(R.id.brightnessText2).text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                makeContents.put(
                    "brightness",
                    (brightness.progress.toFloat() / 100 * 255).roundToInt()
                )

                refreshSaveButton()
            }
        })

        // Starts white, which matches a tint with saturation 0.
        color.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

        color2.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The preview is tinted on release. yellowValue is stored only while the brightness
            // and tint panels are both visible, that is, with power on and colorType 2.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                color.setColorFilter(
                    Color.HSVToColor(floatArrayOf(45f, color2.progress / 255f, 1f)),
                    PorterDuff.Mode.SRC_IN
                )

                if (brightnessColorCon.visibility == View.VISIBLE && colorCon.visibility == View.VISIBLE) {
                    makeContents.put("yellowValue", color2.progress)
                    refreshSaveButton()
                }
            }
        })

        deleteTimer.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                deleteTimerDialog = DeleteTimerDialog(this@AddTimerActivity)
                deleteTimerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                deleteTimerDialog.ownerActivity = this@AddTimerActivity

                if (!deleteTimerDialog.isShowing) {
                    deleteTimerDialog.show()
                }
            }
        })

        // One CHANGING transition is shared by both detail containers and animates their size when
        // children appear or disappear.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)

        groupAndLightDetailCon.layoutTransition = layoutTransition
        effectDetailCon.layoutTransition = layoutTransition
    }

    override fun onBackPressed() {
        // Relies on page_1 and page_2 being flipper children 1 and 2; from them, Back returns to
        // page_0 with the backward animation instead of closing.
        when (viewFlipper.displayedChild) {
            1 -> {
                back_1.callOnClick()
            }
            2 -> {
                back_2.callOnClick()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Rebuilds the lists on each resume; the form itself is set up only on the first pass.
        refreshByDatabase()
    }

    override fun finish() {
        super.finish()

        // Plays the reverse slide after closing.
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The database is closed only if onCreate got far enough to open it and it is still open;
        // the helper is closed afterwards.
        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }

        sqLiteManager.close()
    }
}
