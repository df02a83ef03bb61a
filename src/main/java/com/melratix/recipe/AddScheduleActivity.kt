/*
 * Builds the screen for adding a new light schedule or editing a stored one, keeping the chosen
 * target, time, days and on/off effect in one JSON object until the user confirms. Each onResume
 * reloads groups and devices for the current hdx from the local SQLite database into two radio
 * lists. When sdx is non-zero, it also reads that schedule back into the widgets once. Every
 * selection handler writes into makeContents and then calls refreshSaveButton, which enables Save
 * only when the form is complete and, when editing, differs from the stored row. Inner dialogs
 * confirm saving and deletion, pick the time and show a blocking spinner; deletion is sent over
 * Volley after a token refresh.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.google.android.material.radiobutton.MaterialRadioButton
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.LightsGroupModel
import com.melratix.recipe.model.ScheduleModel
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import android.database.SQLException
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.math.roundToInt

class AddScheduleActivity : AppCompatActivity() {

    /**
     * Opened from sqLiteManager in onCreate and closed in onDestroy; every query in
     * refreshByDatabase runs against this handle.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase
    private lateinit var sqLiteManager: SQLiteManager
    private lateinit var radioGroup: RadioGroup

    /**
     * Selects which rows the group and device queries load; comes from the "hdx" extra and
     * defaults to 1.
     */
    var hdx = 1
    /**
     * Selects the schedule to edit; 0, the default when the extra is absent, puts the screen in
     * add mode, and refreshSaveButton and refreshByDatabase branch on it.
     */
    var sdx = 0
    lateinit var progressDialog: ProgressDialog
    /**
     * Chosen time in 24-hour form (0..23 and 0..59), 09:00 by default; the time picker dialog is
     * seeded from these values and the time label is built from them.
     */
    var hour = 9
    var minute = 0
    /**
     * Target id written by the row click listeners and by the stored schedule;
     * RefreshTitleRunnable uses it to find and re-check the matching radio.
     */
    var gidOrDid = ""

    lateinit var customTimePickerDialog: CustomTimePickerDialog
    private lateinit var checkScheduleDialog: CheckScheduleDialog
    private lateinit var deleteScheduleDialog: DeleteScheduleDialog

    val lightsGroupModel = arrayListOf<LightsGroupModel>()
    val deviceModel = arrayListOf<DeviceModel>()
    /**
     * The group and device radios sit in separately inflated rows rather than one RadioGroup, so
     * this field stands in for single-choice grouping: the checked listener unchecks it before
     * remembering the new button. Null means no target has been chosen yet.
     */
    var previousGroupAndLightsCheckedCompoundButton: CompoundButton? = null
    private var previousEffectCheckedCompoundButton: CompoundButton? = null
    /**
     * Holds the tag of the checked target radio, e.g. "group g1", "hub d7" or "node d9". In edit
     * mode it starts as the stored type and gidOrDid joined by a space, the same format the tags
     * use, so refreshSaveButton can compare it to the stored schedule.
     */
    var makeGroupAndLightsType = ""
    /**
     * Working copy of the schedule body. "power", "times" and "days" are always kept. "brightness"
     * (0..255) and "yellowValue" (0..255) are present only when the effect and colorType allow
     * them.
     */
    var makeContents = JSONObject()
    /**
     * Set by the row click listeners and RefreshTitleRunnable before a target radio is checked. 1
     * keeps brightness only, 2 also keeps yellowValue and shows the color controls, and any other
     * value (0 when no member device was found) drops both.
     */
    var colorType : Int = 0

    /**
     * Filled only when an existing schedule is read in edit mode; refreshSaveButton checks
     * isInitialized, and the delete request relies on it for the sid.
     */
    lateinit var scheduleModel: ScheduleModel

    /**
     * Rebuilds both target lists from the database, then, on the first pass only, fills the form
     * either from the stored schedule (sdx != 0) or with add-mode defaults. The model lists are
     * cleared before they are refilled, so repeated onResume calls do not duplicate rows. The
     * stored schedule's target is restored by RefreshTitleRunnable only after both lists exist,
     * because it looks up rows and radios in them.
     */
    @SuppressLint("SetTextI18n")
    fun refreshByDatabase() {
        radioGroup.removeAllViews()
        try {
            val select_group_query = String.format(getString(R.string.query_select_lights_group_by_hdx),hdx)
            sqLiteDatabase.rawQuery(select_group_query,null).use { cursor->
                findViewById<LinearLayout>(R.id.groupRadioListCon).removeAllViews()
                // lightsGroupModel is cleared together with its views so the list and the shown
                // rows always match one query result.
                lightsGroupModel.clear()
                while (cursor.moveToNext()) {
                    val gdx: Int = cursor.getInt(cursor.getColumnIndex("gdx"))
                    val gid: String = cursor.getString(cursor.getColumnIndex("gid"))
                    val name: String = cursor.getString(cursor.getColumnIndex("name"))
                    val didListStr = cursor.getString(cursor.getColumnIndex("didList"))
                    // The didList column holds a bare JSON array text. Wrapping it as the value of
                    // a "data" key lets JSONTokener parse it, and the array is then read back out
                    // of that key.
                    val didList = JSONObject(JSONTokener("{data:$didListStr}")).get("data") as JSONArray
                    val contents = cursor.getString(cursor.getColumnIndex("contents"))
                    val contentsJson = JSONObject(contents)
                    val deletable: Boolean = cursor.getInt(cursor.getColumnIndex("deletable")) > 0
                    val address: String = cursor.getString(cursor.getColumnIndex("address"))
                    val didListText = didList.toString()
                    val contentsStr = contentsJson.toString()
                    val connectivity: String = cursor.getString(cursor.getColumnIndex("connectivity"))
                    val sequence: Int = cursor.getInt(cursor.getColumnIndex("sequence"))
                    val addOn: String = cursor.getString(cursor.getColumnIndex("addOn"))

                    lightsGroupModel.add(
                        LightsGroupModel(
                            gdx,
                            hdx,
                            gid,
                            address,
                            name,
                            didListText,
                            contentsStr,
                            connectivity,
                            sequence,
                            addOn,
                            deletable
                        )
                    )

                    val itemView = View.inflate(this, R.layout.item_schedule_group_and_lights, null)
                    val radio = itemView.findViewById<RadioButton>(R.id.radio)
                    // The tag is "group " plus the gid; it becomes makeGroupAndLightsType when
                    // checked and is how RefreshTitleRunnable finds this radio again.
                    radio.tag = "group $gid"
                    // The group stored with the name "all" is labelled with the localized
                    // all-lights string instead of its raw name.
                    if(name != "all") {
                        radio.text = name
                    } else {
                        radio.text = getString(R.string.all_lights)
                    }
                    radio.setOnCheckedChangeListener(onGroupAndLightsRadioCheckedListener)

                    // Clicking the whole row (not the radio itself) first computes colorType for
                    // the group and then checks the radio, so the checked listener sees the new
                    // colorType.
                    itemView.setOnClickListener(GroupRowClickListener(gid, contentsJson,didList,radio, this))

                    findViewById<LinearLayout>(R.id.groupRadioListCon).addView(itemView)
                }
            }

            val select_all_nodes_by_hdx_query = String.format(getString(R.string.query_select_device_by_hdx),hdx)
            sqLiteDatabase.rawQuery(select_all_nodes_by_hdx_query,null).use { cursor->
                findViewById<LinearLayout>(R.id.lightsRadioListCon).removeAllViews()
                // deviceModel keeps every device of the hdx, including those without a radio row,
                // because the group colorType calculation looks members up here.
                deviceModel.clear()
                while (cursor.moveToNext()) {

                    val hid = cursor.getString(cursor.getColumnIndex("hid"))
                    val did = cursor.getString(cursor.getColumnIndex("did"))
                    val ddx = cursor.getInt(cursor.getColumnIndex("ddx"))
                    val type = cursor.getString(cursor.getColumnIndex("type"))
                    val name = cursor.getString(cursor.getColumnIndex("name"))
                    val contentsStr = cursor.getString(cursor.getColumnIndex("contents"))
                    val contentsJson = JSONObject(contentsStr)
                    val address = cursor.getString(cursor.getColumnIndex("address"))
                    val contentsText = contentsJson.toString()
                    val connectivity = cursor.getString(cursor.getColumnIndex("connectivity"))
                    val sequence = cursor.getInt(cursor.getColumnIndex("sequence"))
                    val addOn = cursor.getString(cursor.getColumnIndex("addOn"))

                    deviceModel.add(
                        DeviceModel(ddx, hdx, hid, did, address, type, name, contentsText, connectivity, sequence, addOn)
                    )

                    // Only types containing "bulb" or "roomlight" get a selectable row; other
                    // devices are stored in deviceModel but not shown.
                    if(type.contains("bulb") || type.contains("roomlight")) {
                        val itemView = View.inflate(this, R.layout.item_schedule_group_and_lights, null)
                        val radio = itemView.findViewById<RadioButton>(R.id.radio)
                        // A type that also contains "hub" is tagged "hub <did>", otherwise "node
                        // <did>", matching the type values RefreshTitleRunnable handles for a
                        // stored schedule.
                        if(type.contains("hub")) {
                            radio.tag = "hub $did"
                        } else {
                            radio.tag = "node $did"
                        }
                        radio.text = name
                        radio.setOnCheckedChangeListener(onGroupAndLightsRadioCheckedListener)

                        // Like the group rows, the row click sets gidOrDid and colorType before
                        // checking the radio.
                        itemView.setOnClickListener(DeviceRowClickListener(did, contentsJson, radio, this))
                        findViewById<LinearLayout>(R.id.lightsRadioListCon).addView(itemView)
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        // Both branches below set the title, so this runs once per activity instance. Without the
        // guard, a later onResume would call each day's click handler again, toggling the stored
        // days off, and would re-copy the stored contents over the user's edits.
        if (findViewById<TextView>(R.id.titleText).text == "") {
            if (sdx != 0) {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.edit_schedule)
                val select_query = String.format(getString(R.string.query_select_schedule_by_sdx),sdx)
                sqLiteDatabase.rawQuery(select_query,null).use {cursor->
                    cursor.moveToFirst()
                    if (cursor.count > 0) {
                        val type = cursor.getString(cursor.getColumnIndex("type"))
                        gidOrDid = cursor.getString(cursor.getColumnIndex("gidOrDid"))

                        val contentsStr = cursor.getString(cursor.getColumnIndex("contents"))
                        val contentsJson = JSONObject(contentsStr)
                        // makeContents starts as a copy of the stored fields so that
                        // refreshSaveButton reports "unchanged" until the user edits something.
                        makeContents.put("power", contentsJson.getString("power"))
                        makeContents.put("times", contentsJson.getString("times"))
                        if(contentsJson.has("isActive")) {
                            makeContents.put("isActive", contentsJson.getBoolean("isActive"))
                        }
                        makeContents.put("days", contentsJson.getJSONArray("days"))
                        // yellowValue is only copied when brightness exists, the same nesting
                        // refreshSaveButton uses when comparing.
                        if (contentsJson.has("brightness")) {
                            makeContents.put("brightness", contentsJson.getInt("brightness"))
                            if (contentsJson.has("yellowValue")) {
                                makeContents.put("yellowValue", contentsJson.getInt("yellowValue"))
                            }
                        }

                        val sdx = cursor.getInt(cursor.getColumnIndex("sdx"))
                        val hdx = hdx
                        val sid = cursor.getString(cursor.getColumnIndex("sid"))
                        val scheduleOrTimer =
                            cursor.getString(cursor.getColumnIndex("scheduleOrTimer"))
                        val name = cursor.getString(cursor.getColumnIndex("name"))
                        val contents = contentsJson.toString()
                        val sequence = cursor.getInt(cursor.getColumnIndex("sequence"))
                        scheduleModel =
                            ScheduleModel(
                                sdx,
                                hdx,
                                sid,
                                scheduleOrTimer,
                                type,
                                gidOrDid,
                                name,
                                contents,
                                sequence
                            )

                        // A stored schedule with an empty type leaves makeGroupAndLightsType as it
                        // was; RefreshTitleRunnable then takes its else branch.
                        if(type != ""){
                            makeGroupAndLightsType = "$type $gidOrDid"
                        }

                        // The stored time is "HH:mm:ss", e.g. "07:30:00" gives hour 7 and minute
                        // 30; the seconds part is ignored.
                        val times = contentsJson.getString("times").split(":")
                        hour = times[0].toInt()
                        minute = times[1].toInt()

                        // The label shows 12-hour time: hour 0 becomes "AM 12:05", hour 12 "PM
                        // 12:05" and hour 19 "PM 7:05"; AM is chosen for hours below 12.
                        findViewById<TextView>(R.id.timeText).text =
                            "${if (hour < 12) getString(R.string.am) else getString(R.string.pm)} ${
                                when {
                                    hour == 0 -> 12
                                    hour < 13 -> hour
                                    else -> hour - 12
                                }.toString()
                            }:${String.format("%02d", minute)}"

                        // Each stored day is applied through its click handler, which toggles the
                        // selection, recolors the label and rewrites makeContents "days" in
                        // mon..sun order. The first-pass guard makes sure each day starts
                        // unselected here.
                        val jsonArray = contentsJson.getJSONArray("days")
                        for (i in 0 until jsonArray.length()) {
                            if (jsonArray[i] == "mon") {
                                findViewById<FrameLayout>(R.id.mon).callOnClick()
                            } else if (jsonArray[i] == "tue") {
                                findViewById<FrameLayout>(R.id.tue).callOnClick()
                            } else if (jsonArray[i] == "wed") {
                                findViewById<FrameLayout>(R.id.wed).callOnClick()
                            } else if (jsonArray[i] == "thu") {
                                findViewById<FrameLayout>(R.id.thu).callOnClick()
                            } else if (jsonArray[i] == "fri") {
                                findViewById<FrameLayout>(R.id.fri).callOnClick()
                            } else if (jsonArray[i] == "sat") {
                                findViewById<FrameLayout>(R.id.sat).callOnClick()
                            } else if (jsonArray[i] == "sun") {
                                findViewById<FrameLayout>(R.id.sun).callOnClick()
                            }
                        }

                        // "off" maps to effect1 and "on" to effect2. Checking the radio runs
                        // onEffectRadioCheckedListener, which shows or hides the brightness
                        // controls and sets "power".
                        if (contentsJson.getString("power") == "off") {
                            findViewById<RadioButton>(R.id.effect1).isChecked = true
                        } else if (contentsJson.getString("power") == "on") {
                            findViewById<RadioButton>(R.id.effect2).isChecked = true

                            if (contentsJson.has("brightness")) {
                                // Stored brightness is 0..255 and the seek bar is a 0..100
                                // percentage: 128 gives 128/255*100 = 50.2, rounded to 50. If the
                                // bar already shows 100, assigning 100 again does not change the
                                // progress, so no progress callback fires and the labels are set
                                // directly.
                                if(((contentsJson.getInt("brightness").toFloat() / 255) * 100).roundToInt() == 100) {
                                    if(findViewById<AppCompatSeekBar>(R.id.brightness).progress == 100) {
                                        findViewById<TextView>(R.id.brightnessText).text = "100%"
                                        findViewById<TextView>(R.id.brightnessText2).text = "100%"
                                    } else {
                                        // This assignment goes through onProgressChanged, which
                                        // updates both percentage labels. onStopTrackingTouch does
                                        // not run for it, so makeContents keeps the stored
                                        // brightness value.
                                        findViewById<AppCompatSeekBar>(R.id.brightness).progress =
                                            ((contentsJson.getInt("brightness").toFloat() / 255) * 100).roundToInt()
                                    }
                                } else {
                                    findViewById<AppCompatSeekBar>(R.id.brightness).progress =
                                        ((contentsJson.getInt("brightness").toFloat() / 255) * 100).roundToInt()
                                }

                                if (contentsJson.has("yellowValue")) {
                                    findViewById<AppCompatSeekBar>(R.id.color2).progress =
                                        contentsJson.getInt("yellowValue")

                                    // The color preview uses a fixed hue, saturation
                                    // yellowValue/255 and full value; yellowValue 128 gives
                                    // saturation about 0.50, and 0 gives white.
                                    val hsv = floatArrayOf(
                                        45f, (findViewById<AppCompatSeekBar>(R.id.color2).progress.toFloat()/255),1f)

                                    findViewById<ImageView>(R.id.color).setColorFilter(Color.HSVToColor(hsv),PorterDuff.Mode.SRC_IN)
                                }
                            }
                        }

                        // Runs after the effect and seek bars are set, and after both target lists
                        // are built. It sets colorType and then checks the stored target's radio,
                        // whose listener rewrites brightness and yellowValue in makeContents from
                        // the bars. The effect listener ran earlier with the previous colorType
                        // and may have removed them.
                        runOnUiThread(RefreshTitleRunnable(type, contentsJson, this))
                    }
                    // Delete is offered only in edit mode; its request needs scheduleModel.sid.
                    findViewById<LinearLayout>(R.id.deleteSchedule).visibility = View.VISIBLE
                }
            } else {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.add_schedule)
                // Add mode starts from the default hour and minute, e.g. 9 and 0 become
                // "09:00:00", so "times" is present even if the picker is never opened.
                val hourStr = "%02d".format(hour)
                val minStr = "%02d".format(minute)
                makeContents.put("times", "$hourStr:$minStr:00".toString())

                findViewById<TextView>(R.id.timeText).text =
                    "${getString(if (hour < 12) R.string.am else R.string.pm)} ${
                        when {
                            hour == 0 -> 12
                            hour < 13 -> hour
                            else -> hour - 12
                        }
                    }:${String.format("%02d", minute)}"

                // Opens the group tab first in add mode; the tab handler only acts when the tab is
                // not already selected.
                findViewById<FrameLayout>(R.id.groupCon).callOnClick()
                findViewById<LinearLayout>(R.id.deleteSchedule).visibility = View.GONE
            }
        }
    }

    /**
     * Shows the progress dialog first, then passes this activity to the token refresh through
     * RefreshDeviceAction.
     */
    fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken(RefreshDeviceAction(this))
    }

    /**
     * Shared by every group and device radio. It enforces one checked target across both lists,
     * shows the chosen name, records the radio's tag as the target, shows the color controls only
     * for colorType 2, and rebuilds brightness and yellowValue in makeContents for the current
     * effect and colorType. Callers must set colorType before checking a radio, because this
     * listener reads it.
     */
    @SuppressLint("SetTextI18n")
    private val onGroupAndLightsRadioCheckedListener: CompoundButton.OnCheckedChangeListener =
        object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Unchecking, including the uncheck made below for the previous button, fires this
                // listener again; returning early keeps that from undoing the new selection.
                if (!isChecked)
                    return

                if (previousGroupAndLightsCheckedCompoundButton != null) {
                    previousGroupAndLightsCheckedCompoundButton?.isChecked = false
                    // Jumps the previous radio's drawable straight to its unchecked state so it
                    // does not animate after the selection has moved.
                    previousGroupAndLightsCheckedCompoundButton?.jumpDrawablesToCurrentState()
                }
                previousGroupAndLightsCheckedCompoundButton = buttonView

                findViewById<TextView>(R.id.groupAndLightsText).text = buttonView.text

                makeGroupAndLightsType = previousGroupAndLightsCheckedCompoundButton?.tag.toString()

                if(colorType == 2){
                    findViewById<FrameLayout>(R.id.colorCon).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.colorCon2).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.colorCon).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.colorCon2).visibility = View.GONE
                }

                // With effect1 (off) checked, the body carries no brightness. Otherwise the seek
                // bar percentage is turned into 0..255, e.g. 50% gives 127.5, which rounds to 128.
                if(findViewById<RadioButton>(R.id.effect1).isChecked) {
                    makeContents.remove("brightness")
                    makeContents.remove("yellowValue")
                } else {
                    when (colorType) {
                        1 -> {
                            makeContents.put(
                                "brightness", (findViewById<AppCompatSeekBar>(R.id.brightness).progress.toFloat() / 100 * 255).roundToInt()
                            )
                            makeContents.remove("yellowValue")
                        }

                        2 -> {
                            makeContents.put(
                                "brightness", (findViewById<AppCompatSeekBar>(R.id.brightness).progress.toFloat() / 100 * 255).roundToInt()
                            )
                            makeContents.put(
                                "yellowValue", findViewById<AppCompatSeekBar>(R.id.color2).progress
                            )
                        }

                        else -> {
                            makeContents.remove("brightness")
                            makeContents.remove("yellowValue")
                        }
                    }
                }
                // Every selection change ends here so the Save button state follows makeContents.
                refreshSaveButton()
            }
        }

    /**
     * Shared by the three effect radios with the same manual single-choice handling as the target
     * radios. effect1 sets power "off" and hides the brightness and color rows; effect2 and
     * effect3 both set power "on" and fill brightness and yellowValue according to colorType,
     * using the same percentage-to-255 conversion.
     */
    @SuppressLint("SetTextI18n")
    private val onEffectRadioCheckedListener: CompoundButton.OnCheckedChangeListener =
        object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (!isChecked)
                    return

                if (previousEffectCheckedCompoundButton != null) {
                    previousEffectCheckedCompoundButton?.isChecked = false
                    previousEffectCheckedCompoundButton?.jumpDrawablesToCurrentState()
                }
                previousEffectCheckedCompoundButton = buttonView

                findViewById<TextView>(R.id.effectText).text = buttonView.text

                if (buttonView.id == R.id.effect1) {
                    findViewById<LinearLayout>(R.id.brightnessColorCon).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.brightnessColor2Con).visibility = View.GONE
                    makeContents.put("power", "off")
                    makeContents.remove("brightness")
                    makeContents.remove("yellowValue")
                } else {
                    findViewById<LinearLayout>(R.id.brightnessColorCon).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.brightnessColor2Con).visibility = View.VISIBLE
                    makeContents.put("power", "on")
                    when (colorType) {
                        1 -> {
                            makeContents.put(
                                "brightness", (findViewById<AppCompatSeekBar>(R.id.brightness).progress.toFloat() / 100 * 255).roundToInt()
                            )
                            makeContents.remove("yellowValue")
                        }

                        2 -> {
                            makeContents.put(
                                "brightness", (findViewById<AppCompatSeekBar>(R.id.brightness).progress.toFloat() / 100 * 255).roundToInt()
                            )
                            makeContents.put(
                                "yellowValue", findViewById<AppCompatSeekBar>(R.id.color2).progress
                            )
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

    /**
     * Enables Save and colors its label with colorPrimary, or disables it and colors it with
     * color4. In add mode, Save needs at least one day, a target, an effect, and a brightness
     * label that no longer shows "？%" while the brightness row is visible. In edit mode the same
     * checks apply, and Save is also disabled while the target and body still match the stored
     * schedule.
     */
    @SuppressLint("SetTextI18n")
    fun refreshSaveButton() {
        if (sdx == 0) {
            if (!(findViewById<FrameLayout>(R.id.mon).isSelected
                        || findViewById<FrameLayout>(R.id.tue).isSelected
                        || findViewById<FrameLayout>(R.id.wed).isSelected
                        || findViewById<FrameLayout>(R.id.thu).isSelected
                        || findViewById<FrameLayout>(R.id.fri).isSelected
                        || findViewById<FrameLayout>(R.id.sat).isSelected
                        || findViewById<FrameLayout>(R.id.sun).isSelected
                        )
                || (previousGroupAndLightsCheckedCompoundButton == null || previousEffectCheckedCompoundButton == null)
                || (findViewById<LinearLayout>(R.id.brightnessColorCon).visibility == View.VISIBLE && findViewById<TextView>(R.id.brightnessText).text  == "？%")) {
                findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.color4
                    )
                )
                findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else {
                findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.colorPrimary
                    )
                )
                findViewById<FrameLayout>(R.id.save).isEnabled = true
            }
        } else {
            var isAllTheSame = false
            // isAllTheSame stays false when no stored schedule was loaded, so an edit screen
            // without a stored row falls back to the completeness checks.
            if (::scheduleModel.isInitialized) {
                val groupAndLightsTypeStr = "${scheduleModel.type} ${scheduleModel.gidOrDid}"
                if (makeGroupAndLightsType == groupAndLightsTypeStr) {
                    val oldContents = JSONObject(scheduleModel.contents)
                    // Power, times and the days array text must all match. Brightness must either
                    // be equal in both or absent from both, and only when both have brightness is
                    // yellowValue compared in the same way. Example: stored brightness 128 and
                    // current 128, both without yellowValue, counts as unchanged.
                    isAllTheSame = oldContents.getString("power") == makeContents.getString("power")
                            && oldContents.getString("times") == makeContents.getString("times")
                            && oldContents.getJSONArray("days").toString() == makeContents.getJSONArray("days").toString()
                            && (if (oldContents.has("brightness") && makeContents.has("brightness")) oldContents.getInt(
                        "brightness"
                    ) == makeContents.getInt("brightness")
                            && (if (oldContents.has("yellowValue") && makeContents.has("yellowValue")) oldContents.getInt(
                        "yellowValue"
                    ) == makeContents.getInt("yellowValue")
                            else !oldContents.has("yellowValue") && !makeContents.has("yellowValue")
                                    )
                            else !oldContents.has("brightness") && !makeContents.has("brightness"))
                }
            }

            if (isAllTheSame) {
                findViewById<TextView>(R.id.saveText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.color4
                    )
                )
                findViewById<FrameLayout>(R.id.save).isEnabled = false
            } else {
                if (!(findViewById<FrameLayout>(R.id.mon).isSelected
                            || findViewById<FrameLayout>(R.id.tue).isSelected
                            || findViewById<FrameLayout>(R.id.wed).isSelected
                            || findViewById<FrameLayout>(R.id.thu).isSelected
                            || findViewById<FrameLayout>(R.id.fri).isSelected
                            || findViewById<FrameLayout>(R.id.sat).isSelected
                            || findViewById<FrameLayout>(R.id.sun).isSelected
                            )
                    || (previousGroupAndLightsCheckedCompoundButton == null || previousEffectCheckedCompoundButton == null)
                    || (findViewById<LinearLayout>(R.id.brightnessColorCon).visibility == View.VISIBLE && findViewById<TextView>(
                        R.id.brightnessText
                    ).text  == "？%")) {
                    findViewById<TextView>(R.id.saveText).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.color4
                        )
                    )
                    findViewById<FrameLayout>(R.id.save).isEnabled = false
                } else {
                    findViewById<TextView>(R.id.saveText).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorPrimary
                        )
                    )
                    findViewById<FrameLayout>(R.id.save).isEnabled = true
                }
            }
        }
    }

    /**
     * Rebuilds "days" from the current selection of the seven day cells in mon..sun order, so an
     * empty selection stores an empty array; then refreshes Save.
     */
    private fun putDayOfWeekToMakeContents() {
        val daysJson = JSONArray()
        if (findViewById<FrameLayout>(R.id.mon).isSelected) {
            daysJson.put("mon")
        }
        if (findViewById<FrameLayout>(R.id.tue).isSelected) {
            daysJson.put("tue")
        }
        if (findViewById<FrameLayout>(R.id.wed).isSelected) {
            daysJson.put("wed")
        }
        if (findViewById<FrameLayout>(R.id.thu).isSelected) {
            daysJson.put("thu")
        }
        if (findViewById<FrameLayout>(R.id.fri).isSelected) {
            daysJson.put("fri")
        }
        if (findViewById<FrameLayout>(R.id.sat).isSelected) {
            daysJson.put("sat")
        }
        if (findViewById<FrameLayout>(R.id.sun).isSelected) {
            daysJson.put("sun")
        }
        makeContents.put("days", daysJson)
        refreshSaveButton()
    }

    /**
     * Can be called from any thread, since the work is posted to the UI thread. The dialog is
     * created on first use and reused after that. It is not shown while the activity is finishing
     * or when already visible, and it is not cancelable, so only dismissInfinityProgress hides it.
     */
    fun showInfinityProgress() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (!::progressDialog.isInitialized) {
                    progressDialog = ProgressDialog(this@AddScheduleActivity)
                }
                if (!isFinishing && !progressDialog.isShowing) {
                    progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog.ownerActivity = this@AddScheduleActivity
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                }
            }
        })
    }

    /**
     * The counterpart of showInfinityProgress; it does nothing if the dialog was never created or
     * is not showing.
     */
    fun dismissInfinityProgress() {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (!isFinishing) {
                    if (::progressDialog.isInitialized) {
                        if (progressDialog.isShowing) {
                            progressDialog.dismiss()
                        }
                    }
                }
            }
        })
    }

    /**
     * Reloads the lists from the database each time the screen returns to the foreground; the form
     * itself is filled only on the first pass.
     */
    override fun onResume() {
        super.onResume()
        refreshByDatabase()
    }

    /**
     * Reads hdx and sdx, opens the database and wires every control. The widgets are only filled
     * by refreshByDatabase from onResume, which runs after this method, so no handler here depends
     * on loaded data at creation time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the entering transition uses these animations; finish
        // sets the reverse pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_schedule)

        intent.extras?.let {
            hdx = it.getInt("hdx", 1)
            sdx = it.getInt("sdx", 0)
        }

        radioGroup = RadioGroup(this)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase

        findViewById<FrameLayout>(R.id.back_0).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Save starts disabled until refreshSaveButton finds the form complete.
        findViewById<FrameLayout>(R.id.save).isEnabled = false
        findViewById<FrameLayout>(R.id.save).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // These checks mirror refreshSaveButton in the same order and toast the first
                // missing item: days, target, effect, then brightness. Only a complete form opens
                // the confirmation dialog.
                if (!(findViewById<FrameLayout>(R.id.mon).isSelected
                            || findViewById<FrameLayout>(R.id.tue).isSelected
                            || findViewById<FrameLayout>(R.id.wed).isSelected
                            || findViewById<FrameLayout>(R.id.thu).isSelected
                            || findViewById<FrameLayout>(R.id.fri).isSelected
                            || findViewById<FrameLayout>(R.id.sat).isSelected
                            || findViewById<FrameLayout>(R.id.sun).isSelected
                            )
                ) {
                    Toast.makeText(
                        this@AddScheduleActivity,
                        getString(R.string.toast_add_schedule_day_of_week),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (previousGroupAndLightsCheckedCompoundButton == null) {
                    Toast.makeText(
                        this@AddScheduleActivity,
                        getString(R.string.toast_add_schedule_group_and_lights),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (previousEffectCheckedCompoundButton == null) {
                    Toast.makeText(
                        this@AddScheduleActivity,
                        getString(R.string.toast_add_schedule_effect),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (findViewById<LinearLayout>(R.id.brightnessColorCon).visibility == View.VISIBLE && findViewById<TextView>(
                        R.id.brightnessText
                    ).text  == "？%"
                    ) {
                    Toast.makeText(
                        this@AddScheduleActivity,
                        getString(R.string.toast_add_schedule_brightness),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // A new dialog is built on every tap, so its title reflects the current time
                    // and effect labels; ownerActivity must be set before show because the title
                    // is read through it.
                    checkScheduleDialog = CheckScheduleDialog(this@AddScheduleActivity)
                    checkScheduleDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    checkScheduleDialog.ownerActivity = this@AddScheduleActivity
                    if (!checkScheduleDialog.isShowing) {
                        checkScheduleDialog.show()
                    }
                }
            }
        })

        //-------- time picker
        findViewById<LinearLayout>(R.id.timeCon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A new dialog each time seeds the picker from the current hour and minute fields.
                customTimePickerDialog = CustomTimePickerDialog(this@AddScheduleActivity)
                customTimePickerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                customTimePickerDialog.ownerActivity = this@AddScheduleActivity
                if (!customTimePickerDialog.isShowing) {
                    customTimePickerDialog.show()
                }
            }
        })
        //-------- time picker

        //-------- day check
        findViewById<FrameLayout>(R.id.mon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each day cell toggles its selected state and label color, then rewrites "days"
                // in makeContents. The other six handlers follow the same pattern.
                if (findViewById<FrameLayout>(R.id.mon).isSelected) {
                    findViewById<FrameLayout>(R.id.mon).isSelected = false
                    findViewById<TextView>(R.id.monText).setTextColor(Color.parseColor("#121212"))
                } else {
                    findViewById<FrameLayout>(R.id.mon).isSelected = true
                    findViewById<TextView>(R.id.monText).setTextColor(
                        ContextCompat.getColor(
                            this@AddScheduleActivity,
                            R.color.color11
                        )
                    )
                }
                putDayOfWeekToMakeContents()
            }
        })
        findViewById<FrameLayout>(R.id.tue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<FrameLayout>(R.id.tue).isSelected) {
                    findViewById<FrameLayout>(R.id.tue).isSelected = false
                    findViewById<TextView>(R.id.tueText).setTextColor(Color.parseColor("#121212"))
                } else {
                    findViewById<FrameLayout>(R.id.tue).isSelected = true
                    findViewById<TextView>(R.id.tueText).setTextColor(
                        ContextCompat.getColor(
                            this@AddScheduleActivity,
                            R.color.color11
                        )
                    )
                }
                putDayOfWeekToMakeContents()
            }
        })
        findViewById<FrameLayout>(R.id.wed).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<FrameLayout>(R.id.wed).isSelected) {
                    findViewById<FrameLayout>(R.id.wed).isSelected = false
                    findViewById<TextView>(R.id.wedText).setTextColor(Color.parseColor("#121212"))
                } else {
                    findViewById<FrameLayout>(R.id.wed).isSelected = true
                    findViewById<TextView>(R.id.wedText).setTextColor(
                        ContextCompat.getColor(
                            this@AddScheduleActivity,
                            R.color.color11
                        )
                    )
                }
                putDayOfWeekToMakeContents()
            }
        })
        findViewById<FrameLayout>(R.id.thu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<FrameLayout>(R.id.thu).isSelected) {
                    findViewById<FrameLayout>(R.id.thu).isSelected = false
                    findViewById<TextView>(R.id.thuText).setTextColor(Color.parseColor("#121212"))
                } else {
                    findViewById<FrameLayout>(R.id.thu).isSelected = true
                    findViewById<TextView>(R.id.thuText).setTextColor(
                        ContextCompat.getColor(
                            this@AddScheduleActivity,
                            R.color.color11
                        )
                    )
                }
                putDayOfWeekToMakeContents()
            }
        })
        findViewById<FrameLayout>(R.id.fri).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<FrameLayout>(R.id.fri).isSelected) {
                    findViewById<FrameLayout>(R.id.fri).isSelected = false
                    findViewById<TextView>(R.id.friText).setTextColor(Color.parseColor("#121212"))
                } else {
                    findViewById<FrameLayout>(R.id.fri).isSelected = true
                    findViewById<TextView>(R.id.friText).setTextColor(
                        ContextCompat.getColor(
                            this@AddScheduleActivity,
                            R.color.color11
                        )
                    )
                }
                putDayOfWeekToMakeContents()
            }
        })
        findViewById<FrameLayout>(R.id.sat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<FrameLayout>(R.id.sat).isSelected) {
                    findViewById<FrameLayout>(R.id.sat).isSelected = false
                    findViewById<TextView>(R.id.satText).setTextColor(Color.parseColor("#121212"))
                } else {
                    findViewById<FrameLayout>(R.id.sat).isSelected = true
                    findViewById<TextView>(R.id.satText).setTextColor(
                        ContextCompat.getColor(
                            this@AddScheduleActivity,
                            R.color.color11
                        )
                    )
                }
                putDayOfWeekToMakeContents()
            }
        })
        findViewById<FrameLayout>(R.id.sun).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<FrameLayout>(R.id.sun).isSelected) {
                    findViewById<FrameLayout>(R.id.sun).isSelected = false
                    findViewById<TextView>(R.id.sunText).setTextColor(Color.parseColor("#121212"))
                } else {
                    findViewById<FrameLayout>(R.id.sun).isSelected = true
                    findViewById<TextView>(R.id.sunText).setTextColor(
                        ContextCompat.getColor(
                            this@AddScheduleActivity,
                            R.color.color11
                        )
                    )
                }
                putDayOfWeekToMakeContents()
            }
        })
        //-------- day check

        findViewById<LinearLayout>(R.id.groupAndLightCon).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Shows page_1, the target lists. No check is needed because a target can always
                // be chosen.
                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                    findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(
                        findViewById<View>(R.id.page_1)
                    )
            }
        })
        findViewById<LinearLayout>(R.id.effectCon).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The effect page stays locked until a target radio is checked, since the effect
                // handler needs colorType from that target.
                if(previousGroupAndLightsCheckedCompoundButton == null) {
                    Toast.makeText(this@AddScheduleActivity, getString(R.string.toast_set_status_fail), Toast.LENGTH_SHORT).show()
                } else {
                    findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                        findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(
                            findViewById<View>(R.id.page_2)
                        )
                }
            }
        })

        findViewById<FrameLayout>(R.id.back_1).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The reverse animations are set only for this backward flip, then the forward
                // pair is restored so later page openings slide in from the right.
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.from_left)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.to_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                    findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(
                        findViewById<View>(R.id.page_0)
                    )
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.from_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.to_left)
            }
        })

        findViewById<FrameLayout>(R.id.groupCon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The tab handler acts only when the tab is not yet selected, so repeated calls
                // from refreshByDatabase or RefreshTitleRunnable leave the tab as it is.
                if(!findViewById<FrameLayout>(R.id.groupCon).isSelected) {
                    findViewById<FrameLayout>(R.id.groupCon).isSelected = true
                    findViewById<FrameLayout>(R.id.lightsCon).isSelected = false
                    findViewById<TextView>(R.id.groupText).setTextColor(ContextCompat.getColor(this@AddScheduleActivity, R.color.white))
                    findViewById<TextView>(R.id.lightsText).setTextColor(ContextCompat.getColor(this@AddScheduleActivity, R.color.colorPrimary))

                    findViewById<LinearLayout>(R.id.lightsRadioListCon).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.groupRadioListCon).visibility = View.VISIBLE
                }
            }
        })

        findViewById<FrameLayout>(R.id.lightsCon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(!findViewById<FrameLayout>(R.id.lightsCon).isSelected) {
                    findViewById<FrameLayout>(R.id.groupCon).isSelected = false
                    findViewById<FrameLayout>(R.id.lightsCon).isSelected = true
                    findViewById<TextView>(R.id.groupText).setTextColor(ContextCompat.getColor(this@AddScheduleActivity, R.color.colorPrimary))
                    findViewById<TextView>(R.id.lightsText).setTextColor(ContextCompat.getColor(this@AddScheduleActivity, R.color.white))

                    findViewById<LinearLayout>(R.id.groupRadioListCon).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.lightsRadioListCon).visibility = View.VISIBLE
                }
            }
        })

        findViewById<FrameLayout>(R.id.back_2).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.from_left)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.to_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                    findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(
                        findViewById<View>(R.id.page_0)
                    )
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.from_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation =
                    AnimationUtils.loadAnimation(this@AddScheduleActivity, R.anim.to_left)
            }
        })

        // The radio and its surrounding row both lead to the same checked listener; tapping the
        // row just checks the radio.
        findViewById<RadioButton>(R.id.effect1).setOnCheckedChangeListener(onEffectRadioCheckedListener)
        findViewById<LinearLayout>(R.id.effect1Con).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<RadioButton>(R.id.effect1).isChecked = true
            }
        })

        findViewById<RadioButton>(R.id.effect2).setOnCheckedChangeListener(onEffectRadioCheckedListener)
        findViewById<LinearLayout>(R.id.effect2Con).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<RadioButton>(R.id.effect2).isChecked = true
            }
        })
        findViewById<RadioButton>(R.id.effect3).setOnCheckedChangeListener(onEffectRadioCheckedListener)
        findViewById<LinearLayout>(R.id.effect3Con).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<RadioButton>(R.id.effect3).isChecked = true
            }
        })

        findViewById<AppCompatSeekBar>(R.id.brightness).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Runs for both user drags and programmatic progress changes, keeping the two
                // labels in step. That is also how the "？%" placeholder checked by
                // refreshSaveButton gets replaced.
                findViewById<TextView>(R.id.brightnessText).text = "$progress%"
                findViewById<TextView>(R.id.brightnessText2).text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // makeContents changes only when a drag ends, so programmatic progress changes do
                // not overwrite the stored brightness.
                makeContents.put(
                    "brightness",
                    (findViewById<AppCompatSeekBar>(R.id.brightness).progress.toFloat() / 100 * 255).roundToInt()
                )
                refreshSaveButton()
            }
        })

        // The color preview starts white and is only tinted when yellowValue is loaded or dragged.
        findViewById<ImageView>(R.id.color).setColorFilter(
            Color.WHITE, PorterDuff.Mode.SRC_IN
        )

        findViewById<AppCompatSeekBar>(R.id.color2).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // The preview and yellowValue are updated only when the drag ends; onProgressChanged
            // does nothing.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {

                val hsv = floatArrayOf(
                    45f, (findViewById<AppCompatSeekBar>(R.id.color2).progress.toFloat()/255),1f)

                findViewById<ImageView>(R.id.color).setColorFilter(Color.HSVToColor(hsv),PorterDuff.Mode.SRC_IN)

                makeContents.put("yellowValue", findViewById<AppCompatSeekBar>(R.id.color2).progress)
                refreshSaveButton()
            }
        })

        findViewById<LinearLayout>(R.id.deleteSchedule).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                deleteScheduleDialog = DeleteScheduleDialog(this@AddScheduleActivity)
                deleteScheduleDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                deleteScheduleDialog.ownerActivity = this@AddScheduleActivity
                if (!deleteScheduleDialog.isShowing) {
                    deleteScheduleDialog.show()
                }
            }
        })

        //applyLayoutTransition
        val transition = LayoutTransition()
        // Only CHANGING is enabled, so the detail containers animate size changes when rows inside
        // them are shown or hidden.
        transition.enableTransitionType(LayoutTransition.CHANGING)

        findViewById<LinearLayout>(R.id.groupAndLightDetailCon).layoutTransition = transition
        findViewById<LinearLayout>(R.id.effectDetailCon).layoutTransition = transition
    }

    /**
     * A yes/no dialog for deleting the schedule. The yes button goes to DeleteScheduleOkListener,
     * which reaches the dialog through the deleteScheduleDialog field.
     */
    @SuppressLint("SetTextI18n")
    inner class DeleteScheduleDialog(context: Context) : Dialog(context) {
        var deleteScheduleDialog : DeleteScheduleDialog
        val activity = this@AddScheduleActivity

        init {
            // Points at this dialog so listeners given the dialog can dismiss it through the
            // field.
            deleteScheduleDialog = this

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(DeleteScheduleDialogCancelListener(deleteScheduleDialog))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(DeleteScheduleOkListener(deleteScheduleDialog))
        }

        /**
         * The title is built after super.show from the owner activity's current time and effect
         * labels, so ownerActivity must be set before show is called.
         */
        override fun show() {
            super.show()
            findViewById<TextView>(R.id.title).text = String.format(
                getString(R.string.dialog_title_delete_list),
                "'${
                    deleteScheduleDialog.ownerActivity?.findViewById<TextView>(R.id.timeText)?.text
                } ${
                    deleteScheduleDialog.ownerActivity?.findViewById<TextView>(R.id.effectText)?.text
                }' ${getString(R.string.schedule_lower_case)}"
            )
        }
    }

    /**
     * The save confirmation dialog; it shares the two-button layout with the delete dialog and
     * hands its buttons to the cancel and confirm listeners.
     */
    @SuppressLint("SetTextI18n")
    inner class CheckScheduleDialog(context: Context) : Dialog(context) {
        var checkScheduleDialog : CheckScheduleDialog
        val activity = this@AddScheduleActivity

        init {
            checkScheduleDialog = this

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_two_button)

            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.cancelText).text = getString(R.string.dialog_button_no)
            findViewById<TextView>(R.id.okText).text = getString(R.string.dialog_button_yes)

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CheckScheduleDialogCancelListener(checkScheduleDialog))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(CheckScheduleDialogConfirmListener(checkScheduleDialog))
        }

        /**
         * Like the delete dialog, it reads the owner activity's labels at show time, so callers
         * set ownerActivity first.
         */
        override fun show() {
            super.show()
            findViewById<TextView>(R.id.title).text = String.format(
                getString(R.string.dialog_title_save_schedule),
                "${
                    checkScheduleDialog.ownerActivity?.findViewById<TextView>(R.id.timeText)?.text
                } ${
                    checkScheduleDialog.ownerActivity?.findViewById<TextView>(R.id.effectText)?.text
                }"
            )
        }
    }

    /**
     * A time picker in a dialog. Its layout and its AM/PM restyling are chosen from the activity's
     * orientation at construction, which is why onConfigurationChanged rebuilds it.
     */
    @SuppressLint("SetTextI18n")
    inner class CustomTimePickerDialog(context: Context) : Dialog(context) {
        var timePickerDialog : CustomTimePickerDialog
        val activity = this@AddScheduleActivity

        init {
            timePickerDialog = this

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_time_picker)

            // Blocking descendant focus keeps the picker's fields from taking focus and opening
            // the keyboard.
            findViewById<TimePicker>(R.id.timePicker).descendantFocusability = TimePicker.FOCUS_BLOCK_DESCENDANTS

            if (this@AddScheduleActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the window is 290 dp wide, converted to pixels for the current
                // screen density.
                window?.setLayout(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290f, context.resources.displayMetrics).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)

                // The child indices follow the TimePicker's internal view tree in portrait from
                // API 26 on; the casts only hold for exactly that nesting.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (((((findViewById<TimePicker>(R.id.timePicker).getChildAt(0)) as LinearLayout)
                        .getChildAt(4)) as LinearLayout)
                        .getChildAt(0)).visibility = View.GONE
                }

                // Reaches the picker's internal AM/PM radio group by position, then removes the
                // buttons' backgrounds and aligns them to the end, AM at the bottom and PM at the
                // top.
                val radioGroup = ((findViewById<TimePicker>(R.id.timePicker).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(3) as ViewGroup
                val amRadioButton = radioGroup.getChildAt(0) as MaterialRadioButton
                val pmRadioButton = radioGroup.getChildAt(1) as MaterialRadioButton

                amRadioButton.background = null
                amRadioButton.gravity = Gravity.BOTTOM or Gravity.END
                pmRadioButton.background = null
                pmRadioButton.gravity = Gravity.TOP or Gravity.END
            } else if (this@AddScheduleActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape wraps its content and walks a different path to the equivalent views.
                window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (((((((findViewById<TimePicker>(R.id.timePicker).getChildAt(0)) as LinearLayout)
                        .getChildAt(2)) as LinearLayout)
                        .getChildAt(2)) as LinearLayout)
                        .getChildAt(0)).visibility = View.GONE
                }

                val radioGroup = ((findViewById<TimePicker>(R.id.timePicker).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
                val amRadioButton = radioGroup.getChildAt(0) as MaterialRadioButton
                val pmRadioButton = radioGroup.getChildAt(1) as MaterialRadioButton

                amRadioButton.background = null
                amRadioButton.gravity = Gravity.BOTTOM or Gravity.END
                pmRadioButton.background = null
                pmRadioButton.gravity = Gravity.TOP or Gravity.END
            }

            findViewById<FrameLayout>(R.id.cancel).setOnClickListener(CustomTimePickerDialogCancelListener(timePickerDialog))
            findViewById<FrameLayout>(R.id.ok).setOnClickListener(CustomTimePickerDialogConfirmListener(timePickerDialog))

            // From API 23 the picker has hour and minute properties; older releases use
            // currentHour and currentMinute.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findViewById<TimePicker>(R.id.timePicker).hour = hour
                findViewById<TimePicker>(R.id.timePicker).minute = minute
            } else {
                findViewById<TimePicker>(R.id.timePicker).currentHour = hour
                findViewById<TimePicker>(R.id.timePicker).currentMinute = minute
            }
        }
    }

    /**
     * The blocking spinner used by showInfinityProgress; it tints the indeterminate drawable with
     * color4.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.color4
                    ),
                    PorterDuff.Mode.SRC_IN
                )
        }
    }

    /**
     * Flipper child 1 or 2 goes back to the main page through the matching back button, so the
     * reverse animation is used; only on child 0 does back leave the screen. The indices assume
     * the pages are in that order.
     */
    override fun onBackPressed() {
        when (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild) {
            1 -> {
                findViewById<FrameLayout>(R.id.back_1).callOnClick()
            }
            2 -> {
                findViewById<FrameLayout>(R.id.back_2).callOnClick()
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * Plays the reverse of the opening transition on every exit, including back and the delete
     * not-found path.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * The database handle is closed only if it was opened and is still open, then the helper
     * itself is closed.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()
    }

    /**
     * A showing time picker is dismissed and rebuilt 100 ms later so its constructor picks the
     * layout branch for the new orientation. The new picker starts from the hour and minute
     * fields, not from unsaved changes in the dismissed one.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (::customTimePickerDialog.isInitialized) {
            if (customTimePickerDialog.isShowing) {
                customTimePickerDialog.dismiss()
                Handler(Looper.getMainLooper()).postDelayed(ConfigurationChangedRunnable(this),100)
            }
        }
    }

    /**
     * A Volley string request that sends the session's access token as a Bearer Authorization
     * header with a JSON content type, and decodes the body as UTF-8 regardless of the response
     * charset.
     */
    private class DeviceStringRequest(
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(method, url, listener, errorListener) {
        override fun getHeaders(): Map<String, String> {
            val params = HashMap<String, String>()
            val idToken = RecipeApplication.cognitoUserSession.accessToken
            params["Authorization"] = "Bearer " + idToken.jwtToken
            params["Content-Type"] = "application/json"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {

            return try {
                // Decoding always uses UTF-8; the cache entry still comes from the response
                // headers.
                val utf8String = String(response.data, Charset.forName("UTF-8"))

                Response.success(
                    utf8String,
                    HttpHeaderParser.parseCacheHeaders(response)
                )

            } catch (e: UnsupportedEncodingException) {
                super.parseNetworkResponse(response)
            }


        }
    }



    /**
     * Handles yes in the delete dialog: dismiss it, show the spinner, refresh the token, then send
     * a DELETE for scheduleModel.sid. Only edit mode offers the delete row, so scheduleModel is
     * set when this runs.
     */
    inner class DeleteScheduleOkListener(val dialog: DeleteScheduleDialog) :
        View.OnClickListener {

        override fun onClick(v: View) {

            dialog.deleteScheduleDialog.dismiss()

            showInfinityProgress()

            RecipeApplication.refreshToken {

                val deleteScheduleRequest = DeleteScheduleStringRequest(DeleteScheduleAction(this),
                    com.android.volley.Request.Method.DELETE,
                    "https://prod.api.lighting-cloud.example/schedule/v1/" + scheduleModel.sid,
                    DeleteScheduleResponseListener(DeleteScheduleAction(this)), Response.ErrorListener {

                        // Every error path hides the spinner before it reports the error.
                        dismissInfinityProgress()

                        // A timeout shows one failure message; an error body containing "device
                        // not exist" reports the schedule as missing and closes the screen; any
                        // other error shows the generic delete failure and keeps the screen open.
                        if (it is TimeoutError) {

                            Toast.makeText(
                                this@AddScheduleActivity,
                                getString(R.string.toast_schedule_delete_fail),
                                Toast.LENGTH_SHORT
                            )
                                .show()

                        } else if (it.networkResponse != null && it.networkResponse.data.isNotEmpty() && String(it.networkResponse.data).contains("device not exist")) {

                            Toast.makeText(
                                this@AddScheduleActivity,
                                getString(R.string.toast_not_found_schedule),
                                Toast.LENGTH_SHORT
                            ).show()

                            finish()

                        } else {

                            Toast.makeText(
                                this@AddScheduleActivity,
                                getString(R.string.toast_delete_schedule_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    }
                )

                // A 20-second timeout with zero retries, so the DELETE is sent once per tap.
                deleteScheduleRequest.retryPolicy =
                    DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

                RecipeApplication.requestQueue.add(deleteScheduleRequest)

            }
        }
    }



    /**
     * Restores the stored schedule's target after both lists are built. It derives colorType the
     * same way the row click listeners do and then checks the matching radio, so the shared
     * checked listener fills brightness and yellowValue with the right colorType.
     */
    private inner class RefreshTitleRunnable(
        private val type: String,
        private val contents: JSONObject,
        private val activity: AddScheduleActivity
    ) : Runnable {
        override fun run() {

            // group 인 경우, light 인 경우, 그 외의 경우

            if (type == "group") {
                // A stored gid that no longer matches any loaded group leaves colorType as it was;
                // the radio lookup below then finds nothing.
                val groupIndex = lightsGroupModel.indexOfFirst {
                    it.gid == gidOrDid
                }
                if (groupIndex >= 0) {
                    val model = lightsGroupModel[groupIndex]

                    val lightsGroupContents = JSONObject(model.contents)

                    // An explicit functionColor decides the type: "none" gives 1, any other value
                    // gives 2.
                    if (lightsGroupContents.has("functionColor")) {
                        colorType =
                            if (lightsGroupContents.getString("functionColor") == "none") 1 else 2
                    } else {
                        val didList =
                            JSONObject(org.json.JSONTokener("{data:" + model.didList + "}")).get(
                                "data"
                            ) as JSONArray

                        // Without functionColor, the group takes the smallest colorType among its
                        // members found in deviceModel. Members with 2 and 1 give 1, and a group
                        // with no members found gives 0, which drops brightness and yellowValue.
                        var smallestColorType = 0

                        for (i in 0 until didList.length()) {
                            val index = deviceModel.indexOfFirst { it.did == didList[i] }
                            if (index >= 0) {
                                val deviceContents =
                                    JSONObject(deviceModel[index].contents)
                                val memberColorType = deviceContents.getInt("colorType")
                                if (smallestColorType == 0 || smallestColorType > memberColorType) smallestColorType = memberColorType
                            }
                        }

                        colorType = smallestColorType
                    }
                }

                // The group tab must be shown before the radio is checked; the radio is looked up
                // by its "group <gid>" tag and is skipped if it is missing.
                findViewById<FrameLayout>(R.id.groupCon).callOnClick()

                val radioButton =
                    findViewById<LinearLayout>(R.id.groupRadioListCon).findViewWithTag<RadioButton>("group " + gidOrDid)
                radioButton?.isChecked = true

            } else if (type == "hub" || type == "node") {
                // Hubs and nodes take colorType straight from their own contents; the tag is
                // rebuilt from the stored type and id.
                val index = deviceModel.indexOfFirst { it.did == gidOrDid }
                if (index >= 0) {
                    colorType = JSONObject(deviceModel[index].contents).getInt("colorType")
                }

                findViewById<FrameLayout>(R.id.lightsCon).callOnClick()

                val radioButton =
                    findViewById<LinearLayout>(R.id.lightsRadioListCon).findViewWithTag<RadioButton>(
                        "$type $gidOrDid"
                    )
                radioButton?.isChecked = true

            } else {
                // With no target type, colorType comes from the body alone: yellowValue present
                // gives 2, absent gives 1. The color rows are set here because no radio listener
                // will run.
                colorType = if (contents.has("yellowValue")) 2 else 1

                if (colorType == 2) {
                    findViewById<FrameLayout>(R.id.colorCon).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.colorCon2).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.colorCon).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.colorCon2).visibility = View.GONE
                }

                findViewById<FrameLayout>(R.id.groupCon).callOnClick()
            }

        }
    }

    /**
     * Click handler for a device row: it sets the target id and the device's colorType first, and
     * checks the radio only while the lights tab is selected, so the shared listener reads the new
     * colorType.
     */
    private inner class DeviceRowClickListener(
        private val did: String,
        private val contents: JSONObject,
        private val radioButton: RadioButton,
        private val activity: AddScheduleActivity
    ) :
        View.OnClickListener {

        override fun onClick(v: View) {

            gidOrDid = did
            colorType = contents.getInt("colorType")

            val lightsTab = findViewById<FrameLayout>(R.id.lightsCon)
            if (lightsTab.isSelected) {
                radioButton.isChecked = true
            }
        }
    }

    /**
     * Click handler for a group row: it uses the same colorType rules as RefreshTitleRunnable,
     * either functionColor or the smallest member colorType, with 0 when no members are found,
     * before it checks the radio on the group tab.
     */
    private inner class GroupRowClickListener(
        private val gid: String,
        private val contents: JSONObject,
        private val didList: JSONArray,
        private val radioButton: RadioButton,
        private val activity: AddScheduleActivity
    ) :
        View.OnClickListener {

        override fun onClick(v: View) {

            gidOrDid = gid
            if (contents.has("functionColor")) {
                colorType = if (contents.getString("functionColor") == "none") 1 else 2
            } else {
                var smallestColorType = 0

                for (i in 0 until didList.length()) {
                    val index = deviceModel.indexOfFirst { it.did == didList[i] }
                    if (index >= 0) {
                        val deviceContents = JSONObject(deviceModel[index].contents)
                        val memberColorType = deviceContents.getInt("colorType")
                        if (smallestColorType == 0 || smallestColorType > memberColorType) smallestColorType = memberColorType
                    }
                }

                colorType = smallestColorType
            }

            val groupTab = findViewById<FrameLayout>(R.id.groupCon)
            if (groupTab.isSelected) {
                radioButton.isChecked = true
            }
        }
    }

    /**
     * Posted with a delay from onConfigurationChanged; it builds a new time picker and shows it on
     * the UI thread with the layout for the new orientation.
     */
    private inner class ConfigurationChangedRunnable(private val activity: AddScheduleActivity) : Runnable {
        override fun run() {

            runOnUiThread {
                customTimePickerDialog = CustomTimePickerDialog(this@AddScheduleActivity)
                customTimePickerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                customTimePickerDialog.ownerActivity = this@AddScheduleActivity

                if (!customTimePickerDialog.isShowing)
                    customTimePickerDialog.show()
            }

        }
    }
}
