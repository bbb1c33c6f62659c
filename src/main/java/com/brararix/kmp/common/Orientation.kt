/*
 * Lists the orientations an entry can require; a configuration whose code is neither 1 nor 2 meets
 * neither LANDSCAPE nor PORTRAIT.
 */
package com.brararix.kmp.common

/**
 * The orientation a value or entry applies to. DEFAULT applies to any orientation.
 */
enum class Orientation {
    DEFAULT,
    LANDSCAPE,
    PORTRAIT
}
