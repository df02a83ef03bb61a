/*
 * Robolectric tests of the home-screen widget. They drive it through the list factory and the
 * provider, and check both the rows it draws and the state the backend ends up in. setUp signs in
 * one user, seeds a backend with a hub, a light, a group, a blind and two IR appliances, and
 * places the widget. It then builds the factory from WidgetRemoteViewsService with that widget's
 * id and waits for the first load. Every click is followed by settle(), so that rows() reads the
 * state left by the finished request. rows() asks the factory to reload before each read.
 */
package com.melratix.recipe

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RemoteViewsService
import android.widget.TextView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetProvider
import com.melratix.recipe.widget.WidgetRemoteViewsFactory
import com.melratix.recipe.widget.WidgetRemoteViewsService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.BackendStandIn
import standin.Blind
import standin.Groups
import standin.IrDevices
import standin.Lights

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Signed-in account that owns every device seeded in setUp.
     */
    private val user = "user@example.com"
    private val context get() = RecipeApplication.context
    private lateinit var backend: BackendStandIn
    private lateinit var tv: IrDevices.Appliance
    private lateinit var fan: IrDevices.Appliance
    /**
     * Set by createWidget in setUp and put into the service intent, so the factory serves this
     * widget's list.
     */
    private var widgetId = 0
    private lateinit var factory: RemoteViewsService.RemoteViewsFactory

    @Before
    fun setUp() {
        // Clears the users and sessions of every pool, so no sign-in carries over from an earlier
        // test.
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser(user)
        Lights.addHub(backend, user, "hub-1", "Hub", "bulb")
        Lights.addLight(backend, user, "hub-1", "node-1", 1, "Desk", "bulb")
        // The group holds the hub and the light, which is why its row later reads "2 lights".
        Groups.addGroup(backend, user, "hub-1", "group-a", "Living", "hub-1", "node-1")
        Blind.add(backend, user, "hub-1", "blind-1", 3, "Shade")
        // The TV gets two codes and the fan only one; the tests expect the fan row to show just
        // its off button with the power icon, and that button to send "power".
        tv = IrDevices.of(backend).add(user, "tv", "tv-1", 7, "TV", "on", "off")
        fan = IrDevices.of(backend).add(user, "fan", "fan-1", 8, "Fan", "power")
        // the factory's lists live in its companion, as long as the process
        WidgetRemoteViewsFactory.deviceModel.clear()
        WidgetRemoteViewsFactory.lightsGroupModel.clear()
        // These live in the factory's companion for the whole process, so values left by an
        // earlier test would leak into this one. A flag left true would also make settle() wait
        // forever.
        WidgetRemoteViewsFactory.getServerWhile = false
        // the launcher places the widget and binds its list to the provider's RemoteViewsService
        widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider::class.java, R.layout.app_widget)
        val service = Robolectric.setupService(WidgetRemoteViewsService::class.java)
        factory = service.onGetViewFactory(Intent(context, WidgetRemoteViewsService::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        // Starts the first load; settle() then waits until the list is filled and the progress is
        // hidden.
        factory.onCreate()
        settle()
    }

    @After
    fun tearDown() = backend.stop()

    private fun widget(): View = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId)

    /** Waits for the widget's requests to end: the provider has hidden the progress. */
    private fun settle() {
        // The pause lets a request that was just triggered begin first; otherwise the check could
        // pass before the work starts.
        Thread.sleep(100)
        StandIns.waitFor { widget().findViewById<View>(R.id.progressItem).visibility == View.GONE && !WidgetRemoteViewsFactory.getServerWhile }
    }

    /** The rows as the host shows them: each RemoteViews of the factory applied as a list item. */
    private fun rows(): List<View> {
        // Makes the factory rebuild its rows before count and getViewAt are read, so the result
        // reflects the last refresh or control.
        factory.onDataSetChanged()
        val listView = widget().findViewById<ListView>(R.id.listView)
        val items = (0 until factory.count).map { i ->
            val row = factory.getViewAt(i)!!
            ReflectionHelpers.callInstanceMethod<Any>(row, "addFlags", ClassParameter.from(Int::class.javaPrimitiveType, 2))
            // Inflates each row with the ListView as parent, so the row is a real view of the
            // list's item layout.
            row.apply(context, listView)
        }
        // Putting the applied rows into the list is what lets a row's fill-in click find the
        // list's click template when a button is tapped.
        listView.adapter = object : BaseAdapter() {
            override fun getCount() = items.size
            override fun getItem(position: Int) = items[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = items[position]
        }
        // A 1000 by 4000 pixel box is big enough that every row in these tests is laid out as a
        // child of the list; a row left off screen would have no parent list to send its click.
        listView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        listView.layout(0, 0, 1000, 4000)
        return items
    }

    /**
     * Throws NoSuchElementException when no row has this name, which fails the test.
     */
    private fun row(name: String) = rows().first { it.findViewById<TextView>(R.id.name).text == name }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun shown(row: View, id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Robolectric records which drawable resource a background was loaded from; the tests compare
     * that id.
     */
    private fun art(row: View, id: Int) = shadowOf(row.findViewById<View>(id).background).createdFromResId

    /** Taps a button of a row: the list's click template, filled in by the row, reaches the provider. */
    private fun tap(name: String, id: Int) {
        row(name).findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun showsGroupsLightsAndAppliancesAndRefreshes() {
        // Expected order: the "All lights" row, then the group, the hub, the light, the blind and
        // the appliances.
        assertEquals(listOf("All lights", "Living", "Hub", "Desk", "Shade", "TV", "Fan"), rows().map { text(it, R.id.name) })
        val group = row("Living")
        assertEquals("2 lights", text(group, R.id.contents))
        assertEquals(listOf(true, true, false), listOf(shown(group, R.id.on), shown(group, R.id.off), shown(group, R.id.offline)))
        val desk = row("Desk")
        assertEquals("100%", text(desk, R.id.contents))
        assertEquals(R.drawable.icon_bulb_on, art(desk, R.id.icon))
        // While the light is on, its off button shows icon_on_list; after it is switched off,
        // togglesALight expects icon_off_list.
        assertEquals(R.drawable.icon_on_list, art(desk, R.id.off))
        assertEquals(R.drawable.icon_up_detail, art(row("Shade"), R.id.on))
        assertEquals(R.drawable.icon_power_list, art(row("Fan"), R.id.off))
        assertEquals(false, shown(row("Fan"), R.id.on))

        // another phone renames the light and adds one; the widget's refresh button shows both
        Lights.find(backend, user, "node-1").put("name", "Desk lamp")
        Lights.addLight(backend, user, "hub-1", "node-2", 2, "Lamp", "bulb")
        // The refresh reloads from the backend, so both the renamed light and the new one appear
        // without recreating the widget.
        widget().findViewById<View>(R.id.refreshButton).performClick()
        settle()
        assertEquals(listOf("All lights", "Living", "Hub", "Desk lamp", "Lamp", "Shade", "TV", "Fan"), rows().map { text(it, R.id.name) })
    }

    @Test
    fun togglesAGroup() {
        tap("Living", R.id.off)
        assertEquals("off", Lights.find(backend, user, "node-1").getString("power"))
        // Switching the group off reaches both of its members, including the hub.
        assertEquals("off", Lights.find(backend, user, "hub-1").getString("power"))
        assertEquals(R.drawable.icon_bulb_off, art(row("Desk"), R.id.icon))
        tap("Living", R.id.on)
        assertEquals(R.drawable.icon_bulb_on, art(row("Hub"), R.id.icon))
    }

    @Test
    fun togglesALight() {
        tap("Desk", R.id.off)
        assertEquals("off", Lights.find(backend, user, "node-1").getString("power"))
        assertEquals(R.drawable.icon_off_list, art(row("Desk"), R.id.off))
        // Toggling one light leaves the hub untouched.
        assertEquals("on", Lights.find(backend, user, "hub-1").getString("power"))
        // The same off button is tapped again and the light comes back on, so that button toggles.
        tap("Desk", R.id.off)
        assertEquals("on", Lights.find(backend, user, "node-1").getString("power"))
    }

    @Test
    fun switchesAppliancesAndMovesABlind() {
        tap("TV", R.id.on)
        tap("TV", R.id.off)
        assertEquals(listOf("on", "off"), tv.sent)
        tap("Fan", R.id.off)
        assertEquals(listOf("power"), fan.sent)
        tap("Shade", R.id.on)
        // On the blind row, the on button moves it to 100 percent and the off button to 0.
        assertEquals(100, Blind.blinds(backend, user)["blind-1"]!!.getInt("percent"))
        tap("Shade", R.id.off)
        assertEquals(0, Blind.blinds(backend, user)["blind-1"]!!.getInt("percent"))
    }

    @Test
    fun offlineDevicesAndFailedControlsAndSignedOut() {
        // the light drops off between the widget's refresh and the tap: the control fails, the row shows it offline
        Lights.find(backend, user, "node-1").put("connectivity", "offline")
        tap("Desk", R.id.off)
        assertEquals(context.getString(R.string.toast_control_lighting_fail), ShadowToast.getTextOfLatestToast())
        val desk = row("Desk")
        assertEquals(listOf(false, false, true), listOf(shown(desk, R.id.on), shown(desk, R.id.off), shown(desk, R.id.offline)))
        // The failed control leaves the power as it was.
        assertEquals("on", Lights.find(backend, user, "node-1").getString("power"))
        // the appliance is gone at the backend
        IrDevices.of(backend).remove(tv)
        tap("TV", R.id.on)
        assertEquals(context.getString(R.string.toast_not_found_appliance), ShadowToast.getTextOfLatestToast())
        // After the not-found answer, the TV row is gone from the list.
        assertEquals(listOf("All lights", "Living", "Hub", "Desk", "Shade", "Fan"), rows().map { text(it, R.id.name) })

        // signed out in the app: the refresh empties the widget and asks to sign in
        context.getSharedPreferences(context.packageName, 0).edit().putBoolean("login", false).commit()
        widget().findViewById<View>(R.id.refreshButton).performClick()
        settle()
        assertEquals(0, factory.count)
        assertEquals(context.getString(R.string.message_widget_not_login), widget().findViewById<TextView>(R.id.emptyText).text.toString())
        assertEquals(View.GONE, widget().findViewById<View>(R.id.listView).visibility)
    }
}
