/*
 * Holds the steps of a power calculation that depend on the context: choosing which side to read,
 * deciding whether multi-window mode holds scaling back, and reading that side in dp.
 */
package com.brararix.kmp.core

import com.brararix.kmp.code.power.getQualifierValue
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter

/**
 * The steps of a power calculation that depend on orientation, multi-window mode and the screen.
 */
object DimenCalculationPlumbing {

    /** The side an inverter reads in its orientation; otherwise the requested qualifier. */
    fun effectiveQualifier(
        qualifier: DpQualifier,
        inverter: Inverter,
        isLandscape: Boolean,
        isPortrait: Boolean
    ): DpQualifier = when (inverter) {
        Inverter.DEFAULT -> qualifier
        // Example: SW_TO_PH in portrait reads HEIGHT. In landscape, or when the code is neither 1
        // nor 2 so both flags are false, the requested side stays.
        Inverter.SW_TO_PH, Inverter.LW_TO_PH -> if (isPortrait) DpQualifier.HEIGHT else qualifier
        Inverter.SW_TO_PW, Inverter.LH_TO_PW -> if (isPortrait) DpQualifier.WIDTH else qualifier
        Inverter.SW_TO_LH, Inverter.PW_TO_LH -> if (isLandscape) DpQualifier.HEIGHT else qualifier
        Inverter.SW_TO_LW, Inverter.PH_TO_LW -> if (isLandscape) DpQualifier.WIDTH else qualifier
    }

    /**
     * True only when the caller does not ignore multi-window mode and a non-null context reports
     * it; a null context counts as full screen.
     */
    fun isMultiWindowConstrained(
        configuration: ScreenConfiguration,
        ignoreMultiWindows: Boolean,
        context: BraraRixContext?
    ): Boolean = !ignoreMultiWindows && context?.isInMultiWindowMode == true

    fun readScreenDp(configuration: ScreenConfiguration, qualifier: DpQualifier): Float =
        getQualifierValue(qualifier, configuration)
}
