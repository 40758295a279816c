/*
 * Shows autocomplete rows in a RecyclerView. onCreateViewHolder inflates autocomplete_item.
 * onBindViewHolder fills a row's label, date and count from the item at that position and sends a
 * click on the row to onItemClick. updateItems swaps in a whole new list and redraws every row, so
 * callers replace the list rather than editing it in place.
 */
package com.calnetia.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AutocompleteAdapter(
    private var items: List<AutocompleteItem>,
    private val onItemClick: (AutocompleteItem) -> Unit
) : RecyclerView.Adapter<AutocompleteAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.autocomplete_label)
        val date: TextView = view.findViewById(R.id.autocomplete_date)
        val count: TextView = view.findViewById(R.id.autocomplete_count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.autocomplete_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.label.text = item.label
        holder.date.text = item.date
        // An item with an empty date string hides the date view with GONE, so it takes no space in
        // the row.
        holder.date.visibility = if (item.date.isEmpty()) View.GONE else View.VISIBLE
        holder.count.text = item.count.toString()
        // The count shows only when type is exactly "suggestion"; any other type, including an
        // empty one, hides it.
        holder.count.visibility = if (item.type == "suggestion") View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount() = items.size

    fun updateItems(items: List<AutocompleteItem>) {
        this.items = items
        // notifyDataSetChanged rebinds every row, because no diff between the old and new lists is
        // computed.
        notifyDataSetChanged()
    }
}
