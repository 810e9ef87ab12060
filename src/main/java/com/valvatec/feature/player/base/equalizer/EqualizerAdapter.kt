/*
 * Binds one row per band from (label, progress) pairs and forwards each bar's seek events to a
 * single listener, together with the row's position. The max progress is only read when rows are
 * bound, so it must be set before setNewData.
 */
package com.valvatec.feature.player.base.equalizer

import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.feature.player.base.R

/** The equalizer's bands: a bar per band (label, position from 0 to the max progress), reporting moves by band. */
class EqualizerAdapter : RecyclerView.Adapter<EqualizerAdapter.Holder>() {
    interface SeekBarAdapterChangeListener {
        fun onStartTrackingTouch(position: Int, seekBar: SeekBar?)
        fun onProgressChanged(position: Int, seekBar: SeekBar?, progress: Int, fromUser: Boolean)
        fun onStopTrackingTouch(position: Int, seekBar: SeekBar?)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val seekBar: SeekBar = view.findViewById(R.id.seekBar)
        val label: TextView = view.findViewById(R.id.tvBand)
    }

    private var bands: List<Pair<String, Int>> = emptyList()
    private var maxProgress = 0
    private var listener: SeekBarAdapterChangeListener? = null

    fun setMaxProgress(max: Int) {
        maxProgress = max
    }

    /**
     * Replaces the whole list and rebinds every row; the list passed in is kept as given.
     */
    fun setNewData(data: ArrayList<Pair<String, Int>>) {
        bands = data
        notifyDataSetChanged()
    }

    fun setSeekBarAdapterChangeListener(l: SeekBarAdapterChangeListener) {
        listener = l
    }

    override fun getItemCount() = bands.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_equalizer_band, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.label.text = bands[position].first
        // A recycled bar still carries the listener of the row it showed before. Removing it keeps
        // the progress set below from being reported as a move of that old row.
        holder.seekBar.setOnSeekBarChangeListener(null)
        // Max goes first because the bar clamps progress to its current max: with an old max of
        // 100, a progress of 1500 would become 100.
        holder.seekBar.max = maxProgress
        holder.seekBar.progress = bands[position].second
        holder.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The position is read when the event fires, so it follows rows moved since
                // binding. It can be RecyclerView.NO_POSITION while the list is changing.
                listener?.onProgressChanged(holder.adapterPosition, seekBar, progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                listener?.onStartTrackingTouch(holder.adapterPosition, seekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                listener?.onStopTrackingTouch(holder.adapterPosition, seekBar)
            }
        })
    }
}
