package com.melratix.recipe

/**
 * The delete dialog's confirmed delete of an appliance, as its request and success listener reach
 * the dialog's listener through it.
 */
class DeleteDeviceAction(val listener: DeleteClickListener)
