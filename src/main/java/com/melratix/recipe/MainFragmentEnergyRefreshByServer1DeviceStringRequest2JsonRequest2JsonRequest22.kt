/*
 * Handles the schedule reply by stopping the progress indicator and then showing or hiding the
 * period row from beginAt and endAt. It finishes by calling refreshByDatabase, which redraws the
 * screen from the account row written by the previous step. If the database is missing or closed,
 * it shows the failure toast instead.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response
import java.sql.Date
import java.text.SimpleDateFormat
import org.json.JSONObject

internal class MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2JsonRequest22(private val parent: MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2):
        Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        if (parent.parent.parent.parent.sqLiteDatabase != null && parent.parent.parent.parent.sqLiteDatabase!!.isOpen) {
            parent.parent.parent.parent.dismissInfinityProgress()

            // Both keys must be present, and if either is missing the period row is hidden and its
            // text cleared.
            if (response.has("beginAt") && response.has("endAt")) {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                // Times arrive in seconds and are scaled to milliseconds for Date, so 1700 becomes
                // 1700000. They are formatted in the device's default time zone.
                val beginAt = response.getLong("beginAt") * 1000L
                val endAt = response.getLong("endAt") * 1000L

                // The non-null assertion throws if the fragment's view is gone when the reply
                // arrives.
                val periodCon = parent.parent.parent.parent.view!!.findViewById<LinearLayout>(R.id.periodCon)
                periodCon.visibility = View.VISIBLE

                val periodText = parent.parent.parent.parent.view!!.findViewById<TextView>(R.id.periodText)
                periodText.text = "${simpleDateFormat.format(Date(beginAt))} ~ ${simpleDateFormat.format(Date(endAt))}"
            } else {
                val periodCon = parent.parent.parent.parent.view!!.findViewById<LinearLayout>(R.id.periodCon)
                periodCon.visibility = View.GONE

                val periodText = parent.parent.parent.parent.view!!.findViewById<TextView>(R.id.periodText)
                periodText.text = null
            }

            // The refresh runs in both branches, after the period row has been set.
            parent.parent.parent.parent.refreshByDatabase()
        } else {
            parent.parent.parent.parent.dismissInfinityProgress()
            Toast.makeText(parent.parent.parent.parent.mainActivity, parent.parent.parent.parent.mainActivity.getString(R.string.toast_refresh_energy_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
