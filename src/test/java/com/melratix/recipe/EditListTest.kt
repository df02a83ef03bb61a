/*
 * Exercises EditListActivity in its two modes: "device", which lists the hub and its lights,
 * blinds and IR appliances, and "group", which lists light groups under an all-lights header.
 * setUp seeds the backend with one of each kind, plus the local account, hub and hub device rows
 * that the screen reads. Each action goes through settle, which idles the app until the screen has
 * its server answer and no progress dialog. Tests then compare the laid-out rows, the dialogs and
 * toasts, the backend records, the screens started and the local sequence columns.
 */
package com.melratix.recipe

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn
import standin.Blind
import standin.Groups
import standin.IrDevices
import standin.Lights
import standin.Schedules

@RunWith(RobolectricTestRunner::class)
class EditListTest {
    private val user = "user@example.com"
    private lateinit var backend: BackendStandIn
    /**
     * Row id of the local hub row. It is passed as the "hdx" extra and used to query the device
     * and lightsGroup tables.
     */
    private var hdx = 0

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        Lights.addHub(backend, user, "hub-1", "Hub", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-1", 1, "Desk", "bulb")
        Blind.add(backend, user, "hub-1", "blind-1", 2, "Shade")
        IrDevices.of(backend).add(user, "tv", "ir-1", 3, "Telly", "power")
        Groups.addGroup(backend, user, "hub-1", "group-a", "Living", "node-1")
        // the rows the home screen leaves: the account, its hub and the hub itself as a device
        SQLiteManager(RecipeApplication.context).writableDatabase.use { db ->
            hdx = db.insert("hub", null, ContentValues().apply { put("hid", "hub-1"); put("productId", 1); put("gatewayId", 1); put("editable", true) }).toInt()
            // The account's main hub and hub list both point at the hub row just inserted.
            db.insert("account", null, ContentValues().apply { put("id", user); put("mainHdx", hdx); put("hdxList", "[$hdx]") })
            // The hub itself is stored as a device with sequence 0. It therefore sorts first in
            // the ordered queries below and is shown in the static header, not as a list row.
            db.insert("device", null, ContentValues().apply {
                put("hdx", hdx); put("hid", "hub-1"); put("did", "hub-1"); put("address", 0); put("type", "hub bulb"); put("name", "Hub")
                put("contents", """{"power":"on","colorType":2,"color":"127,128,0","brightness":255}"""); put("connectivity", "online")
                put("sequence", 0); put("addOn", "{}")
            })
        }
    }

    @After
    fun tearDown() = backend.stop()

    // as the home screen's "all devices" and "light groups" entries start it
    private fun open(type: String): EditListActivity {
        // Carries the extras that the home screen's entries pass. type picks "device" or "group".
        val intent = Intent(RecipeApplication.context, EditListActivity::class.java).putExtra("hdx", hdx).putExtra("hubId", "hub-1")
            .putExtra("productId", 1).putExtra("gatewayId", 1).putExtra("type", type)
        return Robolectric.buildActivity(EditListActivity::class.java, intent).setup().get().also { settle(it) }
    }

    private fun settle(activity: EditListActivity) {
        // Runs at least once. It stops when the screen is finishing, or when its server work is
        // done and its progress dialog is gone. It fails after 5 s.
        val deadline = System.currentTimeMillis() + 5000
        do {
            StandIns.idle()
            Thread.sleep(30)
            StandIns.idle()
            assertTrue("timed out", System.currentTimeMillis() < deadline)
        } while (!activity.isFinishing && (!activity.getServerFinished || activity.progressDialog.isShowing))
    }

    /**
     * Settles after every click, so server round trips started by the click are done before the
     * test looks.
     */
    private fun EditListActivity.click(id: Int) = findViewById<View>(id).performClick().also { settle(this) }
    private fun EditListActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The list's rows as laid out, below the hub or all-lights header. */
    private fun EditListActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // RecyclerView creates no child views until it is measured and laid out. A negative layout
        // height (MATCH_PARENT or WRAP_CONTENT) is measured as 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(maxOf(list.layoutParams.height, 0), View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun EditListActivity.names() = rows().map { it.findViewById<TextView>(R.id.name).text.toString() }
    /**
     * first throws when no row shows the name.
     */
    private fun EditListActivity.row(name: String) = rows().first { it.findViewById<TextView>(R.id.name).text.toString() == name }
    private fun EditListActivity.editMode() = click(R.id.editCon)

    private fun latest(): Dialog = ShadowDialog.getLatestDialog()
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Dialog.press(activity: EditListActivity, id: Int) = findViewById<View>(id).performClick().also { settle(activity) }
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun string(id: Int, vararg args: Any) = RecipeApplication.context.getString(id, *args)

    /**
     * In edit mode a row tap opens the rename dialog, and save sends the new name.
     */
    private fun rename(activity: EditListActivity, row: View, name: String) {
        row.performClick()
        latest().apply { type(R.id.nameEdit, name) }.press(activity, R.id.save)
    }

    /**
     * In edit mode a long press opens the delete confirmation.
     */
    private fun delete(activity: EditListActivity, row: View) {
        row.performLongClick()
        latest().press(activity, R.id.ok)
    }

    @Test
    fun seeAllDevicesAndOpenThem() {
        val activity = open("device")
        assertEquals(string(R.string.all_devices), activity.text(R.id.titleText))
        assertEquals("Hub", activity.text(R.id.staticName))
        // The hub sits in the static header, so the list holds only the other devices, in seed
        // order.
        assertEquals(listOf("Desk", "Shade", "Telly"), activity.names())
        activity.row("Telly").performClick()
        val tv = shadowOf(activity).nextStartedActivity
        assertEquals(ApplianceTvActivity::class.java.name, tv.component!!.className)
        // The TV row passes its own local ddx to ApplianceTvActivity.
        assertEquals(activity.deviceModel.first { it.name == "Telly" }.ddx, tv.getIntExtra("ddx", -1))
        activity.row("Desk").performClick()
        assertEquals(LightDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.row("Shade").performClick()
        assertEquals(ApplianceBlindActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.staticItem).performClick()
        val hub = shadowOf(activity).nextStartedActivity
        assertEquals(LightDetailActivity::class.java.name, hub.component!!.className)
        // The header opens the same detail screen as a light, told through the "hub" extra that it
        // is the hub.
        assertTrue(hub.getBooleanExtra("hub", false))
    }

    @Test
    fun seeAllGroupsAndOpenThem() {
        val activity = open("group")
        assertEquals(string(R.string.all_lights), activity.text(R.id.staticName))
        assertEquals(listOf("Living"), activity.names())
        activity.row("Living").performClick()
        val group = shadowOf(activity).nextStartedActivity
        assertEquals(LightsGroupDetailActivity::class.java.name, group.component!!.className)
        assertEquals("group-a", group.getStringExtra("gid"))
        activity.findViewById<View>(R.id.staticItem).performClick()
        // The all-lights header opens the group screen with "all" set.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("all", false))
        // the all-lights group stays
        activity.editMode()
        activity.findViewById<View>(R.id.staticItem).performLongClick()
        assertEquals(string(R.string.toast_add_group_all_delete_fail), toast())
    }

    @Test
    fun reorderTheListInEditMode() {
        val activity = open("device")
        activity.editMode()
        assertEquals(string(R.string.complete), activity.text(R.id.edit))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Lays the list out so the view holders for positions 0 and 1 exist.
        activity.rows()
        // drag Desk one row down, past Shade
        val callback = EditListActivity.EditTouchHelperCallback(activity.editListAdapter)
        // onMove moves Desk from position 0 to 1 in the adapter. clearView, called once the drag
        // ends, is what must store the new order.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0)!!, list.findViewHolderForAdapterPosition(1)!!)
        Thread.sleep(100)
        StandIns.idle()
        callback.clearView(list, list.findViewHolderForAdapterPosition(0)!!)
        StandIns.idle()
        assertEquals(listOf("Shade", "Desk", "Telly"), activity.names())
        // The local sequence follows the new order, with the hub row first.
        SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
            db.rawQuery("SELECT name FROM device WHERE hdx = ? ORDER BY sequence", arrayOf(hdx.toString())).use { c ->
                assertEquals(listOf("Hub", "Shade", "Desk", "Telly"), generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList())
            }
        }
        // Back in edit mode leaves edit mode; it does not close the screen.
        activity.onBackPressed()
        assertEquals(string(R.string.edit), activity.text(R.id.edit))
    }

    @Test
    fun renameALightAnApplianceAndAGroup() {
        val activity = open("device")
        activity.editMode()
        rename(activity, activity.row("Desk"), "Lamp")
        assertEquals("Lamp", Lights.find(backend, user, "node-1").getString("name"))
        rename(activity, activity.row("Telly"), "Screen")
        assertEquals("Screen", IrDevices.of(backend).all(user).first().name)
        rename(activity, activity.row("Shade"), "Blinds")
        assertEquals("Blinds", Blind.blinds(backend, user)["blind-1"]!!.getString("name"))
        assertEquals(listOf("Lamp", "Blinds", "Screen"), activity.names())
        // a name another device has already
        rename(activity, activity.row("Lamp"), "Screen")
        assertEquals(string(R.string.message_error_overlap_name), toast())
        assertEquals("Lamp", Lights.find(backend, user, "node-1").getString("name"))

        val groups = open("group")
        groups.editMode()
        rename(groups, groups.row("Living"), "Den")
        assertEquals("Den", Groups.group(backend, user, "group-a").getString("name"))
        assertEquals(listOf("Den"), groups.names())
    }

    @Test
    fun deleteALightABlindAnApplianceAndAGroup() {
        val activity = open("device")
        activity.editMode()
        delete(activity, activity.row("Telly"))
        assertTrue(IrDevices.of(backend).all(user).isEmpty())
        delete(activity, activity.row("Shade"))
        assertNull(Blind.blinds(backend, user)["blind-1"])
        // an offline light is deleted and must be reset by hand
        Lights.find(backend, user, "node-1").put("connectivity", "offline")
        delete(activity, activity.row("Desk"))
        assertNull(Lights.find(backend, user, "node-1"))
        assertEquals(string(R.string.dialog_title_need_to_initial), latest().findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(emptyList<String>(), activity.names())

        val groups = open("group")
        groups.editMode()
        // the group is gone already (deleted from another phone)
        Groups.groups(backend, user).remove("group-a")
        delete(groups, groups.row("Living"))
        assertEquals(string(R.string.toast_not_found_group), toast())
        assertEquals(emptyList<String>(), groups.names())
    }

    @Test
    fun devicesAndGroupsDeletedElsewhereLeaveTheOrderWithoutGaps() {
        IrDevices.of(backend).add(user, "fan", "ir-2", 4, "Breeze", "on", "off")
        Groups.addGroup(backend, user, "hub-1", "group-b", "Study", "node-1")
        Groups.addGroup(backend, user, "hub-1", "group-c", "Den", "node-1")
        // The first openings store the lists locally. The removals below happen only on the
        // backend, so reopening must drop the missing rows.
        open("device")
        open("group")
        Blind.blinds(backend, user).remove("blind-1")
        IrDevices.of(backend).remove(IrDevices.of(backend).find(user, "ir-1"))
        Groups.groups(backend, user).remove("group-a")
        Groups.groups(backend, user).remove("group-b")
        assertEquals(listOf("Desk", "Breeze"), open("device").names())
        assertEquals(listOf("Den"), open("group").names())
        SQLiteManager(RecipeApplication.context).readableDatabase.use { db ->
            for (table in listOf("device", "lightsGroup")) db.rawQuery("SELECT sequence FROM $table WHERE hdx = $hdx ORDER BY sequence", null).use { c ->
                assertEquals(table, (0 until c.count).toList(), generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList())
            }
        }
    }

    @Test
    fun renameAndDeleteTheHub() {
        Schedules.add(backend, user, "schedule", JSONObject("""{"power":"off","times":"22:00:00","days":["mon"],"device":{"id":"hub-1","type":"hub"}}"""))
        val activity = open("device")
        activity.editMode()
        // In edit mode the header opens the rename dialog for the hub itself.
        activity.findViewById<View>(R.id.staticItem).performClick()
        latest().type(R.id.nameEdit, "Home")
        latest().press(activity, R.id.save)
        assertEquals("Home", Lights.find(backend, user, "hub-1").getString("name"))
        assertEquals("Home", activity.text(R.id.staticName))
        // refused while a light is behind it
        activity.findViewById<View>(R.id.staticItem).performLongClick()
        latest().press(activity, R.id.ok)
        assertEquals(string(R.string.toast_hub_delete_fail), toast())
        assertTrue(Lights.find(backend, user, "hub-1") != null)
        Lights.devices(backend, user).remove("node-1")
        activity.findViewById<View>(R.id.staticItem).performLongClick()
        latest().press(activity, R.id.ok)
        assertNull(Lights.find(backend, user, "hub-1"))
        assertTrue(Schedules.of(backend, user, "hub-1", "schedule").isEmpty())
        assertEquals(string(R.string.toast_add_device_hub_delete_success, "Home"), toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addAGroup() {
        val activity = open("group")
        activity.click(R.id.add)
        val dialog = latest()
        dialog.type(R.id.groupNameEdit, "Living")
        // "Living" is taken, so the first save is refused and the dialog stays open for another
        // name.
        dialog.press(activity, R.id.groupSave)
        assertEquals(string(R.string.message_error_overlap_name), toast())
        dialog.type(R.id.groupNameEdit, "Kitchen")
        dialog.press(activity, R.id.groupSave)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LightsGroupDetailActivity::class.java.name, next.component!!.className)
        // A new group starts the detail screen with gdx -1 and the chosen name, and the dialog
        // closes.
        assertEquals(-1, next.getIntExtra("gdx", 0))
        assertEquals("Kitchen", next.getStringExtra("groupName"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun addALightOrAnAppliance() {
        val activity = open("device")
        activity.click(R.id.add)
        // The add dialog offers a light, which starts AddLightActivity with the hub id, or an
        // appliance, which starts AddApplianceActivity with the local hub row id.
        latest().findViewById<View>(R.id.addLight).performClick()
        val light = shadowOf(activity).nextStartedActivity
        assertEquals(AddLightActivity::class.java.name, light.component!!.className)
        assertEquals("lights", light.getStringExtra("type"))
        assertEquals("hub-1", light.getStringExtra("hubId"))
        activity.click(R.id.add)
        latest().findViewById<View>(R.id.addAppliance).performClick()
        val appliance = shadowOf(activity).nextStartedActivity
        assertEquals(AddApplianceActivity::class.java.name, appliance.component!!.className)
        assertEquals(hdx, appliance.getIntExtra("hdx", 0))
        // an offline hub takes nothing new
        Lights.find(backend, user, "hub-1").put("connectivity", "offline")
        val offline = open("device")
        offline.click(R.id.add)
        assertEquals(string(R.string.toast_add_fail), latest().findViewById<TextView>(R.id.titleText).text.toString())
        assertNull(shadowOf(offline).nextStartedActivity)
    }
}
