/*
 * Shows a vertical list of header rows that the user can reorder by long-press dragging and toggle
 * with a button on each row. Data comes in through updateFilters, which hands a
 * MeasurementFilterModel to the inner adapter; the adapter reads the row count, labels and checked
 * state from it by position. User actions go out to the attached presenter: a drag reports its
 * source and target positions, and a button tap reports the row's position. The view never changes
 * the model itself.
 */
package com.belvania.fieldtrials.overview.filters.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvania.fieldtrials.R
import com.belvania.fieldtrials.databinding.ViewOrderLineBinding
import app.trial.MeasurementFilterModel
import app.valdalor.SpacingDecoration
import java.util.Locale

class OrderHeadersView(
    context: Context,
    attrs: AttributeSet?
) : RecyclerView(context, attrs) {

    /**
     * Nullable, so drags and taps are silently dropped until a presenter is attached.
     */
    private var presenter: IndexedValueListener? = null

    fun attachPresenter(presenter: IndexedValueListener?) {
        this.presenter = presenter
    }

    private fun initAdapter() {
        adapter = OrderAdapter()
        layoutManager = object : LinearLayoutManager(context, VERTICAL, false) {
            override fun isAutoMeasureEnabled() = false
        }
        // Converts 5 dp to pixels for the decoration's second argument; at density 2.0 this is 10
        // px.
        addItemDecoration(SpacingDecoration(0, (resources.displayMetrics.density * 5).toInt()))

        val callback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder) =
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

            override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
                // Swiping is disabled, only vertical dragging is allowed
            }

            override fun onMove(
                recyclerView: RecyclerView,
                source: ViewHolder,
                target: ViewHolder
            ): Boolean {
                // Both positions are read before any notify call, so they describe the layout
                // before the move.
                val sourcePosition = source.adapterPosition
                val targetPosition = target.adapterPosition
                presenter?.onValueChanged(sourcePosition, targetPosition)
                adapter?.run {
                    // Rebinds both rows so their 1-based number labels and colours are read again
                    // from the model at the new positions.
                    notifyItemChanged(sourcePosition, false)
                    notifyItemChanged(targetPosition, false)
                    notifyItemMoved(sourcePosition, targetPosition)
                }
                // Returning true tells ItemTouchHelper the move was accepted, so dragging
                // continues from the target position.
                return true
            }

            // A long press starts a drag; rows only move vertically and cannot be swiped.
            override fun isLongPressDragEnabled() = true
        }
        ItemTouchHelper(callback).attachToRecyclerView(this)
    }

    fun updateFilters(filters: MeasurementFilterModel?) {
        (adapter as OrderAdapter?)?.setFilters(filters)
    }

    /**
     * Runs after the presenter property is initialised to null, because Kotlin runs initialisers
     * in declaration order.
     */
    init {
        initAdapter()
    }

    private inner class OrderAdapter : Adapter<OrderViewHolder>() {

        private var filters: MeasurementFilterModel? = null

        fun setFilters(filter: MeasurementFilterModel?) {
            filters = filter
            // Any new model rebinds the whole list; a null model leaves zero rows.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            return OrderViewHolder(
                binding = ViewOrderLineBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                onToggleClick = { presenter?.onItemRemoved(it) }
            )
        }

        override fun getItemCount() = filters?.getHeaderCount() ?: 0

        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            filters?.let { filters ->
                holder.bind(
                    index = position,
                    name = filters.getHeaderLabel(position),
                    isEnabled = filters.isHeaderChecked(position)
                )
            }
        }
    }

    private class OrderViewHolder(private val binding: ViewOrderLineBinding, onToggleClick: (Int) -> Unit) :
        ViewHolder(binding.root) {

        init {
            binding.imageButton.setOnClickListener {
                // Reads the position at click time rather than at bind time, so the value stays
                // correct after rows have been dragged.
                onToggleClick(this.adapterPosition)
            }
        }

        fun bind(index: Int, name: String, isEnabled: Boolean) {
            binding.root.resources.run {
                // Row numbers are 1-based: position 0 shows "1".
                binding.firstTextView.text = String.format(Locale.getDefault(), "%d", index + 1)
                binding.firstTextView.setBackgroundColor(
                    ResourcesCompat.getColor(this, if (isEnabled) R.color.colorLightBlue else R.color.colorDefSlate, null)
                )
            }
            binding.secondTextView.text = name
            binding.imageButton.setImageResource(if (isEnabled) R.drawable.ic_selected else R.drawable.ic_not_selected)
        }
    }
}
