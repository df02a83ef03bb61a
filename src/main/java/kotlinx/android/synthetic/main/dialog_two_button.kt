// The view properties that the layout dialog_two_button would have generated (kotlinx.android.synthetic), written by hand.
package kotlinx.android.synthetic.main.dialog_two_button

import android.app.Dialog
import android.widget.FrameLayout
import android.widget.TextView
import com.melratix.recipe.R

val Dialog.title: TextView get() = findViewById(R.id.title)
val Dialog.cancel: FrameLayout get() = findViewById(R.id.cancel)
val Dialog.cancelText: TextView get() = findViewById(R.id.cancelText)
val Dialog.ok: FrameLayout get() = findViewById(R.id.ok)
val Dialog.okText: TextView get() = findViewById(R.id.okText)
