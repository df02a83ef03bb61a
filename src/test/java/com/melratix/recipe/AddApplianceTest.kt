/*
 * Tests AddApplianceActivity under Robolectric against a backend started for each test, checking
 * what reaches the backend and the local database. Each test opens the activity with hdx 1 and hub
 * hub-1, as the home screen's add menu does. It then walks the wizard by tapping the list row that
 * shows a given text, and reads the current page as the ViewFlipper's shown view id. tap first
 * lets a second of main-looper time pass, then clicks and waits until no progress dialog shows, so
 * each step finishes before the next. setUp resets the user pool, starts the backend and signs the
 * user in before any activity opens; tearDown stops the backend.
 */
package com.melratix.recipe

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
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
import standin.Blind
import standin.Catalogue
import standin.IrDevices
import standin.Lights
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddApplianceTest {
    /**
     * Every backend query in these tests is keyed by this account, and setUp signs it in.
     */
    private val user = "user@example.com"
    /**
     * Set in setUp and read by sent(); anUnreachableBackendShowsTheFailure stops it mid-test, so
     * tearDown stops it a second time there.
     */
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        // Started before the sign-in and before any activity, so the activity's first requests
        // find it running.
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
    }

    @After
    fun tearDown() = backend.stop()

    // as the home screen's add menu (AddDialogApplianceListener) starts it
    private fun open(): AddApplianceActivity {
        // Every light, appliance and blind seeded below sits on hub-1, so this extra decides which
        // of them the wizard lists.
        val intent = Intent(RecipeApplication.context, AddApplianceActivity::class.java).putExtra("hdx", 1).putExtra("hubId", "hub-1")
        // setup() runs create, start and resume, so the returned activity already shows its first
        // page.
        return Robolectric.buildActivity(AddApplianceActivity::class.java, intent).setup().get()
    }

    /**
     * progressDialog is lateinit in the activity, and reading it before the first request throws;
     * that case counts as idle, so tap can return when no dialog was ever made.
     */
    private fun AddApplianceActivity.busy() =
        try { progressDialog.isShowing } catch (e: UninitializedPropertyAccessException) { false }

    private fun AddApplianceActivity.tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001)) // single-click listeners drop a tap within 1 s of the last
        view.performClick()
        // Waiting for the dialog to close means the backend call started by the click has answered
        // before the test reads the screen.
        StandIns.waitFor { !busy() }
    }

    private fun AddApplianceActivity.tap(id: Int) = tap(findViewById<View>(id))

    /** Taps the row of a list that shows this text. */
    private fun AddApplianceActivity.pick(list: Int, text: String) {
        // The rows are the direct children of the list container, in display order.
        val rows = findViewById<ViewGroup>(list).let { group -> (0 until group.childCount).map { group.getChildAt(it) } }
        // first() throws when no row shows the text, which fails the test at the step that
        // expected the row.
        tap(rows.first { it.findViewById<TextView>(R.id.name).text.toString() == text })
    }

    private fun AddApplianceActivity.rows(list: Int) = findViewById<ViewGroup>(list).childCount
    /**
     * Compared against R.id.page_N ids, so the result names a page rather than an index.
     */
    private fun AddApplianceActivity.page() = findViewById<ViewFlipper>(R.id.viewFlipper).currentView.id
    private fun AddApplianceActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Null until some toast has been shown in this test.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)
    /**
     * The control value of each command the backend recorded for the user, oldest first; its size
     * counts the signals sent so far across the whole test.
     */
    private fun sent() = Catalogue.of(backend).sent(user).map { it.getString("control") }

    /** Category TV, maker Acme, the given model: the light page. */
    private fun toLights(model: String): AddApplianceActivity = open().apply {
        tap(R.id.start)
        // The category list must hold four rows before the TV row is picked.
        assertEquals(4, rows(R.id.applianceListView))
        pick(R.id.applianceListView, string(R.string.appliance_tv))
        pick(R.id.manufacturerListView, "Acme")
        pick(R.id.modelListView, model)
        // After a model is chosen the wizard lands on page_4, the list of lights that can send the
        // signal.
        assertEquals(R.id.page_4, page())
    }

    private fun answer(button: Int, signals: Int) {
        // The dialog's button is clicked directly, without the one-second wait tap uses.
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        // Waits until the total number of recorded commands, earlier ones included, reaches the
        // given count.
        StandIns.waitFor { sent().size == signals }
    }

    @Test
    fun addAnIrApplianceThroughTheWizard() {
        // Only a light marked irCapable is listed;
        // withNoIrCapableLightTheListStaysEmptyUntilSearchedAgain shows the list without one.
        Lights.addLight(backend, user, "hub-1", "node-3", 3, "Hall light", "bulb").put("irCapable", true)
        val activity = toLights("Acme Vision 32")
        activity.pick(R.id.lightListView, "Hall light")
        // Picking the light sends "on" at once, before the user answers whether the TV responded.
        assertEquals(listOf("on"), sent())
        answer(R.id.cancel, 2) // it did not respond: the light sends off and the wizard stays
        assertEquals(R.id.page_4, activity.page())
        activity.pick(R.id.lightListView, "Hall light")
        // After OK the count reaches four: the second pick sent "on" again, and OK sends "off".
        answer(R.id.ok, 4)
        assertEquals(listOf("on", "off", "on", "off"), sent())
        // The fourth command carries the hub id, the light address as the string "3", the
        // category, the model's IR id and control "off".
        assertEquals(JSONObject().put("wifiId", "hub-1").put("address", "3").put("electType", "tv").put("irId", "ir-acm-tv-32")
            .put("control", "off").toString(), Catalogue.of(backend).sent(user)[3].toString())
        // page_5 is the naming page.
        assertEquals(R.id.page_5, activity.page())
        activity.type(R.id.nameEdit, "Hall TV")
        StandIns.readable(activity.findViewById(R.id.register))
        activity.tap(R.id.register)
        // single() fails unless exactly one IR device now exists for the user.
        val appliance = IrDevices.of(backend).all(user).single()
        assertEquals("Hall TV" to "tv", appliance.name to appliance.type)
        // The stored controls are those of the TV model, in this order.
        assertEquals("[\"on\",\"off\",\"volumeUp\",\"volumeDown\"]", appliance.controls.toString())
        assertEquals(string(R.string.toast_register_appliance_success, "Hall TV"), toast())
        // The activity reports result code 111 to its caller and closes.
        assertEquals(111, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // the catalogue the wizard browsed stays in the local database
        SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
            db.rawQuery("SELECT code, manufacturers FROM appliance WHERE type = 'tv'", null).use { c ->
                assertTrue(c.moveToFirst())
                // One row per category type; the TV category's code is T01.
                assertEquals("T01", c.getString(0))
                // manufacturers is a JSON object keyed by maker name.
                val acme = JSONObject(c.getString(1)).getJSONObject("Acme")
                assertEquals("ACM", acme.getString("manuCode"))
                // Both Acme models are kept, in this order, not only the one picked.
                assertEquals("[\"Acme Vision 55\",\"Acme Vision 32\"]", acme.getJSONArray("model").toString())
                assertEquals("[\"power\",\"onOff\"]", acme.getJSONArray("control").toString())
            }
        }
    }

    @Test
    fun withNoIrCapableLightTheListStaysEmptyUntilSearchedAgain() {
        // The hub and the light are both added without irCapable, so the light page starts with no
        // rows.
        val hub = Lights.addHub(backend, user, "hub-1", "Hub bulb", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-3", 3, "Hall light", "bulb")
        val activity = toLights("Acme Vision 55")
        assertEquals(0, activity.rows(R.id.lightListView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.findLight).visibility)
        // Changing the returned record changes what the backend reports next, so the hub is now
        // IR-capable but offline.
        hub.put("irCapable", true).put("connectivity", "offline")
        activity.tap(R.id.findLight)
        activity.pick(R.id.lightListView, "Hub bulb")
        // An offline light gets a failure toast instead of the power signal: nothing is sent and
        // no check dialog opens.
        assertEquals(string(R.string.toast_control_power_fail), toast())
        assertTrue(sent().isEmpty())
        assertFalse(ShadowDialog.getLatestDialog() is AddApplianceActivity.CheckApplianceDialog)
    }

    @Test
    fun aNameInUseIsRefused() {
        Lights.addLight(backend, user, "hub-1", "node-3", 3, "Hall light", "bulb").put("irCapable", true)
        // An IR device named Hall TV already exists for the user.
        IrDevices.of(backend).add(user, "tv", "irdev-9", 9, "Hall TV", "power")
        val activity = toLights("Acme Vision 55")
        activity.pick(R.id.lightListView, "Hall light")
        // OK right after the first pick needs only two commands: "on", then "off".
        answer(R.id.ok, 2)
        activity.type(R.id.nameEdit, "Hall TV")
        activity.tap(R.id.register)
        assertEquals(string(R.string.message_error_overlap_name), toast())
        // The refused name is cleared from the field, the wizard stays on page_5 and no second
        // device is added.
        assertEquals("", activity.findViewById<EditText>(R.id.nameEdit).text.toString())
        assertEquals(R.id.page_5, activity.page())
        assertEquals(1, IrDevices.of(backend).all(user).size)
    }

    @Test
    fun anUnreachableBackendShowsTheFailure() {
        val activity = open()
        // Stopping the backend after the activity opens makes the first catalogue request fail.
        backend.stop()
        activity.tap(R.id.start)
        assertEquals(string(R.string.toast_refresh_appliance_list_fail), toast())
        assertEquals(0, activity.rows(R.id.applianceListView))
    }

    /** Category blind, maker Initech, model Initech Roller: the hub scans for the blind. */
    private fun toBlindScan(): AddApplianceActivity = open().apply {
        tap(R.id.start)
        pick(R.id.applianceListView, string(R.string.appliance_blind))
        pick(R.id.manufacturerListView, "Initech")
        pick(R.id.modelListView, "Initech Roller")
    }

    @Test
    fun pairAZigbeeBlind() {
        Blind.of(backend).scanWaitMillis = 0
        val activity = toBlindScan()
        // The 20 s of looper time pass with nobody pressing the pairing button, so the scan ends
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)) // no pairing button pressed while the hub searched
        assertEquals(string(R.string.toast_search_again_blind), toast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.refresh).visibility)
        // The blind found is returned now, but it reaches the app only through the refresh tap
        // below.
        val found = Blind.of(backend).pressPairingButton(user, "hub-1")
        activity.tap(R.id.refresh)
        StandIns.waitFor { activity.page() == R.id.page_5 }
        assertEquals(R.id.page_5, activity.page())
        // After the scan the blind is half-paired on hub-1 and not yet registered.
        assertEquals(listOf(found), Blind.of(backend).halfPaired(user, "hub-1"))
        // For a blind the register button reads "next", because a code page follows the name.
        assertEquals(string(R.string.next), activity.findViewById<TextView>(R.id.register).text.toString())
        activity.type(R.id.nameEdit, "Bedroom")
        activity.tap(R.id.register)
        // page_6 asks for the blind's remote code.
        assertEquals(R.id.page_6, activity.page())
        activity.type(R.id.codeEdit, "A1B2C3")
        activity.tap(R.id.register_2)
        // values.single() fails unless exactly one blind is registered for the user.
        val blind = Blind.blinds(backend, user).values.single()
        assertEquals("Bedroom", blind.getString("name"))
        assertEquals("A1B2C3", blind.getString("remoteCode"))
        assertEquals("zb-ini-roller", blind.getString("irId"))
        assertEquals("hub-1", blind.getString("hubId"))
        // Registering ends the hub's pairing mode.
        assertFalse(Blind.of(backend).inPairingMode(user, "hub-1"))
        assertEquals(string(R.string.toast_register_appliance_success, "Bedroom"), toast())
        assertEquals(111, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancellingThePairingDropsTheHalfPairedBlind() {
        // The button is pressed before the scan starts, so the first scan finds the blind and
        // moves to page_5 with no refresh.
        Blind.of(backend).pressPairingButton(user, "hub-1")
        val activity = toBlindScan()
        StandIns.waitFor { activity.page() == R.id.page_5 }
        activity.tap(R.id.back_5) // back to the scan, which finds no other blind
        assertEquals(R.id.page_4_2, activity.page())
        // Leaving the scan page goes back to the model list on page_3.
        activity.tap(R.id.back_4_2)
        // The hub leaves pairing mode only after the activity's request is handled, hence the wait
        // before the checks.
        StandIns.waitFor { !Blind.of(backend).inPairingMode(user, "hub-1") }
        assertFalse(Blind.of(backend).inPairingMode(user, "hub-1"))
        // Going back drops the half-paired blind and registers none.
        assertTrue(Blind.of(backend).halfPaired(user, "hub-1").isEmpty())
        assertTrue(Blind.blinds(backend, user).isEmpty())
        assertEquals(R.id.page_3, activity.page())
    }
}
