/*
 * Reacts to a single tap on a group row of EditListActivity. While the activity's list adapter is
 * editable, it only shows the rename-fail toast. Otherwise it opens LightsGroupDetailActivity for
 * a result with request code 0, passing the activity's hdx, this row's gdx, gid and name, and an
 * all flag set to true.
 */
package com.melratix.recipe

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.melratix.recipe.customListener.OnSingleClickListener

internal class AllGroupClickListener(
    private val gdx: Int,
    private val gid: String,
    private val name: String,
    private val activity: EditListActivity
) : OnSingleClickListener() {

    public override fun onSingleClick(v: View?) {
        if (activity.editListAdapter.editable) {
            Toast.makeText(
                activity,
                activity.getString(R.string.toast_add_group_all_rename_fail),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            val nextIntent =
                Intent(activity, LightsGroupDetailActivity::class.java)
            nextIntent.putExtra("hdx", activity.hdx)
            nextIntent.putExtra("gdx", gdx)
            nextIntent.putExtra("all", true)
            nextIntent.putExtra("gid", gid)
            nextIntent.putExtra("groupName", name)
            activity.startActivityForResult(
                nextIntent,
                0
            )
        }
    }
}
