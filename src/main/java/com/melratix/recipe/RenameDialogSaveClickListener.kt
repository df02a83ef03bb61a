/*
 * Handles the rename dialog's save tap by checking the nameEdit text and starting the matching
 * refresh action. The branch follows the adapter's listType and, for devices, the type of the item
 * at position. Each branch rejects a blank name with its own toast. Otherwise it shows the
 * progress indicator, hides the keyboard and passes the text to RecipeApplication.refreshToken
 * inside an action that holds this listener.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melratix.recipe.application.RecipeApplication

class RenameDialogSaveClickListener(private val dialog: EditListActivity.EditListAdapter.RenameDialog, val context: Context, val position: Int) : View.OnClickListener
{
    val outer = dialog

    override fun onClick(view: View?)
    {
        // A listType other than group or device falls through, and the tap does nothing.
        when(dialog.adapter.listType)
        {
            "group" ->
            {
                // Blank means empty after trimming, so an input of only spaces shows the toast and
                // nothing is sent.
                if(dialog.findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty())
                    Toast.makeText(context, context.getString(R.string.toast_add_group_name), Toast.LENGTH_SHORT).show()
                else
                {
                    dialog.adapter.editListActivity.showInfinityProgress()

                    // The name keeps any leading or trailing spaces; only the emptiness check
                    // trims.
                    val name = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()

                    dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)

                    RecipeApplication.refreshToken(RenameGroupRefreshAction(this, name))
                }
            }
            "device" ->
            {
                // Device types are matched by substring, and a type containing neither lights nor
                // appliance does nothing on save.
                if(dialog.adapter.deviceModel[position].type.contains("lights"))
                {
                    if(dialog.findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty())
                        Toast.makeText(context, context.getString(R.string.toast_register_light_name), Toast.LENGTH_SHORT).show()
                    else
                    {
                        dialog.adapter.editListActivity.showInfinityProgress()

                        val name = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()

                        dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)

                        RecipeApplication.refreshToken(RenameLightRefreshAction(this, name))
                    }
                }
                else if(dialog.adapter.deviceModel[position].type.contains("appliance"))
                {
                    if(dialog.findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty())
                        Toast.makeText(context, context.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()
                    else
                    {
                        dialog.adapter.editListActivity.showInfinityProgress()

                        val name = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()

                        dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)

                        // Appliance names are handed to NameValidationAction with the untrimmed
                        // text.
                        RecipeApplication.refreshToken(NameValidationAction(this, name))
                    }
                }
            }
        }
    }
}
