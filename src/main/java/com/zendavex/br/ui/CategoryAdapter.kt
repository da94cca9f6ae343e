/*
 * Backs a remote-driven category list: it binds names, marks one row as selected and reports the
 * chosen category through onSelect. Selection changes only in confirmSelection, on a click or an
 * Enter key-up. That method refreshes the old and new rows with a PAYLOAD_SELECTION partial bind
 * instead of a full rebind. Up and Down keys are handled by moveCategoryFocus, which focuses the
 * neighboring row or scrolls to it first. Up on the first row hands focus to the header through
 * ChannelListFocusGuard.
 */
package com.zendavex.br.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zendavex.br.R
import com.zendavex.br.data.UiCategory
import com.zendavex.br.inject.ChannelGridScaler
import com.zendavex.br.inject.ChannelListFocusGuard

class CategoryAdapter(
    private val onSelect: (UiCategory) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    private var items: List<UiCategory> = emptyList()
    /**
     * Writable only inside the adapter, through submit and confirmSelection.
     */
    var selectedIndex: Int = 0
        private set

    init {
        // Stable ids depend on getItemId, which derives them from each category's id.
        setHasStableIds(true)
    }

    fun submit(list: List<UiCategory>, selected: Int = 0) {
        items = list
        // Clamps into range: with 5 items, selected 9 becomes 4. An empty list gives the range
        // 0..0, so the index becomes 0.
        selectedIndex = selected.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }

    fun itemAt(position: Int): UiCategory? = items.getOrNull(position)

    override fun getItemId(position: Int): Long {
        // Uses the hashCode of the category id, or the position when no item or id is found.
        return items.getOrNull(position)?.id?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        ChannelGridScaler.styleCategoryRow(holder.itemView)
        holder.itemView.isSelected = (position == selectedIndex)
        // Right goes to channelList and Up from row 0 goes to btnCanais. Down has no explicit
        // target because the key listener moves focus itself.
        holder.itemView.nextFocusRightId = R.id.channelList
        holder.itemView.nextFocusUpId = if (position == 0) R.id.btnCanais else View.NO_ID
        holder.itemView.nextFocusDownId = View.NO_ID
        holder.itemView.setOnClickListener {
            // bindingAdapterPosition is read at click time, so the current position is used even
            // after items move; NO_POSITION is rejected in confirmSelection.
            confirmSelection(holder.bindingAdapterPosition)
        }
        // Enter is acted on only at ACTION_UP. On key-down, Enter reaches the else branch and
        // returns false.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) {
                if (event.action == KeyEvent.ACTION_UP && TvKeyHelper.isEnter(keyCode)) {
                    confirmSelection(holder.bindingAdapterPosition)
                    true
                } else {
                    false
                }
            } else {
                // The value of the when is the listener's result: true consumes the key, and other
                // keys return false for default handling.
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_PAGE_UP -> {
                        val pos = holder.bindingAdapterPosition
                        if (pos > 0) {
                            moveCategoryFocus(holder.itemView, pos, -1)
                        } else {
                            ChannelListFocusGuard.focusHeaderFromView(holder.itemView)
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_PAGE_DOWN -> {
                        // On the last row, moveCategoryFocus consumes Down without moving, so
                        // focus stays inside the list.
                        moveCategoryFocus(holder.itemView, holder.bindingAdapterPosition, 1)
                    }
                    else -> false
                }
            }
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (hasFocus && pos != RecyclerView.NO_POSITION) {
                holder.itemView.isSelected = (pos == selectedIndex)
            }
        }
    }

    /**
     * A non-empty payload skips rebinding text and listeners; only PAYLOAD_SELECTION updates
     * isSelected.
     */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
            return
        }
        if (payloads.contains(PAYLOAD_SELECTION)) {
            holder.itemView.isSelected = (position == selectedIndex)
        }
    }

    private fun confirmSelection(position: Int) {
        if (position == RecyclerView.NO_POSITION || position !in items.indices) return
        val item = items[position]
        val previous = selectedIndex
        selectedIndex = position
        // With previous 2 and a click on row 5, rows 2 and 5 are refreshed. Clicking row 2 again
        // refreshes only row 2, and onSelect still fires.
        if (previous != selectedIndex && previous >= 0) {
            notifyItemChanged(previous, PAYLOAD_SELECTION)
        }
        notifyItemChanged(selectedIndex, PAYLOAD_SELECTION)
        onSelect(item)
    }

    /**
     * Returns true to consume the key even when the target is outside the list, so focus stops at
     * both ends. It returns false only when there is no RecyclerView parent or layout manager.
     */
    private fun moveCategoryFocus(current: View, position: Int, delta: Int): Boolean {
        if (position == RecyclerView.NO_POSITION) return true
        val target = position + delta
        if (target !in items.indices) return true
        val recycler = current.parent as? RecyclerView ?: return false
        val lm = recycler.layoutManager ?: return false
        lm.findViewByPosition(target)?.let { view ->
            view.isFocusable = true
            view.requestFocus()
            return true
        }
        // An off-screen target is scrolled to, then looked up after layout through post. If it is
        // still not found, nothing gains focus but the key stays consumed.
        recycler.scrollToPosition(target)
        recycler.post {
            lm.findViewByPosition(target)?.let { view ->
                view.isFocusable = true
                view.requestFocus()
            }
        }
        return true
    }

    override fun getItemCount(): Int = items.size

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtCategory)
    }

    companion object {
        const val PAYLOAD_SELECTION = "selection"
    }
}
