/*
 * Lists the screen sides a value can scale against; their ordinals fill a two-bit cache key field,
 * so at most four entries fit.
 */
package com.brararix.kmp.common

/**
 * The screen side, in dp, that a value is scaled against.
 */
enum class DpQualifier {
    SMALL_WIDTH,
    HEIGHT,
    WIDTH
}
