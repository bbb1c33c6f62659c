package com.brararix.kmp.power

import com.brararix.kmp.core.DimenCache

/**
 * Read-only view over the resolved power scaling factor.
 */
object PowerFactors {

    /**
     * Returns the power scaling factor of the current metrics held by [DimenCache].
     */
    val scale: Float
        get() = DimenCache.currentMetrics.powerScale
}
