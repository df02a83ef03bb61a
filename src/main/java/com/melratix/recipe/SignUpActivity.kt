/*
 * A sign-up screen that checks the email, password, confirmation and two consent boxes after every
 * edit or toggle, and enables the sign-up button only when all of them pass. Pressing the button
 * shows a non-cancelable progress dialog and calls the Cognito user pool's signUpInBackground.
 * signUpHandler then opens SignUpAuthActivity for an unconfirmed user, or finishes with a toast
 * for a confirmed one. A username-exists failure is routed to a confirmation-code resend whose
 * verificationHandler opens the same auth screen. Other failures show a OneButtonDialog, guarded
 * by the shared dialogShowing flag. A layout listener infers keyboard show and hide from root
 * height changes, and any child returning result code 111 closes this screen too.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidPasswordException
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.customView.TopFadeEdgeScrollView
import java.util.regex.Pattern

class SignUpActivity : AppCompatActivity() {
    /**
     * Set true in OneButtonDialog's init and false in its dismiss. Both Cognito handlers read it,
     * so a second error dialog is never stacked on one already open.
     */
    private var dialogShowing: Boolean = false
    /**
     * Assigned in onCreate before any listener that uses it is attached. It is internal rather
     * than private but is otherwise used only inside this activity.
     */
    internal lateinit var inputMethodManager: InputMethodManager

    /**
     * Replaced by a new dialog on each shown failure. Being lateinit, it holds nothing until the
     * first failure dialog is built.
     */
    private lateinit var oneButtonDialog: OneButtonDialog

    /**
     * Recomputes the whole form state from the views on each call instead of tracking changes. The
     * three TextWatchers and both checkbox-row clicks call it. The button is enabled only when no
     * error was flagged below and ableToSignUp holds.
     */
    private fun checkSignUp() {
        var needAlertSignUpButton = false
        if ((findViewById<EditText>(R.id.emailEdit)).text.isEmpty()) {
            findViewById<TextView>(R.id.emailErrorText).text = getString(R.string.message_error_empty_email)
            findViewById<TextView>(R.id.emailErrorText).visibility = View.VISIBLE
            needAlertSignUpButton = true
        } else if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.emailEdit).text.toString()).matches()) {
            findViewById<TextView>(R.id.emailErrorText).text = getString(R.string.message_error_regex_email)
            findViewById<TextView>(R.id.emailErrorText).visibility = View.VISIBLE
            needAlertSignUpButton = true
        } else if ((findViewById<EditText>(R.id.emailEdit)).text.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.emailEdit).text.toString()).matches()) {
            findViewById<TextView>(R.id.emailErrorText).visibility = View.INVISIBLE
        }

        // A mismatch is flagged only once the confirmation has text. An empty confirmation hides
        // the error but still blocks the button through ableToSignUp.
        if ((findViewById<EditText>(R.id.verifyPasswordEdit)).text.isNotEmpty()) {
            if (findViewById<EditText>(R.id.passwordEdit).text.toString() != findViewById<EditText>(R.id.verifyPasswordEdit).text.toString()) {
                findViewById<TextView>(R.id.verifyPasswordErrorText).visibility = View.VISIBLE
                needAlertSignUpButton = true
            } else {
                findViewById<TextView>(R.id.verifyPasswordErrorText).visibility = View.INVISIBLE
            }
        } else {
            findViewById<TextView>(R.id.verifyPasswordErrorText).visibility = View.INVISIBLE
        }

        // Used with find(), so it is true when any lowercase a-z appears anywhere. For example,
        // "ABCDEFG1" is 8 long but has no lowercase letter, so it fails.
        val containAlphaPassword = Pattern.compile("(?=.*[a-z])")
        // Any whitespace rejects the password. For example, "abcd 1234" has a lowercase letter and
        // length 9 but fails on the space.
        val containSpacePassword = Pattern.compile("(?=.*[\\s])")
        // Equality with the confirmation is not part of this expression; it is enforced by the
        // flag set above. The isNotEmpty check is already implied by the length of at least 8.
        val ableToSignUp =
            findViewById<EditText>(R.id.passwordEdit).text.isNotEmpty() &&
                    findViewById<EditText>(R.id.passwordEdit).text.length >= 8 &&
                    containAlphaPassword.matcher(findViewById<EditText>(R.id.passwordEdit).text.toString()).find() &&
                    !containSpacePassword.matcher(findViewById<EditText>(R.id.passwordEdit).text.toString()).find() &&
                    findViewById<EditText>(R.id.verifyPasswordEdit).text.isNotEmpty() &&
                    findViewById<CheckBox>(R.id.checkBox1).isChecked &&
                    findViewById<CheckBox>(R.id.checkBox2).isChecked
        if (!ableToSignUp) needAlertSignUpButton = true
        if (needAlertSignUpButton) {
            // The disabled state uses white text and the enabled state uses color11.
            findViewById<Button>(R.id.signUp).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<Button>(R.id.signUp).isEnabled = false
        } else {
            findViewById<Button>(R.id.signUp).setTextColor(ContextCompat.getColor(this, R.color.color11))
            findViewById<Button>(R.id.signUp).isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the enter animation slides in from the right.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        findViewById<LinearLayout>(R.id.activitySignUp).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The keyboard is inferred from focus alone: if one of the three fields has focus,
                // the keyboard is assumed to be up.
                val isKeyboardShowing =
                    findViewById<EditText>(R.id.emailEdit).hasFocus() ||
                        findViewById<EditText>(R.id.passwordEdit).hasFocus() ||
                        findViewById<EditText>(R.id.verifyPasswordEdit).hasFocus()
                // A smaller bottom than before means the root was resized by the keyboard. The
                // focused field is then scrolled into view: email to the top, password to 116dp,
                // and the confirmation to the bottom. For example, at density 2.75 the password
                // offset is 116 × 2.75 = 319px.
                if (isKeyboardShowing && bottom < oldBottom) {
                    if (findViewById<EditText>(R.id.emailEdit).hasFocus()) {
                        // Posting defers the scroll until after the current layout pass, so it
                        // uses the new height.
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP) }
                    } else if (findViewById<EditText>(R.id.passwordEdit).hasFocus()) {
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).smoothScrollTo(0, (116 * resources.displayMetrics.density).toInt()) }
                    } else if (findViewById<EditText>(R.id.verifyPasswordEdit).hasFocus()) {
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN) }
                    }
                } else if (!isKeyboardShowing || (bottom > oldBottom + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt())) {
                    if (findViewById<EditText>(R.id.emailEdit).hasFocus()) {
                        findViewById<EditText>(R.id.emailEdit).clearFocus()
                    }
                    if (findViewById<EditText>(R.id.passwordEdit).hasFocus()) {
                        findViewById<EditText>(R.id.passwordEdit).clearFocus()
                    }
                    if (findViewById<EditText>(R.id.verifyPasswordEdit).hasFocus()) {
                        findViewById<EditText>(R.id.verifyPasswordEdit).clearFocus()
                    }
                    // Any view's window token identifies this window; emailEdit's is used
                    // everywhere in this class.
                    inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.emailEdit).windowToken, 0)
                }
            }
        })
        // Tapping empty space in the root dismisses the keyboard.
        findViewById<LinearLayout>(R.id.activitySignUp).setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.emailEdit).windowToken, 0)
        }
        findViewById<FrameLayout>(R.id.back).setOnClickListener { finish() }
        // Revalidates on every keystroke, so the button state always reflects the current text.
        findViewById<EditText>(R.id.emailEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkSignUp()
            }
        })
        // Uses the same scroll targets as the layout listener, so focusing a field while the
        // keyboard is already up still positions it.
        findViewById<EditText>(R.id.emailEdit).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP) }
            }
        }
        findViewById<EditText>(R.id.passwordEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkSignUp()
            }
        })
        findViewById<EditText>(R.id.passwordEdit).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).smoothScrollTo(0, (116 * resources.displayMetrics.density).toInt()) }
            }
        }
        findViewById<EditText>(R.id.verifyPasswordEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkSignUp()
            }
        })
        findViewById<EditText>(R.id.verifyPasswordEdit).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN) }
            }
        }
        // The whole row toggles the box by hand. It then revalidates right away, because the
        // button state depends on both boxes.
        findViewById<LinearLayout>(R.id.checkBox1Con).setOnClickListener {
            findViewById<CheckBox>(R.id.checkBox1).isChecked = !findViewById<CheckBox>(R.id.checkBox1).isChecked
            checkSignUp()
        }
        findViewById<LinearLayout>(R.id.checkBox2Con).setOnClickListener {
            findViewById<CheckBox>(R.id.checkBox2).isChecked = !findViewById<CheckBox>(R.id.checkBox2).isChecked
            checkSignUp()
        }
        // Opens the web page with type "terms" (the second row uses "policy") under request code
        // 0. A result code of 111 from it finishes this screen.
        findViewById<TextView>(R.id.checkBox1Text).setOnClickListener {
            val intent = Intent(this, OnePageWebViewActivity::class.java)
            intent.putExtra("type", "terms")
            startActivityForResult(intent, 0)
        }
        findViewById<TextView>(R.id.checkBox2Text).setOnClickListener {
            val intent = Intent(this, OnePageWebViewActivity::class.java)
            intent.putExtra("type", "policy")
            startActivityForResult(intent, 0)
        }
        // Hides the keyboard, shows the progress dialog, then starts sign-up. The dialog stays up
        // until one of the handlers dismisses it.
        findViewById<Button>(R.id.signUp).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.emailEdit).windowToken, 0)
                // Created lazily on first press and reused on later presses.
                if (progressDialog == null) progressDialog = ProgressDialog(this@SignUpActivity)
                // Not shown once the activity is finishing, and not shown twice if a prior press
                // left it open.
                if (!isFinishing) {
                    if (!progressDialog!!.isShowing) {
                        progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        progressDialog!!.ownerActivity = this@SignUpActivity
                        progressDialog!!.setCancelable(false)
                        progressDialog!!.show()
                    }
                }
                // The email text is used as the username, with empty attributes and null
                // validation data. The outcome arrives on signUpHandler.
                RecipeApplication.cognitoUserPool.signUpInBackground(findViewById<EditText>(R.id.emailEdit).text.toString(), findViewById<EditText>(R.id.passwordEdit).text.toString(), CognitoUserAttributes(), null, signUpHandler)
            }
        })
    }

    /**
     * Both child activities use request code 0, so only the result code decides. A value of 111
     * from either one closes this screen as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 111) {
            finish()
        }
    }

    /**
     * Reached from the back button, confirmed sign-up and result 111. It hides the keyboard and
     * sets the slide-out exit animation after super.finish.
     */
    override fun finish() {
        super.finish()
        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.emailEdit).windowToken, 0)
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * Each touch installs a fresh LayoutTransition with CHANGING enabled at 100ms, so later layout
     * changes in the root animate.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        layoutTransition.setDuration(100)
        findViewById<LinearLayout>(R.id.activitySignUp).layoutTransition = layoutTransition
    }

    /**
     * Shared by the sign-up click and both Cognito handlers, which each check it for null before
     * dismissing.
     */
    internal var progressDialog: ProgressDialog? = null

    private var signUpHandler: SignUpHandler = object : SignUpHandler {
        override fun onSuccess(cognitoUser: CognitoUser, signUpResult: SignUpResult) {
            // Dismisses only when the activity is not finishing and the dialog exists and is
            // showing.
            if (!isFinishing) if (progressDialog != null) if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            // An unconfirmed user goes to code entry with the email as an extra. A confirmed user
            // gets a toast and the screen closes.
            if (!signUpResult.isUserConfirmed) {
                val intent = Intent(this@SignUpActivity, SignUpAuthActivity::class.java)
                intent.putExtra("email", findViewById<EditText>(R.id.emailEdit).text.toString())
                startActivityForResult(intent, 0)
            } else {
                Toast.makeText(this@SignUpActivity, getString(R.string.toast_sign_up_success), Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        override fun onFailure(exception: Exception) {
            // For an existing username, a confirmation code is resent instead of showing an error.
            // The progress dialog stays open until verificationHandler dismisses it.
            when {
                isAlreadyExistUserError(exception) ->
                    RecipeApplication.cognitoUserPool.getUser(findViewById<EditText>(R.id.emailEdit).text.toString()).resendConfirmationCodeInBackground(verificationHandler)
                else -> {
                    if (!isFinishing) if (progressDialog != null) if (progressDialog!!.isShowing) progressDialog!!.dismiss()
                    // InvalidParameterException selects the email-format message and
                    // InvalidPasswordException the password-rule one. Any other failure gets the
                    // generic sign-up failure text.
                    val oneButtonDialogTitle: String =
                        if (isEmailFormError(exception)) getString(R.string.message_error_regex_email)
                        else if (isPasswordFormError(exception)) getString(R.string.message_error_regex_password)
                        else getString(R.string.toast_sign_up_fail)
                    // Skipped when another OneButtonDialog is already open. The progress dialog
                    // was still dismissed above.
                    if (!dialogShowing) {
                        oneButtonDialog = OneButtonDialog(this@SignUpActivity, oneButtonDialogTitle)
                        oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        oneButtonDialog.ownerActivity = this@SignUpActivity
                        oneButtonDialog.show()
                    }
                }
            }
        }

        private fun isAlreadyExistUserError(exception: Exception): Boolean {
            // This is an exact class comparison, so a subclass of the exception would not match.
            // The same holds for the other checks below.
            return exception.javaClass == UsernameExistsException::class.java
        }

        private fun isEmailFormError(exception: Exception): Boolean {
            return exception.javaClass == InvalidParameterException::class.java
        }

        private fun isPasswordFormError(exception: Exception): Boolean {
            return exception.javaClass == InvalidPasswordException::class.java
        }
    }

    /**
     * Handles the resend started for an existing username. Success leads to the same code-entry
     * screen as an unconfirmed sign-up.
     */
    private var verificationHandler: VerificationHandler = object : VerificationHandler {
        override fun onSuccess(cognitoUserCodeDeliveryDetails: CognitoUserCodeDeliveryDetails) {
            if (!isFinishing) if (progressDialog != null) if (progressDialog!!.isShowing) progressDialog!!.dismiss()

            val intent = Intent(this@SignUpActivity, SignUpAuthActivity::class.java)
            intent.putExtra("email", findViewById<EditText>(R.id.emailEdit).text.toString())
            startActivityForResult(intent, 0)
        }

        override fun onFailure(exception: Exception) {
            if (!isFinishing) if (progressDialog != null) if (progressDialog!!.isShowing) progressDialog!!.dismiss()
            // LimitExceededException gives the limit message and InvalidParameterException the
            // already-used-email title. Anything else gives the generic failure text. The sign-up
            // handler maps InvalidParameterException to the email-format message instead.
            val oneButtonDialogTitle: String = if (isLimitExceededError(exception)) getString(R.string.dialog_title_limit_exceeded_email)
            else if (isAlreadyConfirmedUserError(exception)) getString(R.string.dialog_title_already_used_email)
            else getString(R.string.toast_sign_up_fail)

            if (!dialogShowing) {
                oneButtonDialog = OneButtonDialog(this@SignUpActivity, oneButtonDialogTitle)
                oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                oneButtonDialog.ownerActivity = this@SignUpActivity
                oneButtonDialog.show()
            }
        }

        private fun isLimitExceededError(exception: Exception): Boolean {
            return exception.javaClass == LimitExceededException::class.java
        }

        private fun isAlreadyConfirmedUserError(exception: Exception): Boolean {
            return exception.javaClass == InvalidParameterException::class.java
        }
    }

    /**
     * Declared inner so it can set the activity's dialogShowing: true on construction and false on
     * dismiss. It shows the given title, and its ok button dismisses it through the self-reference
     * field.
     */
    inner class OneButtonDialog(context: Context, title: String) : Dialog(context) {
        val oneButtonDialog: OneButtonDialog = this

        init {
            // Set at construction, before show is called, so the flag is already true while the
            // caller is still configuring the dialog.
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)
            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            findViewById<TextView>(R.id.titleText).text = title
            findViewById<FrameLayout>(R.id.ok).setOnClickListener { oneButtonDialog.dismiss() }
        }

        /**
         * Clears the flag after the base dismiss, so the next failure can show a new dialog.
         */
        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }


    /**
     * A title-less, wrap-content dialog with a spinner. Callers set the transparent background,
     * owner and cancelability before showing it.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // SRC_IN replaces the spinner drawable's colour with color4 while keeping its shape.
            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN))
        }
    }
}
