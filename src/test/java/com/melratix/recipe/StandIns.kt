package com.melratix.recipe

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.widget.Button
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.melratix.recipe.application.RecipeApplication
import org.junit.Assert.assertNotEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared test setup: the sign-in stand-in's users, as the account screens leave them. */
object StandIns {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (Volley answers from its own threads), for at most 5 s. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    /** Signs a user up and confirms it in the pool, as SignUpActivity and SignUpAuthActivity do. */
    fun registeredUser(email: String, password: String) {
        val pool = RecipeApplication.cognitoUserPool
        pool.signUpInBackground(email, password, CognitoUserAttributes(), null, object : SignUpHandler {
            override fun onSuccess(user: CognitoUser, signUpResult: SignUpResult) {}
            override fun onFailure(exception: Exception) = throw exception
        })
        idle()
        pool.getUser(email).confirmSignUpInBackground(CognitoUserPool.lastCodeFor(email), true, object : GenericHandler {
            override fun onSuccess() {}
            override fun onFailure(exception: Exception) = throw exception
        })
        idle()
    }

    /** A registered user signed in through the pool and saved as LoginActivity saves it. */
    fun signedInUser(email: String = "user@example.com", password: String = "password1"): CognitoUserSession {
        registeredUser(email, password)
        return signIn(email, password)
    }

    fun signIn(email: String, password: String): CognitoUserSession {
        var session: CognitoUserSession? = null
        AuthenticationContinuation(RecipeApplication.cognitoUserPool.getUser(email), RecipeApplication.context, true, object : AuthenticationHandler {
            override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?) { session = userSession }
            override fun getAuthenticationDetails(continuation: AuthenticationContinuation, userId: String) {}
            override fun getMFACode(continuation: MultiFactorAuthenticationContinuation) {}
            override fun authenticationChallenge(continuation: ChallengeContinuation) {}
            override fun onFailure(exception: Exception) = throw exception
        }).apply {
            setAuthenticationDetails(AuthenticationDetails(email, password, emptyMap()))
            continueTask()
        }
        idle()
        RecipeApplication.context.getSharedPreferences(RecipeApplication.context.packageName, 0).edit()
            .putString("id", email).putBoolean("login", true).commit()
        RecipeApplication.cognitoUserSession = session!!
        return session!!
    }

    /**
     * Starts the manifest's launcher activity as Android does and follows each screen that it and the
     * next ones open, until one opens nothing for 2 s of the main looper's time: that one is returned.
     */
    fun launch(): Activity {
        val context = RecipeApplication.context
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = null
            for (round in 0 until 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                val next = shadowOf(activity).peekNextStartedActivity()
                if (next?.component != null) {
                    intent = shadowOf(activity).nextStartedActivity
                    break
                }
            }
        }
        return activity!!
    }

    /** The colour of a button's face under its text: its tint where it has one, else its drawable's. */
    private fun Button.face(): Int = backgroundTintList?.getColorForState(drawableState, 0) ?: when (val face = background.current) {
        is ColorDrawable -> face.color
        else -> (face as GradientDrawable).color!!.getColorForState(drawableState, 0)
    }

    /** A button's text shows on its face: they differ in colour. */
    fun readable(button: Button) = assertNotEquals(button.currentTextColor, button.face())
}
