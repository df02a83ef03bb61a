/*
 * Shows the automations (schedules and timers) of the account's main hub as a list of rows,
 * filtered by tab, and manages the dialogs used to add them. refreshByDatabase finds the main hub
 * index for the logged-in account, reloads the hub, device and schedule lists from SQLite, and
 * then calls refreshUI. refreshUI inflates one row per schedule, starts a live countdown for each
 * running timer, and picks one of three empty-state panels. onResume, pull-to-refresh and the tab
 * buttons all start these refreshes. The model lists, hubConnected, the countdown map keyed by sid
 * and the reused dialogs are shared state across these calls, and onDestroyView cancels the timers
 * and closes the database.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.HubModel
import com.melratix.recipe.model.ScheduleModel

import android.database.SQLException
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

class MainFragmentAuto: Fragment() {

    /**
     * Opened in onCreateView and closed in onDestroyView, so queries through it are valid only
     * while the fragment has a view.
     */
    lateinit var sqLiteDatabase: SQLiteDatabase
    /**
     * Assigned in onCreateView by casting the host activity with as, which throws
     * ClassCastException if the fragment is hosted by any other activity type.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var layout: View
    /**
     * Reset to false each time refreshByServer starts a server refresh.
     */
    var getServerFinished: Boolean = false

    private lateinit var sqLiteManager: SQLiteManager
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Taken from the connectivity column of device rows whose type contains "hub". It is only true
     * when that column is exactly "online". If no such row is read, it keeps its previous value.
     * refreshUI uses it to dim rows, and add uses it to choose between the add dialog and the
     * failure dialog.
     */
    private var hubConnected: Boolean = false

    /**
     * Hub index of the signed-in account's main hub. It stays 0 when no account row matches the
     * stored id, and it is substituted into the hub query.
     */
    var mainHdx: Int = 0
    /**
     * Holds every hub row returned for mainHdx. refreshUI reads its size to tell "no hub" apart
     * from "hub without schedules".
     */
    val hubModel: MutableList<HubModel> = ArrayList()
    /**
     * Holds only the devices of the hub whose hdx equals mainHdx.
     */
    val deviceModel: MutableList<DeviceModel> = ArrayList()
    /**
     * Holds only the schedules and timers of the main hub. refreshUI draws one row per entry.
     */
    val scheduleModel: MutableList<ScheduleModel> = ArrayList()
    /**
     * Holds at most one running countdown per schedule sid. refreshUI cancels and replaces the
     * entry when it rebuilds a timer row, and onDestroyView cancels all of them. The concurrent
     * map tolerates access from timer callbacks.
     */
    val countDownTimerHashMap: ConcurrentHashMap<String, CountDownTimer> = ConcurrentHashMap()

    /**
     * The active tab: 0 shows all rows, 1 shows only schedules and 2 shows only timers. refreshUI
     * applies it when it adds rows to the list.
     */
    private var selectScheduleTab: Int = 0

    /**
     * Set to true by onActivityResult when a started activity returns result code 333.
     */
    var scrollBottom: Boolean = false
    var hdxList: JSONArray = JSONArray()

    /**
     * mainActivity is assigned first because every later step, including opening the database,
     * uses it as the Context.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity = activity as MainActivity
        layout = inflater.inflate(R.layout.fragment_auto_main, container, false)

        sqLiteManager = SQLiteManager(mainActivity)
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        layout.findViewById<FrameLayout>(R.id.linkCon).setOnClickListener(EmptyClickListener)

        // Opens a fixed web address with ACTION_VIEW. If no installed app can handle it, the
        // ActivityNotFoundException is caught and a toast is shown.
        layout.findViewById<LinearLayout>(R.id.link).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse("http://lighting.example"))
                    // Request code 0 is used, and onActivityResult here ignores the request code.
                    startActivityForResult(intent, 0)
                } catch (anfe: ActivityNotFoundException) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_web_browser), Toast.LENGTH_SHORT).show()
                }
            }
        })

        val swipeRefreshLayout: SwipeRefreshLayout = layout.findViewById(R.id.swipeRefresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The spinner's resting position is 30dp, converted to pixels for the current screen
        // density, so a density of 2.0 gives 60 px.
        swipeRefreshLayout.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30F, resources.displayMetrics).toInt())
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The swipe spinner is stopped at once because refreshByServer shows its own modal
                // progress dialog while it runs.
                swipeRefreshLayout.isRefreshing = false
                refreshByServer()
            }
        })

        // Pull-to-refresh is only enabled while the list is scrolled to the top
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and later can attach a scroll listener to the view itself. Older versions
            // fall back to the ViewTreeObserver callback below.
            layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).setOnScrollChangeListener(SwipeRefreshScrollListener(swipeRefreshLayout))
        } else {
            layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView).viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener{
                override fun onScrollChanged() {
                    val topFadeEdgeScrollView: TopFadeEdgeScrollView = layout.findViewById<TopFadeEdgeScrollView>(R.id.scrollView)
                    // Swipe refresh is re-enabled only at scrollY 0. Anywhere else it is turned
                    // off, so a downward drag scrolls the list back up instead of starting a
                    // refresh.
                    if (topFadeEdgeScrollView.getScrollY() == 0) {
                        swipeRefreshLayout.isRefreshing = false
                        swipeRefreshLayout.setEnabled(true)
                    } else {
                        if (swipeRefreshLayout.isEnabled)
                            swipeRefreshLayout.setEnabled(false)
                    }
                }
            })
        }

        // The three tab handlers follow the same pattern. Each stores the tab index, highlights
        // its own label, greys the other two, sets the header text and rebuilds the list.
        layout.findViewById<FrameLayout>(R.id.all).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectScheduleTab = 0

                layout.findViewById<TextView>(R.id.allText).setTextColor(Color.parseColor("#775BEF"))
                layout.findViewById<TextView>(R.id.scheduleText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.timerText).setTextColor(Color.parseColor("#979797"))

                // requireView throws IllegalStateException when the fragment has no view. A click
                // can only arrive while the view exists, so the call succeeds here.
                requireView().findViewById<TextView>(R.id.tabText).setText(mainActivity.getString(R.string.all_automation))

                // The tab filter is applied inside refreshUI, so switching tabs reloads from the
                // database and redraws every row.
                refreshByDatabase()
            }
        })

        layout.findViewById<FrameLayout>(R.id.schedule).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectScheduleTab = 1

                layout.findViewById<TextView>(R.id.allText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.scheduleText).setTextColor(Color.parseColor("#775BEF"))
                layout.findViewById<TextView>(R.id.timerText).setTextColor(Color.parseColor("#979797"))

                requireView().findViewById<TextView>(R.id.tabText).setText(mainActivity.getString(R.string.schedule))

                refreshByDatabase()
            }
        })

        layout.findViewById<FrameLayout>(R.id.timer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectScheduleTab = 2

                layout.findViewById<TextView>(R.id.allText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.scheduleText).setTextColor(Color.parseColor("#979797"))
                layout.findViewById<TextView>(R.id.timerText).setTextColor(Color.parseColor("#775BEF"))

                requireView().findViewById<TextView>(R.id.tabText).setText(mainActivity.getString(R.string.timer))

                refreshByDatabase()
            }
        })

        return layout
    }

    /**
     * Reads the account, hub, device and schedule tables in that order and always ends by
     * redrawing through refreshUI. The device and schedule queries run only for the hub whose hdx
     * equals mainHdx.
     */
    fun refreshByDatabase() {
        val sharedSetting = mainActivity.getSharedPreferences(mainActivity.packageName, Context.MODE_PRIVATE)
        // Reset before the account scan so that an account missing from the table yields 0 rather
        // than the value from an earlier refresh.
        mainHdx = 0

        try {
            // use closes each cursor even when an exception is thrown. All account rows are
            // scanned, and if several match the stored id, the last one sets mainHdx.
            sqLiteDatabase.rawQuery(mainActivity.getString(R.string.query_select_account), null).use { selectAccountCursor ->
                while (selectAccountCursor.moveToNext()) {
                    // The stored id defaults to "" when the preference is missing.
                    if (sharedSetting.getString("id", "") == selectAccountCursor.getString(selectAccountCursor.getColumnIndex("id"))) {
                        mainHdx = selectAccountCursor.getInt(selectAccountCursor.getColumnIndex("mainHdx"))
                    }
                }
            }

            // The hub query resource is a format string, and mainHdx is substituted into its
            // placeholder.
            sqLiteDatabase.rawQuery(String.format(mainActivity.getString(R.string.query_select_hub_by_hdx), mainHdx), null).use { selectHubCursor ->
                hubModel.clear()
                deviceModel.clear()
                scheduleModel.clear()

                while (selectHubCursor.moveToNext()) {
                    val hdx: Int = selectHubCursor.getInt(selectHubCursor.getColumnIndex("hdx"))
                    val hid: String = selectHubCursor.getString(selectHubCursor.getColumnIndex("hid"))
                    val productId: Int = selectHubCursor.getInt(selectHubCursor.getColumnIndex("productId"))
                    val gatewayId: Int = selectHubCursor.getInt(selectHubCursor.getColumnIndex("gatewayId"))
                    // Stored as an integer column. Any positive value counts as editable.
                    val editable: Boolean = selectHubCursor.getInt(selectHubCursor.getColumnIndex("editable")) > 0
                    hubModel.add(HubModel(hdx, hid, productId, gatewayId, editable))

                    // Devices and schedules are only loaded for the account's main hub
                    if (mainHdx == hdx) {
                        sqLiteDatabase.rawQuery(String.format(mainActivity.getString(R.string.query_select_device_by_hdx), hdx), null).use { selectDeviceCursor ->

                            deviceModel.clear()
                            while (selectDeviceCursor.moveToNext()) {
                                val type = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("type"))
                                val connectivity = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("connectivity"))

                                // Matches any type containing "hub" as a substring. When several
                                // hub-type rows are read, the last one sets the connection state.
                                if (type.contains("hub"))
                                    hubConnected = connectivity == "online"

                                val ddx: Int = selectDeviceCursor.getInt(selectDeviceCursor.getColumnIndex("ddx"))
                                val selectedHid: String = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("hid"))
                                val did: String = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("did"))
                                val address: String = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("address"))
                                val name: String = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("name"))
                                val contents: String = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("contents"))
                                val sequence: Int = selectDeviceCursor.getInt(selectDeviceCursor.getColumnIndex("sequence"))
                                val addOn: String = selectDeviceCursor.getString(selectDeviceCursor.getColumnIndex("addOn"))
                                deviceModel.add(DeviceModel(ddx, hdx, selectedHid, did, address, type, name, contents, connectivity, sequence, addOn))
                            }
                        }

                        sqLiteDatabase.rawQuery(String.format(mainActivity.getString(R.string.query_select_schedule_by_hdx), hdx), null).use { selectScheduleCursor ->

                            scheduleModel.clear()
                            while (selectScheduleCursor.moveToNext()) {
                                val sdx: Int = selectScheduleCursor.getInt(selectScheduleCursor.getColumnIndex("sdx"))
                                val sid: String = selectScheduleCursor.getString(selectScheduleCursor.getColumnIndex("sid"))
                                val scheduleOrTimer: String = selectScheduleCursor.getString(selectScheduleCursor.getColumnIndex("scheduleOrTimer"))
                                val type: String = selectScheduleCursor.getString(selectScheduleCursor.getColumnIndex("type"))
                                // The gidOrDid column holds either a group id or a device id, and
                                // refreshUI reads it back as the target name check.
                                val did: String = selectScheduleCursor.getString(selectScheduleCursor.getColumnIndex("gidOrDid"))
                                val name: String = selectScheduleCursor.getString(selectScheduleCursor.getColumnIndex("name"))
                                val contents: String = selectScheduleCursor.getString(selectScheduleCursor.getColumnIndex("contents"))
                                val sequence: Int = selectScheduleCursor.getInt(selectScheduleCursor.getColumnIndex("sequence"))
                                scheduleModel.add(ScheduleModel(sdx, hdx, sid, scheduleOrTimer, type, did, name, contents, sequence))
                            }
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            // A database error is only logged. Execution continues to refreshUI, which draws
            // whatever the lists still hold.
            e.printStackTrace()
        }
        // Runs outside the try block, so the screen is redrawn even after a failed query.
        refreshUI()
    }

    private fun refreshUI() {
        // The container is emptied first so that every call rebuilds the list from scratch rather
        // than appending to it.
        requireView().findViewById<LinearLayout>(R.id.scheduleListCon).removeAllViews()
        // Becomes true as soon as any schedule entry exists, whether or not it passes the tab
        // filter. It selects which empty-state panel is shown at the end.
        var connected: Boolean = false
        for (index in 0 until scheduleModel.size) {
            if (scheduleModel.getOrNull(index) != null) {
                connected = true

                val sdx: Int = scheduleModel[index].sdx
                val sid: String = scheduleModel[index].sid
                val scheduleOrTimer: String = scheduleModel[index].scheduleOrTimer
                val type: String = scheduleModel[index].type
                val gid: String = scheduleModel[index].gidOrDid
                val name: String = scheduleModel[index].name
                // contents must be a JSON object string. Parsing or missing required keys such as
                // times, days, duration or endTimes throw JSONException, and nothing in this
                // method catches it.
                val contents: JSONObject = JSONObject(scheduleModel[index].contents)

                val scheduleItem: View = View.inflate(mainActivity, R.layout.item_schedule, null)
                // While the hub is offline, the row is dimmed to 33% alpha, its effect area and
                // switch are hidden, the offline icon is shown and the row is disabled.
                if (hubConnected) {
                    scheduleItem.findViewById<TextView>(R.id.time).setAlpha(1f)
                    scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setAlpha(1f)
                    scheduleItem.findViewById<TextView>(R.id.name).setAlpha(1f)
                    scheduleItem.findViewById<LinearLayout>(R.id.effectCon).setVisibility(View.VISIBLE)
                    scheduleItem.findViewById<SwitchCompat>(R.id.onOff).setVisibility(View.VISIBLE)
                    scheduleItem.findViewById<SwitchCompat>(R.id.onOff).setEnabled(true)
                    scheduleItem.findViewById<ImageView>(R.id.offline).setVisibility(View.GONE)
                    scheduleItem.setEnabled(true)
                } else {
                    scheduleItem.findViewById<TextView>(R.id.time).setAlpha(0.33f)
                    scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setAlpha(0.33f)
                    scheduleItem.findViewById<TextView>(R.id.name).setAlpha(0.33f)
                    scheduleItem.findViewById<LinearLayout>(R.id.effectCon).setVisibility(View.GONE)
                    scheduleItem.findViewById<SwitchCompat>(R.id.onOff).setVisibility(View.GONE)
                    scheduleItem.findViewById<SwitchCompat>(R.id.onOff).setEnabled(false)
                    scheduleItem.findViewById<ImageView>(R.id.offline).setVisibility(View.VISIBLE)
                    scheduleItem.setEnabled(false)
                }

                // times is a 24-hour "H:mm" string that is shown in 12-hour form. For example,
                // "00:05" becomes am 12:05, "12:00" becomes pm 12:00 and "13:30" becomes pm 1:30.
                if (scheduleOrTimer == "schedule") {
                    val times: String = contents.getString("times")
                    val timesList = times.split(":")
                    var hours: Int = timesList[0].toInt()
                    val minute: Int = timesList[1].toInt()
                    scheduleItem.findViewById<TextView>(R.id.time).setText("${if (hours < 12) mainActivity.getString(R.string.am) else mainActivity.getString(R.string.pm)} ${if (hours == 0) 12 else if (hours < 13) hours else hours - 12}:${String.format("%02d", minute)}")

                    val daysJsonArray: JSONArray = contents.getJSONArray("days")
                    val daysToString: String = daysJsonArray.toString()
                    // Seven days shows "everyday". Exactly five days that include mon to fri shows
                    // "weekday". Exactly sat and sun shows "weekend". These tests use substring
                    // checks on the array's JSON text.
                    if (daysJsonArray.length() == 7) {
                        scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText(mainActivity.getString(R.string.everyday))

                    } else if (daysJsonArray.length() == 5 && daysToString.contains("mon") && daysToString.contains("tue") && daysToString.contains("wed") && daysToString.contains("thu") && daysToString.contains("fri")) {
                        scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText(mainActivity.getString(R.string.weekday))

                    } else if (daysJsonArray.length() == 2 && daysToString.contains("sat") && daysToString.contains("sun")) {
                        scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText(mainActivity.getString(R.string.weekend))

                    } else {
                        // Day keys are looked up as string resources of the same name
                        val daysStringBuilder = StringBuilder()
                        for (daysJsonArrayIndex in 0 until daysJsonArray.length()) {
                            // Each day key is turned into a string resource id. getIdentifier
                            // returns 0 when no resource has that name, and such a day is left
                            // out.
                            val identifier: Int = resources.getIdentifier(daysJsonArray.get(daysJsonArrayIndex).toString(), "string", mainActivity.packageName)
                            if (identifier != 0)
                                // A comma follows every day except the one at the last array
                                // index. For example, ["mon","wed"] gives the mon label, a comma,
                                // then the wed label.
                                daysStringBuilder.append("${getString(identifier)}${if (daysJsonArrayIndex == daysJsonArray.length() - 1) "" else ","}")
                        }
                        scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText(daysStringBuilder)
                    }
                    if (contents.has("isActive"))
                        // The switch is set only when isActive is present. Otherwise it keeps the
                        // unchecked state from the layout.
                        scheduleItem.findViewById<SwitchCompat>(R.id.onOff).isChecked = contents.getBoolean("isActive")
                } else if (scheduleOrTimer == "timer") {
                    // duration is an "H:mm" string. endTimes is a Unix time in seconds and is
                    // compared with the current time, which is also in seconds.
                    val duration: String = contents.getString("duration")
                    val durationList = duration.split(":")
                    val durationHours = durationList[0].toInt()
                    val durationMinutes = durationList[1].toInt()
                    val endTimes: Int = contents.getInt("endTimes")
                    val nowTimeStamp = System.currentTimeMillis() / 1000

                    // A live countdown is shown only when the end time is still in the future,
                    // isActive is true and the hub is online. Every other case shows the static
                    // duration with the switch off.
                    if (endTimes > nowTimeStamp) {
                        if (contents.has("isActive") && contents.getBoolean("isActive")) {
                            if (hubConnected) {
                                // Running timer: show its end time and a live countdown
                                val calendar: Calendar = Calendar.getInstance()
                                // Multiplying by 1000L widens the value to Long before the
                                // multiplication, so a seconds timestamp does not overflow Int
                                // when converted to milliseconds.
                                calendar.timeInMillis = endTimes * 1000L
                                val endAtHour: Int = calendar.get(Calendar.HOUR_OF_DAY)
                                val endAtMinute: Int = calendar.get(Calendar.MINUTE)

                                scheduleItem.findViewById<TextView>(R.id.time).setText("${if (endAtHour < 12) mainActivity.getString(R.string.am) else mainActivity.getString(R.string.pm)} ${if (endAtHour == 0) 12 else if (endAtHour < 13) endAtHour else endAtHour - 12}:${String.format("%02d", endAtMinute)}")

                                // The remaining seconds are split for display. For example, diff
                                // 3725 gives 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
                                val diff: Long = endTimes - nowTimeStamp
                                val hours: Long = diff / 3600
                                val minutes: Long = (diff % 3600) / 60
                                val seconds: Long = diff % 60
                                scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText("${String.format("%02d", hours)}:${String.format("%02d", minutes)}:${String.format("%02d", seconds)}")

                                scheduleItem.findViewById<SwitchCompat>(R.id.onOff).isChecked = true

                                // Any earlier countdown for the same sid is cancelled first, so
                                // that a rebuild does not leave two timers running for one
                                // schedule.
                                if (countDownTimerHashMap[sid] != null) {
                                    countDownTimerHashMap[sid]?.cancel()
                                    countDownTimerHashMap.remove(sid)
                                }

                                // The timer receives this row's view, the configured duration, the
                                // remaining seconds, the same span in milliseconds and a step of
                                // 1000 ms. It is started immediately after being stored.
                                countDownTimerHashMap[sid] = RefreshTimer(this, scheduleItem, durationHours, durationMinutes, sid, diff, diff * 1000L, 1000L)
                                countDownTimerHashMap[sid]?.start()
                            } else {
                                scheduleItem.findViewById<TextView>(R.id.time).setText(mainActivity.getString(R.string.timer))
                                scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText("${String.format("%02d", durationHours)}:${String.format("%02d", durationMinutes)}:00")
                                scheduleItem.findViewById<SwitchCompat>(R.id.onOff).isChecked = false
                            }
                        } else {
                            scheduleItem.findViewById<TextView>(R.id.time).setText(mainActivity.getString(R.string.timer))
                            scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText("${String.format("%02d", durationHours)}:${String.format("%02d", durationMinutes)}:00")
                            scheduleItem.findViewById<SwitchCompat>(R.id.onOff).isChecked = false
                        }
                    } else {
                        scheduleItem.findViewById<TextView>(R.id.time).setText(mainActivity.getString(R.string.timer))
                        scheduleItem.findViewById<TextView>(R.id.dayOfWeek).setText("${String.format("%02d", durationHours)}:${String.format("%02d", durationMinutes)}:00")
                        scheduleItem.findViewById<SwitchCompat>(R.id.onOff).isChecked = false
                    }
                }

                // An entry with no type, target or name shows a prompt text, and its switch is
                // disabled even if the connected branch above enabled it.
                if (type == "" && gid == "" && name == "") {
                    scheduleItem.findViewById<TextView>(R.id.name).setText(mainActivity.getString(R.string.select_group_and_lights_text))
                    scheduleItem.findViewById<SwitchCompat>(R.id.onOff).isEnabled = false
                } else {
                    // The stored name "all" is replaced by a localized label. Any other name is
                    // shown as it is.
                    if (name == "all")
                        scheduleItem.findViewById<TextView>(R.id.name).setText(mainActivity.getString(R.string.all_lights))
                    else
                        scheduleItem.findViewById<TextView>(R.id.name).setText(name)
                }

                if (contents.has("brightness")) {
                    scheduleItem.findViewById<TextView>(R.id.effectText).setText(mainActivity.getString(R.string.turn_on))
                    scheduleItem.findViewById<LinearLayout>(R.id.brightnessColorCon).setVisibility(View.VISIBLE)
                    // brightness is on a 0 to 255 scale and is shown as a rounded percentage. For
                    // example, 128 gives 50.2, which rounds to 50%, and 255 gives 100%.
                    scheduleItem.findViewById<TextView>(R.id.brightnessText).setText(String.format("%d%%", (contents.getInt("brightness").toFloat() / 255 * 100).roundToInt()))
                    if (contents.has("yellowValue")) {
                        scheduleItem.findViewById<FrameLayout>(R.id.colorCon).setVisibility(View.VISIBLE)
                        val hsv = FloatArray(3)
                        // The swatch keeps a fixed hue of 45 degrees and full value, while
                        // yellowValue from 0 to 255 sets the saturation from 0 to 1. A value of 0
                        // therefore shows white.
                        hsv[0] = 45F
                        hsv[1] = contents.getInt("yellowValue") / 255F
                        hsv[2] = 1F
                        scheduleItem.findViewById<ImageView>(R.id.color).setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_IN)
                    } else {
                        scheduleItem.findViewById<FrameLayout>(R.id.colorCon).setVisibility(View.GONE)
                    }
                } else {
                    scheduleItem.findViewById<TextView>(R.id.effectText).setText(mainActivity.getString(R.string.turn_off))
                    scheduleItem.findViewById<LinearLayout>(R.id.brightnessColorCon).setVisibility(View.GONE)
                }

                // The listener is attached after isChecked has been set above, so setting the
                // initial state does not trigger it.
                scheduleItem.findViewById<SwitchCompat>(R.id.onOff).setOnCheckedChangeListener(RefreshSwitchListener(this, scheduleOrTimer, sid, scheduleItem))

                // API 24 and later read the first locale from the locale list, and older versions
                // use the single locale field. A country of "KR" selects a separate offline icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (resources.configuration.locales[0].country == "KR")
                        scheduleItem.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline_kr)
                    else
                        scheduleItem.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline)
                } else {
                    if (resources.configuration.locale.country == "KR")
                        scheduleItem.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline_kr)
                    else
                        scheduleItem.findViewById<ImageView>(R.id.offline).background = ContextCompat.getDrawable(mainActivity, R.drawable.icon_offline)
                }

                // The click handler receives the entry kind and its sdx. It only fires while the
                // row is enabled, which is only when the hub is online.
                scheduleItem.setOnClickListener(ScheduleOrTimerClickListener(this, scheduleOrTimer, sdx))

                // Every entry is built, and its timer is started, but only entries that match the
                // active tab are added to the container.
                if (selectScheduleTab == 0 || (selectScheduleTab == 1 && scheduleOrTimer == "schedule") || (selectScheduleTab == 2 && scheduleOrTimer == "timer"))
                    requireView().findViewById<LinearLayout>(R.id.scheduleListCon).addView(scheduleItem)
            }
        }

        // There are three outcomes. With no hub, the panel shows the hub message and an enabled
        // link, and the application's firmware state is reset. When schedules exist, the panel is
        // hidden. With a hub but no schedules, the panel shows the schedule message, and the link
        // is disabled while its third text line becomes invisible but keeps its space.
        if (hubModel.size <= 0) {
            // Firmware update state held in RecipeApplication is cleared whenever no hub is
            // stored.
            RecipeApplication.firmwareUpdate = false
            RecipeApplication.firmwareUpdateTryCount = 6
            RecipeApplication.firmwareVersion = ""
            layout.findViewById<FrameLayout>(R.id.linkCon).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.linkText).setText(mainActivity.getString(R.string.message_empty_hub_1))
            requireView().findViewById<TextView>(R.id.linkText2).setText(mainActivity.getString(R.string.message_empty_hub_2))
            requireView().findViewById<TextView>(R.id.linkText3).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.link).isEnabled = true
        } else if (connected) {
            layout.findViewById<FrameLayout>(R.id.linkCon).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.linkText).setText(mainActivity.getString(R.string.message_empty_hub_1))
            requireView().findViewById<TextView>(R.id.linkText2).setText(mainActivity.getString(R.string.message_empty_hub_2))
            requireView().findViewById<TextView>(R.id.linkText3).setVisibility(View.VISIBLE)
            requireView().findViewById<LinearLayout>(R.id.link).isEnabled = true
        } else {
            layout.findViewById<FrameLayout>(R.id.linkCon).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.linkText).setText(mainActivity.getString(R.string.message_empty_schedule_1))
            requireView().findViewById<TextView>(R.id.linkText2).setText(mainActivity.getString(R.string.message_empty_schedule_2))
            requireView().findViewById<TextView>(R.id.linkText3).setVisibility(View.INVISIBLE)
            requireView().findViewById<LinearLayout>(R.id.link).isEnabled = false
        }
    }

    /**
     * Clears the finished flag, shows the blocking progress dialog and hands an action object
     * holding this fragment to the token refresh.
     */
    fun refreshByServer() {
        getServerFinished = false
        showInfinityProgress()
        RecipeApplication.refreshToken(MainFragmentAutoRefreshByServerAction(this))
    }

    /**
     * With no stored hub, the user is sent to add a hub. With an online hub, the add dialog is
     * shown. With an offline hub, a one-button failure dialog is shown.
     */
    fun add() {
        if (hubModel.size <= 0) {
            val hubIntent = Intent(mainActivity, AddLightActivity::class.java)
            hubIntent.putExtra("type", "hub")
            // The type extra "hub" is passed to AddLightActivity, with request code 0.
            startActivityForResult(hubIntent, 0)
        } else if (hubConnected) {
            // The dialog is created on first use and then reused. The isShowing check keeps a
            // second tap from showing it twice.
            if (!this::addScheduleTimerDialog.isInitialized)
                addScheduleTimerDialog = AddScheduleTimerDialog(mainActivity)
            if (!addScheduleTimerDialog.isShowing) {
                addScheduleTimerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addScheduleTimerDialog.ownerActivity = mainActivity
                addScheduleTimerDialog.show()
            }
        } else {
            if (!this::oneButtonDialog.isInitialized)
                // The title is fixed when the dialog is first created, so later calls reuse the
                // same failure message.
                oneButtonDialog = OneButtonDialog(mainActivity, mainActivity.getString(R.string.toast_add_fail))
            if (!oneButtonDialog.isShowing) {
                oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                oneButtonDialog.ownerActivity = mainActivity
                oneButtonDialog.show()
            }
        }

    }

    /**
     * Posting through runOnUiThread lets this be called from background threads. On the UI thread
     * it runs immediately. The dialog is created once, skipped while the activity is finishing,
     * and made non-cancelable so Back cannot close it.
     */
    fun showInfinityProgress() {
        mainActivity.runOnUiThread(object : Runnable {
            override fun run() {
                if (!this@MainFragmentAuto::progressDialog.isInitialized)
                    progressDialog = ProgressDialog(mainActivity)
                if (!mainActivity.isFinishing && !progressDialog.isShowing) {
                    progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog.ownerActivity = mainActivity
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                }
            }
        })
    }

    /**
     * Dismissal is also posted to the UI thread, through a runnable that holds this fragment.
     */
    fun dismissInfinityProgress() {
        mainActivity.runOnUiThread(DismissProgressRunnable(this))
    }

    /**
     * Stored data is drawn first so the list appears at once. The server refresh then starts and
     * shows the progress dialog.
     */
    override fun onResume() {
        super.onResume()

        refreshByDatabase()
        refreshByServer()
    }

    /**
     * Only the result code is checked. The request code and returned data are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any activity started from this fragment that returns 333 sets scrollBottom.
        if (resultCode == 333) {
            scrollBottom = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Countdowns are cancelled before anything else because each one holds a row view from the
        // view being destroyed, and the map is then emptied.
        for (countDownTimer in countDownTimerHashMap.values)
            countDownTimer.cancel()
        countDownTimerHashMap.clear()

        // The isInitialized guard avoids touching the lateinit field when onCreateView never ran,
        // and isOpen avoids closing it twice.
        if(this::sqLiteDatabase.isInitialized && sqLiteDatabase.isOpen) {
            sqLiteDatabase.close()
        }

        sqLiteManager.close()

        // The add dialog is dismissed only if it was ever created and is still showing.
        if (this@MainFragmentAuto::addScheduleTimerDialog.isInitialized && addScheduleTimerDialog.isShowing)
            addScheduleTimerDialog.dismiss()

        // The progress dialog is dismissed last through the UI-thread runnable.
        dismissInfinityProgress()
    }

    /**
     * Created lazily by showInfinityProgress and reused afterwards.
     */
    lateinit var progressDialog: ProgressDialog
    /**
     * Exposes the lateinit check as a property, because the ::property.isInitialized form is only
     * usable from code inside this class.
     */
    val progressDialogInitialized get() = this::progressDialog.isInitialized
    /**
     * An inner class, so it can be created from the fragment's methods. It shows a borderless
     * dialog_progress layout with its spinner tinted color4.
     */
    inner class ProgressDialog(context: Context): Dialog(context) {
        init {
            // requestWindowFeature must be called before setContentView, or Android throws an
            // exception.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
            // SRC_IN replaces the spinner's own colors with the tint while keeping its shape.
            progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Created on the first add attempt while the hub is offline.
     */
    lateinit var oneButtonDialog: OneButtonDialog
    /**
     * A single-message dialog whose ok button listener receives the dialog itself.
     */
    inner class OneButtonDialog(context: Context, title: String): Dialog(context) {
        /**
         * Holds a reference to the dialog itself, which is passed to the ok listener during init.
         */
        var oneButtonDialog: OneButtonDialog = this
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.titleText).setText(title)

            findViewById<FrameLayout>(R.id.ok).setOnClickListener(MainFragmentAutoOneButtonDialogClickListener(oneButtonDialog))
        }
    }

    /**
     * Created on the first add attempt while the hub is online.
     */
    lateinit var addScheduleTimerDialog: AddScheduleTimerDialog
    /**
     * Offers two choices, add schedule and add timer. Each listener receives this dialog and the
     * context.
     */
    inner class AddScheduleTimerDialog(context: Context): Dialog(context) {
        var addScheduleTimerDialog: AddScheduleTimerDialog = this
        /**
         * Exposes the owning fragment to code that only holds the dialog.
         */
        val fragment = this@MainFragmentAuto
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_add_schedule_timer)

            window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            findViewById<LinearLayout>(R.id.addSchedule).setOnClickListener(AddScheduleClickListener(addScheduleTimerDialog, context))

            findViewById<LinearLayout>(R.id.addTimer).setOnClickListener(AddTimerClickListener(addScheduleTimerDialog, context))
        }
    }
}
