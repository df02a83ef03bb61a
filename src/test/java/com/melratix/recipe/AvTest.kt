/*
 * Drives the TV, set-top box and projector screens under Robolectric against a backend started for
 * each test. It checks that taps reach the appliance's sent list and that refresh, rename, delete
 * and plug pairing change both the backend's appliance and the views. Each test first calls
 * appliance, which writes a device row into the app's SQLite database and registers the matching
 * appliance with ir, then calls open with the row's hdx and ddx. Checks go through await or
 * settled, which call StandIns.idle() and test a condition under ir's lock until it holds or five
 * seconds pass.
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

/** The TV, set-top box and projector screens, each started as the home screen's tile starts it. */
@RunWith(RobolectricTestRunner::class)
class AvTest {
    private lateinit var backend: BackendStandIn
    /**
     * Appliances are registered through ir, and its monitor is the lock that await holds while
     * checking and that tests take when they change an appliance's fields directly.
     */
    private lateinit var ir: IrDevices
    /**
     * Username of the user StandIns signs in; ir.add, ir.find and ir.pairPlug all take it.
     */
    private lateinit var user: String

    @Before
    fun setUp() {
        // Called first, so the backend, ir and the sign-in below all start from a freshly reset
        // CognitoUserPool.
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        ir = IrDevices.of(backend)
        user = StandIns.signedInUser().username
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /** The device row and the backend's appliance that the home screen would have left. */
    private fun appliance(type: String, vararg controls: String, plug: JSONObject? = null): IrDevices.Appliance {
        // For a tv this gives aid "ir-tv" and the controls as a JSON array, e.g.
        // ["on","off","volUp","volDown"].
        val contents = JSONObject().put("aid", "ir-$type").put("controls", JSONArray(controls.toList()))
        // use closes the database once the single insert is done.
        SQLiteManager(RecipeApplication.context).writableDatabase.use {
            it.insert("device", null, ContentValues().apply {
                // hdx is 1 and ddx is 7, which open's intent extras must match; did is "<type>-7",
                // e.g. tv-7, the same id passed to ir.add and later looked up with ir.find.
                put("ddx", 7); put("hdx", 1); put("hid", "hub-1"); put("did", "$type-7"); put("address", "7")
                put("type", type); put("name", "Den"); put("contents", contents.toString())
                // addOn holds the plug JSON when one is given and "{}" otherwise, so the row and
                // the backend appliance start with the same plug.
                put("connectivity", "online"); put("sequence", 1); put("addOn", plug?.toString() ?: "{}")
            })
        }
        // The spread re-expands the vararg controls; also sets the plug on the new appliance,
        // matching the row's addOn.
        return ir.add(user, type, "$type-7", 7, "Den", *controls).also { it.plug = plug }
    }

    /**
     * setup() runs create, start and resume, then settled waits for the first read, so every test
     * starts from a screen that already shows the backend's answer.
     */
    private fun <T : Activity> open(type: Class<T>, appliance: IrDevices.Appliance): T {
        val intent = Intent(RecipeApplication.context, type).putExtra("hdx", 1).putExtra("ddx", appliance.ddx)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settled(appliance, 1)
        return activity
    }

    private fun await(what: String, condition: () -> Boolean) {
        // The deadline is 5000 ms; past it the test fails with the name of what it waited for
        // instead of hanging.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs on every pass before the condition, so anything it lets run is done before each
            // check.
            StandIns.idle()
            if (synchronized(ir) { condition() }) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // 20 ms between polls gives roughly 250 checks before the 5000 ms deadline.
            Thread.sleep(20)
        }
    }

    /** Waits until the app has read the appliance [reads] times and its answer is on the screen. */
    private fun settled(appliance: IrDevices.Appliance, reads: Int) {
        // reads counts every read since the appliance was added, so callers pass a total, e.g. 2
        // after one refresh following open's first read.
        await("read $reads") { appliance.reads >= reads }
        // The count can rise before the answer reaches the views; the 150 ms pause and the extra
        // idle give it time to get there.
        Thread.sleep(150)
        StandIns.idle()
    }

    private fun Activity.view(id: Int): View = findViewById(id)
    private fun Dialog.view(id: Int): View = findViewById(id)
    /**
     * Robolectric's most recently shown dialog; more calls it once for the menu and again for the
     * dialog the menu row opened.
     */
    private fun latest(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Taps the more button, taps one row of the menu dialog, e.g. R.id.rename, and returns the
     * dialog that row opened.
     */
    private fun more(activity: Activity, row: Int): Dialog {
        activity.view(R.id.more).performClick()
        latest().view(row).performClick()
        return latest()
    }

    /** Clicks a control and waits until the backend has sent it and the screen has read the appliance again. */
    private fun press(activity: Activity, appliance: IrDevices.Appliance, id: Int, control: String) {
        // Taken before the click, so pressing the same control twice in a row still waits for a
        // new read instead of passing on the old last().
        val reads = appliance.reads
        activity.view(id).performClick()
        await(control) { appliance.last() == control && appliance.reads > reads }
    }

    /**
     * Eight named controls plus num0 to num9, 18 in all: a tv with every button and a power
     * toggle.
     */
    private val tvControls = arrayOf("power", "input", "volUp", "volDown", "chUp", "chDown", "mute", "preCh") +
        (0..9).map { "num$it" }

    @Test
    fun tvControlsReachTheHub() {
        val tv = appliance("tv", *tvControls)
        val activity = open(ApplianceTvActivity::class.java, tv)
        assertEquals("Den", (activity.view(R.id.nameText) as TextView).text.toString())
        // With power among the controls on stays hidden, and with mute among them muteFilter is
        // gone.
        assertEquals(View.GONE, activity.view(R.id.on).visibility)
        assertEquals(View.GONE, activity.view(R.id.muteFilter).visibility)
        for ((id, control) in listOf(R.id.power to "power", R.id.external to "input", R.id.plus to "volUp",
                R.id.minus to "volDown", R.id.up to "chUp", R.id.down to "chDown", R.id.mute to "mute", R.id.undo to "preCh")) {
            press(activity, tv, id, control)
        }
        // The number button only opens the channel pad; it sends nothing, as the sent list at the
        // end shows.
        activity.view(R.id.number).performClick()
        assertEquals(View.VISIBLE, activity.view(R.id.channelCon).visibility)
        press(activity, tv, R.id.channel5, "num5")
        press(activity, tv, R.id.channel0, "num0")
        // sent must match the presses one for one and in order, ten in all, with num5 before num0.
        assertEquals(listOf("power", "input", "volUp", "volDown", "chUp", "chDown", "mute", "preCh", "num5", "num0"), tv.sent)
    }

    @Test
    fun tvWithoutPowerToggleHasOnAndOffAndCoversWhatItLacks() {
        // Four controls: on and off instead of power, and no mute, numbers or preCh.
        val tv = appliance("tv", "on", "off", "volUp", "volDown")
        val activity = open(ApplianceTvActivity::class.java, tv)
        assertEquals(View.GONE, activity.view(R.id.power).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.muteFilter).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.numberFilter).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.undoFilter).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.on).visibility)
        press(activity, tv, R.id.on, "on")
        press(activity, tv, R.id.off, "off")
        // Tapping the filter over the missing mute sends nothing, so sent keeps only the two
        // presses.
        activity.view(R.id.muteFilter).performClick()
        assertEquals(listOf("on", "off"), tv.sent)
    }

    @Test
    fun refreshShowsTheServersState() {
        val tv = appliance("tv", *tvControls)
        val activity = open(ApplianceTvActivity::class.java, tv)
        // Changed on the backend only, under ir's lock; the screen learns of it only through the
        // refresh below.
        synchronized(ir) { tv.name = "Attic"; tv.connectivity = "offline" }
        // mListener is SwipeRefreshLayout's private listener field; calling its onRefresh runs the
        // activity's refresh without a swipe gesture.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.view(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // 2 reads: the one from open plus this refresh.
        settled(tv, 2)
        assertEquals("Attic", (activity.view(R.id.nameText) as TextView).text.toString())
        // The offline state read back disables power and shows muteFilter, even though mute is a
        // control.
        assertFalse(activity.view(R.id.power).isEnabled)
        assertEquals(View.VISIBLE, activity.view(R.id.muteFilter).visibility)
    }

    @Test
    fun controlOfAnApplianceDeletedElsewhereClosesTheScreen() {
        val tv = appliance("tv", *tvControls)
        val activity = open(ApplianceTvActivity::class.java, tv)
        // Removed from the backend while the screen still shows it; the next control press is what
        // finds it gone.
        ir.remove(tv)
        activity.view(R.id.power).performClick()
        await("the screen closes") { activity.isFinishing }
        assertEquals(activity.getString(R.string.toast_not_found_appliance), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun controlTheHubCannotSendFailsAndRereads() {
        val tv = appliance("tv", *tvControls)
        val activity = open(ApplianceTvActivity::class.java, tv)
        // Offline on the backend, so the power press is refused: sent stays empty, but the screen
        // still reads the appliance again, the second read awaited below.
        synchronized(ir) { tv.connectivity = "offline" }
        activity.view(R.id.power).performClick()
        await("a second read") { tv.reads >= 2 }
        assertEquals(activity.getString(R.string.toast_control_appliance_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(tv.sent.isEmpty())
    }

    @Test
    fun renameTakesANameTheRuleAllows() {
        val tv = appliance("tv", *tvControls)
        val activity = open(ApplianceTvActivity::class.java, tv)
        val dialog = more(activity, R.id.rename)
        val name = dialog.view(R.id.nameEdit) as EditText
        // The current name Den leaves save disabled; a different name is then saved.
        name.setText("Den")
        assertFalse(dialog.view(R.id.save).isEnabled)
        name.setText("Study")
        dialog.view(R.id.save).performClick()
        // Waits for both the backend rename and a reread; settled then gives the new name time to
        // reach nameText.
        await("the rename") { tv.name == "Study" && tv.reads >= 2 }
        settled(tv, 2)
        assertEquals("Study", (activity.view(R.id.nameText) as TextView).text.toString())
    }

    @Test
    fun addPlugPairsThePlugInPairingMode() {
        val tv = appliance("tv", *tvControls)
        val activity = open(ApplianceTvActivity::class.java, tv)
        more(activity, R.id.addPlug)
        // Read right after the menu opens the dialog, so the test can later check that pairing
        // closed it.
        val dialog = activity.addPlugDialog
        // Waits for the search to be under way before pairing, so the plug turns up during a
        // search.
        await("the search") { tv.searching }
        // The paired plug has id plug-1 and draws 15 watts, shown below as "15W".
        ir.pairPlug(user, "plug-1", 15)
        await("the plug") { tv.plug != null && activity.view(R.id.plugCon).visibility == View.VISIBLE }
        assertEquals("plug-1", tv.plug.getString("id"))
        assertFalse(dialog.isShowing)
        settled(tv, 2)
        assertEquals("15W", (activity.view(R.id.plugWattText) as TextView).text.toString())
    }

    @Test
    fun searchWithNoPlugInPairingModeOffersToSearchAgain() {
        val tv = appliance("tv", *tvControls)
        // 200 ms makes the search end quickly with no plug; it is set before open and raised to
        // 3000 below so the second search lasts long enough to pair.
        ir.searchWaitMillis = 200
        val activity = open(ApplianceTvActivity::class.java, tv)
        more(activity, R.id.addPlug)
        val dialog = activity.addPlugDialog
        // Waits until refresh shows, the search has stopped and cancelingPlug is false, so the
        // retry below starts from an idle dialog.
        await("search again") { dialog.view(R.id.refresh).visibility == View.VISIBLE && !tv.searching && !dialog.cancelingPlug }
        assertEquals(activity.getString(R.string.toast_search_again_plug), ShadowToast.getTextOfLatestToast())
        ir.searchWaitMillis = 3000
        dialog.view(R.id.refresh).performClick()
        await("the search") { tv.searching }
        ir.pairPlug(user, "plug-2", 4)
        await("the plug") { tv.plug != null }
    }

    @Test
    fun removePlugUnpairsIt() {
        // A plug already paired at the start, online and drawing 8 W, shown as "8W".
        val plug = JSONObject().put("id", "plug-1").put("connectivity", "online").put("consumingWatt", 8)
        val tv = appliance("tv", *tvControls, plug = plug)
        val activity = open(ApplianceTvActivity::class.java, tv)
        assertEquals("8W", (activity.view(R.id.plugWattText) as TextView).text.toString())
        // With a plug paired, the addPlug row opens a dialog whose ok removes the plug.
        more(activity, R.id.addPlug).view(R.id.ok).performClick()
        await("the plug gone") { tv.plug == null && activity.view(R.id.plugCon).visibility == View.GONE }
        assertEquals(activity.getString(R.string.toast_delete_plug_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun removingAPlugAlreadyGoneFails() {
        // An offline plug shows "--" in place of a wattage.
        val plug = JSONObject().put("id", "plug-1").put("connectivity", "offline").put("consumingWatt", 0)
        val tv = appliance("tv", *tvControls, plug = plug)
        val activity = open(ApplianceTvActivity::class.java, tv)
        assertEquals("--", (activity.view(R.id.plugWattText) as TextView).text.toString())
        // The plug is gone on the backend but still on the screen, so the removal below fails and
        // the screen reads again.
        synchronized(ir) { tv.plug = null }
        more(activity, R.id.addPlug).view(R.id.ok).performClick()
        await("a second read") { tv.reads >= 2 }
        assertEquals(activity.getString(R.string.toast_delete_plug_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteRemovesTheAppliance() {
        val tv = appliance("tv", *tvControls)
        val activity = open(ApplianceTvActivity::class.java, tv)
        more(activity, R.id.deleteAppliance).view(R.id.ok).performClick()
        await("the screen closes") { activity.isFinishing }
        // tv-7 is the did given in appliance, so find returns null once the backend no longer has
        // it.
        assertNull(ir.find(user, "tv-7"))
    }

    @Test
    fun projectorPowerAndAvMuteReachTheHub() {
        // The projector's mute button sends avmute.
        val projector = appliance("projector", "power", "avmute")
        val activity = open(ApplianceProjectorActivity::class.java, projector)
        assertEquals(View.GONE, activity.view(R.id.on).visibility)
        assertEquals(View.GONE, activity.view(R.id.muteFilter).visibility)
        press(activity, projector, R.id.power, "power")
        press(activity, projector, R.id.mute, "avmute")
        assertEquals(listOf("power", "avmute"), projector.sent)
    }

    @Test
    fun projectorWithoutPowerToggleHasOnAndOff() {
        val projector = appliance("projector", "on", "off")
        val activity = open(ApplianceProjectorActivity::class.java, projector)
        assertEquals(View.VISIBLE, activity.view(R.id.muteFilter).visibility)
        press(activity, projector, R.id.on, "on")
        press(activity, projector, R.id.off, "off")
        // After on and off succeed, removing the projector makes the next on close the screen.
        ir.remove(projector)
        activity.view(R.id.on).performClick()
        await("the screen closes") { activity.isFinishing }
        assertEquals(activity.getString(R.string.toast_not_found_appliance), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun projectorRenameAndDelete() {
        val projector = appliance("projector", "power")
        val activity = open(ApplianceProjectorActivity::class.java, projector)
        val dialog = more(activity, R.id.rename)
        (dialog.view(R.id.nameEdit) as EditText).setText("Cinema")
        dialog.view(R.id.save).performClick()
        await("the rename") { projector.name == "Cinema" && projector.reads >= 2 }
        settled(projector, 2)
        assertEquals("Cinema", (activity.view(R.id.nameText) as TextView).text.toString())
        more(activity, R.id.deleteAppliance).view(R.id.ok).performClick()
        await("the screen closes") { activity.isFinishing }
        assertNull(ir.find(user, "projector-7"))
    }

    @Test
    fun projectorAddsAndRemovesAPlug() {
        val projector = appliance("projector", "power")
        val activity = open(ApplianceProjectorActivity::class.java, projector)
        more(activity, R.id.addPlug)
        await("the search") { projector.searching }
        ir.pairPlug(user, "plug-3", 20)
        await("the plug") { projector.plug != null && activity.view(R.id.plugCon).visibility == View.VISIBLE }
        assertFalse(activity.addPlugDialog.isShowing)
        settled(projector, 2)
        assertEquals("20W", (activity.view(R.id.plugWattText) as TextView).text.toString())
        more(activity, R.id.addPlug).view(R.id.ok).performClick()
        await("the plug gone") { projector.plug == null && activity.view(R.id.plugCon).visibility == View.GONE }
        assertEquals(activity.getString(R.string.toast_delete_plug_success), ShadowToast.getTextOfLatestToast())
    }

    /**
     * tvControls without input: seven named controls and ten digits, 17 in all.
     */
    private val settopboxControls = arrayOf("power", "volUp", "volDown", "chUp", "chDown", "mute", "preCh") +
        (0..9).map { "num$it" }

    @Test
    fun settopboxControlsReachTheHub() {
        val box = appliance("settopbox", *settopboxControls)
        val activity = open(ApplianceSettopboxActivity::class.java, box)
        // typeText carries the settopbox label on this screen.
        assertEquals(activity.getString(R.string.label_settopbox), (activity.view(R.id.typeText) as TextView).text.toString())
        assertEquals(View.GONE, activity.view(R.id.on).visibility)
        for ((id, control) in listOf(R.id.power to "power", R.id.plus to "volUp", R.id.minus to "volDown",
                R.id.up to "chUp", R.id.down to "chDown", R.id.mute to "mute", R.id.undo to "preCh")) {
            press(activity, box, id, control)
        }
        activity.view(R.id.number).performClick()
        assertEquals(View.VISIBLE, activity.view(R.id.channelCon).visibility)
        press(activity, box, R.id.channel7, "num7")
        assertEquals(listOf("power", "volUp", "volDown", "chUp", "chDown", "mute", "preCh", "num7"), box.sent)
        ir.remove(box)
        activity.view(R.id.power).performClick()
        await("the screen closes") { activity.isFinishing }
        assertEquals(activity.getString(R.string.toast_not_found_appliance), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settopboxOnAndOffAndAControlTheHubCannotSend() {
        // No mute and no number controls, so numberFilter shows over the number button.
        val box = appliance("settopbox", "on", "off", "chUp", "chDown")
        val activity = open(ApplianceSettopboxActivity::class.java, box)
        assertEquals(View.GONE, activity.view(R.id.power).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.numberFilter).visibility)
        press(activity, box, R.id.on, "on")
        press(activity, box, R.id.off, "off")
        synchronized(ir) { box.connectivity = "offline" }
        activity.view(R.id.up).performClick()
        // 4 reads: open, after on, after off, and the reread after the refused chUp.
        await("a reread") { box.reads >= 4 }
        settled(box, 4)
        assertEquals(activity.getString(R.string.toast_control_appliance_fail), ShadowToast.getTextOfLatestToast())
        // The reread shows the box offline, so up is disabled and sent keeps only on and off.
        assertFalse(activity.view(R.id.up).isEnabled)
        assertEquals(listOf("on", "off"), box.sent)
    }

    @Test
    fun settopboxRefreshRenameAndDelete() {
        val box = appliance("settopbox", *settopboxControls)
        val activity = open(ApplianceSettopboxActivity::class.java, box)
        // Only the name changes; connectivity stays online, so the rename and delete below still
        // go through.
        synchronized(ir) { box.name = "Attic" }
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.view(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settled(box, 2)
        assertEquals("Attic", (activity.view(R.id.nameText) as TextView).text.toString())
        val dialog = more(activity, R.id.rename)
        (dialog.view(R.id.nameEdit) as EditText).setText("Study")
        dialog.view(R.id.save).performClick()
        // 3 reads: open, the refresh and the reread after the rename.
        await("the rename") { box.name == "Study" && box.reads >= 3 }
        settled(box, 3)
        assertEquals("Study", (activity.view(R.id.nameText) as TextView).text.toString())
        assertFalse(dialog.isShowing)
        more(activity, R.id.deleteAppliance).view(R.id.ok).performClick()
        await("the screen closes") { activity.isFinishing }
        assertNull(ir.find(user, "settopbox-7"))
    }

    @Test
    fun settopboxAddsAndRemovesAPlug() {
        val box = appliance("settopbox", "power")
        val activity = open(ApplianceSettopboxActivity::class.java, box)
        more(activity, R.id.addPlug)
        await("the search") { box.searching }
        ir.pairPlug(user, "plug-4", 12)
        await("the plug") { box.plug != null && activity.view(R.id.plugCon).visibility == View.VISIBLE }
        assertFalse(activity.addPlugDialog.isShowing)
        assertEquals(activity.getString(R.string.toast_add_plug_success), ShadowToast.getTextOfLatestToast())
        settled(box, 2)
        assertEquals("12W", (activity.view(R.id.plugWattText) as TextView).text.toString())
        more(activity, R.id.addPlug).view(R.id.ok).performClick()
        await("the plug gone") { box.plug == null && activity.view(R.id.plugCon).visibility == View.GONE }
        assertEquals(activity.getString(R.string.toast_delete_plug_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settopboxSearchWithNoPlugOffersToSearchAgain() {
        val box = appliance("settopbox", "power")
        // A short search with no pairing, so it always ends without a plug.
        ir.searchWaitMillis = 200
        val activity = open(ApplianceSettopboxActivity::class.java, box)
        more(activity, R.id.addPlug)
        val dialog = activity.addPlugDialog
        await("search again") { dialog.view(R.id.refresh).visibility == View.VISIBLE && !box.searching }
        // Once the search gives up, the progress indicator is hidden and refresh is offered.
        assertEquals(View.GONE, dialog.view(R.id.plugProgress).visibility)
        assertEquals(activity.getString(R.string.toast_search_again_plug), ShadowToast.getTextOfLatestToast())
        assertNull(box.plug)
    }
}
