/*
 * Tests the auto tab (MainFragmentAuto), the energy tab (MainFragmentEnergy) and push handling in
 * FCMManager, with MainActivity reached through StandIns.launch and then a tab selected. setUp
 * starts the backend, signs the user in and writes the account row with mainHdx 0 and an empty
 * hdxList. Tests seed hubs, lights, schedules and demand-response periods through the backend
 * helpers, then wait on getServerFinished or the progress dialog before reading rows. refreshAuto
 * clears getServerFinished and calls the swipe listener, so its wait covers only that refresh.
 * unreachable() points Routing's system property at port 1 on localhost, so later backend calls
 * fail.
 */
package com.melratix.recipe

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.FCMManager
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Dr
import standin.Lights
import standin.Routing
import standin.Schedules
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** The auto tab (schedules and timers), the energy tab (demand response) and push, started as the app starts them. */
@RunWith(RobolectricTestRunner::class)
class AutoEnergyTest {
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    /**
     * Set by tab(); tests read started activities, dialogs and strings through it.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        // the account row LoginActivity leaves
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            db.insert("account", null, ContentValues().apply { put("id", user); put("mainHdx", 0); put("hdxList", "[]") })
        }
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Seeds hub-1, online unless a test says otherwise, with one light, Ceiling (node-2), at
     * address 1.
     */
    private fun hub(connectivity: String = "online") {
        Lights.addHub(backend, user, "hub-1", "Desk lamp", "bulb").put("connectivity", connectivity)
        Lights.addLight(backend, user, "hub-1", "node-2", 1, "Ceiling", "bulb")
    }

    private fun waitFor(condition: () -> Boolean) {
        // Waits up to 5 s of wall-clock time, idling the main looper between 20 ms sleeps.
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
        // 1100 ms of looper time keeps this click more than a second after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        performClick()
        StandIns.idle()
    }

    /** The main screen as the launcher reaches it with the saved login, on the given tab. */
    private inline fun <reified T> tab(position: Int): T {
        // Launch returns a plain activity; here it must be MainActivity. Tabs used: 0 for push
        // only, 1 auto, 2 energy.
        main = StandIns.launch() as MainActivity
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(position)!!.select()
        StandIns.idle()
        // first() throws if the selected tab's fragment of type T has not been attached.
        return main.supportFragmentManager.fragments.filterIsInstance<T>().first()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The schedule rows in display order, as children of scheduleListCon.
     */
    private fun rows(auto: MainFragmentAuto) = auto.requireView().findViewById<LinearLayout>(R.id.scheduleListCon).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }
    private fun toggle(switch: SwitchCompat) {
        // The switch counts as pressed during the click, as under a finger, and is released
        // afterwards.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
    }
    private fun refreshAuto(auto: MainFragmentAuto) {
        // Cleared first, so the wait below needs this refresh to finish, not an earlier load.
        auto.getServerFinished = false
        val swipe = auto.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { auto.getServerFinished }
    }

    private fun unreachable() = System.setProperty(Routing.PROPERTY, "http://127.0.0.1:1")

    /**
     * Monday to Friday, which the tab shows as "Weekdays".
     */
    private val weekdays = JSONArray(listOf("mon", "tue", "wed", "thu", "fri"))

    @Test
    fun autoTabListsFiltersCountsDownAndRefreshes() {
        hub()
        // A schedule at 18:05 with brightness 128, shown below as "PM 6:05" and "50%".
        Schedules.add(backend, user, "schedule", JSONObject().put("device", JSONObject().put("type", "node").put("id", "node-2"))
            .put("power", "on").put("brightness", 128).put("days", weekdays).put("times", "18:05"))
        // A one-hour timer that turns the light off.
        val timer = Schedules.add(backend, user, "timer", JSONObject().put("device", JSONObject().put("type", "node").put("id", "node-2"))
            .put("power", "off").put("duration", "01:00:00"))
        val auto = tab<MainFragmentAuto>(1)
        waitFor { auto.getServerFinished }

        // Destructuring needs exactly this order: the schedule row first, then the timer.
        val (schedule, running) = rows(auto)
        assertEquals(listOf("PM 6:05", "Weekdays", "Ceiling", "Turn on", "50%"),
            listOf(R.id.time, R.id.dayOfWeek, R.id.name, R.id.effectText, R.id.brightnessText).map { schedule.text(it) })
        val left = running.text(R.id.dayOfWeek)
        // Right after loading, the countdown reads 01:00:00 or 00:59:5x, allowing up to ten
        // seconds to have passed.
        assertTrue(left, left.matches(Regex("00:59:5\\d|01:00:00")))
        assertEquals("Turn off", running.text(R.id.effectText))
        assertTrue(running.findViewById<SwitchCompat>(R.id.onOff).isChecked)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time later the text is smaller; a string comparison works
        // because both are fixed-width HH:MM:SS.
        assertTrue(running.text(R.id.dayOfWeek) < left)

        auto.requireView().findViewById<View>(R.id.timer).performClick()
        assertEquals("Timer", auto.requireView().text(R.id.tabText))
        // The timer filter shows only the timer's id.
        assertEquals(listOf(timer.getString("id")), auto.scheduleModel.filter { it.scheduleOrTimer == "timer" }.map { it.sid })
        assertEquals(1, rows(auto).size)
        auto.requireView().findViewById<View>(R.id.schedule).performClick()
        assertEquals(listOf("PM 6:05"), rows(auto).map { it.text(R.id.time) })
        auto.requireView().findViewById<View>(R.id.all).performClick()
        assertEquals(2, rows(auto).size)

        // the timer was deleted on another phone: the refresh drops it; the light renamed there shows its new name
        Schedules.remove(backend, user, timer.getString("id"))
        Lights.find(backend, user, "node-2").put("name", "Lamp")
        refreshAuto(auto)
        // One row is left, and it shows the new name Lamp.
        assertEquals(listOf("Weekdays" to "Lamp"), rows(auto).map { it.text(R.id.dayOfWeek) to it.text(R.id.name) })
        // The empty-list link stays hidden while a schedule exists.
        assertFalse(auto.requireView().shown(R.id.linkCon))
    }

    @Test
    fun autoTabRefreshAfterDevicesAndSchedulesDeletedElsewhereLeavesTheOrderWithoutGaps() {
        hub()
        Lights.addLight(backend, user, "hub-1", "node-3", 2, "Porch", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-4", 3, "Hall", "bulb")
        // Three schedules on node-4 at 01:00, 02:00 and 03:00, from "0$it:00".
        val entries = (1..3).map {
            Schedules.add(backend, user, "schedule", JSONObject().put("device", JSONObject().put("type", "node").put("id", "node-4"))
                .put("power", "on").put("days", weekdays).put("times", "0$it:00"))
        }
        val auto = tab<MainFragmentAuto>(1)
        waitFor { auto.getServerFinished }
        Lights.devices(backend, user).remove("node-2")
        Lights.devices(backend, user).remove("node-3")
        Schedules.remove(backend, user, entries[0].getString("id"))
        Schedules.remove(backend, user, entries[1].getString("id"))
        refreshAuto(auto)
        // Only the 03:00 schedule on node-4 remains.
        assertEquals(listOf("AM 3:00"), rows(auto).map { it.text(R.id.time) })
        SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
            for (table in listOf("device", "schedule")) db.rawQuery("SELECT sequence FROM $table WHERE hdx = ${auto.mainHdx} ORDER BY sequence", null).use { c ->
                assertEquals(table, (0 until c.count).toList(), generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList())
            }
        }
    }

    @Test
    fun autoTabSwitchesScheduleOffAndOn() {
        hub()
        val entry = Schedules.add(backend, user, "schedule", JSONObject().put("device", JSONObject().put("type", "node").put("id", "node-2"))
            .put("power", "off").put("days", JSONArray(listOf("sat", "sun"))).put("times", "07:30"))
        val auto = tab<MainFragmentAuto>(1)
        waitFor { auto.getServerFinished }
        assertEquals("Weekends", rows(auto)[0].text(R.id.dayOfWeek))

        auto.getServerFinished = false
        toggle(rows(auto)[0].findViewById(R.id.onOff))
        waitFor { auto.getServerFinished }
        // Switching off reaches the backend: the schedule under hub-1 is no longer active.
        assertFalse(Schedules.of(backend, user, "hub-1", "schedule")[0].getBoolean("isActive"))
        assertFalse(rows(auto)[0].findViewById<SwitchCompat>(R.id.onOff).isChecked)

        auto.getServerFinished = false
        toggle(rows(auto)[0].findViewById(R.id.onOff))
        waitFor { auto.getServerFinished }
        assertTrue(Schedules.of(backend, user, "hub-1", "schedule")[0].getBoolean("isActive"))

        // gone at the backend: the switch goes back, the code's toast, and the refresh drops the row
        Schedules.remove(backend, user, entry.getString("id"))
        auto.getServerFinished = false
        toggle(rows(auto)[0].findViewById(R.id.onOff))
        waitFor { auto.getServerFinished }
        // The failed toggle shows this toast, the refresh leaves no rows, and the link under the
        // empty message is disabled.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_control_switch_fail)))
        assertEquals(0, rows(auto).size)
        assertEquals(main.getString(R.string.message_empty_schedule_1), auto.requireView().text(R.id.linkText))
        assertFalse(auto.requireView().findViewById<View>(R.id.link).isEnabled)
    }

    @Test
    fun autoTabPlusOpensEditorsOrTellsHubIsOffline() {
        hub()
        val auto = tab<MainFragmentAuto>(1)
        waitFor { auto.getServerFinished }
        main.findViewById<View>(R.id.add).performClick()
        // The add button opens a dialog; its addTimer entry starts AddTimerActivity for the
        // current hdx.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.addTimer).performClick()
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(AddTimerActivity::class.java.name, editor.component!!.className)
        assertEquals(auto.mainHdx, editor.getIntExtra("hdx", -1))

        Lights.find(backend, user, "hub-1").put("connectivity", "offline")
        refreshAuto(auto)
        main.findViewById<View>(R.id.add).performClick()
        // With the hub offline after a refresh, add shows a dialog titled with toast_add_fail
        // instead of the editors.
        assertEquals(main.getString(R.string.toast_add_fail), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleText).text.toString())
    }

    @Test
    fun autoTabWithoutHubOffersHubAndWebLink() {
        val auto = tab<MainFragmentAuto>(1)
        waitFor { auto.getServerFinished }
        // With no hub the empty message asks for one; the link opens a web page and add starts the
        // hub flow.
        assertEquals(main.getString(R.string.message_empty_hub_1), auto.requireView().text(R.id.linkText))
        auto.requireView().findViewById<View>(R.id.link).performClick()
        assertEquals("http://lighting.example", shadowOf(main).nextStartedActivity.dataString)
        main.findViewById<View>(R.id.add).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(AddLightActivity::class.java.name, started.component!!.className)
        assertEquals("hub", started.getStringExtra("type"))
    }

    @Test
    fun autoTabRefreshFailsWhenBackendIsUnreachable() {
        hub()
        // Made unreachable before launch, so the first load fails with a toast and
        // getServerFinished stays false.
        unreachable()
        val auto = tab<MainFragmentAuto>(1)
        waitFor { ShadowToast.showedToast(main.getString(R.string.toast_refresh_auto_fail)) }
        assertFalse(auto.getServerFinished)
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    fun energyTabShowsPeriodAgreesAndSwitchesParticipation() {
        hub()
        // Times are in seconds: the period starts in an hour and lasts two hours.
        val begin = System.currentTimeMillis() / 1000 + 3600
        Dr.announce(backend, begin, begin + 7200)
        val energy = tab<MainFragmentEnergy>(2)
        // progressDialog is nullable on the fragment; !! fails the test if the tab never made one.
        waitFor { !energy.progressDialog!!.isShowing }
        val page = energy.requireView()
        assertTrue(page.shown(R.id.page_0))
        // Agreeing is enabled under the ko-rKR locale; with the default locale it is disabled.
        assertTrue(page.findViewById<View>(R.id.agree).isEnabled)

        page.findViewById<View>(R.id.agree).tap()
        waitFor { page.shown(R.id.page_1) }
        assertEquals("registered", Dr.of(backend, user).getString("status"))
        assertEquals(main.getString(R.string.national_dr_participation), page.text(R.id.onOffText))
        assertTrue(page.findViewById<SwitchCompat>(R.id.onOff).isChecked)
        // Both ends are formatted here with the JVM's default time zone, after seconds are turned
        // into milliseconds.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        waitFor { page.shown(R.id.periodCon) }
        assertEquals("${format.format(Date(begin * 1000))} ~ ${format.format(Date((begin + 7200) * 1000))}", page.text(R.id.periodText))

        toggle(page.findViewById(R.id.onOff))
        // Switching off clears activated at the backend and changes the label to national_dr.
        waitFor { !Dr.of(backend, user).getBoolean("activated") && page.text(R.id.onOffText) == main.getString(R.string.national_dr) }

        // the period ends; then the backend cannot be reached: the switch goes back with the code's toast
        Dr.announce(backend, null, null)
        toggle(page.findViewById(R.id.onOff))
        // With no period announced, switching on hides the period row and sets activated again.
        waitFor { !page.shown(R.id.periodCon) && Dr.of(backend, user).getBoolean("activated") }
        unreachable()
        toggle(page.findViewById(R.id.onOff))
        waitFor { ShadowToast.showedToast(main.getString(R.string.toast_control_switch_fail)) }
        // After the failed request the switch is back on.
        assertTrue(page.findViewById<SwitchCompat>(R.id.onOff).isChecked)
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    fun energyTabPromotionInviteeAgreesToNationalDr() {
        hub()
        Dr.invite(backend, user)
        val energy = tab<MainFragmentEnergy>(2)
        // forceDR turns true once the invitation is loaded.
        waitFor { energy.forceDR }
        energy.requireView().findViewById<View>(R.id.agree).tap()
        waitFor { energy.requireView().shown(R.id.page_1) }
        assertEquals("promotion", Dr.of(backend, user).getString("type"))
        assertEquals(main.getString(R.string.national_dr_participating), energy.requireView().text(R.id.onOffText))
        // An invitee who agrees is shown as participating, and the switch is hidden.
        assertFalse(energy.requireView().shown(R.id.onOff))
    }

    @Test
    fun energyTabAgreesOnlyInKoreaAndWithoutHubOffersHubAndPartnerLink() {
        val energy = tab<MainFragmentEnergy>(2)
        waitFor { !energy.progressDialog!!.isShowing }
        assertFalse(energy.requireView().findViewById<View>(R.id.agree).isEnabled)
        assertTrue(energy.requireView().shown(R.id.linkCon))
        energy.requireView().findViewById<View>(R.id.link).performClick()
        assertEquals("http://partner.example", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(main.findViewById<View>(R.id.add).visibility == View.VISIBLE)
        main.findViewById<View>(R.id.add).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(AddLightActivity::class.java.name, started.component!!.className)
        assertEquals("hub", started.getStringExtra("type"))
    }

    @Test
    fun pushTokenIsRegisteredAndMessagesShowOnlyWhenSignedIn() {
        tab<MainFragmentAuto>(0)
        val token = FirebaseInstanceId.getInstance().instanceId.result.token
        waitFor { Dr.tokensOf(backend, user).isNotEmpty() }
        // One token is registered for the user, with platform "android".
        assertEquals(listOf("$token android"), Dr.tokensOf(backend, user).map { "${it.getString("token")} ${it.getString("platform")}" })

        val manager = RecipeApplication.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(manager)
        // setupService creates the service; the message carries a title and a body.
        Robolectric.setupService(FCMManager::class.java).onMessageReceived(RemoteMessage("Demand response", "Lights dim at 6 PM"))
        val shown = notifications.allNotifications.single()
        assertEquals("Demand response", shadowOf(shown).contentTitle)
        // The notification's tap opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        manager.cancelAll()
        // commit() writes the signed-out flag at once, before the next message arrives.
        RecipeApplication.context.getSharedPreferences(RecipeApplication.context.packageName, 0).edit().putBoolean("login", false).commit()
        Robolectric.setupService(FCMManager::class.java).onMessageReceived(RemoteMessage("Demand response", "Lights dim at 7 PM"))
        // While signed out the message shows no notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
