/*
 * Confirms a new account by email code: it reads the email from the launching intent, lets the
 * user type a code, and sends it to RecipeApplication.cognitoUserPool, either to confirm sign-up
 * or to request a new code. Each button shows the shared progressDialog before starting a
 * background call. The matching handler dismisses that dialog and then either finishes with result
 * 111 or opens a OneButtonDialog titled with the outcome. The dialogShowing flag is set when a
 * OneButtonDialog is built and cleared when it is dismissed, so a later callback never stacks a
 * second dialog over an open one. Layout and focus listeners keep the code field visible while the
 * keyboard is up and hide the keyboard once it closes.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.customView.TopFadeEdgeScrollView

class SignUpAuthActivity : AppCompatActivity() {
    /**
     * Each handler assigns a new dialog here instead of reusing an earlier one.
     */
    private lateinit var oneButtonDialog: OneButtonDialog
    /**
     * Set from the "email" extra before super.onCreate and left at its initial value when there
     * are no extras; it is the user name passed to getUser for both confirming and resending.
     */
    private var email = ""
    /**
     * True from the moment a OneButtonDialog is constructed until its dismiss runs; the handlers
     * check it so a result arriving while a dialog is open shows nothing new.
     */
    private var dialogShowing = false
    /**
     * Created on the first button press and reused afterwards; it stays null until then, which is
     * why the handlers check it before dismissing.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Receives the outcome of confirmSignUpInBackground, which the authenticate button starts.
     */
    private var authenticateHandler: GenericHandler =
        object : GenericHandler {
            override fun onSuccess() {
                // The dialog is dismissed only when the activity is not finishing and the dialog
                // is actually showing, because the callback can arrive after the user has already
                // left through back.
                if (!isFinishing && progressDialog != null && progressDialog!!.isShowing)
                    progressDialog!!.dismiss()

                Toast.makeText(this@SignUpAuthActivity, getString(R.string.toast_sign_up_success), Toast.LENGTH_SHORT).show()
                // Result code 111 tells the caller that confirmation succeeded; finish() below
                // also hides the keyboard and plays the exit animation.
                setResult(111)
                finish()
            }

            override fun onFailure(exception: Exception) {
                if (!isFinishing && progressDialog != null && progressDialog!!.isShowing)
                    progressDialog!!.dismiss()
                // Clearing the field fires the TextWatcher, so checkAuthenticate disables the
                // button again until six characters are typed.
                findViewById<EditText>(R.id.codeEdit).setText(null)

                // Every failure, whatever the exception, gets the same incorrect-code title.
                if (!dialogShowing) {
                    val title: String = getString(R.string.dialog_title_incorrect_authenticate_code)
                    oneButtonDialog = OneButtonDialog(this@SignUpAuthActivity, title)
                    oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    oneButtonDialog.ownerActivity = this@SignUpAuthActivity
                    oneButtonDialog.show()
                }
            }
        }

    /**
     * The button is enabled only when the code has at least 6 characters: "12345" gives white text
     * and a disabled button, while "123456" or anything longer gives color11 text and an enabled
     * button. An empty field already fails the length test.
     */
    private fun checkAuthenticate() {
        val authenticate = findViewById<Button>(R.id.authenticate)
        if (findViewById<EditText>(R.id.codeEdit).text.isEmpty() || findViewById<EditText>(R.id.codeEdit).text.length < 6) {
            findViewById<Button>(R.id.authenticate).setTextColor(ContextCompat.getColor(this@SignUpAuthActivity, R.color.white))
            authenticate.isEnabled = false
        } else {
            findViewById<Button>(R.id.authenticate).setTextColor(ContextCompat.getColor(this@SignUpAuthActivity, R.color.color11))
            authenticate.isEnabled = true
        }
    }

    /**
     * Receives the outcome of resendConfirmationCodeInBackground; on success only a fixed title is
     * shown, and the delivery details are not read.
     */
    private var verificationHandler: VerificationHandler =
        object : VerificationHandler {
            override fun onSuccess(verificationCodeDeliveryMedium: CognitoUserCodeDeliveryDetails) {
                if (!isFinishing && progressDialog != null && progressDialog!!.isShowing)
                    progressDialog!!.dismiss()

                if (!dialogShowing) {
                    val title: String = getString(R.string.dialog_title_resend_authenticate_code)
                    oneButtonDialog = OneButtonDialog(this@SignUpAuthActivity, title)
                    oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    oneButtonDialog.ownerActivity = this@SignUpAuthActivity
                    oneButtonDialog.show()
                }
            }

            override fun onFailure(exception: Exception) {
                if (!isFinishing && progressDialog != null && progressDialog!!.isShowing)
                    progressDialog!!.dismiss()

                // The title is chosen by exception class. LimitExceededException gets the limit
                // title, InvalidParameterException gets the already-used title, and anything else
                // gets the generic failure text.
                var title: String =
                    if (isLimitExceededError(exception))
                        getString(R.string.dialog_title_limit_exceeded_email)
                    else if (isAlreadyConfirmedUserError(exception))
                        getString(R.string.dialog_title_already_used_email)
                    else getString(R.string.toast_authenticate_code_fail)

                if (!dialogShowing) {
                    oneButtonDialog = OneButtonDialog(this@SignUpAuthActivity, title)
                    oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    oneButtonDialog.ownerActivity = this@SignUpAuthActivity
                    oneButtonDialog.show()
                }
            }

            private fun isLimitExceededError(exception: Exception): Boolean {
                // This compares exact runtime classes, so a subclass instance would fall through
                // to the generic title.
                return exception.javaClass == LimitExceededException::class.java
            }

            private fun isAlreadyConfirmedUserError(exception: Exception): Boolean {
                return exception.javaClass == InvalidParameterException::class.java
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation is set before super.onCreate; finish() plays the reverse pair.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        if (intent.extras != null) {
            email = intent.extras!!.getString("email", "")
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_auth)
        // Must be assigned before any listener or finish() runs, since reading this lateinit
        // earlier would throw.
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Scroll down when the keyboard opens, drop focus and hide the keyboard when it closes
        findViewById<LinearLayout>(R.id.activitySignUpAuth).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (findViewById<EditText>(R.id.codeEdit).hasFocus() && bottom < oldBottom) {
                if (findViewById<EditText>(R.id.codeEdit).hasFocus()) {
                    // Posting defers the scroll until after the layout pass that shrank the view,
                    // so fullScroll reaches the new bottom.
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN) }
                }
            } else if (!findViewById<EditText>(R.id.codeEdit).hasFocus() || bottom > oldBottom){
                if (findViewById<EditText>(R.id.codeEdit).hasFocus()) {
                    findViewById<EditText>(R.id.codeEdit).clearFocus()
                }
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)
            }
        }

        // Tapping the background only hides the keyboard; the layout listener then drops the
        // field's focus.
        findViewById<LinearLayout>(R.id.activitySignUpAuth).setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)
        }

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        // The email is inserted into the message through String.format.
        findViewById<TextView>(R.id.emailText).text = String.format(getString(R.string.message_authenticate_email_2), email)
        findViewById<EditText>(R.id.codeEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Rechecked on every edit so the button state always matches the current length.
                checkAuthenticate()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // The view also scrolls whenever the field gains focus, separately from the layout
        // listener.
        findViewById<EditText>(R.id.codeEdit).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post { findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN) }
        }
        // Resending shows progress, clears the code field, which disables the authenticate button,
        // and asks the pool to send a new code to the same user.
        findViewById<FrameLayout>(R.id.resend).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (progressDialog == null)
                    progressDialog = ProgressDialog(this@SignUpAuthActivity)
                // show is skipped while the dialog is already up, and setCancelable(false) keeps
                // it open until a handler dismisses it.
                if (!isFinishing && !progressDialog!!.isShowing) {
                    progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog!!.ownerActivity = this@SignUpAuthActivity
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                }

                findViewById<EditText>(R.id.codeEdit).setText(null)
                RecipeApplication.cognitoUserPool.getUser(email).resendConfirmationCodeInBackground(verificationHandler)
            }
        })

        findViewById<Button>(R.id.authenticate).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                if (progressDialog == null)
                    progressDialog = ProgressDialog(this@SignUpAuthActivity)
                if (!isFinishing && !progressDialog!!.isShowing) {
                    progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog!!.ownerActivity = this@SignUpAuthActivity
                    progressDialog!!.setCancelable(false)
                    progressDialog!!.show()
                }

                val user = RecipeApplication.cognitoUserPool.getUser(email)
                // The code is trimmed before it is sent; true is the SDK's forced alias creation
                // flag.
                user.confirmSignUpInBackground(findViewById<EditText>(R.id.codeEdit).text.toString().trim(), true, authenticateHandler)
            }
        })
    }

    /**
     * The keyboard is hidden through the code field's window token, and the exit animation mirrors
     * the enter pair from onCreate.
     */
    override fun finish() {
        super.finish()
        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * Every user interaction installs a new LayoutTransition that animates CHANGING over 100 ms,
     * so later layout size changes, such as the keyboard opening, animate.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        layoutTransition.setDuration(100)
        findViewById<LinearLayout>(R.id.activitySignUpAuth).layoutTransition = layoutTransition
    }

    /**
     * Shows an untitled, wrap-content dialog with a spinning progress bar tinted color4.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            val drawable = progressBar.indeterminateDrawable
            // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the tint.
            drawable.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4) , PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Shows the given title with a single OK button that closes the dialog.
     */
    inner class OneButtonDialog(context: Context, title: String) : Dialog(context) {
        init {
            // The flag is raised during construction, before show, so handlers see it as soon as
            // the dialog exists.
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)

            window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            findViewById<TextView>(R.id.titleText).text = title
            findViewById<FrameLayout>(R.id.ok).setOnClickListener {
                oneButtonDialog.dismiss()
            }
        }
        /**
         * This initializer runs after the init block above, but the OK listener reads it only when
         * clicked, and by then it refers to this dialog.
         */
        private val oneButtonDialog = this

        /**
         * The flag is cleared after the dialog closes, and Dialog routes cancel through dismiss,
         * so the next result can open a new dialog.
         */
        override fun dismiss() {
            super.dismiss()
            dialogShowing = false
        }
    }

    /**
     * Assigned in onCreate and used by the layout listener, the background click and finish().
     */
    lateinit var inputMethodManager: InputMethodManager
}
