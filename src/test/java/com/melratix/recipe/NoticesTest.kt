/*
 * Checks the notices screen against notices published on BackendStandIn. Before each test, setUp
 * resets the user pool, starts the backend and signs a user in, and tearDown stops the backend
 * afterwards. The first test opens NoticesActivity and checks the order of the notices, their rows
 * in the notice table, that only one row is expanded at a time, and a refresh. The second test
 * stops the backend first and expects a failure toast and the screen closing.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
        StandIns.signedInUser()
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun publishedNoticesShowNewestFirstAndOneOpensAtATime() {
        // The two publish times differ, so the order is fixed: the larger value,
        // 1_800_000_000_000, must come first as the newest.
        backend.publishNotice("Maintenance", "The service pauses at night.", 1_700_000_000_000)
        backend.publishNotice("New feature", "Schedules can repeat.", 1_800_000_000_000)
        val activity = Robolectric.buildActivity(NoticesActivity::class.java).setup().get()
        val list = activity.findViewById<LinearLayout>(R.id.noticeList)
        // The list is filled from an answer that arrives off the main thread, so this waits for
        // both the views and noticeModel to hold two notices.
        StandIns.waitFor { list.childCount == 2 && activity.noticeModel.size == 2 }
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        assertEquals(listOf("New feature", "Maintenance"), titles)
        val stored = SQLiteManager(RecipeApplication.context).readableDatabase.rawQuery("SELECT nid FROM notice", null).use { it.count }
        assertEquals(2, stored)

        // content(i) reads the visibility of row i's content container.
        fun content(i: Int) = list.getChildAt(i).findViewById<View>(R.id.contentCon).visibility
        list.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, content(0))
        // Opening row 1 must also close row 0.
        list.getChildAt(1).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(content(0), content(1)))
        // A second click on the open row closes it.
        list.getChildAt(1).performClick()
        assertEquals(View.GONE, content(1))

        // pull to refresh fetches what was published since
        backend.publishNotice("Update", "Version 2.0.6 is out.", 1_900_000_000_000)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // No gesture is made here: the layout's private mListener is read by reflection and its
        // onRefresh is called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The newly published notice has the newest time, so it must land at index 0.
        StandIns.waitFor { list.childCount == 3 }
        assertEquals("Update", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun unreachableBackendShowsTheFailureAndCloses() {
        backend.stop()
        val activity = Robolectric.buildActivity(NoticesActivity::class.java).setup().get()
        // StandIns.waitFor returns quietly after 5 s, so the assertions below do the checking.
        StandIns.waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.toast_refresh_notice_fail), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
