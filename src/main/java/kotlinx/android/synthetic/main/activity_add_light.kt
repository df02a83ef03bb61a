// View properties of layout activity_add_light, as the Android Extensions plugin would have generated them.
package kotlinx.android.synthetic.main.activity_add_light

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.melratix.recipe.R

val Activity.back_5Filter: View get() = findViewById(R.id.back_5Filter)
val Activity.nameEdit: EditText get() = findViewById(R.id.nameEdit)
val Activity.registerFail: ImageView get() = findViewById(R.id.registerFail)
val Activity.registerProgress: ProgressBar get() = findViewById(R.id.registerProgress)
val Activity.registerTitle: TextView get() = findViewById(R.id.registerTitle)
