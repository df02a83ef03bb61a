/*
 * Drives AddScheduleActivity and AddTimerActivity through their screens and checks what Schedules
 * then reads from BackendStandIn. setUp signs a user in, registers a hub, a light and a group at
 * the backend, and writes matching hub, device and lightsGroup rows into the local database,
 * keeping hdx and ddx for later intents. The stored helper creates an entry both at the backend
 * and as a schedule row; its row id, sdx, opens an editor in edit mode. The other helpers tap with
 * the looper first advanced 1.1 s, pick a target and an effect page by page, and drag seek bars
 * and pickers with touch events. The tests then compare the backend entry, the toast and whether
 * the screen finishes.
 */
package com.melratix.recipe

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Groups
import standin.Lights
import standin.Schedules
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    /**
     * One address serves both for sign-in and for every backend lookup in the tests.
     */
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    /**
     * Row id of the inserted hub row. Every intent carries it as "hdx".
     */
    private var hdx = 0
    /**
     * Row ids of the two device rows: index 0 is the hub and index 1 is the light. delete picks
     * from them.
     */
    private lateinit var ddx: List<Int>

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        Lights.addHub(backend, user, "hub-1", "Desk lamp", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-2", 1, "Ceiling", "bulb")
        Groups.addGroup(backend, user, "hub-1", "g-5", "Living", "node-2")
        // the rows the home screen's refresh leaves for the hub, its lights and groups
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            hdx = db.insert("hub", null, ContentValues().apply { put("hid", "hub-1"); put("editable", true) }).toInt()
            // Each Triple is (did, type, colorType). The list index i is used as both address and
            // sequence.
            ddx = listOf(Triple("hub-1", "hub bulb", 2), Triple("node-2", "lights bulb", 1)).mapIndexed { i, (did, type, colorType) ->
                db.insert("device", null, ContentValues().apply {
                    put("hdx", hdx); put("hid", "hub-1"); put("did", did); put("address", i); put("type", type)
                    // Only row 0 is named "Desk lamp", which matches the hub's name at the
                    // backend.
                    put("name", if (i == 0) "Desk lamp" else "Ceiling"); put("connectivity", "online"); put("sequence", i); put("addOn", "{}")
                    put("contents", JSONObject().put("power", "on").put("colorType", colorType).put("functionType", 1)
                        .put("color", "ffffff").put("brightness", 255).toString())
                }).toInt()
            }
            // Two groups are written: "all-hub-1", which lists both devices, and g-5, which lists
            // the light. Only the group named "all" is written with deletable false.
            listOf(Triple("all-hub-1", "all", "[hub-1, node-2]"), Triple("g-5", "Living", "[node-2]")).forEachIndexed { i, (gid, name, didList) ->
                db.insert("lightsGroup", null, ContentValues().apply {
                    put("hdx", hdx); put("gid", gid); put("address", i); put("name", name); put("didList", didList); put("contents", "{}")
                    put("connectivity", "online"); put("sequence", i); put("addOn", "{}"); put("deletable", name != "all")
                })
            }
        }
    }

    @After
    fun tearDown() = backend.stop()

    // as the auto tab starts the editors: "+" gives hdx only, a list item adds its sdx
    private fun <T : Activity> open(type: Class<T>, sdx: Int = 0): T {
        val intent = Intent(RecipeApplication.context, type).putExtra("hdx", hdx)
        // An sdx of 0 counts as none, which is the default, so the editor opens in add mode.
        if (sdx != 0) intent.putExtra("sdx", sdx)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** A stored schedule or timer, at the backend and in the row the auto tab's refresh writes for it. */
    private fun stored(kind: String, body: JSONObject): Pair<JSONObject, Int> {
        val entry = Schedules.add(backend, user, kind, body)
        // The entry is copied, and its kind, id and device are dropped from the copy. The row's
        // contents then hold only the time and effect fields, while sid, type, gidOrDid and name
        // are taken from those dropped fields.
        val contents = JSONObject(entry.toString())
        listOf("kind", "id", "device").forEach { contents.remove(it) }
        val sdx = SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            db.insert("schedule", null, ContentValues().apply {
                put("hdx", hdx); put("sid", entry.getString("id")); put("scheduleOrTimer", kind)
                put("type", entry.getJSONObject("device").getString("type")); put("gidOrDid", entry.getJSONObject("device").getString("id"))
                put("name", entry.getJSONObject("device").getString("name")); put("contents", contents.toString()); put("sequence", 0)
            }).toInt()
        }
        return entry to sdx
    }

    /**
     * Unlike StandIns.waitFor, this fails the test with "timed out" once 5 s pass.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            StandIns.idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    // single-click listeners take one click a second
    private fun View.tap() {
        // Moving the looper 1.1 s puts more than a second between this tap and the one before.
        // Idling afterwards runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        performClick()
        StandIns.idle()
    }

    private fun Activity.tap(id: Int) = findViewById<View>(id).tap()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Taps a view in the most recent dialog and returns that dialog.
     */
    private fun dialogTap(id: Int): Dialog = ShadowDialog.getLatestDialog().also { it.findViewById<View>(id).tap() }

    /** Picks a target on the target page: the tab, then the row whose radio is tagged "type id". */
    private fun Activity.target(tab: Int, list: Int, tag: String) {
        tap(R.id.groupAndLightCon)
        tap(tab)
        (findViewById<LinearLayout>(list).findViewWithTag<RadioButton>(tag).parent as View).tap()
        tap(R.id.back_1)
    }

    /** Picks an effect on the effect page, dragging the brightness bar to percent when given. */
    private fun Activity.effect(row: Int, percent: Int? = null) {
        tap(R.id.effectCon)
        tap(row)
        if (percent != null) {
            val bar = findViewById<SeekBar>(R.id.brightness)
            // Maps percent onto the track inside the padding. For example, with no padding and a
            // width of 500, a percent of 60 gives x 300.
            val x = bar.paddingLeft + percent / 100f * (bar.width - bar.paddingLeft - bar.paddingRight)
            val now = SystemClock.uptimeMillis()
            // A down and an up at the same x, 50 ms apart, set the bar without any sliding.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10f, 0))
        }
        tap(R.id.back_2)
    }

    private fun Activity.saveAndConfirm() {
        tap(R.id.save)
        dialogTap(R.id.ok)
        // Stops at whichever comes first, the screen finishing or any toast. This covers both
        // saved and refused outcomes.
        waitFor { isFinishing || ShadowToast.getLatestToast() != null }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)
    private fun schedules() = Schedules.of(backend, user, "hub-1", "schedule")
    private fun timers() = Schedules.of(backend, user, "hub-1", "timer")
    /**
     * opt gives null for a missing key, so an off effect reads as a null brightness.
     */
    private fun effect(entry: JSONObject) = listOf("power", "brightness", "yellowValue").associateWith { entry.opt(it) }

    /** Deletes the light (i 1) or the hub (i 0) from its detail screen's menu, opened as the home screen and the device list open it. */
    private fun delete(i: Int) {
        val intent = Intent(RecipeApplication.context, LightDetailActivity::class.java)
            .putExtra("hdx", hdx).putExtra("ddx", ddx[i]).putExtra("hub", i == 0)
        val activity = Robolectric.buildActivity(LightDetailActivity::class.java, intent).setup().get()
        activity.tap(R.id.more)
        dialogTap(R.id.deleteLight)
        dialogTap(R.id.ok)
        waitFor { activity.isFinishing }
    }

    @Test
    fun addAScheduleForALightThenDeleteItsHub() {
        val activity = open(AddScheduleActivity::class.java)
        assertEquals(string(R.string.add_schedule), activity.text(R.id.titleText))
        // A new, empty form starts with save disabled.
        assertFalse(activity.findViewById<View>(R.id.save).isEnabled)
        activity.tap(R.id.timeCon)
        ShadowDialog.getLatestDialog().findViewById<TimePicker>(R.id.timePicker).apply { hour = 19; minute = 30 }
        dialogTap(R.id.ok)
        // 19:30 is shown in 12-hour form with the AM/PM marker first.
        assertEquals("PM 7:30", activity.text(R.id.timeText))
        activity.tap(R.id.mon)
        activity.tap(R.id.fri)
        activity.target(R.id.lightsCon, R.id.lightsRadioListCon, "node node-2")
        assertEquals("Ceiling", activity.text(R.id.groupAndLightsText))
        // 60% of 255 is 153, the brightness expected at the backend below.
        activity.effect(R.id.effect3Con, 60)
        assertEquals("60%", activity.text(R.id.brightnessText))
        assertTrue(activity.findViewById<View>(R.id.save).isEnabled)
        activity.saveAndConfirm()

        // single() fails unless exactly one schedule exists.
        val entry = schedules().single()
        assertEquals("""{"type":"node","id":"node-2","name":"Ceiling"}""", entry.getJSONObject("device").toString())
        assertEquals("19:30:00", entry.getString("times"))
        assertEquals(JSONArray().put("mon").put("fri").toString(), entry.getJSONArray("days").toString())
        // Off-schedule fields aren't expected: yellowValue must be absent.
        assertEquals(mapOf("power" to "on", "brightness" to 153, "yellowValue" to null), effect(entry))
        assertEquals(string(R.string.toast_add_schedule_success, "Ceiling"), toast())
        assertEquals(333, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // the hub's delete takes its schedules along
        delete(1)
        // The light is deleted before the hub. The check below follows the hub's deletion.
        delete(0)
        assertTrue(schedules().isEmpty())
    }

    @Test
    fun editAScheduleToTurnAGroupOff() {
        val (old, sdx) = stored("schedule", JSONObject("""{"power":"on","brightness":128,"times":"07:05:00","days":["sat"],
            "device":{"id":"node-2","type":"node"}}"""))
        val activity = open(AddScheduleActivity::class.java, sdx)
        assertEquals(string(R.string.edit_schedule), activity.text(R.id.titleText))
        assertEquals("AM 7:05", activity.text(R.id.timeText))
        assertEquals("Ceiling", activity.text(R.id.groupAndLightsText))
        // The stored brightness 128 shows as 50%: 128 / 255 ≈ 50.2%.
        assertEquals("50%", activity.text(R.id.brightnessText))
        // An edit form left untouched keeps save disabled.
        assertFalse(activity.findViewById<View>(R.id.save).isEnabled)
        // Adds sun to the stored sat, giving ["sat","sun"].
        activity.tap(R.id.sun)
        activity.target(R.id.groupCon, R.id.groupRadioListCon, "group g-5")
        // No percent is given, so no brightness is dragged: this effect saves power off with no
        // brightness.
        activity.effect(R.id.effect1Con)
        activity.saveAndConfirm()

        val entry = schedules().single()
        // The same id shows the edit changed the entry instead of adding one.
        assertEquals(old.getString("id"), entry.getString("id"))
        assertEquals("""{"type":"group","id":"g-5","name":"Living"}""", entry.getJSONObject("device").toString())
        assertEquals("""["sat","sun"]""", entry.getJSONArray("days").toString())
        assertEquals(mapOf("power" to "off", "brightness" to null, "yellowValue" to null), effect(entry))
        assertEquals(string(R.string.toast_edit_schedule_success, "Living"), toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteASchedule() {
        val (_, sdx) = stored("schedule", JSONObject("""{"power":"off","times":"22:00:00","days":["mon"],"device":{"id":"all-hub-1","type":"group"}}"""))
        val activity = open(AddScheduleActivity::class.java, sdx)
        activity.tap(R.id.deleteSchedule)
        // The dialog title is built from the entry's time, PM 10:00, and the off-effect label.
        assertEquals(string(R.string.dialog_title_delete_list, "'PM 10:00 ${string(R.string.effect_off)}' ${string(R.string.schedule_lower_case)}"),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.title).text.toString())
        dialogTap(R.id.ok)
        waitFor { activity.isFinishing }
        assertTrue(schedules().isEmpty())
        assertEquals(string(R.string.toast_delete_schedule_success, "PM 10:00 ${string(R.string.effect_off)}"), toast())
    }

    @Test
    fun aScheduleNeedsDaysATargetAndAnEffect() {
        val activity = open(AddScheduleActivity::class.java)
        activity.tap(R.id.save)
        // The checks run in this order: days, then target, then effect, then brightness. Each save
        // here is refused with the next missing item.
        assertEquals(string(R.string.toast_add_schedule_day_of_week), toast())
        activity.tap(R.id.tue)
        activity.tap(R.id.save)
        assertEquals(string(R.string.toast_add_schedule_group_and_lights), toast())
        activity.tap(R.id.effectCon)
        // The effect page won't open before a target is chosen.
        assertEquals(string(R.string.toast_set_status_fail), toast())
        activity.target(R.id.groupCon, R.id.groupRadioListCon, "group all-hub-1")
        assertEquals(string(R.string.all_lights), activity.text(R.id.groupAndLightsText))
        activity.tap(R.id.save)
        assertEquals(string(R.string.toast_add_schedule_effect), toast())
        // effect2Con without a brightness drag leaves the brightness missing.
        activity.effect(R.id.effect2Con)
        activity.tap(R.id.save)
        assertEquals(string(R.string.toast_add_schedule_brightness), toast())
        assertTrue(schedules().isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aScheduleAtTheSameTimeIsRefused() {
        // Same hub and day as the new schedule built below. The save must be refused, and the
        // backend must keep only this entry.
        stored("schedule", JSONObject("""{"power":"off","times":"09:00:00","days":["wed"],"device":{"id":"hub-1","type":"hub"}}"""))
        val activity = open(AddScheduleActivity::class.java)
        activity.tap(R.id.wed)
        activity.target(R.id.lightsCon, R.id.lightsRadioListCon, "hub hub-1")
        activity.effect(R.id.effect1Con)
        activity.saveAndConfirm()
        assertEquals(string(R.string.dialog_title_duplicated_time_schedule), toast())
        assertEquals(1, schedules().size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aScheduleAlreadyGoneCannotBeDeleted() {
        val (old, sdx) = stored("schedule", JSONObject("""{"power":"off","times":"22:00:00","days":["mon"],"device":{"id":"all-hub-1","type":"group"}}"""))
        val activity = open(AddScheduleActivity::class.java, sdx)
        // The entry is removed at the backend after the editor has loaded, while its local row
        // stays.
        Schedules.remove(backend, user, old.getString("id"))
        activity.tap(R.id.deleteSchedule)
        dialogTap(R.id.ok)
        waitFor { activity.isFinishing }
        assertEquals(string(R.string.toast_not_found_schedule), toast())
    }

    /** Swipes a picker up, slowly, until it shows value. */
    private fun Activity.swipe(id: Int, value: Int) {
        val picker = findViewById<NumberPicker>(id)
        // Starts at mid-height. Each move goes 6 px up and 200 ms later, and there are at most
        // 1000 moves.
        var y = picker.height / 2f
        var t = SystemClock.uptimeMillis()
        // Every event must be consumed by the picker, or the test fails here.
        fun send(action: Int) = assertTrue(picker.dispatchTouchEvent(MotionEvent.obtain(t, t, action, picker.width / 2f, y, 0)))
        send(MotionEvent.ACTION_DOWN)
        repeat(1000) {
            // The first three moves are always sent. After that, once the value matches, the
            // remaining iterations send nothing.
            if (it > 2 && picker.value == value) return@repeat
            y -= 6f; t += 200
            send(MotionEvent.ACTION_MOVE)
        }
        send(MotionEvent.ACTION_UP)
        StandIns.idle()
        assertEquals(value, picker.value)
    }

    @Test
    fun addATimerForALight() {
        val activity = open(AddTimerActivity::class.java)
        assertEquals(string(R.string.add_timer), activity.text(R.id.titleText))
        activity.swipe(R.id.numberPickerHour, 1)
        activity.swipe(R.id.numberPickerMin, 30)
        activity.target(R.id.lightsCon, R.id.lightsRadioListCon, "node node-2")
        activity.effect(R.id.effect3Con, 40)
        // Taken before saving, in seconds. For 1 h 30 min, endTimes must be 5400 s after this,
        // with up to 2 s allowed for the save itself.
        val start = System.currentTimeMillis() / 1000
        activity.saveAndConfirm()

        val entry = timers().single()
        assertEquals("""{"type":"node","id":"node-2","name":"Ceiling"}""", entry.getJSONObject("device").toString())
        assertEquals("01:30:00", entry.getString("duration"))
        assertTrue(entry.getLong("endTimes") - start in 5400L..5402L)
        // 40% of 255 is 102.
        assertEquals(mapOf("power" to "on", "brightness" to 102, "yellowValue" to null), effect(entry))
        assertEquals(string(R.string.toast_add_timer_success, "Ceiling"), toast())
        assertEquals(333, shadowOf(activity).resultCode)
    }

    @Test
    fun editATimerToRunLonger() {
        val (old, sdx) = stored("timer", JSONObject("""{"power":"off","duration":"00:10:00","device":{"id":"all-hub-1","type":"group"}}"""))
        val activity = open(AddTimerActivity::class.java, sdx)
        assertEquals(string(R.string.edit_timer), activity.text(R.id.titleText))
        // The stored duration "00:10:00" loads as 10 in the minute picker.
        assertEquals(10, activity.findViewById<NumberPicker>(R.id.numberPickerMin).value)
        assertEquals(string(R.string.all_lights), activity.text(R.id.groupAndLightsText))
        assertFalse(activity.findViewById<View>(R.id.save).isEnabled)
        activity.swipe(R.id.numberPickerMin, 15)
        activity.saveAndConfirm()

        val entry = timers().single()
        assertEquals(old.getString("id"), entry.getString("id"))
        assertEquals("00:15:00", entry.getString("duration"))
        assertEquals(mapOf("power" to "off", "brightness" to null, "yellowValue" to null), effect(entry))
        assertEquals(string(R.string.toast_edit_timer_success, string(R.string.all_lights)), toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deleteATimer() {
        val (_, sdx) = stored("timer", JSONObject("""{"power":"off","duration":"00:10:00","device":{"id":"all-hub-1","type":"group"}}"""))
        val activity = open(AddTimerActivity::class.java, sdx)
        activity.tap(R.id.deleteTimer)
        dialogTap(R.id.ok)
        waitFor { activity.isFinishing }
        assertTrue(timers().isEmpty())
        // A deleted timer's toast names it by its duration, "0h 10min later", followed by the
        // off-effect label.
        assertEquals(string(R.string.toast_delete_timer_success, "0h 10min later ${string(R.string.effect_off)}"), toast())
    }

    @Test
    fun aTimerNeedsADurationAndATarget() {
        val activity = open(AddTimerActivity::class.java)
        activity.tap(R.id.save)
        assertEquals(string(R.string.toast_add_timer_times), toast())
        // One minute is enough for the duration check, which leaves the target as the only thing
        // missing.
        activity.swipe(R.id.numberPickerMin, 1)
        activity.tap(R.id.save)
        assertEquals(string(R.string.toast_add_schedule_group_and_lights), toast())
        assertTrue(timers().isEmpty())
    }

    @Test
    fun aTimerAlreadyGoneCannotBeChanged() {
        val (old, sdx) = stored("timer", JSONObject("""{"power":"off","duration":"00:10:00","device":{"id":"all-hub-1","type":"group"}}"""))
        // Removed before the editor opens. The save fails with toast_add_timer_fail_2, and the
        // screen stays open.
        Schedules.remove(backend, user, old.getString("id"))
        val activity = open(AddTimerActivity::class.java, sdx)
        activity.swipe(R.id.numberPickerMin, 15)
        activity.saveAndConfirm()
        assertEquals(string(R.string.toast_add_timer_fail_2), toast())
        assertTrue(timers().isEmpty())
        assertFalse(activity.isFinishing)
    }
}
