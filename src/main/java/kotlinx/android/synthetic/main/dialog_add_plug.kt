// The view properties that the layout dialog_add_plug would have generated (kotlinx.android.synthetic), written by hand.
package kotlinx.android.synthetic.main.dialog_add_plug

import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.melratix.recipe.R

val Dialog.refreshCon: LinearLayout get() = findViewById(R.id.refreshCon)
val Dialog.plugProgress: ProgressBar get() = findViewById(R.id.plugProgress)
val Dialog.refresh: LinearLayout get() = findViewById(R.id.refresh)
val Dialog.cancel: FrameLayout get() = findViewById(R.id.cancel)
val Dialog.plugWhiteFilter: View get() = findViewById(R.id.plugWhiteFilter)
