/*
 * Derives, once per context, the numbers that power calculations reuse: density, sides, UI mode,
 * the smallest-width power scale and the aspect-ratio terms.
 */
package com.brararix.kmp.core

import com.brararix.kmp.code.power.BASE_RATIO_STEP
import com.brararix.kmp.common.UiModeType
import kotlin.math.ln
import kotlin.math.pow

/** An aspect ratio of 2 (long side twice the short side) has a normalized logarithm of 1. */
const val ASPECT_RATIO_LOG_BASE = 2f

/** Sensitivity of [MetricsSnapshot.defaultAspectRatioMultiplier]: a 2:1 screen scales by 1.1. */
const val DEFAULT_ASPECT_RATIO_SENSITIVITY = 0.1f

/**
 * The screen metrics of one context, resolved once and shared by every calculation on it.
 */
class MetricsSnapshot(context: BraraRixContext) {
    val density: Float = context.density
    /**
     * Properties initialize in declaration order, so the sides must stay above aspectRatio, which
     * reads them.
     */
    val screenWidthDp: Float = context.configuration.screenWidthDp
    val screenHeightDp: Float = context.configuration.screenHeightDp
    val uiModeType: UiModeType = context.configuration.uiModeType

    /** (smallest width / 300)^0.75: the factor for SMALL_WIDTH with the default inverter. */
    val powerScale: Float = (context.configuration.smallestScreenWidthDp / BASE_RATIO_STEP).pow(0.75f)

    /** Long side over short side, 1 when a side is 0. */
    val aspectRatio: Float = if (screenWidthDp > 0f && screenHeightDp > 0f) {
        // Example: 1280 by 800 gives 1.6; the ratio is never below 1, so the log term is never
        // negative.
        maxOf(screenWidthDp, screenHeightDp) / minOf(screenWidthDp, screenHeightDp)
    } else {
        // A zero or negative side lands here, which makes the log 0 and the multiplier exactly 1.
        1f
    }

    /**
     * This is log base 2 of the ratio: 1.6 gives about 0.678 and 2 gives 1.
     */
    val logNormalizedAspectRatio: Float = ln(aspectRatio) / ln(ASPECT_RATIO_LOG_BASE)

    /**
     * Example: 1280 by 800 gives about 1 + 0.1 × 0.678 ≈ 1.068.
     */
    val defaultAspectRatioMultiplier: Float = 1f + DEFAULT_ASPECT_RATIO_SENSITIVITY * logNormalizedAspectRatio
}
