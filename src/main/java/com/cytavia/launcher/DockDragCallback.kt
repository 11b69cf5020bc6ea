package com.cytavia.launcher

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Reorders the dock along its axis. A drag starts only from the dock menu's "drag" entry; each
 * step moves the item in the adapter and the order is saved once the item is dropped.
 */
class DockDragCallback(
    dirs: Int,
    private val activity: MainActivity,
) : ItemTouchHelper.SimpleCallback(dirs, 0) {

    override fun isLongPressDragEnabled(): Boolean = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        activity.dockAdapter?.move(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /** While an item is held, the page swipe leaves every gesture to the dock. */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) activity.swipeHost.swipeEnabled = false
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        activity.swipeHost.swipeEnabled = Prefs.get(activity).swipePage
        activity.persistDock()
    }
}
