package common

import com.valvatec.feature.player.ui.model.SubtitleCustomization

/** The subtitle style: a default text size, and the style last chosen for each player session. */
object SubtitleDefaults {
    const val FONT_SIZE = 20
    val customRepository = CustomRepository()

    class CustomRepository {
        private val styles = HashMap<String, SubtitleCustomization>()

        fun getCustomization(tag: String) = styles[tag] ?: SubtitleCustomization(FONT_SIZE, -0x1)

        fun save(tag: String, customization: SubtitleCustomization) {
            styles[tag] = customization
        }
    }
}
