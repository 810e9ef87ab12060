package common

/** Screen brightness as the window takes it: 0 to [maxBrightness]. */
object BrightnessHelper {
    fun maxBrightness() = 255
}
