/*
 * Exercises LightsGroupDetailActivity against BackendStandIn, which Lights and Groups seed with
 * hub "hub-1", lights node-1 "Desk" and node-2 "Lamp", and group "group-a" named "Living" that
 * holds the hub and node-1. setUp runs MainActivity so its home tab writes the local lightsGroup
 * rows. It then taps each group row and keeps the Intent that tap starts. open() replays one of
 * those Intents, or a copy marked as a new group, so the detail screen starts as the home screen
 * would start it. waitFor pumps the looper until a condition holds or five seconds pass, and
 * settle waits for the progress dialog. Tests then compare backend JSON, local rows, toasts and
 * views.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Groups
import standin.Lights
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    /**
     * The same user signs in, owns the seeded hub, lights and groups, and goes into the account
     * row.
     */
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    /**
     * The local gdx of "Living", read from the Intent its home row starts. row() uses it by
     * default.
     */
    private var gdx = 0
    /**
     * One Intent per home group row, in row order: index 0 is the all-lights group and index 1 is
     * Living.
     */
    private lateinit var opens: List<Intent>

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        Lights.addHub(backend, user, "hub-1", "Hub", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-1", 1, "Desk", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-2", 2, "Lamp", "bulb")
        Groups.addGroup(backend, user, "hub-1", "group-a", "Living", "hub-1", "node-1")
        // the account row LoginActivity leaves; the home tab's refresh leaves the rows of the hub, its lights and groups
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            db.insert("account", null, ContentValues().apply { put("id", user); put("mainHdx", 0); put("hdxList", "[]") })
        }
        // MainActivity's home tab fetches from the backend and fills the local hub, light and
        // group rows that the detail screen reads.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.fragments.filterIsInstance<MainFragmentHome>().first()
        // The wait, with a pause after it, is done three times. The home tab must therefore be
        // seen finished with its progress dialog closed on three separate checks before its rows
        // are used.
        repeat(3) { waitFor { home.getServerFinished && !home.progressDialog.isShowing }; Thread.sleep(150) }
        // the home's group rows, the all-lights group first, and what a tap on each starts
        val rows = home.requireView().findViewById<LinearLayout>(R.id.lightsGroupListCon)
        // Before each tap, the main looper runs 1100 ms of scheduled work. nextStartedActivity
        // then takes the Intent that this tap started, rather than an earlier one.
        opens = (0 until rows.childCount).map { ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); rows.getChildAt(it).performClick(); shadowOf(main).nextStartedActivity }
        gdx = opens[1].getIntExtra("gdx", 0)
    }

    @After
    fun tearDown() = backend.stop()

    // as the home screen's group row starts it (1: Living, 0: all lights), or a new group as the add-group dialog does
    private fun open(row: Int = 1, newGroup: String? = null): ActivityController<LightsGroupDetailActivity> {
        // A new group reuses Living's Intent with gdx -1, an empty gid and the chosen name. The
        // other extras in the copy stay as the home screen set them.
        val intent = if (newGroup == null) opens[row] else Intent(opens[1]).putExtra("gdx", -1).putExtra("gid", "").putExtra("groupName", newGroup)
        return Robolectric.buildActivity(LightsGroupDetailActivity::class.java, intent).setup().also { settle(it.get()) }
    }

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
     * A finishing screen ends the wait at once. A screen with no progress dialog at all counts as
     * settled.
     */
    private fun settle(activity: LightsGroupDetailActivity) = waitFor { activity.isFinishing || activity.progressDialog?.isShowing != true }

    private fun LightsGroupDetailActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle(this)
    }

    private fun LightsGroupDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun menu(activity: LightsGroupDetailActivity, item: Int): Dialog {
        activity.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /** Checks exactly the named lights in the lights dialog and confirms. */
    private fun Dialog.choose(activity: LightsGroupDetailActivity, vararg names: String) {
        val list = findViewById<LinearLayout>(R.id.lightsList)
        // Every checkbox is set, not only the named ones, so lights checked before are unchecked
        // unless named. Matching is by each checkbox's text.
        for (i in 0 until list.childCount) (list.getChildAt(i) as CheckBox).isChecked = (list.getChildAt(i) as CheckBox).text in names
        findViewById<View>(R.id.ok).performClick()
        settle(activity)
    }

    private fun drag(activity: LightsGroupDetailActivity, id: Int, fraction: Float) {
        val bar = activity.findViewById<SeekBar>(id)
        // The touch point lies a fraction of the way along the track between the bar's paddings;
        // 0.5 lands midway. Both the down and up events use this x.
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        val now = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10f, 0))
        settle(activity)
    }

    /**
     * Returns null when no local row has this gdx. Otherwise it returns the name, didList,
     * contents and addOn columns as stored.
     */
    private fun row(gdx: Int = this.gdx): ContentValues? = SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
        db.rawQuery("SELECT name, didList, contents, addOn FROM lightsGroup WHERE gdx = ?", arrayOf(gdx.toString())).use { c ->
            if (!c.moveToFirst()) null else ContentValues().apply {
                put("name", c.getString(0)); put("didList", c.getString(1)); put("contents", c.getString(2)); put("addOn", c.getString(3))
            }
        }
    }

    private fun group() = Groups.group(backend, user, "group-a")
    private fun light(id: String) = Lights.find(backend, user, id)
    private fun lights(gid: String) = Groups.group(backend, user, gid).getJSONArray("lights").toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)

    @Test
    fun seeAndRefreshTheGroup() {
        val controller = open()
        val activity = controller.get()
        assertEquals("Living", activity.text(R.id.titleText))
        // The list joins the member names with ", ", and the hub is listed under its own name.
        assertEquals("Hub, Desk", activity.text(R.id.listText))
        assertEquals("100%", activity.text(R.id.brightnessText))
        // The switch section stays hidden while the group has no switch.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switchCon).visibility)
        group().put("name", "Lounge")
        Lights.find(backend, user, "hub-1").put("connectivity", "offline")
        Lights.find(backend, user, "node-1").put("connectivity", "offline")
        // The backend is changed directly, and pausing and resuming triggers the refresh. The new
        // name must reach the title and the local row alike.
        controller.pause().resume()
        settle(activity)
        assertEquals("Lounge", activity.text(R.id.titleText))
        assertEquals("Lounge", row()!!.getAsString("name"))
        // With the hub and node-1 offline, the power controls are disabled.
        assertFalse(activity.findViewById<View>(R.id.powerOn).isEnabled)
    }

    @Test
    fun theAllLightsGroupHasEveryLightOfTheHubUnderItsTitle() {
        val activity = open(0).get()
        assertEquals(string(R.string.all_lights), activity.text(R.id.titleText))
        // The all-lights group lists every light of the hub, including Lamp, which is not in
        // Living.
        assertEquals("Hub, Desk, Lamp", activity.text(R.id.listText))
    }

    @Test
    fun refreshFailuresShowWhatTheCodeShows() {
        val deletedElsewhere = open()
        // The group is deleted on the backend after the screen opened, so the refresh on resume
        // reports it missing and closes the screen.
        Groups.groups(backend, user).remove("group-a")
        deletedElsewhere.pause().resume()
        settle(deletedElsewhere.get())
        assertEquals(string(R.string.toast_not_found_group), toast())
        assertTrue(deletedElsewhere.get().isFinishing)
        // With the backend stopped, the refresh fails; the screen shows the failure toast and
        // stays open.
        backend.stop()
        val unreachable = open()
        assertEquals(string(R.string.toast_refresh_group_fail), toast())
        assertFalse(unreachable.get().isFinishing)
    }

    @Test
    fun switchTheGroupOffAndOnAndSetBrightnessAndColour() {
        val activity = open().get()
        activity.click(R.id.powerOff)
        // Power commands reach only the group's members, so node-2, which is outside Living, stays
        // on.
        assertEquals("off", light("hub-1").getString("power"))
        assertEquals("off", light("node-1").getString("power"))
        assertEquals("on", light("node-2").getString("power"))
        activity.click(R.id.powerOn)
        assertEquals("on", light("node-1").getString("power"))
        drag(activity, R.id.brightness, 0.5f)
        // The brightness is stored on the light and in the local row's contents, and the label
        // shows the percentage.
        assertEquals(128, light("node-1").getInt("brightness"))
        assertEquals(128, JSONObject(row()!!.getAsString("contents")).getInt("brightness"))
        assertEquals("50%", activity.text(R.id.brightnessText))
        drag(activity, R.id.color, 0.2f)
        // Moving the colour bar to 0.2 sets yellowValue on the node and a color string on the hub,
        // and the local contents keeps the same yellowValue.
        assertEquals(51, light("node-1").getInt("yellowValue"))
        assertEquals("204,51,0", light("hub-1").getString("color"))
        assertEquals(51, JSONObject(row()!!.getAsString("contents")).getInt("yellowValue"))
    }

    @Test
    fun controlOfAGroupGoneOfflineFails() {
        val activity = open().get()
        light("hub-1").put("connectivity", "offline")
        light("node-1").put("connectivity", "offline")
        activity.click(R.id.powerOff)
        assertEquals(string(R.string.toast_control_power_fail), toast())
        // The failed command leaves node-1's power unchanged on the backend.
        assertEquals("on", light("node-1").getString("power"))
        assertFalse(activity.findViewById<View>(R.id.powerOn).isEnabled)
    }

    @Test
    fun chooseTheLightsOfANewGroup() {
        // A new group's screen opens its lights dialog straight away, so the latest dialog is that
        // one.
        val activity = open(newGroup = "Study").get()
        ShadowDialog.getLatestDialog().choose(activity, "Lamp", "Desk")
        val gid = activity.gid
        assertEquals("Study", Groups.group(backend, user, gid).getString("name"))
        // The backend stores the lights in list order, node-1 before node-2, whatever order the
        // names were passed in.
        assertEquals("[{\"nodeId\":\"node-1\"},{\"nodeId\":\"node-2\"}]", lights(gid))
        assertEquals(string(R.string.toast_add_lights_list_success), toast())
        assertEquals("Study", activity.text(R.id.titleText))
        assertEquals("[node-1, node-2]", row(activity.gdx)!!.getAsString("didList"))
        activity.finish()
        // Once lights have been added, closing the screen returns result code 222.
        assertEquals(222, shadowOf(activity).resultCode)
    }

    @Test
    fun aNewGroupIsNotMadeWithoutItsLights() {
        var activity = open(newGroup = "Study").get()
        // node-2 is deleted on the backend after the dialog opened, so choosing Lamp fails, shows
        // not-found and closes the screen.
        Lights.devices(backend, user).remove("node-2")
        ShadowDialog.getLatestDialog().choose(activity, "Lamp")
        assertEquals(string(R.string.toast_not_found_lighting), toast())
        assertTrue(activity.isFinishing)
        activity = open(newGroup = "Study").get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        // Cancelling the dialog also closes the screen. The group count stays at 2, so neither
        // attempt created a group.
        assertTrue(activity.isFinishing)
        assertEquals(2, Groups.groups(backend, user).size)
    }

    @Test
    fun editTheLightsOfTheGroup() {
        val activity = open().get()
        menu(activity, R.id.editLights).choose(activity, "Hub", "Lamp")
        // The hub is stored under hubId and the light under nodeId.
        assertEquals("[{\"hubId\":\"hub-1\"},{\"nodeId\":\"node-2\"}]", lights("group-a"))
        assertEquals(string(R.string.toast_edit_lights_list_success), toast())
        assertEquals("Hub, Lamp", activity.text(R.id.listText))
        // Once the group has been deleted on the backend, an edit of its lights reports it missing
        // and the screen closes.
        Groups.groups(backend, user).remove("group-a")
        menu(activity, R.id.editLights).choose(activity, "Desk")
        assertEquals(string(R.string.toast_not_found_group), toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun renameTheGroup() {
        // A second group named Kitchen makes that name overlap, so the first save is refused with
        // the overlap message.
        Groups.addGroup(backend, user, "hub-1", "group-b", "Kitchen", "node-2")
        val activity = open().get()
        val dialog = menu(activity, R.id.rename)
        dialog.findViewById<EditText>(R.id.nameEdit).setText("Kitchen")
        dialog.findViewById<View>(R.id.save).performClick()
        settle(activity)
        assertEquals(string(R.string.message_error_overlap_name), toast())
        assertEquals("Living", group().getString("name"))
        dialog.findViewById<EditText>(R.id.nameEdit).setText("Lounge")
        dialog.findViewById<View>(R.id.save).performClick()
        settle(activity)
        // After a successful rename, the dialog closes and the backend, the local row and the
        // title all carry the new name.
        assertFalse(dialog.isShowing)
        assertEquals("Lounge", group().getString("name"))
        assertEquals("Lounge", row()!!.getAsString("name"))
        assertEquals("Lounge", activity.text(R.id.titleText))
        assertEquals(string(R.string.toast_add_group_rename_success, "Living", "Lounge"), toast())
    }

    @Test
    fun deleteTheGroup() {
        val activity = open().get()
        menu(activity, R.id.deleteGroup).findViewById<View>(R.id.ok).performClick()
        settle(activity)
        assertNull(group())
        assertEquals(string(R.string.toast_add_group_delete_success, "Living"), toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addAndDeleteASwitchForTheGroup() {
        // The switch is put in pairing mode before the search starts, so the search finds it.
        Lights.pairSwitch(backend, user, "mac-5", 5)
        val activity = open().get()
        menu(activity, R.id.addSwitch)
        // The dialog is taken from the activity's field because the menu helper would return
        // whichever dialog is latest.
        val dialog = activity.addSwitchDialog
        waitFor { !dialog.isShowing }
        settle(activity)
        assertEquals("switch-mac-5", group().getJSONObject("switchDevice").getString("id"))
        assertEquals(string(R.string.toast_add_switch_success), toast())
        // The found switch is stored in the local row's addOn as well as on the backend.
        assertEquals("switch-mac-5", JSONObject(row()!!.getAsString("addOn")).getString("id"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.switchCon).visibility)
        // With a switch present, the same menu item opens a delete confirmation.
        menu(activity, R.id.addSwitch).findViewById<View>(R.id.ok).performClick()
        settle(activity)
        assertFalse(group().has("switchDevice"))
        assertEquals(string(R.string.toast_delete_switch_success), toast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switchCon).visibility)
    }

    @Test
    fun aSearchThatFindsNoSwitchOffersToSearchAgain() {
        val activity = open().get()
        menu(activity, R.id.addSwitch)
        val dialog = activity.addSwitchDialog
        waitFor { toast() == string(R.string.toast_search_again_switch) }
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.refresh).visibility)
        // The wait lasts until the dialog no longer reports cancelingSwitch, and only then does
        // the switch pair and refresh start a new search.
        waitFor { !dialog.cancelingSwitch }
        Lights.pairSwitch(backend, user, "mac-6", 6)
        dialog.findViewById<View>(R.id.refresh).performClick()
        waitFor { !dialog.isShowing }
        assertEquals("switch-mac-6", group().getJSONObject("switchDevice").getString("id"))
    }

    @Test
    fun updateTheSwitchFirmware() {
        // Version 1.0.0 with 1.1.0 on offer makes the update row show when the screen opens.
        group().put("switchDevice", JSONObject().put("id", "switch-mac-7").put("connectivity", "online").put("zigbeeVersion", "1.0.0"))
        Lights.offerFirmware(backend, user, "switch-mac-7", "1.1.0")
        val controller = open()
        val activity = controller.get()
        // the switch drops off the network before the user confirms
        group().getJSONObject("switchDevice").put("connectivity", "offline")
        activity.findViewById<View>(R.id.switchUpdateCon).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        waitFor { toast() == string(R.string.toast_update_zigbee_fail) }
        settle(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switchUpdateCon).visibility)
        group().getJSONObject("switchDevice").put("connectivity", "online")
        // After the switch is back online, a refresh on resume shows the update row again.
        controller.pause().resume()
        settle(activity)
        activity.findViewById<View>(R.id.switchUpdateCon).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.ok).performClick()
        // The progress text shows as soon as the update is confirmed, before the dialog closes.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.progressText).visibility)
        waitFor { !dialog.isShowing }
        settle(activity)
        assertEquals("1.1.0", group().getJSONObject("switchDevice").getString("zigbeeVersion"))
        assertEquals(string(R.string.toast_update_switch_success), toast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.switchUpdateCon).visibility)
    }
}
