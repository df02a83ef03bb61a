/*
 * Tests AddLightActivity under Robolectric in the two ways the home screen starts it. With type
 * hub, a BLE bulb is picked, sent Wi-Fi credentials and registered as the user's hub; with type
 * lights and an online hub's ids, a Zigbee light that the hub finds is added, or a BLE light node
 * picked from a list. setUp grants location and Bluetooth permissions, enables the GPS provider
 * and the Bluetooth adapter, and then advances the main looper two seconds, so the first click of
 * each test is taken. A Bulb advertises a BLE name and records each message it receives, which
 * tests compare with exact lists. waitFor polls for up to 30 s of real time because BLE writes
 * take a second each.
 */
package com.melratix.recipe

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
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
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Blind
import standin.Bulb
import standin.Lights
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddLightTest {
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    /**
     * Kept so a test can pause, stop and destroy the activity after its checks.
     */
    private lateinit var controller: ActivityController<AddLightActivity>

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Each test starts with the radio on; withBluetoothOffTheScanWaitsForTheRadio turns it off
        // again before opening the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        later(2000) // past the single-click guard of a fresh clock
    }

    @After
    fun tearDown() = backend.stop()

    // as the home screen starts it: type hub with no hub yet, type lights with the online hub
    private fun open(type: String, hub: JSONObject? = null): AddLightActivity {
        val intent = Intent(RecipeApplication.context, AddLightActivity::class.java).putExtra("type", type)
        // Only the lights flow gets hub extras, all read from the hub record: hdx 1, the hub id,
        // productId and gatewayId.
        if (hub != null) intent.putExtra("hdx", 1).putExtra("hubId", hub.getString("hubId"))
            .putExtra("productId", hub.getInt("productId")).putExtra("gatewayId", hub.getInt("gatewayId"))
        controller = Robolectric.buildActivity(AddLightActivity::class.java, intent).setup()
        return controller.get()
    }

    /** Runs the main looper until the condition holds; BLE writes take a second each, so up to 30 s. */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time, since BLE and backend work run on real threads while
        // the looper is idled only in steps.
        val deadline = System.currentTimeMillis() + 30000
        while (true) {
            StandIns.idle()
            if (condition()) return
            // Fails the test with "timed out" once the deadline passes without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    /**
     * Pages are read by index here: 0 start, 2 device list, 3 Wi-Fi list, 4 name, with 5 following
     * the name.
     */
    private fun AddLightActivity.page() = findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild
    /**
     * Clicks without advancing the looper, so a caller has to keep clicks a second apart itself.
     */
    private fun AddLightActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Returns null when no row shows the name, which lets tests assert that a network or device is
     * missing.
     */
    private fun AddLightActivity.row(list: Int, name: String): View? = findViewById<LinearLayout>(list).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.name).text == name }
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)

    /**
     * A bulb with three networks: HomeNet secured at -50, Cafe open at -40 and Far secured at -85.
     * The values given to ids() come back as the MSG020, MSG022 and MSG023 lines the bulb
     * receives.
     */
    private fun hubBulb() = Bulb(backend, "00:11:22:33:44:55", "merlot_light_01").ids("wifi-hub-1", 3, 7).colorType(2)
        .network("HomeNet", "secret123", -50).network("Cafe", null, -40).network("Far", "secret", -85).advertise(-60)

    /** Start, pick the bulb, wait for its Wi-Fi scan to end (9 s), pick HomeNet and send the password. */
    private fun toWiFi(activity: AddLightActivity, bulb: Bulb) {
        activity.click(R.id.start)
        // Start leads straight to the device list on page 2.
        assertEquals(2, activity.page())
        activity.row(R.id.bleListView, bulb.name)!!.performClick()
        // The Wi-Fi list fills only after the bulb is connected and has reported its networks.
        waitFor { activity.row(R.id.wifiListView, "HomeNet") != null }
        assertEquals(3, activity.page())
        assertNull(activity.row(R.id.wifiListView, "Cafe")) // open networks are not offered
        // Far, at -85, is listed but cannot be picked.
        assertFalse(activity.row(R.id.wifiListView, "Far")!!.isEnabled)
        // Passes the rest of the bulb's 9 s scan before a network is picked.
        later(9500)
    }

    private fun password(activity: AddLightActivity, password: String) {
        activity.row(R.id.wifiListView, "HomeNet")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The password dialog's title names the chosen network.
        assertEquals(string(R.string.dialog_title_wifi_password, "HomeNet"), dialog.findViewById<TextView>(R.id.title).text.toString())
        dialog.findViewById<EditText>(R.id.passwordEdit).setText(password)
        dialog.findViewById<View>(R.id.ok).performClick()
    }

    private fun name(activity: AddLightActivity, name: String) {
        activity.findViewById<EditText>(R.id.nameEdit).setText(name)
        StandIns.readable(activity.findViewById(R.id.register))
        activity.click(R.id.register)
    }

    /** Opens add-lights on hub, which has zigbee light n-1 paired, and waits until the search finds it. */
    private fun zigbeeLightFound(hub: JSONObject): AddLightActivity {
        // n-1 is already paired to the hub before the activity opens, so the first search can
        // report it.
        Lights.pairZigbee(backend, "wifi-hub-1", "n-1", 12, "bulb", 2)
        val activity = open("lights", hub)
        activity.click(R.id.start)
        // Next becomes enabled once the search has found a light.
        waitFor { activity.findViewById<Button>(R.id.next).isEnabled }
        return activity
    }

    private fun finished(activity: AddLightActivity) {
        // Registration counts as done when the progress bar reaches 100; the screen closes only
        // after a further pause, hence the 600 ms.
        waitFor { activity.findViewById<android.widget.ProgressBar>(R.id.registerProgress).progress == 100 }
        later(600)
        assertTrue(activity.isFinishing)
        assertEquals(111, shadowOf(activity).resultCode)
    }

    @Test
    fun registersTheBulbAsTheUsersHubOnWiFi() {
        val bulb = hubBulb()
        val activity = open("hub")
        toWiFi(activity, bulb)
        password(activity, "secret123")
        waitFor { activity.page() == 4 }
        // Only the correct password makes the bulb join HomeNet.
        assertEquals("HomeNet", bulb.joined)
        name(activity, "Living")
        waitFor { activity.page() == 5 }
        finished(activity)
        // The bulb gets the SSID and then the password after the first command, then the ids set
        // in hubBulb, and two closing commands last.
        assertEquals(listOf("CMD010", "MSG030\rHomeNet", "MSG031\rsecret123", "CMD011", "MSG020\rwifi-hub-1", "MSG022\r3",
            "MSG023\r7", "CMD023", "CMD014"), bulb.received())
        val hub = Lights.find(backend, user, "wifi-hub-1")
        assertEquals("Living", hub.getString("name"))
        // The hub record keeps the bulb's color type and advertised BLE name.
        assertEquals(2, hub.getInt("colorType"))
        assertEquals("merlot_light_01", hub.getString("bleName"))
        assertEquals(string(R.string.toast_register_light_success, "Living"), toast())
        controller.pause().stop().destroy() // leaving the screen lets go of the bulb
        assertFalse(bulb.connected())
    }

    @Test
    fun withoutBluetoothTheScreenClosesWithANotice() {
        // With no Bluetooth support the screen closes during setup and says why.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertTrue(open("hub").isFinishing)
        assertEquals(string(R.string.toast_inoperative_bluetooth), toast())
    }

    @Test
    fun aWrongPasswordReportedByTheBulbKeepsTheWiFiList() {
        val bulb = hubBulb()
        val activity = open("hub")
        toWiFi(activity, bulb)
        password(activity, "wrongpass")
        // The bulb rejects the password; the screen stays on the Wi-Fi list and registers nothing.
        waitFor { toast() == string(R.string.toast_register_wifi_fail) }
        assertEquals(3, activity.page())
        assertNull(bulb.joined)
        assertTrue(Lights.devices(backend, user).isEmpty())
    }

    @Test
    fun losingTheBulbMidWayReturnsToTheDeviceList() {
        val bulb = hubBulb()
        val activity = open("hub")
        toWiFi(activity, bulb)
        // The bulb drops its connection after the Wi-Fi list has been reached.
        bulb.leave()
        waitFor { ShadowDialog.getLatestDialog() is AddLightActivity.DisconnectedBLEDialog && ShadowDialog.getLatestDialog().isShowing }
        // Confirming the disconnect dialog returns to the device list, and the bulb ends up
        // disconnected.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        assertEquals(2, activity.page())
        assertFalse(bulb.connected())
    }

    @Test
    fun withBluetoothOffTheScanWaitsForTheRadio() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val bulb = hubBulb()
        val activity = open("hub")
        activity.click(R.id.start)
        later(1000)
        // With the radio off the scan finds nothing, even a second after start.
        assertNull(activity.row(R.id.bleListView, bulb.name))
        // the system reports the radio on
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        later(1000)
        assertTrue(activity.row(R.id.bleListView, bulb.name) != null)
    }

    @Test
    fun addsAZigbeeLightThatTheHubFinds() {
        val hub = Lights.addHub(backend, user, "wifi-hub-1", "Hub", "bulb")
        val activity = zigbeeLightFound(hub)
        // The hub is searching for Zigbee lights from the moment start is pressed.
        assertTrue(hub.getBoolean("searching"))
        StandIns.readable(activity.findViewById(R.id.next))
        activity.click(R.id.next)
        // Next opens the naming page, 4.
        assertEquals(4, activity.page())
        name(activity, "Desk")
        finished(activity)
        val light = Lights.find(backend, user, "n-1")
        assertEquals("Desk", light.getString("name"))
        assertEquals("wifi-hub-1", light.getString("hubId"))
    }

    @Test
    fun aRefusedRegistrationLeavesTheRetypedNameAlone() {
        val hub = Lights.addHub(backend, user, "wifi-hub-1", "Hub", "bulb")
        val activity = zigbeeLightFound(hub)
        activity.click(R.id.next)
        Lights.pairZigbee(backend, "wifi-hub-1", "n-2", 13, "bulb", 2) // the light found left the hub's network
        name(activity, "Desk")
        // Registering a light the hub no longer reports fails with this toast.
        waitFor { toast() == string(R.string.toast_add_lighting_fail) }
        // Clears the toast history, so toast() is null unless a new toast appears.
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.nameEdit).setText("Desk")
        // After ten more seconds the retyped name is still in the field and no further toast has
        // come, so nothing retried or cleared it.
        later(10000)
        assertEquals("Desk", activity.findViewById<EditText>(R.id.nameEdit).text.toString())
        assertNull(toast())
    }

    @Test
    fun aNameInUseIsRefused() {
        // A blind on the same account already has the name, so names are checked across device
        // kinds.
        Blind.add(backend, user, "wifi-hub-1", "node-7", 7, "Bedroom")
        val hub = Lights.addHub(backend, user, "wifi-hub-1", "Hub", "bulb")
        val activity = zigbeeLightFound(hub)
        activity.click(R.id.next)
        name(activity, "Bedroom")
        waitFor { toast() == string(R.string.message_error_overlap_name) }
        assertEquals(4, activity.page())
        // The refused name is cleared and light n-1 is not registered.
        assertEquals("", activity.findViewById<EditText>(R.id.nameEdit).text.toString())
        assertNull(Lights.find(backend, user, "n-1"))
    }

    @Test
    fun stoppingTheZigbeeSearchEndsItOnTheHub() {
        val hub = Lights.addHub(backend, user, "wifi-hub-1", "Hub", "bulb")
        val activity = open("lights", hub)
        activity.click(R.id.start)
        // With no light paired the search reports failure, but the hub keeps searching.
        waitFor { toast() == string(R.string.toast_search_light_fail) }
        assertTrue(hub.getBoolean("searching"))
        // findZigbee is shown so the user can search again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.findZigbee).visibility)
        // Going back returns to the start page, and the hub's search is then ended; the wait
        // covers that backend call.
        activity.onBackPressed()
        assertEquals(0, activity.page())
        waitFor { !hub.getBoolean("searching") }
    }

    @Test
    fun addsABleLightNodeFoundByList() {
        val hub = Lights.addHub(backend, user, "wifi-hub-1", "Hub", "bulb")
        // A light node with color type 1 that is not paired to any hub.
        val node = Bulb(backend, "00:11:22:33:44:66", "merlot_light_02").colorType(1).advertise(-55)
        val activity = open("lights", hub)
        activity.click(R.id.start)
        waitFor { toast() == string(R.string.toast_search_light_fail) }
        // Lets a second of looper time pass before the next click.
        later(1000)
        activity.click(R.id.findByList)
        assertEquals(2, activity.page())
        activity.row(R.id.bleListView, node.name)!!.performClick()
        waitFor { activity.page() == 4 }
        name(activity, "Lamp")
        finished(activity)
        // The node is sent no Wi-Fi messages: one command, two values both 1, and a closing
        // command.
        assertEquals(listOf("CMD040", "MSG022\r1", "MSG023\r1", "CMD014"), node.received())
        val light = Lights.find(backend, user, "merlot_light_02")
        assertEquals("Lamp", light.getString("name"))
        assertEquals("wifi-hub-1", light.getString("hubId"))
    }
}
