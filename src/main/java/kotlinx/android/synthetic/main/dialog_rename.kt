// The view properties that the layout dialog_rename would have generated (kotlinx.android.synthetic), written by hand.
package kotlinx.android.synthetic.main.dialog_rename

import android.app.Dialog
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.melratix.recipe.R

val Dialog.nameEdit: EditText get() = findViewById(R.id.nameEdit)
val Dialog.nameEditCount: TextView get() = findViewById(R.id.nameEditCount)
val Dialog.cancel: FrameLayout get() = findViewById(R.id.cancel)
val Dialog.save: FrameLayout get() = findViewById(R.id.save)
