package com.valvatec.feature.player.ui.model

/** A subtitle style: text size (sp) and colour. */
class SubtitleCustomization(val textSize: Int, val color: Int)
