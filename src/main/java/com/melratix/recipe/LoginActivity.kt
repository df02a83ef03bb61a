/*
 * Signs a user in against the Cognito user pool held on RecipeApplication and, on success, records
 * the account locally and opens MainActivity. Each edit to either field runs checkLogin, which
 * enables the login button. A click shows a ProgressDialog and starts an
 * AuthenticationContinuation that reports to authenticationHandler. Its onSuccess stores the
 * session, inserts an "account" row, marks preferences as logged in, refreshes the widget and
 * leaves; onFailure maps the exception to a message in a OneButtonDialog. The dialogShowing flag
 * is shared with that dialog, and the database opened in onCreate is closed in onDestroy.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.widget.WidgetRemoteViewsFactory

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONArray

class LoginActivity : AppCompatActivity() {
    /**
     * Created lazily on the first login click and reused after that; both handler callbacks
     * dismiss it only while it is showing and the activity is not finishing.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Open from onCreate until onDestroy; onSuccess checks isOpen because the callback can arrive
     * after this activity was destroyed.
     */
    var sqLiteDatabase: SQLiteDatabase? = null

    lateinit var inputMethodManager: InputMethodManager
    private lateinit var oneButtonDialog: OneButtonDialog
    private lateinit var sqLiteManager: SQLiteManager

    /**
     * Set to true when a OneButtonDialog is constructed and back to false in its dismiss, so a
     * second failure while a message is up shows no second dialog.
     */
    private var dialogShowing: Boolean = false
    private var authenticationHandler: AuthenticationHandler = object : AuthenticationHandler {
        override fun onSuccess(cognitoUserSession: CognitoUserSession, device: CognitoDevice?) {
            RecipeApplication.cognitoUserSession = cognitoUserSession

            // The stored id is the trimmed e-mail field text, while the login request itself sends
            // the untrimmed text.
            val id = emailEdit.text.toString().trim()

            // A new account starts with mainHdx 0 and hdxList holding an empty JSON array,
            // serialized as "[]".
            val values = ContentValues().apply {
                put("id", id)
                put("mainHdx", 0)
                put("hdxList", JSONArray().toString())
            }

            // A failed insert returns -1 and does not stop the login. If this screen was destroyed
            // meanwhile (a rotation), its database is closed, so the row goes through a new one.
            if (sqLiteDatabase?.isOpen == true) sqLiteDatabase?.insert("account", null, values)
            else SQLiteManager(applicationContext).writableDatabase.use { it.insert("account", null, values) }

            // These preferences are private to the app and named after the package; apply() writes
            // them asynchronously.
            getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().apply {
                putBoolean("login", true)
                putString("id", id)
                apply()
            }

            WidgetRemoteViewsFactory.callEvent(applicationContext, "refresh")

            inputMethodManager.hideSoftInputFromWindow(emailEdit.windowToken, 0)

            if (!isFinishing && progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }

            // Resets the firmware update state kept on RecipeApplication for the new session, with
            // the try count set to 6.
            RecipeApplication.firmwareUpdate = false
            RecipeApplication.firmwareUpdateTryCount = 6
            RecipeApplication.firmwareVersion = ""

            // CLEAR_TOP with NEW_TASK clears activities above MainActivity, and the finish() that
            // follows takes this screen off the back stack.
            Intent(this@LoginActivity, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivityForResult(this, 0)
            }

            finish()
        }

        // Custom challenges and MFA codes are not answered here; both callbacks return without
        // continuing the task.
        override fun authenticationChallenge(continuation: ChallengeContinuation) {}

        override fun getMFACode(multiFactorAuthenticationContinuation: MultiFactorAuthenticationContinuation) {}

        // Runs if the SDK asks for credentials again: it pairs the username it was given with the
        // current password field and resumes the same task.
        override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation, username: String) {
            val password = passwordEdit.text.toString()
            val authenticationDetails = AuthenticationDetails(username, password, emptyMap())

            authenticationContinuation.setAuthenticationDetails(authenticationDetails)
            authenticationContinuation.continueTask()
        }

        // Dismisses the progress dialog and clears the password before showing the message, so
        // every retry needs the password typed again.
        override fun onFailure(exception: Exception) {
            if (!isFinishing && progressDialog != null && progressDialog!!.isShowing) progressDialog!!.dismiss()

            passwordEdit.setText(null)

            // InvalidParameterException gives the e-mail format message. NotAuthorizedException
            // gives the lockout message if its text contains "Password attempts exceeded",
            // otherwise the incorrect credentials message. UserNotFound and UserNotConfirmed both
            // give the incorrect credentials message too, and any other exception gives the
            // generic failure text.
            val messageError =
                if (isEmailFormError(exception)) getString(R.string.message_error_regex_email)
                else if (isPasswordEmailError(exception)) {
                    if (exception.message.toString().contains("Password attempts exceeded")) getString(R.string.message_error_limit_exceeded_login) else getString(R.string.dialog_title_incorrect_email_or_password)
                }
                else if (isUserNotFoundError(exception)) getString(R.string.dialog_title_incorrect_email_or_password)
                else if (isUserNotConfirmedError(exception)) getString(R.string.dialog_title_incorrect_email_or_password)
                else getString(R.string.toast_login_fail)

            if (!dialogShowing) {
                oneButtonDialog = OneButtonDialog(this@LoginActivity, messageError).apply {
                    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    ownerActivity = this@LoginActivity
                }

                oneButtonDialog.show()
            }
        }

        // These checks compare exact classes, so a subclass of any of these exceptions does not
        // match and falls through to the generic message.
        private fun isEmailFormError(exception: Exception) :Boolean {
            return exception.javaClass == InvalidParameterException::class.java
        }

        private fun isPasswordEmailError(exception: Exception) :Boolean {
            return exception.javaClass == NotAuthorizedException::class.java
        }

        private fun isUserNotFoundError(exception: Exception) :Boolean {
            return exception.javaClass == UserNotFoundException::class.java
        }

        private fun isUserNotConfirmedError(exception: Exception) :Boolean {
            return exception.javaClass == UserNotConfirmedException::class.java
        }
    }

    // Login is enabled only for a valid e-mail and a password of at least 8 characters
    private fun checkLogin() {
        // loginOff stays true unless the e-mail is non-empty and matches Patterns.EMAIL_ADDRESS.
        val loginOff =
            if (emailEdit.text!!.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(emailEdit.text.toString()).matches()) false
            else true
        loginOff.or(passwordEdit.text!!.isEmpty() || passwordEdit.text!!.length < 8).let { off ->
            if (off) {
                // Disabled state uses white text; enabled state uses color11.
                login.setTextColor(ContextCompat.getColor(this, R.color.white))
                login.isEnabled = false
            }
            else {
                login.setTextColor(ContextCompat.getColor(this, R.color.color11))
                login.isEnabled = true
            }
        }
    }

    /**
     * Every finish, including the one after a successful login and the one from back, leaves with
     * a fade animation.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ViewCompat.setTransitionName(logo, "logo")

        // One writable database is held for the activity's lifetime; onDestroy closes it and then
        // the helper.
        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Keyboard opened: scroll the form to the top; keyboard closed: drop the focus
        activityLogin.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // A shrinking bottom edge while a field has focus is taken as the keyboard
                // opening.
                if ((emailEdit.hasFocus() || passwordEdit.hasFocus()) && bottom < oldBottom) {
                    if (emailEdit.hasFocus()) {
                        // Posting defers the scroll until after the current layout pass, so it
                        // uses the new, smaller height.
                        scrollView.post {
                            scrollView.fullScroll(View.FOCUS_UP)
                        }
                    } else if (passwordEdit.hasFocus()) {
                        scrollView.post {
                            scrollView.fullScroll(View.FOCUS_UP)
                        }
                    }
                } else if (!(emailEdit.hasFocus() || passwordEdit.hasFocus()) || bottom > oldBottom + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()) {
                    if (emailEdit.hasFocus()) emailEdit.clearFocus()
                    if (passwordEdit.hasFocus()) passwordEdit.clearFocus()

                    inputMethodManager.hideSoftInputFromWindow(emailEdit.windowToken, 0)
                }
            }
        })

        // A tap on the background outside the fields hides the keyboard.
        activityLogin.setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(emailEdit.windowToken, 0)
        }

        emailEdit.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every keystroke re-evaluates the login button state.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkLogin()
            }
        })

        passwordEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkLogin()
            }
        })

        login.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                inputMethodManager.hideSoftInputFromWindow(emailEdit.windowToken, 0)

                // Only one ProgressDialog instance ever exists per activity.
                if (progressDialog == null) {
                    progressDialog = ProgressDialog(this@LoginActivity)
                }

                // It cannot be cancelled, so back cannot remove it while the request runs; only
                // the handler callbacks dismiss it.
                if (!isFinishing && !progressDialog!!.isShowing) {
                    progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog!!.ownerActivity = this@LoginActivity
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                }

                // The credentials are passed to the continuation up front, so the request starts
                // without waiting for getAuthenticationDetails.
                RecipeApplication.cognitoUserPool.getUser(emailEdit.text.toString()).apply {
                    AuthenticationContinuation(this, this@LoginActivity, true, authenticationHandler).apply {
                        setAuthenticationDetails(AuthenticationDetails(emailEdit.text.toString(), passwordEdit.text.toString(), emptyMap()))
                        continueTask()
                    }
                }
            }
        })

        signUp.setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(emailEdit.windowToken, 0)

            // The password is cleared before the sign-up and forgot-password screens open, so it
            // is not kept when the user comes back.
            passwordEdit.setText(null)

            Intent(this@LoginActivity, SignUpActivity::class.java).apply { startActivityForResult(this, 0) }
        }

        forgetPassword.setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(emailEdit.windowToken, 0)

            passwordEdit.setText(null)

            Intent(this@LoginActivity, ForgotPasswordActivity::class.java).apply { startActivityForResult(this, 0) }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The database is closed before the helper that opened it.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (sqLiteDatabase != null) {
            if (sqLiteDatabase!!.isOpen) sqLiteDatabase!!.close()
        }

        sqLiteManager.close()
    }

    /**
     * Each user interaction installs a fresh transition that animates CHANGING layout changes over
     * 100 ms, such as the resize when the keyboard opens.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()

        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        layoutTransition.setDuration(100)
        activityLogin.layoutTransition = layoutTransition
    }

    /**
     * An untitled, wrap-content dialog whose indeterminate progress drawable is tinted color4 with
     * SRC_IN, which keeps the drawable's shape and replaces its colors.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            val progressBarDrawable = findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable
            progressBarDrawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Shows title as its single message, and its ok view dismisses it.
     */
    inner class OneButtonDialog(context: Context, title: String) : Dialog(context) {
        private val oneButtonDialog = this

        init {
            // The flag becomes true at construction, before show() is called, and stays true until
            // dismiss.
            dialogShowing = true

            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)

            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            findViewById<TextView>(R.id.titleText).text = title
            findViewById<FrameLayout>(R.id.ok).setOnClickListener { oneButtonDialog.dismiss() }
        }

        /**
         * Overriding dismiss ties the reset of dialogShowing to every dismissal that goes through
         * this method, including the ok button.
         */
        override fun dismiss() {
            super.dismiss()

            dialogShowing = false
        }
    }
}
