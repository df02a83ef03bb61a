package com.melratix.recipe

/**
 * The rename dialog's save of a group's name, once the token is fresh: the dialog checks the name and
 * renames the group (renameAction, quest 1).
 */
class RenameGroupRefreshAction(private val listener: RenameDialogSaveClickListener, private val name: String) : () -> Unit {
    override fun invoke() = listener.outer.renameAction(name, 1)
}
