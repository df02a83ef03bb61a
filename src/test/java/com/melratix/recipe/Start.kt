package com.melratix.recipe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.BackendStandIn
import java.io.File

/**
 * The start command (README), not a test: the default test run leaves it out. It starts the backend and
 * sign-in stand-ins on loopback, launches the manifest's launcher activity under Robolectric as Android
 * would, follows the screens it opens, then prints the visible texts of the last one and draws it to
 * target/start.png. With -Dstart.user and -Dstart.password, that user exists and its login is saved,
 * so the splash screen goes on as it does for a saved login.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        CognitoUserPool.resetStandIn()
        val backend = BackendStandIn.start()
        val user = System.getProperty("start.user")
        if (!user.isNullOrEmpty()) {
            val password = System.getProperty("start.password", "")
            StandIns.registeredUser(user, password)
            StandIns.signIn(user, password)
        }
        val activity = StandIns.launch()
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val picture = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${File("target/start.png").absolutePath}")
        backend.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
