/*
 * Handles the add-light response. A missing or non-200 ResponseStatus gets the failure UI.
 * Otherwise the progress timer is stopped, the bar is filled and recoloured, and after a 500 ms
 * delay the activity toasts the name, sets a result and closes.
 */
package com.melratix.recipe

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.android.volley.Response

import kotlinx.android.synthetic.main.activity_add_light.*

import org.json.JSONObject

internal class AddLightRegisterListener<T>(
    val outer: AddLightActivity
): Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // A body without ResponseStatus counts as a failure. Cancelling registerTimer first stops
        // its onFinish from showing the failure UI and toast a second time.
        if(!response.has("ResponseStatus") || response.getInt("ResponseStatus") != 200){
            outer.registerTimer?.cancel()
            outer.back_5Filter.visibility = View.GONE
            outer.registerTitle.text = outer.getString(R.string.message_add_light_page_5_2)

            outer.registerProgress.visibility = View.GONE
            outer.registerFail.visibility = View.VISIBLE

            outer.nameEdit.text = null

            Toast.makeText(outer, outer.getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()

            return
        }

        // cancel the progress timer
        outer.registerTimer?.cancel()

        // set progress
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            outer.registerProgress.setProgress(100, true)
        else
            outer.registerProgress.progress = 100

        // change color to the finished color
        outer.registerProgress.progressDrawable.colorFilter =
            PorterDuffColorFilter(ContextCompat.getColor(outer, R.color.finishProgress), PorterDuff.Mode.SRC_IN)

        // report success and close after a short delay
        outer.baseTimer?.cancel()
        // The ticks do nothing, so this timer acts only as a 500 ms delay before finishing.
        outer.baseTimer = object : CountDownTimer(500, 100) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                Toast.makeText(outer, String.format(outer.getString(R.string.toast_register_light_success),
                    outer.nameEdit.text.trim()), Toast.LENGTH_SHORT).show()

                // The caller gets result code 111 on success.
                outer.setResult(111)
                outer.finish()
            }
        }
        // baseTimer was assigned just above, so it is non-null here.
        outer.baseTimer!!.start()
    }
}
