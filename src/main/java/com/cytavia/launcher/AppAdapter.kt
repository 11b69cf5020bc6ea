/*
 * Backs a RecyclerView of app icons with labels, keeping the full list from submit apart from the
 * shown subset that filter derives from it. Every change to the list, filter or text size calls
 * notifyDataSetChanged, so the whole view is rebound. Binding reads shown by position, applies the
 * optional label size and passes taps to the onClick and onLongClick callbacks.
 */
package com.cytavia.launcher

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AppAdapter(
    private val onClick: (AppInfo) -> Unit,
    private val onLongClick: (AppInfo) -> Boolean,
    private val showName: Boolean = true,
    private var nameSizeSp: Int = 0,
) : RecyclerView.Adapter<AppAdapter.Holder>() {

    /**
     * Returns early when the size is unchanged, so repeated calls with the same value do not
     * rebind every row.
     */
    fun setNameSizeSp(sp: Int) {
        if (nameSizeSp == sp) return
        nameSizeSp = sp
        notifyDataSetChanged()
    }

    private var all: List<AppInfo> = emptyList()
    private var shown: List<AppInfo> = emptyList()

    fun submit(list: List<AppInfo>) {
        all = list
        shown = list
        notifyDataSetChanged()
    }

    /**
     * Always filters from all rather than shown, so a shorter query widens the results again. A
     * blank or whitespace-only query restores the full list. For example, "map" matches the label
     * "Maps" or a package name containing "map".
     */
    fun filter(query: String) {
        val q = query.trim()
        shown = if (q.isEmpty()) all
        else all.filter {
            it.label.contains(q, ignoreCase = true) ||
                it.packageName.contains(q, ignoreCase = true)
        }
        notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.app_icon)
        val label: TextView = view.findViewById(R.id.app_label)
        /**
         * Read once at inflation, before any override, so a recycled holder that had a custom size
         * can return to the layout's own size.
         */
        val layoutTextSizePx = label.textSize
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val app = shown[position]
        holder.icon.setImageDrawable(app.icon)
        holder.label.text = app.label
        // Only a positive size is applied; 0 brings back the layout's text size.
        if (nameSizeSp > 0) {
            holder.label.textSize = nameSizeSp.toFloat()
        } else {
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.layoutTextSizePx)
        }
        holder.label.visibility = if (showName) View.VISIBLE else View.GONE
        // Listeners are set again on each bind, so a recycled view reports the app now at its
        // position.
        holder.itemView.setOnClickListener { onClick(app) }
        holder.itemView.setOnLongClickListener { onLongClick(app) }
    }

    override fun getItemCount(): Int = shown.size
}
