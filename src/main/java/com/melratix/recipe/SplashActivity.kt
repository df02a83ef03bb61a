/*
 * Splash screen that hides the system bars and, after a short delay, sends the user to the main
 * screen or to login. onCreate posts startIntent to the main-looper handler. The runnable checks
 * the saved login flag and either restores the stored user's Cognito session through
 * authenticationHandler or calls goLogin. Once a session arrives, it is stored on
 * RecipeApplication and MainActivity opens. Sign-in demands and failures lead to goLogin, which
 * opens LoginActivity with a shared logo transition. Splash closes once it stops or once login
 * returns, and finish() cancels any pending start.
 */
package com.melratix.recipe

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory

class SplashActivity : AppCompatActivity() {
    /**
     * Set by goLogin so the splash finishes in onStop, once it is no longer visible, rather than
     * at once while the shared logo transition begins.
     */
    private var shouldFinish = false
    private fun goLogin() {
        shouldFinish = true
        startActivityForResult(
                Intent(this, LoginActivity::class.java),
                999,
                ActivityOptions.makeSceneTransitionAnimation(
                        this, findViewById<ImageView>(R.id.logo), "logo"
                ).toBundle())
    }

    override fun onStop() {
        super.onStop()
        if (shouldFinish) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Hide status and navigation bars
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        // If the activity finishes before this delay passes, finish() removes the runnable, so it
        // never runs.
        handler.postDelayed(startIntent, 600L)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 999 is goLogin's request code, so coming back from LoginActivity with any result closes
        // the splash as well.
        if (requestCode == 999) {
            this.finish()
        }
    }

    override fun finish() {
        super.finish()
        // Removes the delayed start so it cannot open another screen after the splash has closed.
        handler.removeCallbacks(startIntent)
    }

    /**
     * These properties are initialised when the activity is constructed, so they already exist
     * when onCreate posts to the handler even though they are declared below it.
     */
    private var handler: Handler = object : Handler(Looper.getMainLooper()) {}

    private var startIntent: Runnable = Runnable {
        WidgetRemoteViewsFactory.callEvent(this.applicationContext, "refresh")

        getSharedPreferences(this.packageName, MODE_PRIVATE).apply {
            // The "login" flag in the package-named preferences chooses the path: when it is set,
            // the cached session for the stored id is reused; when it is unset, the login screen
            // opens.
            if (getBoolean("login", false)) {
                val username = getString("id", "")
                RecipeApplication.cognitoUserPool.getUser(username).getSessionInBackground(authenticationHandler)
            } else {
                goLogin()
            }
        }
    }

    private var authenticationHandler: AuthenticationHandler = object : AuthenticationHandler {
        // Saves the session on RecipeApplication before MainActivity starts, and then closes the
        // splash.
        override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?) {

            RecipeApplication.cognitoUserSession = userSession
            startActivityForResult(Intent(this@SplashActivity, MainActivity::class.java), 0)
            finish()
        }

        // Reached when the cached session cannot be reused and credentials are needed; rather than
        // supplying them here, the user is sent to LoginActivity.
        override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation, username: String) {
            goLogin()
        }

        override fun getMFACode(continuation: MultiFactorAuthenticationContinuation) {
        }

        override fun authenticationChallenge(continuation: ChallengeContinuation) {
        }

        override fun onFailure(exception: Exception) {
            goLogin()
        }
    }

}
