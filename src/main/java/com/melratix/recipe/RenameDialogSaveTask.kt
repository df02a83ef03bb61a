package com.melratix.recipe

/**
 * The rename that the group's save click started: the click (and through it the dialog and the
 * activity) and the name that passed the naming rule, for the friendly-name update that follows.
 */
class RenameDialogSaveTask internal constructor(internal val saveClick: LightsGroupDetailActivityRenameDialogClickListener, val friendlyName: String)
