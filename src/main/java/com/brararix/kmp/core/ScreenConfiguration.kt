package com.brararix.kmp.core

import com.brararix.kmp.common.UiModeType

/**
 * The window's configuration as the caller reports it. [orientation] is 1 for portrait and 2 for
 * landscape; any other code is neither.
 */
data class ScreenConfiguration(
    val screenWidthDp: Float,
    val screenHeightDp: Float,
    val smallestScreenWidthDp: Float,
    val orientation: Int,
    val uiModeType: UiModeType = UiModeType.NORMAL,
    val fontScale: Float = 1f
)
