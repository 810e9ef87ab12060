package com.valvatec.feature.player.ui.model

/** A subtitle colour swatch, and whether it is the chosen one. */
class SubtitleColor(val color: Int, var select: Boolean)
