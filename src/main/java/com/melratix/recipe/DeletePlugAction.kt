package com.melratix.recipe

/**
 * The plug removal that the set-top box's delete-plug confirm listener sends once the token is
 * fresh, as DeletePlugSuccessListener reaches it: confirm is that listener (its dialog and context).
 * The screen sends the request inline, so nothing builds this chain.
 */
internal class DeletePlugAction(val confirm: ApplianceSettopboxActivityDeletePlugDialog2)
