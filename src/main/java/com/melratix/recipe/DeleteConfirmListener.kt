package com.melratix.recipe

/**
 * The delete dialog's confirmed delete, as the group, light and IR-appliance delete listeners reach
 * the dialog's listener, the dialog and the adapter through it.
 */
class DeleteConfirmListener(val outer: DeleteClickListener)
