/*
 * Robolectric tests for the sign-up, code-confirmation, policy-page, forgotten-password and
 * change-password screens. They drive the screens through their views and check the results
 * against CognitoUserPool and the StandIns helpers. Every test starts from a reset pool. type
 * fills fields with setText, and click advances the clock past the single-click guard and then
 * idles. Started screens are taken from the shadow's intent queue and dialogs are checked through
 * the titleText of the latest dialog. An account change is proved when StandIns.signIn succeeds
 * with the new password and throws with the old one.
 */
package com.melratix.recipe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Browser
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.melratix.recipe.application.RecipeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, so each read fetches the application's context again.
     */
    private val app get() = RecipeApplication.context

    @Before
    fun resetPool() {
        // Each test starts from a reset pool.
        CognitoUserPool.resetStandIn()
    }

    /** Clicks as a user would: OnSingleClickListener drops a click within a second of the last one. */
    private fun Activity.click(id: Int) {
        // 1100 ms puts each click past the one-second window, so two clicks in a row both count.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        findViewById<View>(id).performClick()
        // Idles so work the click posted, such as a dialog or a started screen, has run before the
        // test checks it.
        StandIns.idle()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.shown(id: Int) = findViewById<TextView>(id).text.toString()
    /** Started intents queue up for the whole test: forget the earlier screens' ones. */
    private fun Activity.forgetStarted() { while (shadowOf(this).nextStartedActivity != null) Unit }
    /**
     * Reads the latest dialog only, and fails with a null error when no dialog has been shown.
     */
    private fun dialogTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.titleText).text.toString()

    /**
     * verify defaults to the password, so the two fields match unless a test passes a different
     * value.
     */
    private fun signUpScreen(email: String, password: String, verify: String = password): SignUpActivity {
        val screen = Robolectric.buildActivity(SignUpActivity::class.java, Intent(app, SignUpActivity::class.java)).setup().get()
        screen.type(R.id.emailEdit, email)
        screen.type(R.id.passwordEdit, password)
        screen.type(R.id.verifyPasswordEdit, verify)
        // Ticks both agreements, which the sign-up button needs in order to turn on.
        screen.click(R.id.checkBox1Con)
        screen.click(R.id.checkBox2Con)
        return screen
    }

    private fun authScreen(intent: Intent) = Robolectric.buildActivity(SignUpAuthActivity::class.java, intent).setup().get()

    @Test
    fun signUpLeavesAnUnconfirmedUserAndOpensTheCodeScreen() {
        val screen = signUpScreen("new@example.com", "password1")
        assertTrue(screen.findViewById<Button>(R.id.signUp).isEnabled)
        screen.click(R.id.signUp)

        val started = shadowOf(screen).nextStartedActivity
        assertEquals(SignUpAuthActivity::class.java.name, started.component!!.className)
        assertEquals("new@example.com", started.getStringExtra("email"))
        assertEquals(6, CognitoUserPool.lastCodeFor("new@example.com")!!.length)
        assertThrows(Exception::class.java) { StandIns.signIn("new@example.com", "password1") } // not confirmed yet

        // the confirmed code screen's result closes sign-up too
        shadowOf(screen).receiveResult(started, 111, null)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun signUpWithARegisteredEmailResendsTheCodeOrSaysItIsUsed() {
        // registered, not confirmed: a new code, and the code screen again
        signUpScreen("new@example.com", "password1").click(R.id.signUp)
        val firstCode = CognitoUserPool.lastCodeFor("new@example.com")
        val again = signUpScreen("new@example.com", "password1")
        // Without this, nextStartedActivity would return the intent queued by the first sign-up.
        again.forgetStarted()
        again.click(R.id.signUp)
        assertEquals("new@example.com", shadowOf(again).nextStartedActivity.getStringExtra("email"))
        assertNotEquals(firstCode, CognitoUserPool.lastCodeFor("new@example.com"))

        // confirmed: the resend is refused and the screen says the e-mail is in use
        StandIns.registeredUser("used@example.com", "password1")
        val used = signUpScreen("used@example.com", "password2")
        used.forgetStarted()
        used.click(R.id.signUp)
        assertNull(shadowOf(used).nextStartedActivity)
        assertEquals(app.getString(R.string.dialog_title_already_used_email), dialogTitle())
    }

    @Test
    fun signUpRefusesBadInput() {
        val screen = signUpScreen("not-an-email", "password1", "password2")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.emailErrorText).visibility)
        assertEquals(app.getString(R.string.message_error_regex_email), screen.shown(R.id.emailErrorText))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.verifyPasswordErrorText).visibility)
        assertFalse(screen.findViewById<Button>(R.id.signUp).isEnabled)
        screen.type(R.id.emailEdit, "")
        assertEquals(app.getString(R.string.message_error_empty_email), screen.shown(R.id.emailErrorText))

        // a password without a lowercase letter, or an agreement left out, keeps the button off
        screen.type(R.id.emailEdit, "new@example.com")
        screen.type(R.id.passwordEdit, "PASSWORD1")
        screen.type(R.id.verifyPasswordEdit, "PASSWORD1")
        assertFalse(screen.findViewById<Button>(R.id.signUp).isEnabled)
        screen.type(R.id.passwordEdit, "password1")
        screen.type(R.id.verifyPasswordEdit, "password1")
        // Clicking again unticks the second agreement, which was ticked by signUpScreen.
        screen.click(R.id.checkBox2Con)
        assertFalse(screen.findViewById<Button>(R.id.signUp).isEnabled)

        // an address the screen takes but the pool refuses
        val refused = signUpScreen("new@example.c", "password1")
        refused.click(R.id.signUp)
        assertEquals(app.getString(R.string.message_error_regex_email), dialogTitle())
        assertNull(CognitoUserPool.lastCodeFor("new@example.c"))
    }

    @Test
    fun theRightCodeConfirmsTheUser() {
        val signUp = signUpScreen("new@example.com", "password1")
        signUp.click(R.id.signUp)
        val screen = authScreen(shadowOf(signUp).nextStartedActivity)
        assertEquals(String.format(app.getString(R.string.message_authenticate_email_2), "new@example.com"), screen.shown(R.id.emailText))
        screen.type(R.id.codeEdit, CognitoUserPool.lastCodeFor("new@example.com")!!)
        screen.click(R.id.authenticate)

        assertEquals(app.getString(R.string.toast_sign_up_success), ShadowToast.getTextOfLatestToast())
        assertEquals(111, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        StandIns.signIn("new@example.com", "password1")
    }

    @Test
    fun aWrongCodeIsRefusedAndResendIssuesANewOne() {
        signUpScreen("new@example.com", "password1").click(R.id.signUp)
        val screen = authScreen(Intent(app, SignUpAuthActivity::class.java).putExtra("email", "new@example.com"))
        val oldCode = CognitoUserPool.lastCodeFor("new@example.com")!!
        screen.type(R.id.codeEdit, if (oldCode == "000000") "111111" else "000000")
        screen.click(R.id.authenticate)
        assertEquals(app.getString(R.string.dialog_title_incorrect_authenticate_code), dialogTitle())
        // A refused code clears the field, and the screen stays open.
        assertEquals("", screen.shown(R.id.codeEdit))
        assertFalse(screen.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()

        // A resend followed by OK issues a new code, and the old code is then refused.
        screen.click(R.id.resend)
        assertEquals(app.getString(R.string.dialog_title_resend_authenticate_code), dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ok).performClick()
        val newCode = CognitoUserPool.lastCodeFor("new@example.com")!!
        assertNotEquals(oldCode, newCode)
        screen.type(R.id.codeEdit, oldCode)
        screen.click(R.id.authenticate)
        assertFalse(screen.isFinishing)
        screen.type(R.id.codeEdit, newCode)
        screen.click(R.id.authenticate)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun eachAgreementOpensItsPage() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, Intent(app, SignUpActivity::class.java)).setup().get()
        for ((id, page) in listOf(
            R.id.checkBox1Text to "http://policies.example/term_of_service_ko.html",
            R.id.checkBox2Text to "http://policies.example/privacy_ko.html"
        )) {
            signUp.click(id)
            val web = Robolectric.buildActivity(OnePageWebViewActivity::class.java, shadowOf(signUp).nextStartedActivity).setup().get()
            assertEquals(page, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        }
        // the recipe_web_view:// links of the Home and Energy texts, as a tapped link starts it
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("recipe_web_view://legal.example/privacy_ko.html"))
            .putExtra(Browser.EXTRA_APPLICATION_ID, app.packageName)
        val web = Robolectric.buildActivity(OnePageWebViewActivity::class.java, link).setup().get()
        // A privacy_ko.html page gets the privacy policy title.
        assertEquals(app.getString(R.string.privacy_policy), web.shown(R.id.titleText))
        assertEquals("http://legal.example/privacy_ko.html", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun aPageLinkOpenedFromOutsideTheAppLoadsToo() {
        // a browser or another app starts the link with no extras
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("recipe_web_view://privacy.vendor.example/term_of_service_ko.html"))
        val web = Robolectric.buildActivity(OnePageWebViewActivity::class.java, link).setup().get()
        assertEquals(app.getString(R.string.terms_of_service), web.shown(R.id.titleText))
        assertEquals("http://privacy.vendor.example/term_of_service_ko.html", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    private fun forgotScreen(email: String): ForgotPasswordActivity {
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java, Intent(app, ForgotPasswordActivity::class.java)).setup().get()
        screen.type(R.id.emailEdit, email)
        // Entering the e-mail and clicking authenticate asks for the code, which lastCodeFor then
        // returns.
        screen.click(R.id.authenticate)
        return screen
    }

    /**
     * Types the same password into both new-password fields, then submits.
     */
    private fun ForgotPasswordActivity.setNewPassword(code: String, password: String) {
        type(R.id.codeEdit, code)
        type(R.id.newPasswordEdit, password)
        type(R.id.verifyNewPasswordEdit, password)
        click(R.id.changePassword)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheCode() {
        StandIns.registeredUser("ann@example.com", "password1")
        val screen = forgotScreen("ann@example.com")
        val flipper = screen.findViewById<ViewFlipper>(R.id.viewFlipper)
        assertEquals(flipper.indexOfChild(screen.findViewById(R.id.page_1)), flipper.displayedChild)
        assertEquals(String.format(app.getString(R.string.message_authenticate_email_2), "ann@example.com"), screen.shown(R.id.emailText))
        screen.setNewPassword(CognitoUserPool.lastCodeFor("ann@example.com")!!, "password2")

        assertEquals(app.getString(R.string.toast_change_password_success), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertThrows(Exception::class.java) { StandIns.signIn("ann@example.com", "password1") }
        StandIns.signIn("ann@example.com", "password2")
    }

    @Test
    fun aForgottenPasswordNeedsAKnownEmailAndTheRightCode() {
        forgotScreen("nobody@example.com")
        assertEquals(app.getString(R.string.dialog_title_incorrect_email), dialogTitle())

        StandIns.registeredUser("ann@example.com", "password1")
        val screen = forgotScreen("ann@example.com")
        val code = CognitoUserPool.lastCodeFor("ann@example.com")!!
        screen.setNewPassword(if (code == "000000") "111111" else "000000", "password2")
        assertEquals(app.getString(R.string.dialog_title_incorrect_authenticate_code), dialogTitle())
        assertEquals("", screen.shown(R.id.codeEdit))
        assertFalse(screen.isFinishing)
        StandIns.signIn("ann@example.com", "password1")
    }

    private fun changeScreen(old: String, new: String): ChangePasswordActivity {
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, Intent(app, ChangePasswordActivity::class.java)).setup().get()
        assertEquals("ann@example.com", screen.shown(R.id.email))
        screen.type(R.id.currentPasswordEdit, old)
        screen.type(R.id.newPasswordEdit, new)
        screen.type(R.id.verifyNewPasswordEdit, new)
        screen.click(R.id.changePassword)
        return screen
    }

    @Test
    fun theSavedUserChangesThePassword() {
        StandIns.signedInUser("ann@example.com", "password1")
        val screen = changeScreen("password1", "password2")
        assertEquals(app.getString(R.string.toast_change_password_success), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
        assertThrows(Exception::class.java) { StandIns.signIn("ann@example.com", "password1") }
        StandIns.signIn("ann@example.com", "password2")
    }

    @Test
    fun aWrongCurrentPasswordIsRefused() {
        StandIns.signedInUser("ann@example.com", "password1")
        val screen = changeScreen("password9", "password2")
        assertEquals(app.getString(R.string.message_error_incorrect_password), dialogTitle())
        assertEquals("", screen.shown(R.id.currentPasswordEdit))
        assertFalse(screen.findViewById<Button>(R.id.changePassword).isEnabled)
        assertFalse(screen.isFinishing)
        StandIns.signIn("ann@example.com", "password1")
    }
}
