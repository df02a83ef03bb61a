package com.melratix.recipe

/**
 * The rename dialog's save of a light's name, once the token is fresh: the dialog checks the name and
 * renames the light (renameAction, quest 0).
 */
class RenameLightRefreshAction(private val listener: RenameDialogSaveClickListener, private val name: String) : () -> Unit {
    override fun invoke() = listener.outer.renameAction(name, 0)
}
