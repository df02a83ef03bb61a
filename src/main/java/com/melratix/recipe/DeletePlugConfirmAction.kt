package com.melratix.recipe

/**
 * The plug removal of the set-top box's delete-plug confirm listener, as DeletePlugStringRequest,
 * DeletePlugResponseListener.2 (through confirm) and DeletePlugSuccessListener.2 (through listener)
 * reach it; both name that listener. The screen sends the request inline, so nothing builds this chain.
 */
class DeletePlugConfirmAction internal constructor(internal val confirm: ApplianceSettopboxActivityDeletePlugDialog2) {
    internal val listener get() = confirm
}
