/*
 * Robolectric tests drive LightDetailActivity for a hub and one of its lights, checking the
 * screen, the backend records held in the hub and light JSON objects, and the local device rows
 * together. setUp registers both with the backend through Lights and inserts the matching hub,
 * device and group rows, so the hdx and ddx extras passed by open point at them. open(isHub =
 * true) shows the hub's own device row instead of the light's. Every action is followed by settle,
 * which polls until the progress dialog is gone or the screen is closing. Tests change the backend
 * by editing the light or hub JSON directly, then pause and resume to make the screen refresh.
 */
package com.melratix.recipe

import android.Manifest
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Groups
import standin.Lights
import standin.Schedules

@RunWith(RobolectricTestRunner::class)
class LightTest {
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    /**
     * The backend's live records: tests edit them to change backend state and read them to check
     * what the screen sent.
     */
    private lateinit var hub: JSONObject
    private lateinit var light: JSONObject
    private var hdx = 0
    private var hubDdx = 0
    private var lightDdx = 0

    /**
     * The backend records come first and the matching local rows second; hubDdx and lightDdx keep
     * the inserted row ids for open, row and contents.
     */
    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        hub = Lights.addHub(backend, user, "hub-1", "Living", "bulb")
        light = Lights.addLight(backend, user, "hub-1", "node-3", 3, "Desk", "bulb")
        // the rows the home screen's refresh leaves for the hub, its light and a group holding the light
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            hdx = db.insert("hub", null, ContentValues().apply { put("hid", "hub-1"); put("productId", 1); put("gatewayId", 1); put("editable", true) }).toInt()
            // Writes one device row with the same starting contents for the hub and the light. The
            // color "127,128,0" fits the red value being 255 minus the yellow value of 128.
            fun device(did: String, type: String, name: String, address: Int) = db.insert("device", null, ContentValues().apply {
                put("hdx", hdx); put("hid", "hub-1"); put("did", did); put("address", address); put("type", type); put("name", name)
                put("contents", JSONObject().put("power", "on").put("colorType", 2).put("functionType", 1).put("color", "127,128,0")
                    .put("brightness", 255).toString())
                put("connectivity", "online"); put("sequence", 1); put("addOn", "{}")
            }).toInt()
            // The hub also has its own device row, at address 0, so the hub screen reads and
            // writes it just as the light screen uses the light's row.
            hubDdx = device("hub-1", "hub bulb", "Living", 0)
            lightDdx = device("node-3", "lights bulb", "Desk", 3)
            // The group's didList holds node-3, which is why the light screen shows "Study" in
            // listText.
            db.insert("lightsGroup", null, ContentValues().apply {
                put("hdx", hdx); put("gid", "group-1"); put("name", "Study"); put("didList", "[\"node-3\"]"); put("deletable", true)
            })
        }
    }

    @After
    fun tearDown() = backend.stop()

    // as the home screen opens a light (hub false) and the device list opens the hub (hub true)
    private fun open(isHub: Boolean = false): ActivityController<LightDetailActivity> {
        val intent = Intent(RecipeApplication.context, LightDetailActivity::class.java)
            .putExtra("hdx", hdx).putExtra("ddx", if (isHub) hubDdx else lightDdx).putExtra("hub", isHub)
        return Robolectric.buildActivity(LightDetailActivity::class.java, intent).setup().also { settle(it.get()) }
    }

    /**
     * Same polling as in HumidVacuumTest but with a 5000 ms deadline: idle, test the condition,
     * fail only after the deadline, sleep 20 ms.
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

    /**
     * A finishing screen counts as settled, so tests that end with the screen closing do not run
     * into the timeout.
     */
    private fun settle(activity: LightDetailActivity) = waitFor { activity.isFinishing || !activity.progressDialog.isShowing }

    private fun LightDetailActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle(this)
    }

    private fun LightDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LightDetailActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Drags a seek bar to a fraction of its width and lets go; answers the progress it stopped at. */
    private fun LightDetailActivity.drag(id: Int, fraction: Float): Int {
        val bar = findViewById<SeekBar>(id)
        // Maps the fraction onto the bar's track between its paddings; with width 200 and 10 px
        // padding on each side, 0.4 gives x = 10 + 0.4 × 180 = 82.
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        val now = SystemClock.uptimeMillis()
        // Down and up at the same x, 50 ms apart, act as a tap on that spot, which moves the bar
        // and ends the touch so the screen sends the new value.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10f, 0))
        // Read before settle, so the result is where the bar was released, even if a refused
        // request moves the bar back afterwards.
        val progress = bar.progress
        settle(this)
        return progress
    }

    /**
     * Unlike the helper in HumidVacuumTest, this one settles after the menu item, so any request
     * the item starts has finished before the dialog is returned.
     */
    private fun menu(activity: LightDetailActivity, item: Int): Dialog {
        activity.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        settle(activity)
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.ok(activity: LightDetailActivity) {
        findViewById<View>(R.id.ok).performClick()
        settle(activity)
    }

    /**
     * The dialog is passed in, so a test can call save several times on one dialog that stays open
     * after a refused name.
     */
    private fun Dialog.save(text: String, activity: LightDetailActivity) {
        findViewById<EditText>(R.id.nameEdit).setText(text)
        findViewById<View>(R.id.save).performClick()
        settle(activity)
    }

    /**
     * Returns null once the row is gone. Otherwise it returns the four columns the tests check, as
     * strings.
     */
    private fun row(ddx: Int = lightDdx): ContentValues? = SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
        db.rawQuery("SELECT name, contents, connectivity, addOn FROM device WHERE ddx = ?", arrayOf(ddx.toString())).use { c ->
            if (!c.moveToFirst()) null else ContentValues().apply {
                put("name", c.getString(0)); put("contents", c.getString(1)); put("connectivity", c.getString(2)); put("addOn", c.getString(3))
            }
        }
    }

    private fun contents(ddx: Int = lightDdx) = JSONObject(row(ddx)!!.getAsString("contents"))
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)
    /**
     * Replaces any switchDevice on the record with a fresh one at zigbeeVersion "1.0.0" and
     * temperature 23.7, and returns the record, so calls can be chained.
     */
    private fun switchOf(record: JSONObject, connectivity: String = "online") = record.put("switchDevice", JSONObject()
        .put("id", "switch-aa").put("mac", "aa").put("connectivity", connectivity).put("temperature", 23.7).put("zigbeeVersion", "1.0.0"))

    /**
     * Starting values: brightness 255 shows as "100%", and the colour bar sits at 128.
     */
    @Test
    fun theScreenShowsTheStateAndRefreshesIt() {
        val controller = open()
        val activity = controller.get()
        assertEquals("Desk", activity.text(R.id.lightNameText))
        assertEquals(string(R.string.led_bulb), activity.text(R.id.lightTypeText))
        assertEquals("v1.0.3", activity.text(R.id.versionText))
        assertEquals("100%", activity.text(R.id.brightnessText))
        assertEquals(128, activity.findViewById<SeekBar>(R.id.color).progress)
        assertEquals("Study", activity.text(R.id.listText))
        assertFalse(activity.shown(R.id.switchCon))
        // Brightness 51 of 255 is 0.2, so the refreshed screen shows "20%"; the switch's 23.7
        // shows as "23°C".
        light.put("brightness", 51).put("name", "Reading")
        switchOf(light)
        controller.pause().resume()
        settle(activity)
        assertEquals("Reading", activity.text(R.id.lightNameText))
        assertEquals("20%", activity.text(R.id.brightnessText))
        assertEquals("23°C", activity.text(R.id.switchTempText))
        assertTrue(activity.shown(R.id.switchConnectText))
        assertEquals("Reading", row()!!.getAsString("name"))
        assertEquals(51, contents().getInt("brightness"))
        // offline: the controls are off
        light.put("connectivity", "offline")
        controller.pause().resume()
        settle(activity)
        assertFalse(activity.findViewById<View>(R.id.onOff).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.brightness).isEnabled)
        assertEquals("offline", row()!!.getAsString("connectivity"))
    }

    /**
     * The not-found case must run before backend.stop. The hub screen opened afterwards cannot
     * refresh, but it stays open.
     */
    @Test
    fun refreshFailuresShowWhatTheCodeShows() {
        val deletedElsewhere = open()
        Lights.devices(backend, user).remove("node-3")
        deletedElsewhere.pause().resume()
        settle(deletedElsewhere.get())
        assertEquals(string(R.string.toast_not_found_lighting), toast())
        assertTrue(deletedElsewhere.get().isFinishing)
        backend.stop()
        val unreachable = open(isHub = true)
        assertEquals(string(R.string.toast_refresh_lighting_fail), toast())
        assertFalse(unreachable.get().isFinishing)
    }

    /**
     * After the light goes offline, the third click must leave the backend power at "on", show the
     * failure toast and disable the button.
     */
    @Test
    fun turnTheLightOffAndOn() {
        val activity = open().get()
        activity.click(R.id.onOff)
        assertEquals("off", light.getString("power"))
        assertEquals("off", contents().getString("power"))
        activity.click(R.id.onOff)
        assertEquals("on", light.getString("power"))
        // the light went offline behind the screen's back: the command is refused
        light.put("connectivity", "offline")
        activity.click(R.id.onOff)
        assertEquals(string(R.string.toast_control_power_fail), toast())
        assertEquals("on", light.getString("power"))
        assertFalse(activity.findViewById<View>(R.id.onOff).isEnabled)
    }

    @Test
    fun setBrightnessAndColourTemperature() {
        val activity = open(isHub = true).get()
        // The bar works in percent while the backend stores 0 to 255: at 40 percent, round(40 /
        // 100 × 255) = 102, which must also reach the hub's row.
        val percent = activity.drag(R.id.brightness, 0.4f)
        assertEquals(Math.round(percent / 100f * 255), hub.getInt("brightness"))
        assertEquals("$percent%", activity.text(R.id.brightnessText))
        assertEquals(hub.getInt("brightness"), contents(hubDdx).getInt("brightness"))
        // The colour bar's value is the yellow part: at 80 the backend gets "175,80,0" and
        // yellowValue 80, and the row gets yellowValue 80 too.
        val yellow = activity.drag(R.id.color, 0.8f)
        assertEquals("${255 - yellow},$yellow,0", hub.getString("color"))
        assertEquals(yellow, hub.getInt("yellowValue"))
        assertEquals(yellow, contents(hubDdx).getInt("yellowValue"))
        // refused: the bar goes back to the stored value
        hub.put("connectivity", "offline")
        activity.drag(R.id.brightness, 0.9f)
        assertEquals(string(R.string.toast_control_brightness_fail), toast())
        // After the hub goes offline, the refused drag must bring the bar back to the percent from
        // the first drag.
        assertEquals(percent, activity.findViewById<SeekBar>(R.id.brightness).progress)
    }

    /**
     * A null yellowValue must still show the colour controls and let a colour drag finish without
     * leaving the progress dialog up.
     */
    @Test
    fun colourOfALightWithoutAYellowValueLeavesTheScreenUsable() {
        light.put("yellowValue", JSONObject.NULL)
        val activity = open().get()
        assertTrue(activity.shown(R.id.colorCon))
        activity.drag(R.id.color, 0.5f)
        assertFalse(activity.progressDialog.isShowing)
    }

    @Test
    fun renameTheHubAndTheLight() {
        val hubScreen = open(isHub = true).get()
        val dialog = menu(hubScreen, R.id.rename)
        // Blank input gets the name-required toast, and "Desk", the light's name, gets the
        // duplicate-name toast. The dialog stays open, so later saves reuse it.
        dialog.save("   ", hubScreen)
        assertEquals(string(R.string.toast_register_hub_name), toast())
        dialog.save("Desk", hubScreen)
        assertEquals(string(R.string.message_error_overlap_name), toast())
        dialog.save("Hall", hubScreen)
        assertFalse(dialog.isShowing)
        assertEquals("Hall", hub.getString("name"))
        assertEquals("Hall", hubScreen.text(R.id.lightNameText))
        assertEquals(string(R.string.toast_add_device_hub_rename_success, "Living", "Hall"), toast())
        val lightScreen = open().get()
        menu(lightScreen, R.id.rename).save("Lamp", lightScreen)
        assertEquals("Lamp", light.getString("name"))
        assertEquals("Lamp", row()!!.getAsString("name"))
        assertEquals(string(R.string.toast_add_device_light_rename_success, "Desk", "Lamp"), toast())
        // With no backend, the rename fails and the local row keeps "Lamp".
        backend.stop()
        menu(lightScreen, R.id.rename).save("Shelf", lightScreen)
        assertEquals(string(R.string.toast_rename_fail), toast())
        assertEquals("Lamp", row()!!.getAsString("name"))
    }

    /**
     * hub-2 and its timer check that deleting hub-1 removes only hub-1's schedules and leaves
     * hub-2's timer in place.
     */
    @Test
    fun deleteTheLightThenTheHubWithItsSchedulesAndTimers() {
        Lights.addHub(backend, user, "hub-2", "Kitchen", "roomlight")
        Schedules.add(backend, user, "schedule", JSONObject("""{"power":"off","times":"22:00:00","days":["mon"],"device":{"id":"hub-1","type":"hub"}}"""))
        val timer = Schedules.add(backend, user, "timer", JSONObject("""{"power":"off","duration":"00:10:00","device":{"id":"hub-2","type":"hub"}}"""))
        val hubScreen = open(isHub = true).get()
        // While node-3 still exists under hub-1, deleting the hub fails and its screen stays open
        // for a later retry.
        menu(hubScreen, R.id.deleteLight).ok(hubScreen)
        assertEquals(string(R.string.toast_hub_delete_fail), toast())
        assertFalse(hubScreen.isFinishing)
        val lightScreen = open().get()
        menu(lightScreen, R.id.deleteLight).ok(lightScreen)
        assertNull(Lights.find(backend, user, "node-3"))
        assertEquals(string(R.string.toast_add_device_light_delete_success, "Desk"), toast())
        assertTrue(lightScreen.isFinishing)
        // The hub screen opened before is reused. With its light gone, the delete now removes the
        // hub, its groups and its schedules.
        menu(hubScreen, R.id.deleteLight).ok(hubScreen)
        assertNull(Lights.find(backend, user, "hub-1"))
        assertTrue(Groups.groups(backend, user).values.none { it.getString("hubId") == "hub-1" })
        assertTrue(Schedules.of(backend, user, "hub-1", "schedule").isEmpty())
        assertEquals(listOf(timer.getString("id")), Schedules.of(backend, user, "hub-2", "timer").map { it.getString("id") })
        assertEquals(string(R.string.toast_add_device_hub_delete_success, "Living"), toast())
        assertEquals(999, shadowOf(hubScreen).resultCode)
        assertTrue(hubScreen.isFinishing)
    }

    /**
     * Deleting an offline light still removes it from the backend, then shows a dialog asking for
     * the light to be reset.
     */
    @Test
    fun deletingAnOfflineLightAsksForAReset() {
        val activity = open()
        light.put("connectivity", "offline")
        activity.pause().resume()
        settle(activity.get())
        menu(activity.get(), R.id.deleteLight).ok(activity.get())
        assertNull(Lights.find(backend, user, "node-3"))
        assertEquals(string(R.string.dialog_title_need_to_initial), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleText).text.toString())
        // its OK opens the add-light screen for the light's hub, where the reset light is registered again
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        assertTrue(activity.get().isFinishing)
        val app = RecipeApplication.context as android.app.Application
        // Location permissions, the GPS provider and Bluetooth are all set on, so the add-light
        // screen can move past its checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // Puts node-3 back in pairing mode under hub-1, ready for the add-light search.
        Lights.pairZigbee(backend, "hub-1", "node-3", 3, "bulb", 2)
        // Builds the add-light screen from the intent the detail screen started, so it gets the
        // same extras the detail screen sent.
        val add = Robolectric.buildActivity(AddLightActivity::class.java, shadowOf(activity.get()).nextStartedActivity).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000)) // past the single-click guard
        add.findViewById<View>(R.id.start).performClick()
        // The next button is enabled only once the search has found the paired light.
        waitFor { add.findViewById<View>(R.id.next).isEnabled }
        add.findViewById<View>(R.id.next).performClick()
        add.findViewById<EditText>(R.id.nameEdit).setText("Desk lamp")
        add.findViewById<View>(R.id.register).performClick()
        waitFor { Lights.find(backend, user, "node-3") != null }
        assertEquals("Desk lamp", Lights.find(backend, user, "node-3").getString("name"))
    }

    /**
     * The light's record is edited before each save so the test can tell which brightness became
     * the default.
     */
    @Test
    fun saveTheStateAsThePowerOnDefault() {
        val controller = open()
        val activity = controller.get()
        light.put("brightness", 100)
        menu(activity, R.id.saveState)
        assertEquals(100, light.getJSONObject("defaultMode").getInt("brightness"))
        assertEquals(string(R.string.toast_set_state_default_success), toast())
        // The offline save must fail and leave defaultMode at 100, not the new 30.
        light.put("connectivity", "offline").put("brightness", 30)
        menu(activity, R.id.saveState)
        assertEquals(string(R.string.toast_save_state_fail), toast())
        assertEquals(100, light.getJSONObject("defaultMode").getInt("brightness"))
        // older firmware has no default mode
        light.put("zigbeeVersion", "0.9.5")
        controller.pause().resume()
        settle(activity)
        activity.findViewById<View>(R.id.more).performClick()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.saveState).visibility)
    }

    /**
     * Covers a search that finds nothing, then a second search after a switch is paired, then the
     * menu offering deletion.
     */
    @Test
    fun addAWallSwitch() {
        val activity = open().get()
        // nothing in pairing mode: the search comes back empty and the dialog offers to search again
        menu(activity, R.id.addSwitch)
        var dialog: Dialog = activity.addSwitchDialog
        waitFor { dialog.findViewById<View>(R.id.refresh).visibility == View.VISIBLE }
        assertEquals(string(R.string.toast_search_again_switch), toast())
        // Waits until the light stops joining and the dialog has finished cancelling, so the
        // refresh click starts a fresh search instead of racing the old one.
        waitFor { !light.optBoolean("joining") && !(dialog as LightDetailActivity.AddSwitchDialog).cancelingSwitch }
        Lights.pairSwitch(backend, user, "aa", 9)
        dialog.findViewById<View>(R.id.refresh).performClick()
        waitFor { !dialog.isShowing }
        settle(activity)
        // The pairing test's backend names the switch "switch-aa" from mac "aa", and the same JSON
        // lands in the row's addOn.
        assertEquals("switch-aa", light.getJSONObject("switchDevice").getString("id"))
        assertEquals(string(R.string.toast_add_switch_success), toast())
        assertTrue(activity.shown(R.id.switchCon))
        assertEquals("switch-aa", JSONObject(row()!!.getAsString("addOn")).getString("id"))
        // the menu now offers to delete it
        activity.findViewById<View>(R.id.more).performClick()
        dialog = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.delete_switch), dialog.findViewById<TextView>(R.id.switchText).text.toString())
    }

    /**
     * With a switch present, the addSwitch menu item opens a confirm dialog; OK removes the switch
     * from the backend and resets addOn to an empty JSON object.
     */
    @Test
    fun deleteTheWallSwitch() {
        switchOf(light)
        val activity = open().get()
        menu(activity, R.id.addSwitch).ok(activity)
        assertFalse(light.has("switchDevice"))
        assertEquals("{}", row()!!.getAsString("addOn"))
        assertEquals(string(R.string.toast_delete_switch_success), toast())
        assertFalse(activity.shown(R.id.switchCon))
    }

    /**
     * Either way, removing a switch that no longer exists or adding one to a light that no longer
     * exists ends with the not-found toast and a closed screen.
     */
    @Test
    fun wallSwitchCallsOnAGoneLightOrSwitchCloseTheScreen() {
        switchOf(light)
        val removeGone = open().get()
        light.remove("switchDevice")
        menu(removeGone, R.id.addSwitch).ok(removeGone)
        assertEquals(string(R.string.toast_not_found_lighting), toast())
        assertTrue(removeGone.isFinishing)
        val addToGone = open().get()
        Lights.devices(backend, user).remove("node-3")
        menu(addToGone, R.id.addSwitch)
        assertEquals(string(R.string.toast_not_found_lighting), toast())
        assertTrue(addToGone.isFinishing)
    }

    @Test
    fun updateTheWallSwitchFirmware() {
        switchOf(light)
        // The offered version makes the update row show; success comes as a toast later, so the
        // test waits for it.
        Lights.offerFirmware(backend, user, "switch-aa", "1.2.0")
        val controller = open()
        val activity = controller.get()
        assertTrue(activity.shown(R.id.switchUpdateText))
        activity.click(R.id.switchUpdateCon)
        ShadowDialog.getLatestDialog().ok(activity)
        waitFor { toast() == string(R.string.toast_update_switch_success) }
        settle(activity)
        assertEquals("1.2.0", light.getJSONObject("switchDevice").getString("zigbeeVersion"))
        assertFalse(activity.shown(R.id.switchUpdateText))
        // an offline switch is not updated
        switchOf(light, "offline").getJSONObject("switchDevice").put("isZigbeeUpdatable", true)
        controller.pause().resume()
        settle(activity)
        activity.findViewById<View>(R.id.switchUpdateCon).performClick()
        ShadowDialog.getLatestDialog().ok(activity)
        assertEquals(string(R.string.network_connection_check), toast())
        assertEquals("1.0.0", light.getJSONObject("switchDevice").getString("zigbeeVersion"))
    }

    /**
     * Checks the light and hub firmware updates, then a hub update refused while offline.
     */
    @Test
    fun updateTheLightAndHubFirmware() {
        Lights.offerFirmware(backend, user, "node-3", "1.1.0")
        val activity = open().get()
        assertTrue(activity.shown(R.id.updateCon))
        activity.click(R.id.updateCon)
        ShadowDialog.getLatestDialog().ok(activity)
        assertEquals("1.1.0", light.getString("zigbeeVersion"))
        assertEquals(string(R.string.toast_update_light_zigbee_success, "Desk"), toast())
        assertEquals("v1.1.0", activity.text(R.id.versionText))
        assertFalse(activity.shown(R.id.updateCon))
        Lights.offerFirmware(backend, user, "hub-1", "1.1.0")
        val controller = open(isHub = true)
        val hubScreen = controller.get()
        hubScreen.click(R.id.updateCon)
        // The hub goes offline after the confirm dialog opens and before OK, so the request itself
        // is refused.
        hub.put("connectivity", "offline")
        ShadowDialog.getLatestDialog().ok(hubScreen)
        assertEquals(string(R.string.toast_update_zigbee_fail), toast())
        // After the failure the update row is hidden until a refresh, here pause and resume,
        // brings it back.
        assertFalse(hubScreen.shown(R.id.updateCon))
        hub.put("connectivity", "online")
        controller.pause().resume()
        settle(hubScreen)
        hubScreen.click(R.id.updateCon)
        ShadowDialog.getLatestDialog().ok(hubScreen)
        assertEquals("1.1.0", hub.getString("zigbeeVersion"))
        assertEquals(string(R.string.toast_update_hub_zigbee_success, "Living"), toast())
    }
}
