/*
 * Builds the PlayerActivity launches the tests share: a two-video list, an intent carrying it as
 * PlayerUiParams under "ui_params", a fully set-up activity controller, and helpers that drain the
 * paused main looper around clicks.
 */
package com.valvatec.feature.player

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.valvatec.feature.player.ui.PlayerActivity
import lib.feature.player.core.media.model.PlayerUiParams
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import z1.VideoInfo

/** The player's host as the tests open it: PlayerActivity playing two videos of a session. */
object PlayerHost {
    /**
     * Durations are in milliseconds, 10 and 5 minutes; only the second video carries a subtitle,
     * offset by 1500 ms.
     */
    fun videos(dir: String = "/sdcard/Movies") = listOf(
        VideoInfo("$dir/first.mp4", durationTime = 600_000),
        VideoInfo("$dir/second.mp4", durationTime = 300_000, subtitlePath = "$dir/second.srt", subtitleOffset = 1500),
    )

    fun intent(tag: String, index: Int = 0, videos: List<VideoInfo> = videos()) =
        Intent(Intent.ACTION_VIEW).setClassName("com.valvatec", PlayerActivity::class.java.name)
            .putExtra("ui_params", PlayerUiParams(videos, index, tag, "file_list"))

    fun open(tag: String, index: Int = 0): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent(tag, index)).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles first so the list has laid out and bound the holder; the !! fails the test if that
     * position has none.
     */
    fun RecyclerView.clickItem(position: Int) {
        idle()
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }
}
