// View properties of layout activity_login, as the Android Extensions plugin would have generated them.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.melratix.recipe.R

/**
 * Each property calls findViewById on every read, so nothing is cached; when the current layout
 * has no such id the non-null type makes the read fail with a NullPointerException.
 */
val Activity.activityLogin: LinearLayout get() = findViewById(R.id.activityLogin)
/**
 * Another synthetic package also declares Activity.scrollView, with a different type; the import
 * chooses which one is used.
 */
val Activity.scrollView: ScrollView get() = findViewById(R.id.scrollView)
val Activity.logo: ImageView get() = findViewById(R.id.logo)
val Activity.emailEdit: EditText get() = findViewById(R.id.emailEdit)
val Activity.passwordEdit: EditText get() = findViewById(R.id.passwordEdit)
/**
 * The property is typed as Button, so the layout's view with this id must be a Button or the read
 * fails with a cast error.
 */
val Activity.login: Button get() = findViewById(R.id.login)
val Activity.signUp: TextView get() = findViewById(R.id.signUp)
val Activity.forgetPassword: TextView get() = findViewById(R.id.forgetPassword)
