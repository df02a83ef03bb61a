/*
 * Runs a two-page password reset against a Cognito user pool: page_0 takes an email and page_1
 * takes a reset code and a new password. The authenticate button starts forgotPasswordInBackground
 * with forgotPasswordHandler. Its getResetCode callback stores the continuation and flips to
 * page_1, where the change-password button feeds the code and password back into that
 * continuation, ending in onSuccess or onFailure. Text watchers rerun checkAuthenticate or
 * checkChangePassword on every edit to enable or disable the buttons. Both buttons share one
 * lazily built progress dialog that every handler callback dismisses, and the dialogShowing flag,
 * shared with OneButtonDialog, keeps error dialogs from stacking.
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
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.customView.TopFadeEdgeScrollView

import java.util.regex.Pattern

/**
 * Owns every view lookup, listener and dialog of the reset screen; views are fetched with
 * findViewById on each use rather than cached.
 */
class ForgotPasswordActivity : AppCompatActivity() {

    /**
     * Filled from the email field when the code arrives, and used only to format the message shown
     * on page_1.
     */
    private var email = ""
    private lateinit var inputMethodManager: InputMethodManager
    /**
     * Stays unset until the first button click creates it, which is why each handler callback
     * checks isInitialized before dismissing.
     */
    private lateinit var progressDialog: ProgressDialog
    private lateinit var oneButtonDialog: OneButtonDialog
    /**
     * Set true by the OneButtonDialog constructor and false by its dismiss; onFailure reads it so
     * that a second failure cannot open a second dialog on top of the first.
     */
    private var dialogShowing = false
    /**
     * Must be assigned by getResetCode before the change-password button reads it; lateinit access
     * before then throws UninitializedPropertyAccessException.
     */
    private lateinit var forgotPasswordContinuation: ForgotPasswordContinuation

    /**
     * Receives the results of both server round trips, the initial code request and the later
     * continueTask, and each callback begins by closing the progress dialog that the triggering
     * button opened.
     */
    private var forgotPasswordHandler: ForgotPasswordHandler = object : ForgotPasswordHandler {
        override fun onSuccess() {
            // Dialog calls are skipped once the activity is finishing, but the rest of the
            // callback still runs.
            if (!isFinishing) {
                if (this@ForgotPasswordActivity::progressDialog.isInitialized && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }

            // The success path ends the screen; finish() below also hides the keyboard and plays
            // the reverse slide.
            Toast.makeText(
                this@ForgotPasswordActivity,
                getString(R.string.toast_change_password_success),
                Toast.LENGTH_SHORT
            ).show()

            this@ForgotPasswordActivity.finish()
        }

        // Runs after the code request succeeds; the continuation it hands over is the only way the
        // code and new password get back to the server.
        override fun getResetCode(forgotPasswordContinuation: ForgotPasswordContinuation) {
            if (!isFinishing) {
                if (this@ForgotPasswordActivity::progressDialog.isInitialized && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }

            this@ForgotPasswordActivity.forgotPasswordContinuation = forgotPasswordContinuation
            // Re-reads the field instead of reusing the submitted value, so any edit made while
            // the request was pending would show up here.
            email = findViewById<EditText>(R.id.emailEdit).text.toString()
            findViewById<TextView>(R.id.emailText).text =
                String.format(getString(R.string.message_authenticate_email_2), email)

            // Selects page_1 by the index of its view rather than by a fixed position; after a
            // return through back_1 the flipper's animations are from_right/to_left.
            findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById<View>(R.id.page_1))
        }

        override fun onFailure(e: Exception) {
            if (!isFinishing) {
                if (this@ForgotPasswordActivity::progressDialog.isInitialized && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }

            val errorDetail: String
            // Matches the exact runtime class, so a subclass of any listed exception falls through
            // to the generic failure text.
            when (e.javaClass) {
                InvalidParameterException::class.java -> {
                    errorDetail = getString(R.string.dialog_title_incorrect_email)
                }
                CodeMismatchException::class.java -> {
                    // Setting null empties the field, and its TextWatcher then reruns
                    // checkChangePassword, which disables the change-password button because the
                    // code is now empty.
                    findViewById<EditText>(R.id.codeEdit).text =
                        null
                    errorDetail =
                        getString(R.string.dialog_title_incorrect_authenticate_code)
                }
                LimitExceededException::class.java -> {
                    errorDetail = getString(R.string.dialog_title_limit_exceeded_email)
                }
                UserNotFoundException::class.java -> {
                    // An unknown user gets the same text as an invalid parameter.
                    errorDetail = getString(R.string.dialog_title_incorrect_email)
                }
                else -> {
                    errorDetail = getString(R.string.toast_change_password_fail)

                }
            }

            // While an error dialog is still open, the message of a later failure is dropped, not
            // queued.
            if (!dialogShowing) {
                // Its constructor sets dialogShowing to true before show is called.
                oneButtonDialog = OneButtonDialog(this@ForgotPasswordActivity, errorDetail)
                oneButtonDialog.window?.run {
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                oneButtonDialog.ownerActivity = this@ForgotPasswordActivity
                oneButtonDialog.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so that the entering slide replaces the default transition.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forgot_password)

        inputMethodManager = (getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager

        // Keeps the focused field in view when the keyboard opens and drops focus when it closes
        findViewById<FrameLayout>(R.id.activityForgotPassword).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Each branch handles one page, identified by comparing displayedChild with the
                // index of that page's view.
                when {
                    findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == findViewById<ViewFlipper>(
                        R.id.viewFlipper
                    )
                        .indexOfChild(findViewById<View>(R.id.page_0)) -> {
                        val editTextHasFocus: Boolean = findViewById<EditText>(R.id.emailEdit).hasFocus()
                        // A drop in the root's bottom edge means it shrank, as when the keyboard
                        // opens; the email field is then scrolled up into view.
                        if (editTextHasFocus && bottom < oldBottom) {
                            if (findViewById<EditText>(R.id.emailEdit).hasFocus()) {
                                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_UP)
                                }
                            }
                        } else if (!editTextHasFocus || bottom > oldBottom) {
                            if (findViewById<EditText>(R.id.emailEdit).hasFocus()) {
                                findViewById<EditText>(R.id.emailEdit).clearFocus()
                            }
                            // All views in one window share a window token, so codeEdit's token
                            // works here even though page_0 is showing.
                            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)
                        }
                    }
                    findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == findViewById<ViewFlipper>(
                        R.id.viewFlipper
                    )
                        .indexOfChild(findViewById<View>(R.id.page_1)) -> {
                        val editTextHasFocus: Boolean = findViewById<EditText>(R.id.codeEdit).hasFocus() ||
                                findViewById<EditText>(R.id.newPasswordEdit).hasFocus() ||
                                findViewById<EditText>(R.id.verifyNewPasswordEdit).hasFocus()
                        if (editTextHasFocus && bottom < oldBottom) {
                            // Each focused field gets its own target: 91dp and 207dp converted by
                            // density, for example 273 and 621 px at density 3.0, while the last
                            // field scrolls to the bottom.
                            if (findViewById<EditText>(R.id.codeEdit).hasFocus()) {
                                findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).smoothScrollTo(
                                        0,
                                        (91 * resources.displayMetrics.density).toInt()
                                    )
                                }
                            } else if (findViewById<EditText>(R.id.newPasswordEdit).hasFocus()) {
                                findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).smoothScrollTo(
                                        0,
                                        (207 * resources.displayMetrics.density).toInt()
                                    )
                                }
                            } else if (findViewById<EditText>(R.id.verifyNewPasswordEdit).hasFocus()) {
                                findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).fullScroll(ScrollView.FOCUS_DOWN)
                                }
                            }
                        } else if (!editTextHasFocus || bottom > (oldBottom + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, resources.displayMetrics).toInt())) {
                            if (findViewById<EditText>(R.id.codeEdit).hasFocus()) {
                                findViewById<EditText>(R.id.codeEdit).clearFocus()
                            }
                            if (findViewById<EditText>(R.id.newPasswordEdit).hasFocus()) {
                                findViewById<EditText>(R.id.newPasswordEdit).clearFocus()
                            }
                            if (findViewById<EditText>(R.id.verifyNewPasswordEdit).hasFocus()) {
                                findViewById<EditText>(R.id.verifyNewPasswordEdit).clearFocus()
                            }
                            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)
                        }
                    }
                }
            }
        })

        // A tap on empty space in the root hides the keyboard without changing focus.
        findViewById<FrameLayout>(R.id.activityForgotPassword).setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.emailEdit).windowToken, 0)
        }

        findViewById<FrameLayout>(R.id.back_0).setOnClickListener {
            this@ForgotPasswordActivity.finish()
        }

        findViewById<EditText>(R.id.emailEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke revalidates the email and updates the error text and the
                // authenticate button.
                checkAuthenticate()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<EditText>(R.id.emailEdit).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                // The nested post waits two turns of the message queue, so the scroll happens
                // after work already queued, such as a pending layout pass.
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_UP)
                    }
                }
            }
        }

        findViewById<Button>(R.id.authenticate).setOnClickListener(object : OnSingleClickListener() {
            // Hides the keyboard, shows a blocking progress dialog, then asks the pool to send a
            // reset code for the typed email; the reply arrives in forgotPasswordHandler.
            override fun onSingleClick(v: View?) {
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.emailEdit).windowToken, 0)

                // The dialog is created on first need and reused by the change-password button.
                if (!this@ForgotPasswordActivity::progressDialog.isInitialized) {
                    progressDialog = ProgressDialog(this@ForgotPasswordActivity)
                }
                if (!isFinishing) {
                    if (!progressDialog.isShowing) {
                        progressDialog.window?.run {
                            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        }
                        progressDialog.ownerActivity = this@ForgotPasswordActivity
                        // Not cancelable, so only the handler callbacks can take it down.
                        progressDialog.setCancelable(false)
                        progressDialog.show()
                    }
                }

                // The typed email is passed straight to getUser as the user identifier.
                RecipeApplication.cognitoUserPool.getUser(findViewById<EditText>(R.id.emailEdit).text.toString())
                    .forgotPasswordInBackground(forgotPasswordHandler)
            }
        })

        findViewById<FrameLayout>(R.id.back_1).setOnClickListener(object : OnSingleClickListener() {
            // Swaps in the reverse animations for the backward flip to page_0, then restores the
            // forward pair so the next move to page_1 slides in from the right.
            override fun onSingleClick(v: View?) {
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = AnimationUtils.loadAnimation(this@ForgotPasswordActivity, R.anim.from_left)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = AnimationUtils.loadAnimation(this@ForgotPasswordActivity, R.anim.to_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild = findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(
                    findViewById<View>(R.id.page_0)
                )
                findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = AnimationUtils.loadAnimation(this@ForgotPasswordActivity, R.anim.from_right)
                findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = AnimationUtils.loadAnimation(this@ForgotPasswordActivity, R.anim.to_left)
            }
        })

        findViewById<EditText>(R.id.codeEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // All three page_1 fields rerun the same check, because each one's value affects
            // whether the change-password button is enabled.
            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                checkChangePassword()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<EditText>(R.id.codeEdit).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).smoothScrollTo(
                            0,
                            (91 * resources.displayMetrics.density).toInt()
                        )
                    }
                }
            }
        }

        findViewById<EditText>(R.id.newPasswordEdit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                checkChangePassword()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        findViewById<EditText>(R.id.newPasswordEdit).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).smoothScrollTo(
                            0,
                            (207 * resources.displayMetrics.density).toInt()
                        )
                    }
                }
            }
        }

        findViewById<EditText>(R.id.verifyNewPasswordEdit).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    checkChangePassword()
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })

        findViewById<EditText>(R.id.verifyNewPasswordEdit).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).post {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView2).fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
        }

        findViewById<Button>(R.id.changePassword).setOnClickListener(object : OnSingleClickListener() {
            // Sends the code and the new password through the stored continuation; the verify
            // field is used only for local validation and is never sent.
            override fun onSingleClick(v: View?) {
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)

                if (!this@ForgotPasswordActivity::progressDialog.isInitialized) {
                    progressDialog = ProgressDialog(this@ForgotPasswordActivity)
                }
                if (!isFinishing) {
                    if (!progressDialog.isShowing) {
                        progressDialog.window?.run {
                            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        }
                        progressDialog.ownerActivity = this@ForgotPasswordActivity
                        progressDialog.setCancelable(false)
                        progressDialog.show()
                    }
                }

                forgotPasswordContinuation.setVerificationCode(findViewById<EditText>(R.id.codeEdit).text.toString())
                forgotPasswordContinuation.setPassword(findViewById<EditText>(R.id.newPasswordEdit).text.toString())
                // The server's answer comes back through onSuccess or onFailure of
                // forgotPasswordHandler.
                forgotPasswordContinuation.continueTask()
            }
        })

        // One transition shared by both pages animates child bounds changes over 100 ms.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        layoutTransition.setDuration(100)

        findViewById<LinearLayout>(R.id.page_0).layoutTransition = layoutTransition
        findViewById<LinearLayout>(R.id.page_1).layoutTransition = layoutTransition
    }

    /**
     * On the child at index 1, back hides the keyboard and runs back_1's click path to return to
     * page_0 instead of leaving; on any other child it falls through to the default.
     */
    override fun onBackPressed() {
        if (findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild != 1) {
            super.onBackPressed()
        } else {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.codeEdit).windowToken, 0)
            findViewById<FrameLayout>(R.id.back_1).callOnClick()
        }
    }

    /**
     * Both back_0 and onSuccess end up here; the keyboard is hidden and the reverse slide set
     * after super.finish.
     */
    override fun finish() {
        super.finish()

        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.emailEdit).windowToken, 0)

        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    private fun checkAuthenticate() {
        var disable = false

        if (findViewById<EditText>(R.id.emailEdit).text.isEmpty()) {
            findViewById<TextView>(R.id.emailErrorText).text = getString(R.string.message_error_empty_email)
            findViewById<TextView>(R.id.emailErrorText).visibility = View.VISIBLE
            disable = true
        } else if (!(Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.emailEdit).text.toString()).matches())) {
            findViewById<TextView>(R.id.emailErrorText).text = getString(R.string.message_error_regex_email)
            findViewById<TextView>(R.id.emailErrorText).visibility = View.VISIBLE
            disable = true
        } else {
            // In this branch the field is already known to be non-empty and valid, so the error
            // text is simply hidden.
            if (findViewById<EditText>(R.id.emailEdit).text.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.emailEdit).text.toString()).matches()) {
                findViewById<TextView>(R.id.emailErrorText).visibility = View.INVISIBLE
            }
        }

        // A disabled button gets white text and an enabled one color11, so text color tracks
        // isEnabled.
        if (disable) {
            findViewById<Button>(R.id.authenticate).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<Button>(R.id.authenticate).isEnabled = false
        } else {
            findViewById<Button>(R.id.authenticate).setTextColor(ContextCompat.getColor(this, R.color.color11))
            findViewById<Button>(R.id.authenticate).isEnabled = true
        }
    }

    /**
     * The mismatch error is shown only once the verify field has text that differs from the new
     * password, but the button also requires a non-empty code, a new password of at least 8
     * characters containing a lowercase a-z letter and no whitespace, and a non-empty verify
     * field.
     */
    private fun checkChangePassword() {
        var disable = false

        if (findViewById<EditText>(R.id.verifyNewPasswordEdit).text.isNotEmpty() &&
            findViewById<EditText>(R.id.newPasswordEdit).text.toString() != findViewById<EditText>(R.id.verifyNewPasswordEdit).text.toString()
        ) {
            findViewById<TextView>(R.id.verifyNewPasswordErrorText).visibility = View.VISIBLE
            disable = true
        } else {
            findViewById<TextView>(R.id.verifyNewPasswordErrorText).visibility = View.INVISIBLE
        }

        // find() with these lookaheads succeeds if a matching character occurs anywhere:
        // "abcdefgh" passes, "ABCDEFGH" fails for lacking lowercase, and "abc defgh" fails for
        // containing a space.
        val lowerCasePattern: Pattern = Pattern.compile("(?=.*[a-z])")
        val whiteSpacePattern: Pattern = Pattern.compile("(?=.*[\\s])")
        if (findViewById<EditText>(
                R.id.codeEdit
            ).text.isEmpty() ||
            findViewById<EditText>(
                R.id.newPasswordEdit
            ).text.isEmpty() ||
            findViewById<EditText>(
                R.id.newPasswordEdit
            ).text.length < 8 ||
            !(lowerCasePattern.matcher(
                findViewById<EditText>(
                    R.id.newPasswordEdit
                ).text.toString()
            ).find()) ||
            whiteSpacePattern.matcher(
                findViewById<EditText>(
                    R.id.newPasswordEdit
                ).text.toString()
            ).find() ||
            findViewById<EditText>(
                R.id.verifyNewPasswordEdit
            ).text.isEmpty()
        ) {
            disable = true
        }

        if (disable) {
            findViewById<Button>(R.id.changePassword).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<Button>(R.id.changePassword).isEnabled = false
        } else {
            findViewById<Button>(R.id.changePassword).setTextColor(ContextCompat.getColor(this, R.color.color11))
            findViewById<Button>(R.id.changePassword).isEnabled = true
        }
    }

    /**
     * An untitled, wrap-content dialog whose indeterminate spinner is tinted color4 with SRC_IN,
     * so only the spinner's own pixels take the color.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * An untitled error dialog that shows the given title and closes from its ok view; it raises
     * dialogShowing on construction and clears it on dismiss.
     */
    inner class OneButtonDialog(context: Context, title: String) : Dialog(context) {
        /**
         * Holds this dialog so the ok listener can call dismiss on it.
         */
        private val oneButtonDialog: OneButtonDialog

        /**
         * Dialog.cancel also goes through dismiss, so closing with back clears dialogShowing just
         * as the ok button does.
         */
        override fun dismiss() {
            super.dismiss()

            dialogShowing = false
        }

        init {
            oneButtonDialog = this
            dialogShowing = true
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)
            window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            findViewById<TextView>(R.id.titleText).text = title
            findViewById<FrameLayout>(R.id.ok).setOnClickListener {
                oneButtonDialog.dismiss()
            }
        }
    }
}
