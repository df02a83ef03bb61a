/*
 * Robolectric tests for ApplianceAcActivity, the air-conditioner screen, run against a
 * BackendStandIn server and the Ac model of its appliances. Each test calls airConditioner to
 * write a local device row and a matching server appliance, opens the screen with open, and clicks
 * its views. It then uses await to poll until the screen text or the Ac.Appliance fields change.
 * setUp resets the Cognito pool, starts a new backend and reads the signed-in user's name, and
 * tearDown stops the backend. Tests read and write appliance fields under the ac lock, the same
 * lock await holds while it checks a condition.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Intent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import kotlinx.android.synthetic.main.activity_appliance_ac.*
import kotlinx.android.synthetic.main.dialog_add_plug.refresh
import kotlinx.android.synthetic.main.dialog_appliance_more.*
import kotlinx.android.synthetic.main.dialog_rename.*
import kotlinx.android.synthetic.main.dialog_two_button.*
import kotlinx.android.synthetic.main.dialog_two_button.cancel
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
import standin.Ac
import standin.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AcTest {
    /**
     * Started fresh in every setUp, so tests never share server state.
     */
    private lateinit var backend: BackendStandIn
    private lateinit var ac: Ac
    private lateinit var user: String

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        // Every appliance a test adds through ac is served by this backend.
        ac = Ac.of(backend)
        // Keys every ac.add, ac.find and ac.pairPlug call, so the screen and the server agree on
        // whose appliance it is.
        user = StandIns.signedInUser().username
    }

    @After
    fun tearDown() {
        // JUnit runs this even when the test fails, so a failed test still stops its backend.
        backend.stop()
    }

    /** The device row and the backend's air conditioner that the home screen would have left. */
    private fun airConditioner(ddx: Int = 5, addOn: String = "{}", vararg controls: String = ALL): Ac.Appliance {
        val contents = JSONObject().put("aid", "ir-ac-$ddx").put("controls", JSONArray(controls.toList()))
            .put("temperature", 24).put("mode", "냉방").put("windVolume", "auto")
        // use closes the database once the insert is done, even when the insert fails.
        SQLiteManager(RecipeApplication.context).writableDatabase.use {
            it.insert("device", null, ContentValues().apply {
                // hdx 1 matches the hdx extra that open puts in its intent.
                put("ddx", ddx); put("hdx", 1); put("hid", "hub-1"); put("did", "ac-$ddx"); put("address", "$ddx")
                put("type", "ac"); put("name", "Living room"); put("contents", contents.toString())
                put("connectivity", "online"); put("sequence", 1); put("addOn", addOn)
            })
        }
        // Passes controls on as a vararg. The server copy starts with the same name as the row, so
        // the first refresh changes only what a test sets on the returned appliance.
        return ac.add(user, ddx, "ac-$ddx", "Living room", *controls)
    }

    /** Opened as the home screen's device tile opens it, after its first refresh from the server. */
    private fun open(appliance: Ac.Appliance): ApplianceAcActivity {
        // The two extras are how the screen finds the row that airConditioner wrote.
        val intent = Intent(RecipeApplication.context, ApplianceAcActivity::class.java)
            .putExtra("hdx", 1).putExtra("ddx", appliance.ddx)
        // setup() takes the activity through create, start and resume, so its first server read
        // starts here.
        val activity = Robolectric.buildActivity(ApplianceAcActivity::class.java, intent).setup().get()
        // Waits for one read, so every test starts from the server's state and not from the local
        // row.
        settled(activity, appliance, 1)
        return activity
    }

    /**
     * Polls every 20 ms for up to 5 seconds. Each pass idles first and then checks the condition,
     * so a condition that becomes true during the last idle still passes before the timeout is
     * tested.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            StandIns.idle()
            // The check holds the ac lock, the lock tests also take when they change appliance
            // fields.
            if (synchronized(ac) { condition() }) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits until the app has read the appliance [reads] times and the screen is no longer busy. */
    private fun settled(activity: ApplianceAcActivity, appliance: Ac.Appliance, reads: Int) {
        // The read count counts up over the test: open waits for 1, and a click that makes the
        // screen read again is followed by a wait for 2, then 3.
        await("read $reads") { appliance.reads >= reads && !activity.progressDialog.isShowing }
        // The sleep and the second idle let work posted after the progress dialog closes run
        // before the test goes on.
        Thread.sleep(100)
        StandIns.idle()
    }

    private fun moreSheet(activity: ApplianceAcActivity): BottomSheetDialog {
        activity.more.performClick()
        // The cast fails if the newest dialog is not the bottom sheet that the more button opens.
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /**
     * Calls the SwipeRefreshLayout's private mListener, the callback a pull-down gesture fires,
     * without playing the gesture.
     */
    private fun swipeToRefresh(activity: ApplianceAcActivity) {
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The server's name and temperature are changed before the screen opens. Showing "Bedroom" and
     * 27 proves the first refresh replaced the row's "Living room" and 24.
     */
    @Test
    fun opensWithTheServersStateAndRefreshesIt() {
        val appliance = airConditioner()
        appliance.name = "Bedroom"
        appliance.temperature = 27
        val activity = open(appliance)
        assertEquals("Bedroom", activity.nameText.text.toString())
        assertEquals("27℃", activity.temperature.text.toString())
        assertEquals("Cool", activity.modeText.text.toString())
        assertEquals("Auto", activity.windText.text.toString())
        // The row's addOn is "{}", so there is no plug to show.
        assertEquals(View.GONE, activity.plugCon.visibility)

        // Taken under the ac lock like every other change the test makes to appliance fields.
        synchronized(ac) { appliance.temperature = 19 } // set from another phone
        swipeToRefresh(activity)
        await("the new temperature") { activity.temperature.text.toString() == "19℃" }
        // The refreshed value has to reach the row's contents JSON too, not only the screen.
        SQLiteManager(activity).readableDatabase.use { db ->
            db.rawQuery("SELECT contents FROM device WHERE ddx = 5", null).use {
                it.moveToFirst()
                assertEquals(19, JSONObject(it.getString(0)).getInt("temperature"))
            }
        }
    }

    @Test
    fun powerTogglesAndADeviceWithoutItGetsOnAndOff() {
        val appliance = airConditioner()
        val activity = open(appliance)
        assertEquals(View.VISIBLE, activity.power.visibility)
        assertEquals(View.GONE, activity.on.visibility)
        activity.power.performClick()
        await("power on") { appliance.power }
        settled(activity, appliance, 2)

        val onOff = airConditioner(6, "{}", "on", "off", "up", "down")
        val second = open(onOff)
        assertEquals(View.GONE, second.power.visibility)
        assertEquals(View.VISIBLE, second.modeFilter.visibility)
        second.on.performClick()
        await("on") { onOff.power }
        settled(second, onOff, 2)
        second.off.performClick()
        // Each command is followed by a read, so after on and off the second device has been read
        // 3 times.
        await("off") { !onOff.power && onOff.reads >= 3 }
        settled(second, onOff, 3)
    }

    @Test
    fun temperatureGoesUpAndDown() {
        val appliance = airConditioner()
        val activity = open(appliance)
        activity.up.performClick()
        await("25℃ shown") { activity.temperature.text.toString() == "25℃" }
        activity.down.performClick()
        await("24℃ shown") { activity.temperature.text.toString() == "24℃" }
        activity.down.performClick()
        await("23℃ shown") { activity.temperature.text.toString() == "23℃" }
        assertEquals(23, appliance.temperature)
    }

    @Test
    fun modeStepsAndItsRulesAreShown() {
        val appliance = airConditioner()
        val activity = open(appliance)
        activity.mode.performClick()
        await("dehumidify") { activity.modeText.text.toString() == "Dehumidify" }
        assertEquals(View.VISIBLE, activity.windFilter.visibility) // no wind volume while dehumidifying
        activity.mode.performClick()
        await("blow") { activity.modeText.text.toString() == "Blow" }
        assertEquals("--℃", activity.temperature.text.toString()) // no temperature while blowing
        assertFalse(activity.up.isEnabled)
        assertEquals("송풍", appliance.mode())
    }

    @Test
    fun upDownWindAndWindVolume() {
        val appliance = airConditioner()
        val activity = open(appliance)
        assertEquals(View.GONE, activity.rotationFilter.visibility)
        activity.rotation.performClick()
        await("up/down wind") { appliance.udWind }
        settled(activity, appliance, 2)
        activity.wind.performClick()
        await("wind volume 1") { activity.windText.text.toString() == "1" }
        activity.wind.performClick()
        await("wind volume 2") { activity.windText.text.toString() == "2" }
        assertEquals(2, appliance.windVolume())
    }

    @Test
    fun renameShowsTheNewName() {
        val appliance = airConditioner()
        val activity = open(appliance)
        moreSheet(activity).rename.performClick()
        val dialog = activity.renameDialog
        // The dialog opens filled with the current name.
        assertEquals("Living room", dialog.nameEdit.text.toString())
        dialog.nameEdit.setText("Bedroom AC")
        // The counter shows length over limit: "Bedroom AC" has 10 characters, giving "10/10".
        assertEquals("10/10", dialog.nameEditCount.text.toString())
        dialog.save.performClick()
        await("the new name") { activity.nameText.text.toString() == "Bedroom AC" }
        assertFalse(dialog.isShowing)
        assertEquals("Bedroom AC", appliance.name)
    }

    @Test
    fun renameRefusesAnEmptyNameAndDropsOtherCharacters() {
        val activity = open(airConditioner())
        moreSheet(activity).rename.performClick()
        val dialog = activity.renameDialog
        dialog.nameEdit.setText("")
        assertFalse(dialog.save.isEnabled)
        dialog.nameEdit.setText("Room#1")
        assertEquals("Room1", dialog.nameEdit.text.toString())
        assertEquals("Only letters, digits and spaces can be used.", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.save.isEnabled)
    }

    @Test
    fun addPlugRegistersAPlugInPairingMode() {
        val appliance = airConditioner()
        val activity = open(appliance)
        val sheet = moreSheet(activity)
        assertEquals("Add smart plug", sheet.plugText.text.toString())
        sheet.addPlug.performClick()
        val dialog = activity.addPlugDialog
        assertTrue(dialog.isShowing)
        await("the search") { appliance.searching && dialog.scanPlugTimer != null }
        assertEquals(View.GONE, dialog.refresh.visibility)

        // Pairs plug-1 drawing 12 W on the server while the dialog is still searching.
        ac.pairPlug(user, "plug-1", 12)
        assertEquals("plug-1", appliance.plug.getString("id"))
        dialog.cancel.performClick()
        assertFalse(dialog.isShowing)
        // Cancel has to end the search on the server and clear the dialog's cancelingPlug flag.
        await("the search ends") { !appliance.searching && !dialog.cancelingPlug }

        // The new plug appears only after a refresh, and then the sheet item reads "Remove smart
        // plug".
        swipeToRefresh(activity)
        await("the plug") { activity.plugCon.visibility == View.VISIBLE }
        assertEquals("12W", activity.plugWattText.text.toString())
        assertEquals("Remove smart plug", moreSheet(activity).plugText.text.toString())
    }

    @Test
    fun removePlugHidesIt() {
        // The plug sits in both the row's addOn and the server appliance, so the screen shows it
        // as soon as it opens.
        val plug = JSONObject().put("id", "plug-1").put("connectivity", "online").put("consumingWatt", 8)
        val appliance = airConditioner(addOn = plug.toString())
        appliance.plug = plug
        val activity = open(appliance)
        assertEquals("8W", activity.plugWattText.text.toString())
        // With a plug present the same sheet item opens a confirm dialog instead of the search.
        moreSheet(activity).addPlug.performClick()
        val dialog = activity.deletePlugDialog
        assertEquals("Remove the smart plug from this appliance?", dialog.title.text.toString())
        dialog.ok.performClick()
        await("the plug gone") { activity.plugCon.visibility == View.GONE }
        assertNull(appliance.plug)
        // Removing the plug resets the model's addOn to "{}".
        assertEquals("{}", activity.deviceModel.addOn)
    }

    @Test
    fun deleteRemovesTheAirConditionerAndCloses() {
        val appliance = airConditioner()
        val activity = open(appliance)
        moreSheet(activity).deleteAppliance.performClick()
        val dialog = activity.deleteDialog
        assertEquals("Delete 'Living room' appliance?", dialog.title.text.toString())
        dialog.ok.performClick()
        await("closed") { activity.isFinishing }
        assertNull(ac.find(user, 5))
    }

    @Test
    fun aDeviceTheServerNoLongerHasShowsTheResultCode() {
        val appliance = airConditioner()
        val activity = open(appliance)
        ac.remove(appliance) // deleted from another phone
        activity.up.performClick()
        await("the result code") { ShadowToast.getTextOfLatestToast() == "404" }
        assertEquals("24℃", activity.temperature.text.toString())
        assertFalse(activity.isFinishing)

        moreSheet(activity).deleteAppliance.performClick()
        // Clears the first toast so the next wait needs a new "404".
        ShadowToast.reset()
        activity.deleteDialog.ok.performClick()
        await("the result code") { ShadowToast.getTextOfLatestToast() == "404" }
        assertFalse(activity.deleteDialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    companion object {
        /**
         * The controls the default appliance gets: all six, so every button is active.
         */
        val ALL = arrayOf("power", "up", "down", "acMode", "udWind", "windVolume")
    }
}
