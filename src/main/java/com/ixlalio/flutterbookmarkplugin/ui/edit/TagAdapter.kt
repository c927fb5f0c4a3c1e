/*
 * Shows every tag as a checkable row and keeps the caller's selectedNames set in step with taps.
 * Because the set is shared rather than copied, the screen reads the user's choice directly from
 * it.
 */
package com.ixlalio.flutterbookmarkplugin.ui.edit

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity
import com.ixlalio.store.R

/** The tag list: a row a tag, checked when its name is in selectedNames; a tap selects or unselects it. */
class TagAdapter(private val tags: List<TagEntity>, private val selectedNames: MutableSet<String>) :
    RecyclerView.Adapter<TagAdapter.Holder>() {

    class Holder(val text: CheckedTextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false) as CheckedTextView)

    override fun getItemCount() = tags.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val name = tags[position].name
        holder.text.text = name
        holder.text.isChecked = name in selectedNames
        holder.text.setOnClickListener {
            // remove returns false when the name was absent, so this one line toggles: tapping an
            // unchecked "news" adds it, and tapping it again removes it.
            if (!selectedNames.remove(name)) selectedNames.add(name)
            // The position is read when the tap happens, so the tapped row redraws with its new
            // checked state even if rows have moved since binding.
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }
}
