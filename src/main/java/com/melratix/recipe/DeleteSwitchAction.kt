package com.melratix.recipe

/**
 * One wall-switch delete request, started by the delete dialog's click listener.
 */
class DeleteSwitchAction(val clickListener: DeleteSwitchClickListener)
