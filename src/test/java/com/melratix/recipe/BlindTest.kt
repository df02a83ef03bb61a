/*
 * Checks the blind screen, ApplianceBlindActivity, against a blind added to a backend started for
 * each test: moving and tilting it, refreshing on resume, renaming, changing its remote code and
 * deleting it. setUp adds the blind with Blind.add and writes the hub and device rows a
 * home-screen refresh leaves, keeping their generated hdx and ddx for the intent. Each step that
 * reaches the backend is followed by settle, which polls until the progress dialog is closed or
 * the activity is finishing, for at most five seconds. Assertions then compare the blind's JSON,
 * the views and the device row read back by row().
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Blind

@RunWith(RobolectricTestRunner::class)
class BlindTest {
    /**
     * Passed to StandIns.signedInUser and to every Blind call, so the signed-in user owns the
     * blind.
     */
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    /**
     * JSON returned by Blind.add; tests read percent, tilt, name and remoteCode from it after each
     * action, and put values into it to change the blind's state.
     */
    private lateinit var blind: JSONObject
    /**
     * Row ids from the inserts in setUp; 0 until setUp has run.
     */
    private var hdx = 0
    private var ddx = 0

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        // The controls array of this JSON is copied into the device row's contents below.
        blind = Blind.add(backend, user, "hub-1", "node-7", 7, "Bedroom")
        // the rows the home screen's refresh leaves for this hub and blind
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            hdx = db.insert("hub", null, ContentValues().apply { put("hid", "hub-1"); put("editable", true) }).toInt()
            ddx = db.insert("device", null, ContentValues().apply {
                put("hdx", hdx); put("hid", "hub-1"); put("did", "node-7"); put("address", 7)
                put("type", "appliance blind"); put("name", "Bedroom")
                // contents holds functionType 1 and the same controls array the blind was added
                // with.
                put("contents", JSONObject().put("functionType", 1).put("controls", blind.getJSONArray("controls")).toString())
                put("connectivity", "online"); put("sequence", 1); put("addOn", "{}")
            }).toInt()
        }
    }

    @After
    fun tearDown() = backend.stop()

    // as the home screen's DeviceDetailClickListener starts it
    private fun open(): ActivityController<ApplianceBlindActivity> {
        val intent = Intent(RecipeApplication.context, ApplianceBlindActivity::class.java).putExtra("hdx", hdx).putExtra("ddx", ddx)
        // setup() runs create, start and resume; settle then waits for the first read to finish or
        // for the activity to finish, as it does when the row is gone.
        return Robolectric.buildActivity(ApplianceBlindActivity::class.java, intent).setup().also { settle(it.get()) }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            StandIns.idle()
            if (condition()) return
            // Fails with "timed out" once 5000 ms have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Also returns when the activity is finishing, so tests in which the screen closes do not wait
     * out the deadline.
     */
    private fun settle(activity: ApplianceBlindActivity) = waitFor { activity.isFinishing || !activity.progressDialog.isShowing }

    private fun ApplianceBlindActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle(this)
    }

    private fun ApplianceBlindActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ApplianceBlindActivity.percent() = findViewById<SeekBar>(R.id.openClosePercent).progress

    private fun menu(activity: ApplianceBlindActivity, item: Int): Dialog {
        activity.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.save(id: Int, text: String, activity: ApplianceBlindActivity) {
        findViewById<EditText>(id).setText(text)
        findViewById<View>(R.id.save).performClick()
        settle(activity)
    }

    /**
     * Reads name, contents and connectivity of the row for ddx; null once the row is gone.
     */
    private fun row(): ContentValues? = SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
        db.rawQuery("SELECT name, contents, connectivity FROM device WHERE ddx = ?", arrayOf(ddx.toString())).use { c ->
            if (!c.moveToFirst()) null else ContentValues().apply {
                put("name", c.getString(0)); put("contents", c.getString(1)); put("connectivity", c.getString(2))
            }
        }
    }

    /**
     * Latest toast as a String, or null when none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)

    @Test
    fun openCloseTiltAndPercentageMoveTheBlind() {
        val activity = open().get()
        assertEquals("v1.0.3", activity.text(R.id.versionText))
        activity.click(R.id.up)
        // up opens the blind fully: 100 on both the backend and the bar.
        assertEquals(100, blind.getInt("percent"))
        assertEquals(100, activity.percent())
        // drag the bar to 40 % and let go
        val bar = activity.findViewById<SeekBar>(R.id.openClosePercent)
        // Touch x for 40 %: left padding plus 0.4 of the track; e.g. width 500 with 20 px padding
        // on each side gives 20 + 0.4 × 460 = 204.
        val x = bar.paddingLeft + 0.4f * (bar.width - bar.paddingLeft - bar.paddingRight)
        val now = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10f, 0))
        // DOWN and UP at the same x, 50 ms apart, with no move in between.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10f, 0))
        settle(activity)
        assertEquals(40, blind.getInt("percent"))
        assertEquals(40, activity.percent())
        activity.click(R.id.down)
        assertEquals(0, blind.getInt("percent"))
        assertEquals(0, activity.percent())
        // tilt2 sets the tilt to "down"; the row's contents still hold percent 0 from the last
        // move.
        activity.click(R.id.tilt2)
        assertEquals("down", blind.getString("tilt"))
        assertEquals(0, JSONObject(row()!!.getAsString("contents")).getInt("percent"))
    }

    @Test
    fun aControlTheBlindRefusesShowsTheFailureAndTheNewState() {
        val activity = open().get()
        // The blind goes offline on the backend, so up is refused: percent stays 0 and the reread
        // disables up.
        blind.put("connectivity", "offline")
        activity.click(R.id.up)
        assertEquals(string(R.string.toast_control_appliance_fail), toast())
        assertEquals(0, blind.getInt("percent"))
        assertFalse(activity.findViewById<View>(R.id.up).isEnabled)
    }

    @Test
    fun resumingRefreshesTheStateFromTheBackend() {
        val controller = open()
        blind.put("percent", 70).put("name", "Study").put("connectivity", "offline")
        // pause then resume makes the screen refresh; the new name, percent 70 and offline state
        // must all reach the views and the row.
        controller.pause().resume()
        settle(controller.get())
        assertEquals("Study", controller.get().text(R.id.nameText))
        assertEquals(70, controller.get().percent())
        assertFalse(controller.get().findViewById<View>(R.id.tilt1).isEnabled)
        assertEquals("offline", row()!!.getAsString("connectivity"))
    }

    @Test
    fun refreshFailuresShowWhatTheCodeShows() {
        val deletedElsewhere = open()
        // With node-7 gone from the user's blinds, the refresh on resume toasts not found and
        // finishes the screen.
        Blind.blinds(backend, user).remove("node-7")
        deletedElsewhere.pause().resume()
        settle(deletedElsewhere.get())
        assertEquals(string(R.string.toast_not_found_appliance), toast())
        assertTrue(deletedElsewhere.get().isFinishing)
        // With the backend stopped, a new screen cannot refresh: it toasts a failure and stays
        // open.
        backend.stop()
        val unreachable = open()
        assertEquals(string(R.string.toast_refresh_appliance_fail), toast())
        assertFalse(unreachable.get().isFinishing)
    }

    @Test
    fun aBlindNoLongerStoredClosesItsScreen() {
        // the home list's refresh has dropped the row of a blind deleted on another phone
        SQLiteManager(RecipeApplication.context).writableDatabase.use { it.delete("device", "ddx = $ddx", null) }
        // With no row for ddx the screen finishes during open.
        assertTrue(open().get().isFinishing)
    }

    @Test
    fun renameChecksTheNamingRuleThenRenamesEverywhere() {
        val activity = open().get()
        val dialog = menu(activity, R.id.rename)
        dialog.save(R.id.nameEdit, "Study", activity)
        assertFalse(dialog.isShowing)
        assertEquals("Study", blind.getString("name"))
        assertEquals("Study", activity.text(R.id.nameText))
        assertEquals("Study", row()!!.getAsString("name"))
        assertEquals(string(R.string.toast_add_device_appliance_rename_success, "Bedroom", "Study"), toast())
    }

    @Test
    fun anEmptyOrRefusedNameIsNotTaken() {
        // A second blind named Kitchen, so that name is already taken.
        Blind.add(backend, user, "hub-1", "node-8", 8, "Kitchen")
        val activity = open().get()
        val dialog = menu(activity, R.id.rename)
        // Blank input gets the register-name toast; "Living room blind" is refused and the field
        // cleared; Kitchen clashes with node-8; the dialog stays open and the name stays Bedroom
        // throughout.
        dialog.save(R.id.nameEdit, "   ", activity)
        assertEquals(string(R.string.toast_register_appliance_name), toast())
        dialog.save(R.id.nameEdit, "Living room blind", activity)
        assertEquals(string(R.string.message_error_not_available_name), toast())
        assertEquals("", dialog.findViewById<EditText>(R.id.nameEdit).text.toString())
        dialog.save(R.id.nameEdit, "Kitchen", activity)
        assertEquals(string(R.string.message_error_overlap_name), toast())
        assertTrue(dialog.isShowing)
        assertEquals("Bedroom", blind.getString("name"))
        assertEquals("Bedroom", row()!!.getAsString("name"))
    }

    @Test
    fun changeTheRemoteCode() {
        val activity = open().get()
        var dialog = menu(activity, R.id.changeCode)
        // only hexadecimal digits stay in the field
        dialog.findViewById<EditText>(R.id.codeEdit).setText("A1G")
        assertEquals("A1", dialog.findViewById<EditText>(R.id.codeEdit).text.toString())
        assertEquals(string(R.string.change_code_blocked_character), toast())
        dialog.save(R.id.codeEdit, "A1B2C3", activity)
        assertFalse(dialog.isShowing)
        assertEquals("A1B2C3", blind.getString("remoteCode"))
        assertEquals("A1B2C3", JSONObject(row()!!.getAsString("contents")).getString("remoteCode"))
        // The success toast names the old code 000000 and the new A1B2C3.
        assertEquals(string(R.string.toast_add_device_appliance_change_code_success, "000000", "A1B2C3"), toast())
        // a code the blind refuses
        dialog = menu(activity, R.id.changeCode)
        // The blind refuses ABC: a failure toast, and the code stays A1B2C3.
        dialog.save(R.id.codeEdit, "ABC", activity)
        assertEquals(string(R.string.toast_change_code_fail), toast())
        assertEquals("A1B2C3", blind.getString("remoteCode"))
    }

    @Test
    fun deleteRemovesTheBlindAndClosesTheScreen() {
        val activity = open().get()
        // ok in the delete dialog removes node-7 from the backend, toasts the old name and closes
        // the screen.
        menu(activity, R.id.deleteAppliance).findViewById<View>(R.id.ok).performClick()
        settle(activity)
        assertNull(Blind.blinds(backend, user)["node-7"])
        assertEquals(string(R.string.toast_add_device_appliance_delete_success, "Bedroom"), toast())
        assertTrue(activity.isFinishing)
    }
}
