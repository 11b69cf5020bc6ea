/*
 * Turns an app list into a horizontally paged launcher grid. submit stores the grid settings and
 * builds one flat tile list with the two action tiles first. Each RecyclerView item is one page,
 * and its rows and cells are rebuilt from a consecutive slice of that list on every bind. App
 * tiles report clicks through the app callbacks, and action tiles use the settings, restore and
 * action-long-click callbacks. Until submit runs, the list is empty and the pager shows one blank
 * page.
 */
package com.cytavia.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipeable pager: each page is a [columns] x [rows] grid, paginated only
 * when the full app list doesn't fit on a single page. The first tiles
 * are launcher actions (Settings, Restore desktop) rather than real apps.
 */
class AppsPagerAdapter(
    private val onAppClick: (AppInfo?) -> Unit,
    private val onAppLongClick: (AppInfo?) -> Boolean,
    private val onSettingsClick: () -> Unit,
    private val onRestoreClick: () -> Unit,
    private val onActionLongClick: (key: String) -> Unit
) : RecyclerView.Adapter<AppsPagerAdapter.PageHolder>() {

    /**
     * app is null only for the two action tiles, and bind checks that to choose the action click
     * handlers over the app ones.
     */
    private data class Tile(
        val app: AppInfo?,
        val label: String,
        val icon: Drawable?,
        val actionKey: String? = null  // "action:settings" / "action:restore" / null for real apps
    )

    /**
     * Kept in display order and replaced as a whole by each submit.
     */
    private var tiles: List<Tile> = emptyList()
    /**
     * These defaults hold until the first submit, which clamps columns to 2..8 and rows to 1..6.
     */
    private var columns = 6
    private var rows = 4
    private var showName = true
    /**
     * A value of 0 keeps the size from the item layout, because bind only applies values above 0.
     */
    private var iconSizePx = 0
    private var nameSizeSp = 0

    /**
     * This is tiles per page, for example 6 x 4 = 24, and the floor of 1 keeps the division in
     * pageCount away from zero.
     */
    private val perPage get() = (columns * rows).coerceAtLeast(1)

    /**
     * Ceiling division counts a partial last page, so 26 tiles at 24 per page gives 2 pages.
     */
    fun pageCount(): Int =
        if (tiles.isEmpty()) 1
        else Math.ceil(tiles.size.toDouble() / perPage).toInt()

    /**
     * The action icons come from IconStore first and fall back to bundled drawables when it
     * returns null.
     */
    fun submit(
        context: Context,
        apps: List<AppInfo>,
        gridColumns: Int,
        gridRows: Int,
        showName: Boolean = true,
        iconSizePx: Int = 0,
        labelSizeSp: Int = 0
    ) {
        this.columns = gridColumns.coerceIn(2, 8)
        this.rows = gridRows.coerceIn(1, 6)
        this.showName = showName
        this.iconSizePx = iconSizePx
        this.nameSizeSp = labelSizeSp
        val settings = Tile(
            app = null,
            label = context.getString(R.string.action_settings),
            icon = IconStore.load(context, "action:settings")
                ?: ContextCompat.getDrawable(context, R.drawable.ic_settings),
            actionKey = "action:settings"
        )
        val restore = Tile(
            app = null,
            label = context.getString(R.string.tile_restore_desktop),
            icon = IconStore.load(context, "action:restore")
                ?: ContextCompat.getDrawable(context, R.drawable.ic_restore),
            actionKey = "action:restore"
        )
        // Actions come first, so real apps start at tile index 2 on page 0.
        tiles = listOf(settings, restore) + apps.map {
            Tile(it, it.label, it.icon)
        }
        // Both the page count and every page's slice can shift, so all pages are refreshed.
        notifyDataSetChanged()
    }

    inner class PageHolder(private val page: LinearLayout) : RecyclerView.ViewHolder(page) {
        fun bind(pageIndex: Int) {
            // Holders are reused for other pages, so the previous page's rows must be cleared
            // first.
            page.removeAllViews()
            val ctx = page.context
            // This is the first tile index of the page, for example page 1 of a 6x4 grid starts at
            // tile 24.
            val start = pageIndex * perPage
            for (r in 0 until rows) {
                // Zero height with weight 1 makes the rows share the page height equally.
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                    )
                }
                for (c in 0 until columns) {
                    // The index is row-major, so on page 0 of a 6-column grid, row 1 column 2 is
                    // tile 8. Past the end of the list, getOrNull gives null and the cell stays
                    // blank.
                    val tile = tiles.getOrNull(start + r * columns + c)
                    val cell = LayoutInflater.from(ctx).inflate(R.layout.item_app, row, false)
                    // Zero width with weight 1 gives each column an equal share of the row.
                    cell.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    if (tile == null) {
                        // INVISIBLE keeps the blank cell's space, so a short last page stays
                        // aligned to the grid.
                        cell.visibility = View.INVISIBLE
                    } else {
                        cell.findViewById<ImageView>(R.id.app_icon).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            adjustViewBounds = false
                            setImageDrawable(tile.icon)
                            if (iconSizePx > 0) {
                                layoutParams = layoutParams.apply {
                                    width = iconSizePx
                                    height = iconSizePx
                                }
                            }
                        }
                        cell.findViewById<TextView>(R.id.app_label).apply {
                            text = tile.label
                            if (nameSizeSp > 0) textSize = nameSizeSp.toFloat()
                            visibility = if (showName) View.VISIBLE else View.GONE
                        }
                        // On click, any key other than action:restore opens settings, and that
                        // includes null. A long click reports a non-null key and always consumes
                        // the event.
                        if (tile.app == null) {
                            val key = tile.actionKey
                            cell.setOnClickListener {
                                if (key == "action:restore") onRestoreClick() else onSettingsClick()
                            }
                            cell.setOnLongClickListener {
                                if (key != null) onActionLongClick(key)
                                true
                            }
                        } else {
                            cell.setOnClickListener { onAppClick(tile.app) }
                            // The Boolean from onAppLongClick decides whether the long click is
                            // consumed.
                            cell.setOnLongClickListener { onAppLongClick(tile.app) }
                        }
                    }
                    row.addView(cell)
                }
                page.addView(row)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val page = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Converts 10dp to pixels for the page padding.
            val pad = (10 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        return PageHolder(page)
    }

    /**
     * The adapter position is the page index.
     */
    override fun onBindViewHolder(holder: PageHolder, position: Int) = holder.bind(position)
    override fun getItemCount(): Int = pageCount()
}
