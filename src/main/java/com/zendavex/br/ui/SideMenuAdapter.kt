/*
 * Binds SideMenuItem rows into a RecyclerView and tracks one selectedIndex, shown through each
 * row's selected state. Focusing a row selects it, and for items with a panel it also calls
 * onFocusPanel. A click or an Enter key-up selects the row and calls onOpenPanel. Selection
 * changes go out as PAYLOAD_SELECTION partial updates that only toggle isSelected; submit rebinds
 * the whole list.
 */
package com.zendavex.br.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zendavex.br.databinding.ItemSideMenuBinding

/**
 * Lista do menu lateral. O foco numa entrada com painel chama onFocusPanel; OK/clique chama
 * onOpenPanel. A entrada focada passa a ser a selecionada.
 */
class SideMenuAdapter(
    private val onFocusPanel: (SideMenuItem) -> Unit,
    private val onOpenPanel: (SideMenuItem) -> Unit,
) : RecyclerView.Adapter<SideMenuAdapter.VH>() {

    private var items: List<SideMenuItem> = emptyList()
    var selectedIndex: Int = 0
        private set

    fun submit(list: List<SideMenuItem>, selected: Int) {
        items = list
        // Clamps into the list: selected 7 with 3 items gives 2, and an empty list gives 0.
        selectedIndex = selected.coerceIn(0, (list.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemSideMenuBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.binding.imgSideMenuIcon.setImageResource(item.iconRes)
        holder.binding.txtSideMenuTitle.setText(item.titleRes)
        val row = holder.binding.root
        row.isFocusable = true
        row.isSelected = position == selectedIndex
        // Listeners read bindingAdapterPosition when the event fires, not the bound position,
        // because holders are recycled and rows can move. NO_POSITION (-1) fails the indices
        // check.
        row.setOnFocusChangeListener { _, hasFocus ->
            val pos = holder.bindingAdapterPosition
            if (!hasFocus || pos !in items.indices) return@setOnFocusChangeListener
            select(pos)
            if (items[pos].hasPanel) onFocusPanel(items[pos])
        }
        // Clicks go through open, which ignores positions outside the list.
        row.setOnClickListener { open(holder.bindingAdapterPosition) }
        row.setOnKeyListener { _, keyCode, event ->
            // Enter is confirmed on key up; consuming both halves keeps the row from clicking twice.
            if (!TvKeyHelper.isEnter(keyCode)) return@setOnKeyListener false
            if (event.action == KeyEvent.ACTION_UP) open(holder.bindingAdapterPosition)
            true
        }
    }

    private fun select(position: Int) {
        val previous = selectedIndex
        // Re-focusing the selected row triggers no notifications and no rebind.
        if (previous == position) return
        selectedIndex = position
        // The old row is notified only while it is still inside the current list.
        if (previous in items.indices) notifyItemChanged(previous, PAYLOAD_SELECTION)
        notifyItemChanged(position, PAYLOAD_SELECTION)
    }

    private fun open(position: Int) {
        if (position !in items.indices) return
        select(position)
        onOpenPanel(items[position])
    }

    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // A selection-only update flips isSelected and skips resetting the icon, title and
        // listeners. Any other update falls back to the full bind.
        if (payloads.contains(PAYLOAD_SELECTION)) {
            holder.binding.root.isSelected = position == selectedIndex
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(val binding: ItemSideMenuBinding) : RecyclerView.ViewHolder(binding.root)

    private companion object {
        const val PAYLOAD_SELECTION = "selection"
    }
}
