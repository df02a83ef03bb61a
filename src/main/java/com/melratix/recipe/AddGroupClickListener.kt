/*
 * Handles the confirm tap in the add-group dialog. A name that is empty after trimming only shows
 * a toast. Otherwise it shows the progress indicator, hides the keyboard and passes the name to
 * AddGroupNameCheck through RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melratix.recipe.application.RecipeApplication

class AddGroupClickListener(val dialog: MainFragmentHome.AddGroupDialog, val context: Context) : View.OnClickListener {
    override fun onClick(v: View) {
        if(dialog.findViewById<EditText>(R.id.groupNameEdit).text.trim().isEmpty()) {
            Toast.makeText(context, dialog.home.mainActivity.getString(R.string.toast_add_group_name), Toast.LENGTH_SHORT).show()
        } else {
            dialog.home.showInfinityProgress()
            // The untrimmed text is sent. Trimming is used only for the empty check, so " Soup "
            // keeps its spaces.
            val groupName = dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString()
            dialog.home.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.groupNameEdit).windowToken, 0)
            RecipeApplication.refreshToken(AddGroupNameCheck(this, groupName))
        }
    }
}
