/*
 * When run, posts an ItemMoveNotifyRunnable for its adapter and positions onto the activity's UI
 * thread.
 */
package com.melratix.recipe

class ItemMoveRunnable(val adapter: EditListActivity.EditListAdapter, val fromPosition: Int, val toPosition: Int) : Runnable
{
    override fun run()
    {
        adapter.editListActivity.runOnUiThread(ItemMoveNotifyRunnable(this))
    }
}
