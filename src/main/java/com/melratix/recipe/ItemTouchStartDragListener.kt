package com.melratix.recipe

import androidx.recyclerview.widget.ItemTouchHelper

internal class ItemTouchStartDragListener(
    private val itemTouchHelper: ItemTouchHelper
) : EditListActivity.EditListAdapter.OnStartDragListener {
    override fun onStartDrag(viewHolder: EditListActivity.EditListAdapter.ViewHolder) {
        // The helper starts dragging the row the touch went down on.
        viewHolder?.let { itemTouchHelper.startDrag(it) }
    }
}
