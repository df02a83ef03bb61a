/*
 * Robolectric tests of the home tab. Each test seeds a backend with a user's hubs, lights, groups,
 * blinds and appliances, then builds MainActivity and waits until the home fragment has finished
 * reading from the server. It then taps rows, dialogs and buttons and checks the backend records,
 * the local SQLite tables, toasts and started intents. Order matters: setUp writes the saved login
 * and the account row, the test seeds data, and only then does start() build the activity. settle
 * is the one point where the background network work and the main-looper assertions meet.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.android.volley.NetworkDispatcher
import com.google.android.material.tabs.TabLayout
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.Ac
import standin.BackendStandIn
import standin.Blind
import standin.Dr
import standin.Groups
import standin.IrDevices
import standin.Lights
import java.util.concurrent.TimeUnit

/** The home tab, started as the launcher reaches it: MainActivity with a saved login, tab 0. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The signed-in account. Every seeding call and the account row's id use it.
     */
    private val user = "user@example.com"
    /**
     * A new backend is started in each setUp and stopped in tearDown. All seeding and inspection
     * helpers take this instance.
     */
    private lateinit var backend: BackendStandIn
    /**
     * Reassigned each time a test builds a new MainActivity, as signOutAndLogIn does. started()
     * therefore always reads intents from the latest activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter rather than a stored value, so it reads RecipeApplication.context only once
     * Robolectric has created the application for the current test.
     */
    private val context get() = RecipeApplication.context

    @Before
    fun setUp() {
        // Clears the user pool's state so that a sign-in or sign-out from an earlier test does not
        // carry over.
        CognitoUserPool.resetStandIn()
        // Both are application-wide fields, so they are set here to the same values before every
        // test builds an activity.
        RecipeApplication.firmwareUpdate = false
        RecipeApplication.firmwareUpdateTryCount = 6
        backend = BackendStandIn.start()
        // Stores a saved login for user, so the launcher flow opens MainActivity on the home tab
        // instead of the login screen.
        StandIns.signedInUser(user)
        // the account row LoginActivity leaves
        SQLiteManager(context).writableDatabase.use { db ->
            db.insert("account", null, ContentValues().apply { put("id", user); put("mainHdx", 0); put("hdxList", JSONArray().toString()) })
        }
    }

    /**
     * Runs after every test, including tests that stopped the backend themselves.
     */
    @After
    fun tearDown() = backend.stop()

    /**
     * Seeds one hub, hub-1, with the light node-1 and the group Living, which holds both the hub
     * and node-1. It also adds the blind node-9, a TV with the single command power, and a fan
     * with the two commands on and off. The device list then has five rows: Hub, Desk, Shade, TV
     * and Fan.
     */
    private fun hubWithDevices() {
        Lights.addHub(backend, user, "hub-1", "Hub", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-1", 1, "Desk", "bulb")
        Groups.addGroup(backend, user, "hub-1", "group-a", "Living", "hub-1", "node-1")
        Blind.add(backend, user, "hub-1", "node-9", 9, "Shade")
        IrDevices.of(backend).add(user, "tv", "ir-tv", 0, "TV", "power")
        IrDevices.of(backend).add(user, "fan", "ir-fan", 0, "Fan", "on", "off")
    }

    /** Waits until the home's server refresh (devices, groups, DR state, firmware check) has ended. */
    private fun settle(home: MainFragmentHome) {
        // Each pass waits until getServerFinished is true and the progress dialog is hidden, then
        // sleeps 150 ms. Doing this three times means the fragment must be found idle three times
        // in a row, so a request that starts just after one check is still waited for.
        repeat(3) {
            StandIns.waitFor { home.getServerFinished && !home.progressDialog.isShowing }
            Thread.sleep(150)
        }
        // Runs the work still queued on the main thread, so the views show the refreshed data
        // before the assertions read them.
        StandIns.idle()
    }

    /**
     * settled = false is used by the firmware test, which must see the update dialog while the
     * refresh is still running.
     */
    private fun start(settled: Boolean = true): MainFragmentHome {
        // setup() moves the activity through create, start and resume, which attaches the home
        // fragment on tab 0.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // first() throws if no MainFragmentHome is attached, so a wrong start tab fails here.
        val home = controller.get().supportFragmentManager.fragments.filterIsInstance<MainFragmentHome>().first()
        if (settled) settle(home)
        return home
    }

    /**
     * Returns the list's children in display order, and an empty list when it has none.
     */
    private fun MainFragmentHome.rows(id: Int) = requireView().findViewById<LinearLayout>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
    private fun MainFragmentHome.names(id: Int = R.id.deviceListCon, text: Int = R.id.name) =
        rows(id).map { it.findViewById<TextView>(text).text.toString() }
    /**
     * Throws NoSuchElementException if no device row shows that name.
     */
    private fun MainFragmentHome.device(name: String) = rows(R.id.deviceListCon).first { it.findViewById<TextView>(R.id.name).text == name }
    private fun MainFragmentHome.click(id: Int) = requireView().findViewById<View>(id).tap()
    private fun Dialog.click(id: Int) = findViewById<View>(id).tap()
    // a person's taps are more than a second apart, as the list's single-click listeners expect
    private fun View.tap() = ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS).let { performClick() }
    /**
     * Each call removes one intent from the activity's queue and returns null when the queue is
     * empty. Tests therefore read intents in the order the taps started them.
     */
    private fun started(): Intent = shadowOf(controller.get()).nextStartedActivity
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Counts the live Volley dispatcher threads in the whole process. It is only meaningful when
     * compared with an earlier count.
     */
    private fun networkThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }

    /**
     * Row 1 of the group list is Living, which holds hub-1 and node-1, so its count reads 2
     * lights. Study holds only node-1. The blind is listed under appliances, not under lights.
     */
    @Test
    fun listShowsGroupsLightsAndAppliancesFiltersAndRefreshes() {
        hubWithDevices()
        Groups.addGroup(backend, user, "hub-1", "group-b", "Study", "node-1")
        val home = start()
        // the hub's all-lights group first, then the others as they were made
        assertEquals(listOf("All lights", "Living", "Study"), home.names(R.id.lightsGroupListCon, R.id.lightsGroupText))
        assertEquals("2 lights", home.rows(R.id.lightsGroupListCon)[1].findViewById<TextView>(R.id.lightsGroupCountText).text.toString())
        // the name shows in full though the row is inflated without a parent
        val name = home.rows(R.id.lightsGroupListCon)[1].findViewById<TextView>(R.id.lightsGroupText)
        // Compares the laid-out width with the width of the drawn text. A row inflated without
        // parent layout parameters could be narrower than its text.
        assertTrue(name.width >= name.paint.measureText("Living"))
        assertEquals(setOf("Hub", "Desk", "Shade", "TV", "Fan"), home.names().toSet())
        assertEquals("100%", home.device("Desk").findViewById<TextView>(R.id.subtitle).text.toString())
        home.click(R.id.lights)
        assertEquals(setOf("Hub", "Desk"), home.names().toSet())
        home.click(R.id.appliances)
        assertEquals(setOf("Shade", "TV", "Fan"), home.names().toSet())
        home.click(R.id.all)
        assertEquals(5, home.names().size)
        // renamed on another phone: coming back to the tab refreshes from the server
        Lights.find(backend, user, "node-1").put("name", "Reading")
        // Pausing and resuming makes the fragment fetch from the server again, which is how the
        // renamed light shows up.
        controller.pause().resume()
        settle(home)
        assertTrue(home.names().contains("Reading"))
        // The buy-link area is hidden because a hub exists. The last test checks the case without
        // a hub.
        assertEquals(View.GONE, home.requireView().findViewById<View>(R.id.linkCon).visibility)
    }

    @Test
    fun devicesAndGroupsDeletedElsewhereLeaveTheOrderWithoutGaps() {
        hubWithDevices()
        Groups.addGroup(backend, user, "hub-1", "group-b", "Study", "node-1")
        Groups.addGroup(backend, user, "hub-1", "group-c", "Den", "node-1")
        val home = start()
        Blind.blinds(backend, user).remove("node-9")
        IrDevices.of(backend).remove(IrDevices.of(backend).find(user, "ir-tv"))
        Groups.groups(backend, user).remove("group-a")
        Groups.groups(backend, user).remove("group-b")
        controller.pause().resume()
        settle(home)
        assertEquals(listOf("All lights", "Den"), home.names(R.id.lightsGroupListCon, R.id.lightsGroupText))
        SQLiteManager(context).readableDatabase.use { db ->
            for (table in listOf("device", "lightsGroup")) db.rawQuery("SELECT sequence FROM $table WHERE hdx = ${home.mainHdx} ORDER BY sequence", null).use { c ->
                assertEquals(table, (0 until c.count).toList(), generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList())
            }
        }
    }

    @Test
    fun refreshFailureShowsItsToast() {
        hubWithDevices()
        // The backend is stopped before the activity is built, so the first refresh fails. The
        // real start() is not used because settle would wait for a refresh that cannot succeed.
        backend.stop()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StandIns.waitFor { toast() == context.getString(R.string.toast_refresh_home_fail) }
        assertEquals(context.getString(R.string.toast_refresh_home_fail), toast())
    }

    @Test
    fun userTheBackendNoLongerKnowsIsSignedOut() {
        hubWithDevices()
        Lights.forgetUser(backend, user)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StandIns.waitFor { controller.get().isFinishing }
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertEquals(context.getString(R.string.toast_not_found_user), toast())
        assertNull(context.getSharedPreferences(context.packageName, 0).getString("id", null))
        SQLiteManager(context).readableDatabase.use { db -> db.rawQuery("SELECT * FROM account", null).use { assertEquals(0, it.count) } }
    }

    @Test
    fun groupSwitchesOffAndOn() {
        hubWithDevices()
        val home = start()
        // Index 1 is used because row 0 is the hub's all-lights group. Turning Living off must
        // turn off both of its members, node-1 and hub-1.
        home.rows(R.id.lightsGroupListCon)[1].findViewById<View>(R.id.lightsGroupOff).tap()
        settle(home)
        assertEquals("off", Lights.find(backend, user, "node-1").getString("power"))
        assertEquals("off", Lights.find(backend, user, "hub-1").getString("power"))
        home.rows(R.id.lightsGroupListCon)[1].findViewById<View>(R.id.lightsGroupOn).tap()
        settle(home)
        assertEquals("on", Lights.find(backend, user, "node-1").getString("power"))
        // deleted on another phone meanwhile
        Groups.groups(backend, user).remove("group-a")
        home.rows(R.id.lightsGroupListCon)[1].findViewById<View>(R.id.lightsGroupOff).tap()
        StandIns.waitFor { toast() == context.getString(R.string.toast_control_group_fail) }
        assertEquals(context.getString(R.string.toast_control_group_fail), toast())
    }

    @Test
    fun lightToggles() {
        hubWithDevices()
        val home = start()
        home.device("Desk").findViewById<View>(R.id.onOff).tap()
        settle(home)
        assertEquals("off", Lights.find(backend, user, "node-1").getString("power"))
        SQLiteManager(context).readableDatabase.use { db ->
            db.rawQuery("SELECT contents FROM device WHERE did = 'node-1'", null).use { it.moveToFirst(); assertTrue(it.getString(0).contains("\"power\":\"off\"")) }
        }
        // gone offline since the list was read: the hub refuses
        Lights.find(backend, user, "node-1").put("connectivity", "offline")
        home.device("Desk").findViewById<View>(R.id.onOff).tap()
        StandIns.waitFor { toast() == context.getString(R.string.toast_control_lighting_fail) }
        assertEquals(context.getString(R.string.toast_control_lighting_fail), toast())
        settle(home)
        assertEquals(View.VISIBLE, home.device("Desk").findViewById<View>(R.id.offline).visibility)
    }

    @Test
    fun controlsAndRefreshesLeaveNoRequestQueueRunning() {
        hubWithDevices()
        val home = start()
        home.device("Desk").findViewById<View>(R.id.onOff).tap()
        settle(home)
        val threads = networkThreads()
        home.device("Desk").findViewById<View>(R.id.onOff).tap()
        settle(home)
        StandIns.waitFor { networkThreads() <= threads }
        assertTrue(networkThreads() <= threads)
    }

    /**
     * A single-command appliance, the TV, sends its command directly. A two-command one, the fan,
     * opens a dialog titled with the fan name. The blind's dialog sets percent to 100 with on and
     * to 0 with off.
     */
    @Test
    fun appliancesSwitchByToggleTwoButtonsAndBlindOpenClose() {
        hubWithDevices()
        val home = start()
        home.device("TV").findViewById<View>(R.id.onOff).tap()
        settle(home)
        assertEquals("power", IrDevices.of(backend).find(user, "ir-tv").last())
        home.device("Fan").findViewById<View>(R.id.onOff).tap()
        val fan = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.appliance_fan), fan.findViewById<TextView>(R.id.title).text.toString())
        fan.click(R.id.on)
        settle(home)
        assertEquals("on", IrDevices.of(backend).find(user, "ir-fan").last())
        home.device("Shade").findViewById<View>(R.id.onOff).tap()
        val shade = ShadowDialog.getLatestDialog()
        shade.click(R.id.on)
        settle(home)
        assertEquals(100, Blind.blinds(backend, user)["node-9"]!!.getInt("percent"))
        shade.click(R.id.off)
        settle(home)
        assertEquals(0, Blind.blinds(backend, user)["node-9"]!!.getInt("percent"))
        // the TV was deleted on another phone
        IrDevices.of(backend).remove(IrDevices.of(backend).find(user, "ir-tv"))
        home.device("TV").findViewById<View>(R.id.onOff).tap()
        StandIns.waitFor { toast() == context.getString(R.string.toast_not_found_appliance) }
        assertEquals(context.getString(R.string.toast_not_found_appliance), toast())
    }

    @Test
    fun airConditionerOpensFromItsRowAndIsControlled() {
        hubWithDevices()
        val ac = Ac.of(backend).add(user, 0, "ac-1", "Cooler", "power", "up", "down")
        val heater = Ac.of(backend).add(user, 0, "ac-2", "Heater", "on", "off")
        val home = start()
        assertEquals(context.getString(R.string.wanted_temperature) + " 24°C", home.device("Cooler").findViewById<TextView>(R.id.subtitle).text.toString())
        // the row's own button, through the appliance route
        home.device("Heater").findViewById<View>(R.id.onOff).tap()
        ShadowDialog.getLatestDialog().click(R.id.on)
        settle(home)
        assertTrue(heater.power)
        home.device("Cooler").tap()
        val screen = Robolectric.buildActivity(ApplianceAcActivity::class.java, started()).setup().get()
        // reads counts the times the backend record is read. The screen reads it once on opening
        // and once more after up is pressed, which is when the temperature goes from 24 to 25.
        StandIns.waitFor { ac.reads == 1 && !screen.progressDialog.isShowing }
        screen.findViewById<View>(R.id.up).performClick()
        StandIns.waitFor { ac.reads == 2 && screen.findViewById<TextView>(R.id.temperature).text.toString() == "25℃" }
        assertEquals(25, ac.temperature)
        assertEquals("25℃", screen.findViewById<TextView>(R.id.temperature).text.toString())
    }

    /** Opens an air conditioner from its row and presses up: the backend's record takes the new temperature. */
    private fun MainFragmentHome.raise(name: String, ac: Ac.Appliance) {
        // The temperature is taken before the tap so the check works whatever value the record
        // started with.
        val temperature = ac.temperature
        device(name).tap()
        val screen = Robolectric.buildActivity(ApplianceAcActivity::class.java, started()).setup().get()
        StandIns.waitFor { !screen.progressDialog.isShowing }
        screen.findViewById<View>(R.id.up).performClick()
        StandIns.waitFor { ac.temperature == temperature + 1 }
        assertEquals(temperature + 1, ac.temperature)
        // The screen is finished so the next call, which may run under another user, starts from a
        // fresh screen.
        screen.finish()
    }

    /** Signs out from My info and logs in on the login screen that opens, as email. */
    private fun signOutAndLogIn(email: String): MainFragmentHome {
        // Tab index 3 is the My info tab that holds the sign-out button.
        controller.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        StandIns.idle()
        controller.get().findViewById<View>(R.id.signOut).performClick()
        StandIns.idle()
        val login = Robolectric.buildActivity(LoginActivity::class.java, started()).setup().get()
        login.findViewById<EditText>(R.id.emailEdit).setText(email)
        login.findViewById<EditText>(R.id.passwordEdit).setText("password1")
        // The two-second advances let delayed main-thread work from the text entry and from the
        // login click run before moving on.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        login.findViewById<View>(R.id.login).performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Built from the intent the login screen started. controller is replaced, so later helpers
        // act on this new activity.
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        return controller.get().supportFragmentManager.fragments.filterIsInstance<MainFragmentHome>().first().also { settle(it) }
    }

    @Test
    fun airConditionersAreControlledAfterSigningOutAndInAndByASecondUser() {
        hubWithDevices()
        val cooler = Ac.of(backend).add(user, 0, "ac-1", "Cooler", "power", "up", "down")
        val heater = Ac.of(backend).add(user, 0, "ac-2", "Heater", "up", "down")
        start().raise("Cooler", cooler)
        signOutAndLogIn(user).raise("Heater", heater)
        val other = "other@example.com"
        StandIns.registeredUser(other, "password1")
        Lights.addHub(backend, other, "hub-2", "Hub 2", "bulb")
        val theirs = Ac.of(backend).add(other, 0, "ac-3", "Cooler", "up", "down")
        signOutAndLogIn(other).raise("Cooler", theirs)
        assertEquals(listOf(25, 25), listOf(cooler.temperature, heater.temperature))
    }

    @Test
    fun rowsOpenDetailScreensAndHeadersOpenTheEditors() {
        hubWithDevices()
        val home = start()
        home.device("Desk").tap()
        started().let {
            assertEquals(LightDetailActivity::class.java.name, it.component!!.className)
            // The default is true, so a false result means the intent carried hub = false.
            assertFalse(it.getBooleanExtra("hub", true))
            assertTrue(it.getIntExtra("ddx", 0) > 0)
        }
        home.device("TV").tap()
        assertEquals(ApplianceTvActivity::class.java.name, started().component!!.className)
        // Row 1 is Living. Its intent carries the group's gid and name and the fragment's current
        // mainHdx.
        home.rows(R.id.lightsGroupListCon)[1].tap()
        started().let {
            assertEquals(LightsGroupDetailActivity::class.java.name, it.component!!.className)
            assertEquals("group-a", it.getStringExtra("gid"))
            assertEquals("Living", it.getStringExtra("groupName"))
            assertEquals(home.mainHdx, it.getIntExtra("hdx", 0))
        }
        home.click(R.id.lightsGroup)
        // The class is compared by its name string.
        started().let { assertEquals("com.melratix.recipe.EditListActivity", it.component!!.className); assertEquals("group", it.getStringExtra("type")) }
        home.click(R.id.allDevices)
        started().let { assertEquals("hub-1", it.getStringExtra("hubId")); assertEquals("device", it.getStringExtra("type")) }
    }

    @Test
    fun addGroupChecksTheNameThenOpensTheNewGroup() {
        hubWithDevices()
        val home = start()
        controller.get().findViewById<View>(R.id.add).tap()
        ShadowDialog.getLatestDialog().click(R.id.addGroup)
        val dialog = ShadowDialog.getLatestDialog()
        val edit = dialog.findViewById<EditText>(R.id.groupNameEdit)
        edit.setText("Bad!")
        assertFalse(dialog.findViewById<View>(R.id.groupSave).isEnabled)
        assertEquals(context.getString(R.string.message_error_name), dialog.findViewById<TextView>(R.id.groupNameErrorText).text.toString())
        edit.setText("Living")
        dialog.click(R.id.groupSave)
        StandIns.waitFor { toast() == context.getString(R.string.message_error_overlap_name) }
        assertEquals(context.getString(R.string.message_error_overlap_name), toast())
        edit.setText("Kitchen")
        dialog.click(R.id.groupSave)
        StandIns.waitFor { !dialog.isShowing }
        started().let {
            assertEquals(LightsGroupDetailActivity::class.java.name, it.component!!.className)
            assertEquals(-1, it.getIntExtra("gdx", 0))
            assertEquals("Kitchen", it.getStringExtra("groupName"))
        }
        // The progress dialog shown while saving must be closed once the detail screen has been
        // started.
        assertFalse(home.progressDialog.isShowing)
    }

    @Test
    fun addStartsAddLightAddApplianceOrAddHub() {
        hubWithDevices()
        start()
        controller.get().findViewById<View>(R.id.add).tap()
        ShadowDialog.getLatestDialog().click(R.id.addLight)
        started().let {
            assertEquals(AddLightActivity::class.java.name, it.component!!.className)
            assertEquals("lights", it.getStringExtra("type"))
            assertEquals("hub-1", it.getStringExtra("hubId"))
        }
        controller.get().findViewById<View>(R.id.add).tap()
        ShadowDialog.getLatestDialog().click(R.id.addAppliance)
        assertEquals(AddApplianceActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun addWithTheHubOfflineSaysSo() {
        hubWithDevices()
        Lights.find(backend, user, "hub-1").put("connectivity", "offline")
        start()
        controller.get().findViewById<View>(R.id.add).tap()
        ShadowDialog.getLatestDialog().click(R.id.addLight)
        assertEquals(context.getString(R.string.toast_add_fail), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleText).text.toString())
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun hubFirmwareUpdateIsOfferedThenShownInProgress() {
        hubWithDevices()
        Lights.offerWifiFirmware(backend, user, "hub-1", "2.0.0")
        val home = start()
        val prompt = ShadowDialog.getLatestDialog()
        assertTrue(prompt.isShowing)
        assertEquals(context.getString(R.string.dialog_title_firmware_update), prompt.findViewById<TextView>(R.id.title).text.toString())
        prompt.click(R.id.ok)
        StandIns.waitFor { Lights.find(backend, user, "hub-1").optInt("wifiUpdateReads") > 0 }
        assertFalse(prompt.isShowing)
        // the next start finds the hub updating: the progress shows until the hub runs the new version
        controller.pause().stop().destroy()
        // Cleared again before the second start, matching setUp.
        RecipeApplication.firmwareUpdate = false
        // Not settled, because the update dialog has to be seen while the refresh is still
        // running.
        val again = start(settled = false)
        StandIns.waitFor { again.systemUpdateDialogMade && again.systemUpdateDialog.isShowing }
        assertTrue(again.systemUpdateDialog.isShowing)
        // Moves the main-thread clock forward nine seconds so that delayed checks on the hub's
        // version can run. The dialog must close once the hub reports 2.0.0.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        settle(again)
        StandIns.waitFor { !again.systemUpdateDialog.isShowing }
        assertFalse(again.systemUpdateDialog.isShowing)
        assertEquals("2.0.0", Lights.find(backend, user, "hub-1").getString("wifiVersion"))
        assertFalse(home.firmwareUpdateDialog.isShowing)
    }

    @Test
    fun promotionInviteeAgreesToTheDrTerms() {
        hubWithDevices()
        Dr.invite(backend, user)
        val home = start()
        assertTrue(home.agreeDRDialog.isShowing)
        home.agreeDRDialog.click(R.id.agree)
        settle(home)
        assertFalse(home.agreeDRDialog.isShowing)
        assertEquals("registered", Dr.of(backend, user).getString("status"))
        SQLiteManager(context).readableDatabase.use { db ->
            db.rawQuery("SELECT agreeDR FROM account", null).use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        }
    }

    @Test
    fun withoutAHubTheBuyLinkOpensTheStoreAndAddAddsAHub() {
        val home = start()
        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.linkCon).visibility)
        home.click(R.id.link)
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("http://store.example", it.dataString) }
        controller.get().findViewById<View>(R.id.add).tap()
        started().let { assertEquals(AddLightActivity::class.java.name, it.component!!.className); assertEquals("hub", it.getStringExtra("type")) }
    }
}
