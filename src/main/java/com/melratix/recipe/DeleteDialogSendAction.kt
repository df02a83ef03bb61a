package com.melratix.recipe

/**
 * The appliance delete that the set-top box's delete confirm listener sends once the token is
 * fresh, as DeleteStringRequest and DeleteResponseListener reach it: parent is that listener (its
 * dialog and context). The screen sends the request inline, so nothing builds this chain.
 */
internal class DeleteDialogSendAction(val parent: ApplianceSettopboxActivityDeleteDialog2)
