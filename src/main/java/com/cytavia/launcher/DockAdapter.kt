/*
 * A RecyclerView adapter for dock entries laid out vertically or horizontally. It keeps its own
 * list: submit replaces it, move reorders it during a drag, removeAt trims it and snapshot reads
 * it back. Each row gets padding by orientation, a fixed icon size and an optional, width-capped
 * label. Clicks and long clicks pass the bound DockItem to the callbacks.
 */
package com.cytavia.launcher

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 端子的适配器。
 * - 点击：回调 onClick；长按：回调 onLongClick。
 * - move(from,to) 用于拖拽实时调序；snapshot() 用于取得当前顺序。
 */
class DockAdapter(
    private val vertical: Boolean,
    private val iconSizePx: Int,
    private val gapPx: Int,
    private val nameSizeSp: Int,
    private val showName: Boolean,
    private val onClick: (DockItem) -> Unit,
    // 长按交回 item 和当前 position，返回是否消费该长按。
    private val onLongClick: (DockItem, Int) -> Boolean,
) : RecyclerView.Adapter<DockAdapter.Holder>() {

    private val items = mutableListOf<DockItem>()

    fun submit(list: List<DockItem>) {
        // Replacing the whole list rebinds every visible row.
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    /**
     * Returns a copy, so later moves or removals do not change it.
     */
    fun snapshot(): List<DockItem> = items.toList()

    fun move(from: Int, to: Int) {
        // Positions outside the list are ignored.
        if (from !in items.indices || to !in items.indices) return
        // Moves the entry and shifts the ones between, as notifyItemMoved shows it.
        items.add(to, items.removeAt(from))
        // Example: [A,B,C,D] with move(0,2) becomes [B,C,A,D].
        notifyItemMoved(from, to)
    }

    fun removeAt(position: Int) {
        if (position !in items.indices) return
        items.removeAt(position)
        // Later rows shift down one position without being rebound, which is why long clicks read
        // bindingAdapterPosition.
        notifyItemRemoved(position)
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.dock_icon)
        val label: TextView = v.findViewById(R.id.dock_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_dock, parent, false)
        // 竖排时项目占满宽度，横排时占满高度。
        v.layoutParams = if (vertical)
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        else ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val d = v.resources.displayMetrics.density
        // Fixed 6 dp padding across the layout direction.
        val rail = (6 * d).toInt()
        // 竖排且隐藏名字时，沿排列方向额外加 10dp 内边距，扩大命中区。
        val motionPad = if (vertical && !showName) gapPx + (10 * d).toInt() else gapPx
        // Example: with gapPx 8 at density 2, vertical rows without names get 28 px top and
        // bottom.
        if (vertical) v.setPadding(rail, motionPad, rail, motionPad)
        else v.setPadding(gapPx, rail, gapPx, rail)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.icon.setImageDrawable(item.icon)
        holder.label.text = item.label
        holder.label.textSize = nameSizeSp.toFloat()
        val d = holder.itemView.resources.displayMetrics.density
        // Scales 88 dp by the name size over 12 sp: at density 2, size 12 gives 176 px and size 15
        // gives 220 px.
        val hiddenMaxWidth = (88 * d * nameSizeSp / 12f).toInt().coerceAtLeast(1)
        // The row width is only known after layout, so a fresh holder (width 0) and horizontal
        // docks use the scaled cap alone.
        val railInner = holder.itemView.width.takeIf { vertical && it > 0 }
        val visibleMaxWidth = railInner?.let { (it - (12 * d).toInt()).coerceAtLeast(1) } ?: 0
        // Example: a 150 px row at density 2 gives 150 - 24 = 126, and min(176, 126) = 126.
        val maxWidth = if (visibleMaxWidth > 0) minOf(hiddenMaxWidth, visibleMaxWidth) else hiddenMaxWidth
        holder.label.maxWidth = maxWidth
        holder.label.visibility = if (showName) View.VISIBLE else View.GONE
        // 图标尺寸固定为 iconSizePx。
        val lp = holder.icon.layoutParams
        lp.width = iconSizePx
        lp.height = iconSizePx
        holder.icon.layoutParams = lp
        holder.itemView.setOnClickListener { onClick(item) }
        // The position is read when the long press happens, so it reflects earlier moves; it can
        // be RecyclerView.NO_POSITION while the row is being removed.
        holder.itemView.setOnLongClickListener { onLongClick(item, holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = items.size
}
