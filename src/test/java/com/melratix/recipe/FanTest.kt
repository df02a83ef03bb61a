/*
 * Drives the fan and air purifier control screens under Robolectric against BackendStandIn and the
 * IrDevices registry that sits on it. Each test builds an appliance in two places through
 * appliance(): the local device row that the screen reads, and the backend record that counts
 * reads and records every command sent. open() then starts the screen with the same hdx and ddx.
 * Every later step goes through settle(), which pumps the main looper until a condition holds
 * under ir's lock. Tests take that same lock when they change an appliance behind the screen's
 * back. setUp gives every test a reset Cognito pool, a fresh backend and a signed-in user, and
 * tearDown stops the backend.
 */
package com.melratix.recipe

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.IrDevices

/** The fan and the air purifier, each opened as the home screen's device tile opens it. */
@RunWith(RobolectricTestRunner::class)
class FanTest {
    private lateinit var backend: BackendStandIn
    private lateinit var ir: IrDevices
    private lateinit var user: String

    @Before
    fun setUp() {
        // The Cognito pool is reset before the backend starts and before signedInUser runs, so the
        // username used as the owner of every appliance comes from a fresh sign-in.
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        // ir is built on the same backend, so appliances added through it are what the screens'
        // requests see.
        ir = IrDevices.of(backend)
        user = StandIns.signedInUser().username
    }

    @After
    fun tearDown() = backend.stop()

    /** The device row that the home screen's refresh leaves, and the backend's appliance. */
    private fun appliance(type: String, vararg controls: String, addOn: String = "{}", ddx: Int = 3): IrDevices.Appliance {
        // The row and the backend appliance must agree on ddx and did. For example, type "fan"
        // with ddx 4 writes did "fan-4" with address 4 and registers "fan-4" under ddx 4 for the
        // user.
        SQLiteManager(RecipeApplication.context).writableDatabase.use {
            it.insert("device", null, ContentValues().apply {
                put("ddx", ddx); put("hdx", 1); put("hid", "hub-1"); put("did", "$type-$ddx"); put("address", ddx)
                // contents carries the control list as JSON, such as
                // {"controls":["power","timer"]}, and this list is what decides which buttons and
                // filters the screen shows.
                put("type", type); put("name", "Living room"); put("contents", JSONObject().put("controls", JSONArray(controls.toList())).toString())
                put("connectivity", "online"); put("sequence", 1); put("addOn", addOn)
            })
        }
        // A non-default addOn is copied to the backend's plug as well, so a test starts with the
        // same plug on both sides. The returned Appliance is the handle whose sent, reads and plug
        // the tests check.
        return ir.add(user, type, "$type-$ddx", ddx, "Living room", *controls).also { if (addOn != "{}") it.plug = JSONObject(addOn) }
    }

    /**
     * Besides hub index 1, the Intent carries only the appliance's ddx. After the full
     * create/start/resume setup, the wait for at least one read means the screen's first refresh
     * has reached the backend before the test goes on.
     */
    private fun <T : Activity> open(type: Class<T>, appliance: IrDevices.Appliance): T {
        val intent = Intent(RecipeApplication.context, type).putExtra("hdx", 1).putExtra("ddx", appliance.ddx)
        return Robolectric.buildActivity(type, intent).setup().get().also { settle(it) { appliance.reads >= 1 } }
    }

    /**
     * The fan screen's progressDialog is read without a null check, while the purifier's is
     * nullable. A purifier screen that has not created its dialog therefore counts as not busy.
     * Any other activity type fails the cast.
     */
    private fun busy(activity: Activity) = when (activity) {
        is ApplianceFanActivity -> activity.progressDialog.isShowing
        else -> (activity as ApplianceAirpurifierActivity).progressDialog?.isShowing == true
    }

    /** Runs the main looper until the condition holds and the screen is no longer busy (Volley answers on its own threads). */
    private fun settle(activity: Activity, condition: () -> Boolean = { true }) {
        // The five-second deadline turns a condition that never comes true into an assertion
        // failure instead of a hung test.
        val deadline = System.currentTimeMillis() + 5000
        // The loop ends only when the condition holds and the activity is either finishing or
        // shows no progress dialog. A screen that closes itself ends the wait even if its dialog
        // is still up.
        while (!(synchronized(ir) { condition() } && (activity.isFinishing || !busy(activity)))) {
            StandIns.idle()
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
        // One short sleep and one more idle after the condition holds let callbacks posted right
        // after the last response, such as toasts and view updates, run before the test asserts.
        Thread.sleep(50)
        StandIns.idle()
    }

    private fun Activity.click(id: Int, appliance: IrDevices.Appliance) {
        // The count of sent commands is taken before the click, and the wait lasts until it grows.
        // The helper returns only once the control has reached the backend, so a click that sends
        // nothing times out; the test for an offline hub clicks directly for that reason.
        val sent = appliance.sent.size
        findViewById<View>(id).performClick()
        settle(this) { appliance.sent.size > sent }
    }

    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens the overflow dialog from R.id.more, taps the item inside it, and returns whatever
     * dialog is latest afterwards, which is the one the item opened.
     */
    private fun menu(activity: Activity, item: Int): Dialog {
        activity.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /** The add-plug dialog, which the progress dialog follows on the screen. */
    private fun addPlugDialog(activity: Activity): Dialog {
        menu(activity, R.id.addPlug)
        // Reads the dialog from the activity's own field, because ShadowDialog.getLatestDialog()
        // would return the progress dialog at this point.
        return if (activity is ApplianceFanActivity) activity.addPlugDialog else (activity as ApplianceAirpurifierActivity).addPlugDialog
    }

    private fun swipeToRefresh(activity: Activity) {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling it through
        // reflection runs the same refresh a swipe would, without faking a touch gesture. The
        // helper depends on that field name.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.findViewById(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Gives null until some toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)

    /**
     * Reads the addOn column of the local row with the given ddx, as the screen last wrote it.
     */
    private fun addOn(ddx: Int = 3) = SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
        db.rawQuery("SELECT addOn FROM device WHERE ddx = ?", arrayOf("$ddx")).use { it.moveToFirst(); it.getString(0) }
    }

    @Test
    fun fanPowerTogglesAndAFanWithoutItGetsOnAndOff() {
        // This fan lists power, so the toggle shows and the separate on button stays hidden. The
        // second fan uses ddx 4 so its row does not clash with this one.
        val fan = appliance("fan", "power", "windVolume")
        val activity = open(ApplianceFanActivity::class.java, fan)
        assertTrue(activity.shown(R.id.power))
        assertFalse(activity.shown(R.id.on))
        activity.click(R.id.power, fan)

        val other = appliance("fan", "on", "off", ddx = 4)
        val second = open(ApplianceFanActivity::class.java, other)
        assertFalse(second.shown(R.id.power))
        second.click(R.id.on, other)
        second.click(R.id.off, other)
        // Each appliance records only its own commands, in the order they were sent.
        assertEquals(listOf("power"), fan.sent)
        assertEquals(listOf("on", "off"), other.sent)
    }

    @Test
    fun fanWindVolumeOrWindUpAndDown() {
        val fan = appliance("fan", "power", "windVolume")
        val activity = open(ApplianceFanActivity::class.java, fan)
        assertTrue(activity.shown(R.id.wind1Con))
        assertFalse(activity.shown(R.id.wind2Con))
        activity.click(R.id.wind, fan)

        // With windVolumeUp and windVolumeDown in place of windVolume, the single wind button is
        // disabled and plus and minus send the step commands instead.
        val other = appliance("fan", "power", "windVolumeUp", "windVolumeDown", ddx = 4)
        val second = open(ApplianceFanActivity::class.java, other)
        assertFalse(second.shown(R.id.wind1Con))
        assertFalse(second.findViewById<View>(R.id.wind).isEnabled)
        second.click(R.id.plus, other)
        second.click(R.id.minus, other)
        assertEquals(listOf("windVolume"), fan.sent)
        assertEquals(listOf("windVolumeUp", "windVolumeDown"), other.sent)
    }

    @Test
    fun fanModeRotationsAndTimerAndFiltersOverWhatItLacks() {
        val fan = appliance("fan", "power", "fanMode", "verticalRotation", "horizontalRotation", "timer")
        val activity = open(ApplianceFanActivity::class.java, fan)
        // The filters lie over controls the appliance lacks, so with all four controls listed none
        // of them shows. With power alone, all four show.
        listOf(R.id.modeFilter, R.id.rotationFilter, R.id.rotation2Filter, R.id.timerFilter).forEach { assertFalse(activity.shown(it)) }
        listOf(R.id.mode, R.id.rotation, R.id.rotation2, R.id.timer).forEach { activity.click(it, fan) }
        assertEquals(listOf("fanMode", "verticalRotation", "horizontalRotation", "timer"), fan.sent)

        val bare = open(ApplianceFanActivity::class.java, appliance("fan", "power", ddx = 4))
        listOf(R.id.modeFilter, R.id.rotationFilter, R.id.rotation2Filter, R.id.timerFilter).forEach { assertTrue(bare.shown(it)) }
    }

    @Test
    fun airPurifierControlsReachTheBackend() {
        // The purifier's mode control is airpurifierMode, not fanMode. The stepped purifier lacks
        // it, so its mode filter is shown.
        val purifier = appliance("airpurifier", "power", "windVolume", "airpurifierMode", "horizontalRotation", "timer")
        val activity = open(ApplianceAirpurifierActivity::class.java, purifier)
        assertEquals("Living room", activity.text(R.id.nameText))
        assertFalse(activity.shown(R.id.modeFilter))
        listOf(R.id.power, R.id.wind, R.id.mode, R.id.rotation, R.id.timer).forEach { activity.click(it, purifier) }
        assertEquals(listOf("power", "windVolume", "airpurifierMode", "horizontalRotation", "timer"), purifier.sent)

        val stepped = appliance("airpurifier", "on", "off", "windVolumeUp", "windVolumeDown", ddx = 4)
        val second = open(ApplianceAirpurifierActivity::class.java, stepped)
        assertTrue(second.shown(R.id.modeFilter))
        listOf(R.id.on, R.id.off, R.id.plus, R.id.minus).forEach { second.click(it, stepped) }
        assertEquals(listOf("on", "off", "windVolumeUp", "windVolumeDown"), stepped.sent)
    }

    @Test
    fun refreshShowsTheServersStateAndAnOfflineHub() {
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            // Using ddx = 5 + type.name.length gives each screen its own row. The qualified names
            // com.melratix.recipe.ApplianceFanActivity and
            // com.melratix.recipe.ApplianceAirpurifierActivity have 40 and 48 characters, giving
            // ddx 45 and 53.
            val appliance = appliance(if (type == ApplianceFanActivity::class.java) "fan" else "airpurifier", "power", "timer", ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            // The changes are made under ir's lock, the same lock settle checks its condition
            // under, so a refresh cannot see them half applied.
            synchronized(ir) {
                appliance.name = "Bedroom" // from another phone
                appliance.connectivity = "offline"
                appliance.plug = JSONObject().put("id", "plug-9").put("connectivity", "online").put("consumingWatt", 7)
            }
            swipeToRefresh(activity)
            // A second read means the swipe's refresh went to the backend. The wait stays inside
            // the loop so that each screen type is checked.
            settle(activity) { appliance.reads >= 2 }
            assertEquals("Bedroom", activity.text(R.id.nameText))
            // An offline hub disables the controls and shows the timer filter. The plug's
            // consumingWatt value of 7 is shown as "7W".
            assertFalse(activity.findViewById<View>(R.id.power).isEnabled)
            assertTrue(activity.shown(R.id.timerFilter))
            assertEquals("7W", activity.text(R.id.plugWattText))
        }
    }

    @Test
    fun renameChecksTheNamingRuleThenRenames() {
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            // Both screens are given a "fan" type appliance here. Only the rename flow is being
            // checked, so the purifier screen works with the same row shape.
            val appliance = appliance("fan", "power", ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            val dialog = menu(activity, R.id.rename)
            assertEquals("Living room", dialog.findViewById<EditText>(R.id.nameEdit).text.toString())
            // Save stays disabled while the field still holds the current name.
            assertFalse(dialog.findViewById<View>(R.id.save).isEnabled) // the same name
            dialog.findViewById<EditText>(R.id.nameEdit).setText("Fan#")
            // "Fan#" brings up the naming error as soon as the text changes, before any save.
            assertEquals(string(R.string.message_error_name), dialog.findViewById<TextView>(R.id.nameErrorText).text.toString())
            // names are unique among the user's appliances, so each screen takes its own
            val name = if (type == ApplianceFanActivity::class.java) "Bedroom" else "Study"
            dialog.findViewById<EditText>(R.id.nameEdit).setText(name)
            dialog.findViewById<View>(R.id.save).performClick()
            // Both conditions are needed: the backend has the new name, and a later read shows the
            // screen reloaded it.
            settle(activity) { appliance.name == name && appliance.reads >= 2 }
            assertEquals(name, activity.text(R.id.nameText))
            // The success toast is formatted with the old name and then the new one.
            assertEquals(string(R.string.toast_add_device_appliance_rename_success, "Living room", name), toast())
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun aNameTheNamingRuleRefusesIsNotTaken() {
        val fan = appliance("fan", "power")
        val activity = open(ApplianceFanActivity::class.java, fan)
        val dialog = menu(activity, R.id.rename)
        dialog.findViewById<EditText>(R.id.nameEdit).setText("Living room fan") // longer than the rule's 10
        dialog.findViewById<View>(R.id.save).performClick()
        // The server refuses the name. The wait is for the toast because no command is sent and
        // the read count is not a reliable signal here.
        settle(activity) { toast() != null }
        assertEquals(string(R.string.message_error_not_available_name), toast())
        // After the refusal the dialog clears its field, and the backend keeps "Living room".
        assertEquals("", dialog.findViewById<EditText>(R.id.nameEdit).text.toString())
        assertEquals("Living room", fan.name)
    }

    @Test
    fun addAPlugThatIsInPairingMode() {
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            val appliance = appliance("fan", "power", ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            activity.findViewById<View>(R.id.more).performClick()
            // With no plug present, the menu item reads as add plug; removeThePlug checks the
            // delete title shown when a plug exists.
            assertEquals(string(R.string.add_plug), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.plugText).text.toString())
            val dialog = addPlugDialog(activity)
            // Pairing waits until the backend reports a search in progress, so the plug appears
            // during the search that the dialog started.
            settle(activity) { appliance.searching }
            ir.pairPlug(user, "plug-$type", 12)
            settle(activity) { appliance.plug != null && appliance.reads >= 2 }
            assertEquals(string(R.string.toast_add_plug_success), toast())
            assertFalse(dialog.isShowing)
            assertTrue(activity.shown(R.id.plugCon))
            assertEquals("12W", activity.text(R.id.plugWattText))
            // Once the plug is found, the backend is no longer searching.
            assertFalse(appliance.searching)
        }
    }

    @Test
    fun aSearchThatFindsNoPlugOffersToSearchAgain() {
        // A 200 ms search window lets the search end without finding a plug. The setting holds for
        // both iterations of the loop.
        ir.searchWaitMillis = 200
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            val appliance = appliance("fan", "power", ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            val dialog = addPlugDialog(activity)
            // The dialog offers a new search through its refresh button only after the backend
            // search has ended.
            settle(activity) { dialog.findViewById<View>(R.id.refresh).visibility == View.VISIBLE && !appliance.searching }
            assertEquals(string(R.string.toast_search_again_plug), toast())
            assertNull(appliance.plug)
            dialog.findViewById<View>(R.id.cancel).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun aPlugPairedFromAnotherPhoneRefusesTheSearchAndIsShown() {
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            val appliance = appliance("fan", "power", ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            // The plug is set on the backend only, while the local row still has none, so the
            // screen learns of it from the search's refusal and the refresh that follows.
            synchronized(ir) { appliance.plug = JSONObject().put("id", "plug-2").put("connectivity", "offline").put("consumingWatt", 0) }
            val dialog = addPlugDialog(activity)
            settle(activity) { appliance.reads >= 2 }
            assertEquals(string(R.string.toast_register_plug_fail), toast())
            assertFalse(dialog.isShowing)
            assertTrue(activity.shown(R.id.plugCon))
            // An offline plug shows "--" in place of a wattage.
            assertEquals("--", activity.text(R.id.plugWattText))
        }
    }

    @Test
    fun removeThePlug() {
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            val plug = JSONObject().put("id", "plug-1").put("connectivity", "online").put("consumingWatt", 8).toString()
            // The plug JSON goes into addOn, so the local row and the backend both start with the
            // plug.
            val appliance = appliance("fan", "power", addOn = plug, ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            assertEquals("8W", activity.text(R.id.plugWattText))
            val dialog = menu(activity, R.id.addPlug)
            // With a plug present, the addPlug menu item opens a delete confirmation instead of a
            // search.
            assertEquals(string(R.string.dialog_title_delete_plug), dialog.findViewById<TextView>(R.id.title).text.toString())
            dialog.findViewById<View>(R.id.ok).performClick()
            settle(activity) { appliance.plug == null && appliance.reads >= 2 }
            assertEquals(string(R.string.toast_delete_plug_success), toast())
            assertFalse(activity.shown(R.id.plugCon))
            // The local row's addOn goes back to "{}" once the plug is removed.
            assertEquals("{}", addOn(appliance.ddx))
        }
    }

    @Test
    fun deleteTheApplianceClosesTheScreen() {
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            val appliance = appliance("fan", "power", ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            val dialog = menu(activity, R.id.deleteAppliance)
            // The title argument is the quoted name followed by " appliance".
            assertEquals(string(R.string.dialog_title_delete_list, "'Living room' appliance"), dialog.findViewById<TextView>(R.id.title).text.toString())
            dialog.findViewById<View>(R.id.ok).performClick()
            settle(activity) { activity.isFinishing }
            assertEquals(string(R.string.toast_add_device_appliance_delete_success, "Living room"), toast())
            // After the delete, the backend no longer knows the user's appliance at this ddx.
            assertNull(ir.find(user, appliance.ddx))
        }
    }

    @Test
    fun aControlTheHubCannotSendShowsTheFailureAndAGoneApplianceClosesTheScreen() {
        for (type in listOf(ApplianceFanActivity::class.java, ApplianceAirpurifierActivity::class.java)) {
            val appliance = appliance("fan", "power", "timer", ddx = 5 + type.name.length)
            val activity = open(type, appliance)
            synchronized(ir) { appliance.connectivity = "offline" }
            // Clicked directly, without the click helper: an offline hub sends nothing, so waiting
            // on sent would time out.
            activity.findViewById<View>(R.id.power).performClick()
            // The failure is followed by a refresh, which is the second read awaited here.
            settle(activity) { appliance.reads >= 2 }
            assertEquals(string(R.string.toast_control_appliance_fail), toast())
            assertTrue(appliance.sent.isEmpty())
            assertTrue(activity.shown(R.id.timerFilter)) // the refresh shows the hub offline

            ir.remove(appliance) // deleted from another phone
            swipeToRefresh(activity)
            // After the appliance is removed on the backend, the refresh reports it missing and
            // the screen closes itself.
            settle(activity) { activity.isFinishing }
            assertEquals(string(R.string.toast_not_found_appliance), toast())
        }
    }
}
