/*
 * Robolectric tests drive the humidifier and robot-vacuum appliance screens against a backend
 * started for each test. Both concrete classes extend one abstract base, passing in their activity
 * class, device type and control names. setUp inserts a hub row and a device row into the app's
 * SQLite database and registers a matching appliance with IrDevices, so the row ids sent to the
 * screen in the intent line up with the backend's record. Each test opens the screen, acts through
 * clicks or menu dialogs, waits with settle or waitFor until the progress dialog closes, then
 * checks toasts, views, the appliance record and the device row.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.IrDevices

/** The jobs the humidifier and robot-vacuum screens share: refresh, rename, adding and removing a plug, delete, control failures. */
abstract class IrApplianceScreenTest<A : AppCompatActivity>(private val screen: Class<A>, private val type: String, private vararg val controls: String) {
    protected val user = "user@example.com"
    /**
     * Assigned in setUp and stopped in tearDown, so every test gets its own backend; a test that
     * calls stop itself makes the screen's later calls fail.
     */
    protected lateinit var backend: BackendStandIn
    protected lateinit var ir: IrDevices
    protected lateinit var appliance: IrDevices.Appliance
    /**
     * Row ids returned by the inserts in setUp; open puts them in the intent and row reads the
     * device row back through ddx.
     */
    private var hdx = 0
    private var ddx = 0

    /**
     * The local rows are written before the appliance is added, because ddx is needed by ir.add to
     * tie the backend record to the device row.
     */
    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        // the rows the home screen's refresh leaves for this hub and appliance
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            hdx = db.insert("hub", null, ContentValues().apply { put("hid", "hub-1"); put("editable", true) }).toInt()
            ddx = db.insert("device", null, ContentValues().apply {
                put("hdx", hdx); put("hid", "hub-1"); put("did", "ir-7"); put("address", 7); put("type", type); put("name", "Bedroom")
                // The same control names go into the row's contents and into ir.add, so the
                // screen's local copy and the backend agree before the first refresh.
                put("contents", JSONObject().put("aid", "ir-ir-7").put("controls", JSONArray(controls.toList())).toString())
                put("connectivity", "online"); put("sequence", 1); put("addOn", "{}")
            }).toInt()
        }
        ir = IrDevices.of(backend)
        appliance = ir.add(user, type, "ir-7", ddx, "Bedroom", *controls)
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Each screen holds its progress dialog differently, so subclasses say how to read it; settle
     * depends on this to know when a request has finished.
     */
    abstract fun progressShowing(activity: A): Boolean
    abstract fun plugDialog(activity: A): Dialog

    // as the home screen's appliance tile starts it
    protected fun open(): ActivityController<A> {
        val intent = Intent(RecipeApplication.context, screen).putExtra("hdx", hdx).putExtra("ddx", ddx)
        // settle runs right after setup, so every test starts with the initial refresh already
        // done and its toast, if any, already shown.
        return Robolectric.buildActivity(screen, intent).setup().also { settle(it.get()) }
    }

    /**
     * Polls instead of sleeping a fixed time. Each pass runs StandIns.idle and tests the condition
     * before checking the 8000 ms deadline, so a condition met on the last pass still passes. Only
     * a miss after the deadline fails the test, with "timed out".
     */
    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (true) {
            StandIns.idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * A finishing screen counts as settled, so tests where the screen closes after a not-found
     * answer do not wait out the deadline.
     */
    protected fun settle(activity: A) = waitFor { activity.isFinishing || !progressShowing(activity) }

    protected fun A.click(id: Int) {
        findViewById<View>(id).performClick()
        settle(this)
    }

    protected fun A.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun A.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Does not settle, unlike LightTest's helper. Callers either click inside the returned dialog
     * first or wait on their own condition, as the plug-search tests do.
     */
    protected fun menu(activity: A, item: Int): Dialog {
        activity.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Returns null when no device row has this ddx. The column name is pasted into the SQL, so
     * callers pass only literal column names.
     */
    protected fun row(column: String): String? = SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
        db.rawQuery("SELECT $column FROM device WHERE ddx = ?", arrayOf(ddx.toString())).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    protected fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    protected fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)

    /**
     * The offline command fails and disables power. Once the appliance is removed, the next click
     * reports it missing and closes the screen. The empty sent list shows neither attempt reached
     * the appliance as a command.
     */
    @Test
    fun aRefusedOrVanishedControlShowsWhatTheCodeShows() {
        val activity = open().get()
        appliance.connectivity = "offline"
        activity.click(R.id.power)
        assertEquals(string(R.string.toast_control_appliance_fail), toast())
        assertFalse(activity.findViewById<View>(R.id.power).isEnabled)
        appliance.connectivity = "online"
        ir.remove(appliance)
        activity.click(R.id.power)
        assertEquals(string(R.string.toast_not_found_appliance), toast())
        assertTrue(activity.isFinishing)
        assertTrue(appliance.sent.isEmpty())
    }

    /**
     * Changes made directly on the appliance record show up only after pause and resume, and the
     * plug's JSON is also written into the row's addOn column.
     */
    @Test
    fun resumingRefreshesTheStateFromTheBackend() {
        val controller = open()
        appliance.name = "Study"
        appliance.plug = JSONObject().put("id", "plug-1").put("connectivity", "online").put("consumingWatt", 35)
        controller.pause().resume()
        settle(controller.get())
        assertEquals("Study", controller.get().text(R.id.nameText))
        assertTrue(controller.get().shown(R.id.plugCon))
        assertEquals("35W", controller.get().text(R.id.plugWattText))
        assertEquals("plug-1", JSONObject(row("addOn")!!).getString("id"))
    }

    /**
     * Order matters: backend.stop comes after the not-found case. The second screen is then opened
     * with no backend, so its first refresh fails but the screen stays open.
     */
    @Test
    fun refreshFailuresShowWhatTheCodeShows() {
        val deletedElsewhere = open()
        ir.remove(appliance)
        deletedElsewhere.pause().resume()
        settle(deletedElsewhere.get())
        assertEquals(string(R.string.toast_not_found_appliance), toast())
        assertTrue(deletedElsewhere.get().isFinishing)
        backend.stop()
        val unreachable = open()
        assertEquals(string(R.string.toast_refresh_appliance_fail), toast())
        assertFalse(unreachable.get().isFinishing)
    }

    @Test
    fun renameChecksTheNamingRuleThenRenamesEverywhere() {
        val activity = open().get()
        var dialog = menu(activity, R.id.rename)
        dialog.findViewById<EditText>(R.id.nameEdit).setText("Living room humidifier")
        dialog.findViewById<View>(R.id.save).performClick()
        settle(activity)
        // The first name is refused with the not-available toast and the dialog stays open, so
        // cancel is needed before the menu can be opened again.
        assertEquals(string(R.string.message_error_not_available_name), toast())
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.cancel).performClick()
        dialog = menu(activity, R.id.rename)
        dialog.findViewById<EditText>(R.id.nameEdit).setText("Study")
        dialog.findViewById<View>(R.id.save).performClick()
        settle(activity)
        assertFalse(dialog.isShowing)
        assertEquals("Study", appliance.name)
        assertEquals("Study", activity.text(R.id.nameText))
        assertEquals("Study", row("name"))
        assertEquals(string(R.string.toast_add_device_appliance_rename_success, "Bedroom", "Study"), toast())
    }

    /**
     * With a plug already present, the addPlug menu item opens a confirm dialog that removes the
     * plug. An offline plug reporting 0 W shows "--" instead of "0W".
     */
    @Test
    fun removeThePlug() {
        appliance.plug = JSONObject().put("id", "plug-1").put("connectivity", "offline").put("consumingWatt", 0)
        val activity = open().get()
        assertEquals("--", activity.text(R.id.plugWattText))
        menu(activity, R.id.addPlug).findViewById<View>(R.id.ok).performClick()
        settle(activity)
        assertNull(appliance.plug)
        assertEquals(string(R.string.toast_delete_plug_success), toast())
        assertFalse(activity.shown(R.id.plugCon))
        // Removing the plug resets addOn to an empty JSON object rather than clearing the column.
        assertEquals("{}", row("addOn"))
    }

    /**
     * The plug is put in pairing mode before the screen opens, so the search finds it. The wait
     * covers both the dialog closing and the follow-up refresh, and the 12 given to pairPlug comes
     * back as "12W".
     */
    @Test
    fun addAPlugFindsThePlugInPairingModeAndRegistersIt() {
        ir.pairPlug(user, "plug-9", 12)
        val activity = open().get()
        menu(activity, R.id.addPlug)
        val dialog = plugDialog(activity)
        waitFor { !dialog.isShowing && !progressShowing(activity) }
        assertEquals("plug-9", appliance.plug.getString("id"))
        assertEquals(string(R.string.toast_add_plug_success), toast())
        assertEquals("12W", activity.text(R.id.plugWattText))
    }

    @Test
    fun aSearchThatFindsNoPlugOffersToSearchAgain() {
        // Shortens the search so the no-plug toast arrives well inside the 8000 ms deadline.
        ir.searchWaitMillis = 50
        val activity = open().get()
        menu(activity, R.id.addPlug)
        val dialog = plugDialog(activity)
        waitFor { toast() == string(R.string.toast_search_again_plug) }
        // Waits for the appliance to leave search mode before checking the refresh button, so the
        // check sees the dialog's final state.
        waitFor { !appliance.searching }
        assertTrue(dialog.findViewById<View>(R.id.refresh).visibility == View.VISIBLE)
        assertNull(appliance.plug)
    }

    /**
     * The success toast uses the name from before deletion, "Bedroom", and the screen closes once
     * the backend no longer knows "ir-7".
     */
    @Test
    fun deleteRemovesTheApplianceAndClosesTheScreen() {
        val activity = open().get()
        menu(activity, R.id.deleteAppliance).findViewById<View>(R.id.ok).performClick()
        settle(activity)
        assertNull(ir.find(user, "ir-7"))
        assertEquals(string(R.string.toast_add_device_appliance_delete_success, "Bedroom"), toast())
        assertTrue(activity.isFinishing)
    }
}

/**
 * Runs every inherited test against the humidifier screen and adds its own control and search-mode
 * tests.
 */
@RunWith(RobolectricTestRunner::class)
class HumidTest : IrApplianceScreenTest<ApplianceHumidActivity>(ApplianceHumidActivity::class.java, "humid", "power", "humidityVolume", "humidMode", "timer") {
    /**
     * The humidifier screen's progress dialog is read without a null check.
     */
    override fun progressShowing(activity: ApplianceHumidActivity) = activity.progressDialog.isShowing
    override fun plugDialog(activity: ApplianceHumidActivity) = activity.addPlugDialog

    @Test
    fun powerHumidityModeAndTimerAreSentAndTheStateReadAgain() {
        val activity = open().get()
        // Taken after open, so the reads from the opening refresh are not counted; each of the
        // four clicks must add exactly one read.
        val reads = appliance.reads
        for (id in listOf(R.id.power, R.id.humid, R.id.mode, R.id.timer)) activity.click(id)
        assertEquals(listOf("power", "humidityVolume", "humidMode", "timer"), appliance.sent)
        assertEquals(reads + 4, appliance.reads)
    }

    /**
     * settle runs before the checks, so search mode is seen only after the request that starts it
     * has finished; cancel must then end search mode and close the dialog.
     */
    @Test
    fun addAPlugPutsTheApplianceInSearchModeUntilCancelled() {
        val activity = open().get()
        menu(activity, R.id.addPlug)
        val dialog = activity.addPlugDialog
        settle(activity)
        assertTrue(appliance.searching)
        assertTrue(dialog.findViewById<View>(R.id.plugProgress).visibility == View.VISIBLE)
        dialog.findViewById<View>(R.id.cancel).performClick()
        waitFor { !appliance.searching }
        assertFalse(dialog.isShowing)
    }
}

/**
 * Runs the shared tests against the vacuum screen, whose view ids differ from its command names.
 */
@RunWith(RobolectricTestRunner::class)
class VacuumTest : IrApplianceScreenTest<ApplianceVacuumActivity>(ApplianceVacuumActivity::class.java, "vacuum", "power", "play", "pause", "toBase", "timer") {
    /**
     * Here the progress dialog may be null, and null counts as not showing.
     */
    override fun progressShowing(activity: ApplianceVacuumActivity) = activity.progressDialog?.isShowing == true
    override fun plugDialog(activity: ApplianceVacuumActivity) = activity.addPlugDialog

    @Test
    fun powerPlayPauseToBaseAndTimerAreSentAndTheStateReadAgain() {
        val activity = open().get()
        val reads = appliance.reads
        // start, stop and charge send play, pause and toBase, in the same order as the clicks.
        for (id in listOf(R.id.power, R.id.start, R.id.stop, R.id.charge, R.id.timer)) activity.click(id)
        assertEquals(listOf("power", "play", "pause", "toBase", "timer"), appliance.sent)
        assertEquals(reads + 5, appliance.reads)
    }
}
