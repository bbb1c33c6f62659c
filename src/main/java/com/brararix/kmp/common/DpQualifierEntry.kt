package com.brararix.kmp.common

/**
 * A screen-side threshold: the entry applies when the side [type] names is at least [value] dp.
 */
data class DpQualifierEntry(val type: DpQualifier, val value: Number)
