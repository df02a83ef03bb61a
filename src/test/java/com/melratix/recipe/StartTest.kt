/*
 * Starts the app from its launcher through StandIns.launch and checks where each start leads: with
 * no saved login to LoginActivity, and with a saved one to MainActivity. Each test gets a freshly
 * reset user pool and backend. Tests that need an account call registeredUser or signedInUser
 * before launching, since the launcher reads the saved login. The tests cover wrong and right
 * log-ins, saving the account after the login screen is destroyed, the four tabs and their plus
 * button, the store redirect for a newer backend version, and My information's links and sign-out.
 */
package com.melratix.recipe

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.google.android.material.tabs.TabLayout
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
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
import java.time.Duration

/** The start, from the manifest's launcher: login, automatic login, the tabs, the update check, My info. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        CognitoUserPool.resetStandIn()
        backend = BackendStandIn.start()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * nextStartedActivity takes the intent out of the shadow's queue, so each call sees only what
     * was started after the previous call. It gives null when nothing was started.
     */
    private fun started(main: android.app.Activity) = shadowOf(main).nextStartedActivity?.component?.className

    @Test
    fun withNoSavedLoginTheLoginScreenOpens() {
        assertTrue(StandIns.launch() is LoginActivity)
    }

    @Test
    fun logInOpensTheMainScreenWhileAWrongPasswordOrAnUnknownUserShowsTheMessage() {
        StandIns.registeredUser("user@example.com", "password1")
        val login = StandIns.launch() as LoginActivity
        fun logIn(email: String, password: String) {
            login.findViewById<EditText>(R.id.emailEdit).setText(email)
            login.findViewById<EditText>(R.id.passwordEdit).setText(password)
            // Asserts that the button's text colour differs from the colour of its face.
            StandIns.readable(login.findViewById(R.id.login))
            login.findViewById<Button>(R.id.login).performClick()
            // 2 s of looper time lets the sign-in answer arrive with its dialog or the next
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        // A wrong password and an unknown user must both produce the same message.
        for ((email, password) in listOf("user@example.com" to "password2", "nobody@example.com" to "password1")) {
            logIn(email, password)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("The e-mail or the password is incorrect.", dialog.findViewById<TextView>(R.id.titleText).text.toString())
            // The dialog is dismissed before the next try.
            dialog.findViewById<View>(R.id.ok).performClick()
        }
        logIn("user@example.com", "password1")
        assertEquals(MainActivity::class.java.name, started(login))
        assertTrue(RecipeApplication.context.getSharedPreferences(RecipeApplication.context.packageName, Context.MODE_PRIVATE).getBoolean("login", false))
    }

    @Test
    fun aLoginAnsweredAfterTheScreenIsRecreatedStillSavesTheAccount() {
        StandIns.registeredUser("user@example.com", "password1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Moves the looper 1.1 s before the click, the same spacing ScheduleTest's tap uses before
        // each click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        login.get().findViewById<EditText>(R.id.emailEdit).setText("user@example.com")
        login.get().findViewById<EditText>(R.id.passwordEdit).setText("password1")
        login.get().findViewById<Button>(R.id.login).performClick()
        login.pause().stop().destroy() // the phone is turned before the answer comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The answer arrives after the screen is gone, yet exactly one account row must be saved.
        val ids = SQLiteManager(RecipeApplication.context).readableDatabase.use { db -> db.rawQuery("SELECT id FROM account", null).use { it.count } }
        assertEquals(1, ids)
    }

    @Test
    fun nextStartTheSavedLoginReachesTheMainScreen() {
        StandIns.signedInUser()
        assertTrue(StandIns.launch() is MainActivity)
    }

    @Test
    fun theFourTabsAndThePlusButtonOfEach() {
        StandIns.signedInUser()
        val main = StandIns.launch() as MainActivity
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        val add = main.findViewById<View>(R.id.add)
        val titles = listOf("Home", "Automation", "Energy", "My information")
        // Index i selects the tab whose title is titles[i].
        for (i in 0..3) {
            tabs.getTabAt(i)!!.select()
            StandIns.idle()
            assertEquals(titles[i], main.findViewById<TextView>(R.id.titleText).text.toString())
            if (i == 3) {
                // The My information tab hides the plus button.
                assertEquals(View.GONE, add.visibility)
            } else {
                // With no hub yet, each tab's "+" adds the hub.
                add.performClick()
                val intent = shadowOf(main).nextStartedActivity
                assertEquals(AddLightActivity::class.java.name, intent.component!!.className)
                assertEquals("hub", intent.getStringExtra("type"))
            }
        }
    }

    @Test
    fun aNewerVersionOnTheBackendSendsTheUserToTheStore() {
        // Published before launch, so the version check at start sees it.
        backend.publishAppVersion("99.0.0")
        StandIns.signedInUser()
        val main = StandIns.launch()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        StandIns.waitFor { shadowOf(main).peekNextStartedActivity()?.data?.scheme == "market" }
        assertEquals("market://details?id=com.melratix.recipe", shadowOf(main).nextStartedActivity.data.toString())
        assertTrue(ShadowToast.showedToast("A new version is available. Please update the app."))
    }

    @Test
    fun myInfoOpensNoticesAndChangePasswordAndSignsOutBackToLogin() {
        StandIns.signedInUser()
        val main = StandIns.launch() as MainActivity
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        StandIns.idle()
        // Each click is followed by started, which reads and takes out what that click opened.
        main.findViewById<View>(R.id.notices).performClick()
        assertEquals(NoticesActivity::class.java.name, started(main))
        main.findViewById<View>(R.id.changePassword).performClick()
        assertEquals(ChangePasswordActivity::class.java.name, started(main))
        main.findViewById<View>(R.id.signOut).performClick()
        StandIns.idle()
        assertEquals(LoginActivity::class.java.name, started(main))
        assertTrue(main.isFinishing)
        // Signing out must clear the saved login flag, so the next start goes to LoginActivity.
        assertFalse(RecipeApplication.context.getSharedPreferences(RecipeApplication.context.packageName, Context.MODE_PRIVATE).getBoolean("login", false))
    }
}
