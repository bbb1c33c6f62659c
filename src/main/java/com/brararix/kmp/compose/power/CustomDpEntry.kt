package com.brararix.kmp.compose.power

import androidx.compose.ui.unit.Dp
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType

/**
 * A screen-specific value of [DimenPower]. Priority 1 needs mode, qualifier and orientation, 2 mode
 * and orientation, 3 qualifier and orientation, 4 orientation only.
 */
data class CustomDpEntry(
    val uiModeType: UiModeType? = null,
    val dpQualifierEntry: DpQualifierEntry? = null,
    val orientation: Orientation?,
    val customValue: Dp,
    val finalQualifierResolver: DpQualifier?,
    val priority: Int,
    val inverter: Inverter?
)
