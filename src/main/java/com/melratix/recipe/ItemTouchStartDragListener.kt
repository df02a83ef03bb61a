package com.melratix.recipe

import androidx.recyclerview.widget.ItemTouchHelper

internal class ItemTouchStartDragListener(
    private val itemTouchHelper: ItemTouchHelper
) : EditListActivity.EditListAdapter.OnStartDragListener {
    override fun onStartDrag(viewHolder: EditListActivity.EditListAdapter.ViewHolder?) {
        // A null view holder is ignored; otherwise the helper starts dragging it.
        viewHolder?.let { itemTouchHelper.startDrag(it) }
    }
}
