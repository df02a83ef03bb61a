/*
 * Drives the hub's two menu flows end to end: replacing an offline hub with a new bulb found over
 * BLE (ChangeHubActivity), and moving the hub itself to another Wi-Fi network
 * (ChangeWifiActivity). setUp seeds the backend with hub-1 and one light, and writes the local hub
 * and device rows that the detail screen is opened on. Each test opens that detail screen through
 * menu/fromMenu, then alternates between waitFor, which runs the looper against wall-clock time,
 * and later, which advances the looper's clock past the screens' fixed delays. Tests check the
 * messages the bulb received, the backend's records and the screen's page or dialog.
 */
package com.melratix.recipe

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ContentValues
import android.content.Intent
import android.graphics.Rect
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import android.app.Activity
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import org.json.JSONObject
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Bulb
import standin.Groups
import standin.Lights
import standin.Schedules
import java.time.Duration

/** Replacing the hub (ChangeHubActivity) and changing its Wi-Fi (ChangeWifiActivity), both started from the hub's menu. */
@RunWith(RobolectricTestRunner::class)
class ChangeHubTest {
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    private lateinit var hub: JSONObject
    /**
     * Row id of the local hub row, passed as the "hdx" extra.
     */
    private var hdx = 0
    /**
     * Row id of the hub's own row in the device table, passed as the "ddx" extra so the detail
     * screen shows the hub.
     */
    private var hubDdx = 0
    /**
     * Set by fromMenu so a test can drive the started screen's lifecycle afterwards, as the first
     * test does when it destroys it.
     */
    private lateinit var controller: ActivityController<*>

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        // Kept as a field because tests change it before opening the screens (connectivity
        // "offline") and check it afterwards (no "changingAp"). The product id 3 and gateway id 7
        // come back in the messages the replacing bulb receives.
        hub = Lights.addHub(backend, user, "hub-1", "Living", "bulb").put("productId", 3).put("gatewayId", 7)
        Lights.addLight(backend, user, "hub-1", "node-3", 3, "Desk", "bulb")
        // Seeds the local tables with the rows that the detail screen finds through the hdx and
        // ddx extras. The hub row is marked editable.
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            hdx = db.insert("hub", null, ContentValues().apply { put("hid", "hub-1"); put("editable", true) }).toInt()
            hubDdx = db.insert("device", null, ContentValues().apply {
                put("hdx", hdx); put("hid", "hub-1"); put("did", "hub-1"); put("address", 0); put("type", "hub bulb"); put("name", "Living")
                put("contents", JSONObject().put("power", "on").put("colorType", 2).put("functionType", 1).put("color", "127,128,0")
                    .put("brightness", 255).toString())
                put("connectivity", "online"); put("sequence", 1); put("addOn", "{}")
            }).toInt()
        }
        val app = RuntimeEnvironment.getApplication()
        // Grants location and Bluetooth permissions, turns on the GPS provider and turns on the
        // adapter, so the BLE screens can scan without asking first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        later(2000) // past the single-click guard of a fresh clock
    }

    @After
    fun tearDown() = backend.stop()

    /** Runs the main looper until the condition holds; BLE writes take a second each, so up to 30 s. */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline uses real time, not the looper clock, because BLE writes run off the main
        // thread.
        val deadline = System.currentTimeMillis() + 30000
        while (true) {
            StandIns.idle()
            if (condition()) return
            // Fails the test once 30 s have passed. Before that the loop polls every 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due, so timed steps
     * such as the 9 s scan end happen at once.
     */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.page() = findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild
    /**
     * Returns the first child of the list whose name view shows the given text, or null when none
     * does.
     */
    private fun Activity.row(list: Int, name: String): View? = findViewById<LinearLayout>(list).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.name).text == name }
    }

    /** The hub's detail screen (as the device list opens it) and its menu entry. */
    private fun menu(item: Int): LightDetailActivity {
        // Opens the detail screen with hub = true, waits for its progress dialog to close, then
        // taps the given entry in the menu dialog.
        val detail = Robolectric.buildActivity(LightDetailActivity::class.java, Intent(RecipeApplication.context, LightDetailActivity::class.java)
            .putExtra("hdx", hdx).putExtra("ddx", hubDdx).putExtra("hub", true)).setup().get()
        waitFor { !detail.progressDialog.isShowing }
        detail.click(R.id.more)
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        return detail
    }

    /** The screen that the hub menu's entry starts. */
    private fun <T : Activity> fromMenu(item: Int, screen: Class<T>): T {
        val detail = menu(item)
        var started: Intent? = null
        // nextStartedActivity hands each intent out only once, so it is kept in started for the
        // checks below.
        waitFor { shadowOf(detail).nextStartedActivity?.also { started = it } != null }
        assertEquals(screen.name, started!!.component!!.className)
        // Builds the started screen from the same intent, so it gets the same extras.
        return Robolectric.buildActivity(screen, started).also { controller = it }.setup().get()
    }

    /**
     * The new bulb sees two networks. "Far", at -85, is the one that toWiFi expects as a disabled
     * row, while "HomeNet", at -50, can be picked.
     */
    private fun newBulb() = Bulb(backend, "00:11:22:AA:BB:CC", "merlot_light_02").colorType(2)
        .network("HomeNet", "secret123", -50).network("Far", "secret", -85).advertise(-60)

    /** A tap on a device card, as the card's touch listener wants it: down and up inside the card. */
    private fun tap(view: View) {
        // Both events land on the centre of the card's visible area, with the up coming 50 ms
        // after the down.
        val rect = Rect().also { view.getGlobalVisibleRect(it) }
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0))
    }

    /** The replaced hub is offline: start, pick the new bulb, wait for its Wi-Fi scan to end (9 s). */
    private fun toWiFi(bulb: Bulb): ChangeHubActivity {
        // Set before the screen opens, because the flow is checked against the hub's state on the
        // backend.
        hub.put("connectivity", "offline")
        val activity = fromMenu(R.id.changeLight, ChangeHubActivity::class.java)
        activity.click(R.id.start)
        later(100)
        // Page 1 is the BLE device list and page 2 is the Wi-Fi list.
        assertEquals(1, activity.page())
        val card = activity.row(R.id.bleListView, "00:11:22:AA:BB:CC")!!
        // The card shows the last three address bytes, AA, BB and CC, written in binary.
        assertEquals("10101010:10111011:11001100", card.findViewById<TextView>(R.id.deviceAddress).text.toString())
        tap(card)
        waitFor { activity.row(R.id.wifiListView, "HomeNet") != null }
        assertEquals(2, activity.page())
        assertFalse(activity.row(R.id.wifiListView, "Far")!!.isEnabled)
        // 9.5 s takes the looper clock past the 9 s end of the bulb's Wi-Fi scan.
        later(9500)
        return activity
    }

    private fun password(activity: Activity, network: String, password: String) {
        // Tapping a network row opens the password dialog, and OK submits what was typed.
        activity.row(R.id.wifiListView, network)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.passwordEdit).setText(password)
        dialog.findViewById<View>(R.id.ok).performClick()
    }

    @Test
    fun theNewBulbTakesOverTheHubWithItsGroupsSchedulesAndTimers() {
        // A group and a schedule on hub-1 must still point at hub-1 after the replacement.
        Groups.addGroup(backend, user, "hub-1", "group-1", "Study", "node-3")
        val schedule = Schedules.add(backend, user, "schedule", JSONObject("""{"power":"off","times":"22:00:00","days":["mon"],"device":{"id":"hub-1","type":"hub"}}"""))
        val bulb = newBulb()
        val activity = toWiFi(bulb)
        password(activity, "HomeNet", "secret123")
        waitFor { activity.isFinishing }
        // The replacement counts as done only once the screen finishes with result code 111 and
        // the success toast names the hub.
        assertEquals(111, shadowOf(activity).resultCode)
        assertEquals(string(R.string.toast_change_light_success, "Living"), toast())
        // The bulb gets the Wi-Fi name and password first, then hub-1's id, product id 3 and
        // gateway id 7, then three further commands, all in this order.
        assertEquals(listOf("CMD010", "MSG030\rHomeNet", "MSG031\rsecret123", "CMD011", "MSG020\rhub-1", "MSG022\r3",
            "MSG023\r7", "CMD020", "CMD023", "CMD014"), bulb.received())
        assertEquals("HomeNet", bulb.joined)
        val replaced = Lights.find(backend, user, "hub-1")
        // The backend's hub-1 record now carries the new bulb's BLE name and serial and reports
        // online. Its light, group and schedule keep pointing at hub-1.
        assertEquals("merlot_light_02", replaced.getString("bleName"))
        assertEquals(bulb.serial, replaced.getString("serialNumber"))
        assertEquals("online", replaced.getString("connectivity"))
        assertEquals("hub-1", Lights.find(backend, user, "node-3").getString("hubId"))
        assertEquals("hub-1", Groups.group(backend, user, "group-1").getString("hubId"))
        assertEquals(schedule.getString("id"), Schedules.of(backend, user, "hub-1", "schedule").single().getString("id"))
        controller.pause().stop().destroy() // leaving the screen lets go of the bulb
        assertFalse(bulb.connected())
    }

    @Test
    fun aWrongPasswordKeepsTheWiFiList() {
        val bulb = newBulb()
        val activity = toWiFi(bulb)
        password(activity, "HomeNet", "wrongpass")
        // Waits for the failure toast. The screen stays on the Wi-Fi list, the bulb joins nothing
        // and the backend hub keeps its old BLE name.
        waitFor { toast() == string(R.string.toast_register_wifi_fail) }
        assertEquals(2, activity.page())
        assertNull(bulb.joined)
        assertEquals("HUB_hub-1", Lights.find(backend, user, "hub-1").getString("bleName"))
    }

    @Test
    fun losingTheNewBulbReturnsToTheDeviceList() {
        val bulb = newBulb()
        val activity = toWiFi(bulb)
        // The bulb drops the link after the Wi-Fi list is shown. The screen must show its
        // lost-connection dialog, and OK returns it to the BLE list.
        bulb.leave()
        waitFor { ShadowDialog.getLatestDialog() is ChangeHubActivity.DisconnectedBLEDialog && ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        assertEquals(1, activity.page())
        assertFalse(bulb.connected())
    }

    @Test
    fun withBluetoothOffTheScanWaitsForTheRadio() {
        // With the adapter off the scan finds nothing. Only the ACTION_STATE_CHANGED broadcast
        // with STATE_ON lets the card appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        hub.put("connectivity", "offline")
        val bulb = newBulb()
        val activity = fromMenu(R.id.changeLight, ChangeHubActivity::class.java)
        activity.click(R.id.start)
        later(1000)
        assertNull(activity.row(R.id.bleListView, bulb.address))
        // the system reports the radio on
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        later(1000)
        assertTrue(activity.row(R.id.bleListView, bulb.address) != null)
    }

    /** The hub in reach over BLE under the name the backend knows, on its own ids. */
    private fun hubBulb() = Bulb(backend, "00:11:22:33:44:55", "HUB_hub-1").ids("hub-1", 3, 7)
        .network("NewNet", "newpass123", -50).advertise(-60)

    /** Connects to the hub and waits for its Wi-Fi list (5 s after connecting) and the end of its scan (9 s). */
    private fun wifiList(): ChangeWifiActivity {
        val activity = fromMenu(R.id.changeWifi, ChangeWifiActivity::class.java)
        // bleAddress is set once the screen is connected to the hub. The Wi-Fi list comes 5 s
        // after that, and the scan ends at 9 s.
        waitFor { activity.bleAddress != "" }
        later(5000)
        waitFor { activity.row(R.id.wifiListView, "NewNet") != null }
        later(9500)
        return activity
    }

    @Test
    fun theHubJoinsTheNewWiFiNetwork() {
        val bulb = hubBulb()
        val activity = wifiList()
        password(activity, "NewNet", "newpass123")
        // The success toast and the finish come only 5 s after registerFinish is set. The hub
        // receives only the Wi-Fi messages, and the backend records the new ssid.
        waitFor { activity.registerFinish }
        later(5000)
        assertEquals(string(R.string.toast_change_wifi_success), toast())
        assertTrue(activity.isFinishing)
        assertEquals(listOf("CMD010", "MSG030\rNewNet", "MSG031\rnewpass123", "CMD011"), bulb.received())
        assertEquals("NewNet", Lights.find(backend, user, "hub-1").getString("ssid"))
    }

    @Test
    fun aWrongWiFiPasswordChangesNothing() {
        hubBulb()
        val activity = wifiList()
        password(activity, "NewNet", "wrongpass")
        waitFor { toast() == string(R.string.toast_change_wifi_fail) }
        assertFalse(activity.isFinishing)
        // The backend hub never gains an ssid field, and the screen stays open.
        assertFalse(Lights.find(backend, user, "hub-1").has("ssid"))
    }

    @Test
    fun losingTheHubShowsTheLostConnectionAndLooksForItAgain() {
        val bulb = hubBulb()
        val activity = wifiList()
        bulb.leave()
        // After the lost-connection dialog is dismissed, the screen reconnects to the hub, which
        // waitFor checks through bulb.connected().
        waitFor { ShadowDialog.getLatestDialog() is ChangeWifiActivity.DisconnectedBLEDialog && ShadowDialog.getLatestDialog().isShowing }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        waitFor { bulb.connected() }
    }

    @Test
    fun anOfflineHubRefusesTheWiFiChange() {
        hub.put("connectivity", "offline")
        val detail = menu(R.id.changeWifi)
        // An offline hub gets the failure toast from the detail screen. No Wi-Fi screen is started
        // and the hub record gains no "changingAp".
        waitFor { toast() == string(R.string.toast_change_wifi_fail) }
        assertNull(shadowOf(detail).nextStartedActivity)
        assertFalse(hub.has("changingAp"))
    }

    @Test
    fun withBluetoothOffTheHubIsSearchedOnceTheRadioIsOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val bulb = hubBulb()
        val activity = fromMenu(R.id.changeWifi, ChangeWifiActivity::class.java)
        // The adapter was switched off in this test, yet it reports enabled by the time the screen
        // is up. The hub is then found within the loop below.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled)
        later(1000)
        waitFor { activity.bleAddress == bulb.address }
    }

    @Test
    fun closingTheScreenBeforeTheRadioIsOnSearchesNoMore() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val bulb = hubBulb()
        val activity = fromMenu(R.id.changeWifi, ChangeWifiActivity::class.java)
        // Leaving before the radio comes up must stop the search: 2 s later nothing is connected
        // and bleAddress is still unset.
        activity.onBackPressed()
        later(2000)
        assertFalse(bulb.connected())
        assertEquals("", activity.bleAddress)
    }
}
