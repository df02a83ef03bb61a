package com.melratix.recipe

/**
 * For example, a move from 3 to 5 is reported to the adapter as 2 to 4.
 */
class ItemMoveNotifyRunnable(private val move: ItemMoveRunnable) : Runnable
{
    override fun run()
    {
        // Positions are shifted down by one before notifying the adapter
        move.adapter.notifyItemMoved(move.fromPosition - 1, move.toPosition - 1)
    }
}
