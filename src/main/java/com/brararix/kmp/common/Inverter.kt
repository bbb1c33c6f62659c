/*
 * Lists the orientation-dependent side swaps; DimenCalculationPlumbing.effectiveQualifier maps
 * each to the side read, and the ordinals fill a four-bit cache key field.
 */
package com.brararix.kmp.common

/**
 * Swaps the screen side that is read, by orientation. A name reads `<from>_TO_<orientation><side>`:
 * in that orientation (P portrait, L landscape) the side named (H height, W width) is read instead
 * of the requested qualifier. In the other orientation the requested qualifier stays.
 */
enum class Inverter {
    DEFAULT,
    SW_TO_PH,
    SW_TO_LH,
    SW_TO_PW,
    SW_TO_LW,
    PH_TO_LW,
    LH_TO_PW,
    PW_TO_LH,
    LW_TO_PH
}
