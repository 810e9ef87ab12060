package shared

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.player.ui.R
import common.AnalyticsEvent
import lib.feature.player.core.media.control.PlayerController

/** One playback speed of the speed menu. */
class RateItem(val rate: Float) {
    var isSelected = false
}

/** The player's "more" menu, told when a speed is picked so it can show it. */
interface MoreMenuController {
    fun onRateChanged(rate: Float)
}

/**
 * The playback-speed menu in a RecyclerView: a row per speed (0.5x to 2x when none are given), the
 * current one marked. Picking a row sets the player's speed and closes the menu, unless speed
 * changes are off.
 */
class RateMenuController(private val recyclerView: RecyclerView, list: List<RateItem>?) {
    private var items: List<RateItem> = list ?: listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).map { RateItem(it) }
    private var moreController: MoreMenuController? = null
    private var onClose: (() -> Unit)? = null
    private var canSpeed = true

    fun bind(context: Context?) {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = Rows()
        notifyRate(PlayerController.getInstance().rate)
    }

    fun setMoreController(controller: MoreMenuController?) {
        moreController = controller
    }

    fun setOnCloseListener(listener: () -> Unit) {
        onClose = listener
    }

    fun notifyRate(rate: Float) {
        items.forEach { it.isSelected = it.rate == rate }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun getItems(): List<RateItem>? = items

    fun notifyList(list: List<RateItem>?) {
        items = list.orEmpty()
        notifyRate(PlayerController.getInstance().rate)
    }

    fun setCanSpeed(canSpeed: Boolean) {
        this.canSpeed = canSpeed
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun pick(item: RateItem) {
        if (!canSpeed) return
        PlayerController.getInstance().rate = item.rate
        notifyRate(item.rate)
        moreController?.onRateChanged(item.rate)
        AnalyticsEvent.create("play_action").put("act", "speed").put("state", item.rate.toString()).report()
        onClose?.invoke()
    }

    private inner class Rows : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_rate, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).apply {
                text = "${item.rate}X"
                isSelected = item.isSelected
                alpha = if (canSpeed) 1f else 0.4f
                setOnClickListener { pick(item) }
            }
        }
    }
}
