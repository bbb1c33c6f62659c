package com.brararix.kmp.core

/**
 * What a caller hands in: the window's [configuration], its [density] in px per dp and whether the
 * app runs in multi-window mode.
 */
data class BraraRixContext(
    val configuration: ScreenConfiguration,
    val density: Float,
    val isInMultiWindowMode: Boolean = false
)
