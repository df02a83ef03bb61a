/*
 * Lets the user change their password through an AWS Cognito user pool. Typing in any of the three
 * password fields re-runs one validator, which enables the submit button only when every check
 * passes. Submitting shows a non-cancelable progress dialog and calls changePasswordInBackground
 * with a shared handler. That handler dismisses the progress dialog, then either finishes with a
 * toast or shows a one-button error dialog. The dialogShowing flag, set by that dialog's
 * constructor and cleared by its dismiss, keeps a second error dialog from opening on top of one
 * that is still up.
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
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import com.melratix.recipe.customView.TopFadeEdgeScrollView

import java.util.regex.Pattern

class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Written only by OneButtonDialog's constructor and dismiss; onFailure reads it before
     * building a new error dialog.
     */
    private var dialogShowing = false
    private lateinit var oneButtonDialog: OneButtonDialog
    /**
     * Created on the first submit and reused after that; the handler checks isInitialized before
     * touching it.
     */
    lateinit var progressDialog: ProgressDialog

    lateinit var inputMethodManager: InputMethodManager

    /**
     * Both callbacks dismiss the progress dialog first, and only if the activity is not finishing
     * and the dialog is showing.
     */
    private var changePasswordHandler: GenericHandler = object: GenericHandler {
        override fun onSuccess() {
            if (!isFinishing && this@ChangePasswordActivity::progressDialog.isInitialized && progressDialog.isShowing) progressDialog.dismiss()

            Toast.makeText(this@ChangePasswordActivity, getString(R.string.toast_change_password_success), Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onFailure(exception: Exception) {
            if (!isFinishing && this@ChangePasswordActivity::progressDialog.isInitialized && progressDialog.isShowing) progressDialog.dismiss()

            val message =
                when {
                    // NotAuthorizedException is treated as a wrong current password. Clearing that
                    // field fires its text watcher, so validation re-runs, shows the empty-field
                    // label and disables the button.
                    isPasswordEmailError(exception) -> {
                        findViewById<EditText>(R.id.currentPasswordEdit).text = null
                        getString(R.string.message_error_incorrect_password)
                    }
                    isLimitExceededError(exception) -> {
                        getString(R.string.message_error_limit_exceeded_password)
                    }
                    else -> getString(R.string.toast_change_password_fail)
                }

            // If an error dialog is already up, this message is dropped instead of stacked.
            if (!dialogShowing) {
                oneButtonDialog = OneButtonDialog(this@ChangePasswordActivity, message)
                oneButtonDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                oneButtonDialog.ownerActivity = this@ChangePasswordActivity
                oneButtonDialog.show()
            }
        }

        // Exact class comparison, so subclasses of these exceptions fall through to the generic
        // failure message.
        private fun isPasswordEmailError(e: Exception): Boolean { return e.javaClass == NotAuthorizedException::class.java }
        private fun isLimitExceededError(e: Exception): Boolean { return e.javaClass == LimitExceededException::class.java }
    }

    /**
     * Recomputes every error label and the button state from scratch on each keystroke. The first
     * part toggles the two visible labels: empty current password, and mismatched confirmation.
     * The else-if chain after that only disables the button and shows no label.
     */
    private fun checkChangePassword() {
        var error = false

        if (findViewById<EditText>(R.id.currentPasswordEdit).text.isEmpty()) {
            findViewById<TextView>(R.id.currentPasswordErrorText).visibility = View.VISIBLE
            error = true
        } else {
            if (findViewById<EditText>(R.id.currentPasswordEdit).text.isNotEmpty()) {
                findViewById<TextView>(R.id.currentPasswordErrorText).visibility = View.INVISIBLE
            }
        }

        // The mismatch label appears only once the confirmation has text. An empty confirmation
        // hides the label, but the chain below still marks it as an error.
        if (findViewById<EditText>(R.id.verifyNewPasswordEdit).text.isNotEmpty()) {
            if (findViewById<EditText>(R.id.newPasswordEdit).text.toString() !=
                findViewById<EditText>(R.id.verifyNewPasswordEdit).text.toString()) {
                findViewById<TextView>(R.id.verifyNewPasswordErrorText).visibility = View.VISIBLE
                error = true
            } else {
                findViewById<TextView>(R.id.verifyNewPasswordErrorText).visibility = View.INVISIBLE
            }
        } else {
            findViewById<TextView>(R.id.verifyNewPasswordErrorText).visibility = View.INVISIBLE
        }

        // The first pattern needs at least one lowercase a–z anywhere in the new password. The
        // second matches any whitespace character, which is rejected. For example, "abcdefgh"
        // passes, "ABCDEFG1" fails for having no lowercase, and "abc defgh" fails for its space.
        val uppercasePattern = Pattern.compile("(?=.*[a-z])")
        val numberPattern = Pattern.compile("(?=.*[\\s])")

        // The chain stops at the first failing rule. A 7-character current password such as
        // "1234567" disables the button even when the new password is valid.
        if (findViewById<EditText>(R.id.currentPasswordEdit).text.length < 8) {
            error = true
        } else if (findViewById<EditText>(R.id.newPasswordEdit).text.isEmpty()) {
            error = true
        } else if (findViewById<EditText>(R.id.newPasswordEdit).text.length < 8) {
            error = true
        } else if (!uppercasePattern.matcher(findViewById<EditText>(R.id.newPasswordEdit).text.toString()).find()) {
            error = true
        } else if (numberPattern.matcher(findViewById<EditText>(R.id.newPasswordEdit).text.toString()).find()) {
            error = true
        } else if (findViewById<EditText>(R.id.verifyNewPasswordEdit).text.isEmpty()) {
            error = true
        }

        // A disabled button gets white text and an enabled one gets color11, so the color tracks
        // the enabled state.
        if (error) {
            findViewById<Button>(R.id.changePassword).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<Button>(R.id.changePassword).isEnabled = false

        } else {
            findViewById<Button>(R.id.changePassword).setTextColor(ContextCompat.getColor(this, R.color.color11))
            findViewById<Button>(R.id.changePassword).isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the slide-in animation applies to this activity's entry.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Treats a shrinking bottom edge while a field is focused as the keyboard opening. It then
        // scrolls that field into view, deferred with post so it runs after the new layout is
        // applied.
        findViewById<LinearLayout>(R.id.activityChangePassword).addOnLayoutChangeListener {
                _: View?, _: Int, _: Int, _: Int, bottom: Int, _: Int, _: Int, _: Int, oldBottom: Int ->
            val editFocused = findViewById<EditText>(R.id.currentPasswordEdit).hasFocus() ||
                    findViewById<EditText>(R.id.newPasswordEdit).hasFocus() ||
                    findViewById<EditText>(R.id.verifyNewPasswordEdit).hasFocus()
            // 키보드가 올라오면 포커스된 입력칸이 보이도록 스크롤, 내려가면 포커스 해제
            if (editFocused && bottom < oldBottom) {
                if (findViewById<EditText>(R.id.currentPasswordEdit).hasFocus()) {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP)
                    }

                } else if (findViewById<EditText>(R.id.newPasswordEdit).hasFocus()) {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                        // The middle field scrolls to a fixed 116dp offset converted to pixels. At
                        // density 2.0 that is 232 px.
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView).smoothScrollTo(0, (116 * resources.displayMetrics.density).toInt())
                    }

                } else if (findViewById<EditText>(R.id.verifyNewPasswordEdit).hasFocus()) {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                        findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
                    }
                }
            } else if (!editFocused || bottom > oldBottom) {
                // Any layout change with no field focused, or a growing bottom edge, clears focus
                // and hides the keyboard. One field's window token serves the whole window.
                if (findViewById<EditText>(R.id.currentPasswordEdit).hasFocus()) findViewById<EditText>(R.id.currentPasswordEdit).clearFocus()
                if (findViewById<EditText>(R.id.newPasswordEdit).hasFocus()) findViewById<EditText>(R.id.newPasswordEdit).clearFocus()
                if (findViewById<EditText>(R.id.verifyNewPasswordEdit).hasFocus()) findViewById<EditText>(R.id.verifyNewPasswordEdit).clearFocus()

                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.currentPasswordEdit).windowToken, 0)
            }
        }

        // Tapping empty space on the root layout dismisses the keyboard.
        findViewById<LinearLayout>(R.id.activityChangePassword).setOnClickListener {
            inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.currentPasswordEdit).windowToken, 0)
        }

        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        // The preferences file is named after the package. A missing "id" shows an empty email and
        // is also the value passed to getUser on submit.
        val preferences = this.getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        findViewById<TextView>(R.id.email).text = preferences.getString("id", "")

        // Each field's onTextChanged re-runs checkChangePassword, so the button state follows
        // every edit.
        findViewById<EditText>(R.id.currentPasswordEdit).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkChangePassword()
            }
        })

        // The focus listeners repeat the same scroll targets, so scrolling also happens when focus
        // moves between fields while the keyboard is already open.
        findViewById<EditText>(R.id.currentPasswordEdit).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP)
                }
            }
        }

        findViewById<EditText>(R.id.newPasswordEdit).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkChangePassword()
            }
        })

        findViewById<EditText>(R.id.newPasswordEdit).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).smoothScrollTo(0, (116 * resources.displayMetrics.density).toInt())
                }
            }
        }

        findViewById<EditText>(R.id.verifyNewPasswordEdit).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkChangePassword()
            }
        })

        findViewById<EditText>(R.id.verifyNewPasswordEdit).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<TopFadeEdgeScrollView>(R.id.scrollView).post {
                    findViewById<TopFadeEdgeScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
                }
            }
        }

        findViewById<Button>(R.id.changePassword).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Hides the keyboard, shows the progress dialog, then starts the request. The
                // handler closes the dialog when the request ends.
                inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.currentPasswordEdit).windowToken, 0)

                if (!this@ChangePasswordActivity::progressDialog.isInitialized) progressDialog = ProgressDialog(this@ChangePasswordActivity)
                if (!isFinishing && !progressDialog.isShowing) {
                    progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    progressDialog.ownerActivity = this@ChangePasswordActivity
                    // Non-cancelable, so only the handler's onSuccess or onFailure removes it.
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                }

                // Only the current and new passwords are sent. The confirmation is enforced solely
                // through the button being disabled on a mismatch.
                val user = RecipeApplication.cognitoUserPool.getUser(preferences.getString("id", ""))
                user.changePasswordInBackground(
                    findViewById<EditText>(R.id.currentPasswordEdit).text.toString(),
                    findViewById<EditText>(R.id.newPasswordEdit).text.toString(), changePasswordHandler)
            }
        })
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish, so the keyboard is hidden and the slide-out animation replaces
        // the default exit transition.
        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.currentPasswordEdit).windowToken, 0)
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Each user interaction installs a fresh transition that animates size changes in the root
        // layout over 100 ms.
        val transition = LayoutTransition()
        transition.enableTransitionType(LayoutTransition.CHANGING)
        transition.setDuration(100)

        val layout = findViewById<LinearLayout>(R.id.activityChangePassword)
        layout.layoutTransition = transition
    }

    /**
     * Untitled, wrap-content dialog whose indeterminate spinner is tinted color4.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)

            // Called after setContentView so wrap-content sizing applies to the inflated layout.
            if (window != null) window!!.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(context, R.color.color4), PorterDuff.Mode.SRC_IN))
        }
    }

    /**
     * Marks dialogShowing at construction, not at show, and displays the passed message as its
     * title text.
     */
    inner class OneButtonDialog(context: Context, title: String) : Dialog(context) {
        private val oneButtonDialog: OneButtonDialog

        init {
            dialogShowing = true
            oneButtonDialog = this
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_one_button)
            if (window != null) window!!.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            findViewById<TextView>(R.id.titleText).text = title
            // The OK button goes through the overridden dismiss, so the flag is cleared.
            findViewById<FrameLayout>(R.id.ok).setOnClickListener { oneButtonDialog.dismiss() }
        }

        override fun dismiss() {
            // The flag resets after the dialog closes, which lets the next failure open a new
            // error dialog.
            super.dismiss()
            dialogShowing = false
        }
    }
}
