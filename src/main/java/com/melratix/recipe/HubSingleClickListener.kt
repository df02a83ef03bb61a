/*
 * Tap handler for a hub row, dispatched through OnSingleClickListener's onSingleClick. In edit
 * mode it opens a rename dialog built from ddx, did and name and stored on the activity. Otherwise
 * it chooses a device screen by substring matches on deviceType, checked in a fixed order, and
 * starts it for result with the activity's hdx and this row's ddx as extras.
 */
package com.melratix.recipe

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.customListener.OnSingleClickListener

/**
 * Only ddx, together with the activity's hdx, reaches the device screens; did and name are used
 * only by the rename dialog.
 */
internal class HubSingleClickListener(
    val ddx: Int, val did: String, val name: String, val deviceType: String,
    private val activity: EditListActivity
) :
    OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        val activity = activity
        if (activity.editListAdapter.editable) {
            // As with the delete dialog, a new rename dialog replaces the activity's previous one
            // on every tap in edit mode.
            activity.renameHubDialog = activity.RenameHubDialog(activity, ddx, did, name)
            activity.renameHubDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            activity.renameHubDialog.ownerActivity = activity
            if (!activity.renameHubDialog.isShowing) {
                activity.renameHubDialog.show()
            }
        } else {
            // Lights are matched first, and only the light screen also receives the hub flag set
            // to true.
            if (deviceType.contains("bulb") || deviceType.contains("roomlight")) {
                val intent = Intent(activity, LightDetailActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                intent.putExtra("hub", true)
                // Every branch uses request code 0, so results from the different device screens
                // cannot be told apart by request code.
                activity.startActivityForResult(intent, 0)

            } else if (deviceType.contains("humid")) {
                val intent = Intent(activity, ApplianceHumidActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("airpurifier")) {
                val intent = Intent(activity, ApplianceAirpurifierActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("vacuum")) {
                val intent = Intent(activity, ApplianceVacuumActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("blind")) {
                val intent = Intent(activity, ApplianceBlindActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("fan")) {
                val intent = Intent(activity, ApplianceFanActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("settopbox")) {
                val intent = Intent(activity, ApplianceSettopboxActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("ac")) {
                val intent = Intent(activity, ApplianceAcActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("projector")) {
                val intent = Intent(activity, ApplianceProjectorActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            } else if (deviceType.contains("tv")) {
                // A deviceType that matches none of these substrings starts no activity, and the
                // tap does nothing.
                val intent = Intent(activity, ApplianceTvActivity::class.java)
                intent.putExtra("hdx", activity.hdx)
                intent.putExtra("ddx", ddx)
                activity.startActivityForResult(intent, 0)
            }

        }
    }

}
