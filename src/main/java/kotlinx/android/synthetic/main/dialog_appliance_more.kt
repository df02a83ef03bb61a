// The view properties that the layout dialog_appliance_more would have generated (kotlinx.android.synthetic), written by hand.
package kotlinx.android.synthetic.main.dialog_appliance_more

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import com.melratix.recipe.R

val Dialog.rename: LinearLayout get() = findViewById(R.id.rename)
val Dialog.addPlug: LinearLayout get() = findViewById(R.id.addPlug)
val Dialog.plugText: TextView get() = findViewById(R.id.plugText)
val Dialog.deleteAppliance: LinearLayout get() = findViewById(R.id.deleteAppliance)
