/*
 * Wraps the context-taking power conversions in composables that read the context from
 * LocalBraraRixContext, so composition code passes only the value and its options. The Float forms
 * return Dp or raw px. The Number forms add a font-scale choice and end in sp or px, each showing
 * the user's font scale exactly when fontScale is true.
 */
package com.brararix.kmp.compose.power

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brararix.kmp.code.power.toDynamicPowerDp
import com.brararix.kmp.code.power.toDynamicPowerPx
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.core.localBraraRixContext

/**
 * Composable faces of the power conversions, on the context the host app provides.
 */

/** forceFullScreen is passed on as ignoreMultiWindows. */
@Composable
fun Float.toDynamicPowerDp(
    qualifier: DpQualifier,
    inverter: Inverter,
    forceFullScreen: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): Dp = toDynamicPowerDp(localBraraRixContext(), qualifier, inverter, forceFullScreen, applyAspectRatio, customSensitivityK).dp

/**
 * Follows the same path as the dp form, but the result stays a plain Float in px and is not
 * wrapped as Dp.
 */
@Composable
fun Float.toDynamicPowerPx(
    qualifier: DpQualifier,
    inverter: Inverter,
    forceFullScreen: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): Float = toDynamicPowerPx(localBraraRixContext(), qualifier, inverter, forceFullScreen, applyAspectRatio, customSensitivityK)

/**
 * The power-scaled dp value as sp. Compose applies the user's font scale when it draws sp, so with
 * fontScale false the value is divided by it and the text does not grow with it.
 */
@Composable
fun toDynamicPowerSp(
    value: Number,
    qualifier: DpQualifier,
    fontScale: Boolean,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): TextUnit {
    // Read once, so the scaled value and the font scale come from the same context.
    val context = localBraraRixContext()
    // This is still a dp number before the font-scale step, not yet a TextUnit.
    val scaled = value.toDynamicPowerDp(context, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    // Example: scaled 20 with font scale 1.5 gives about 13.33 sp, which Compose draws at 20, so
    // the size ignores the user's setting; with fontScale true it returns 20 sp, drawn at 30.
    return (if (fontScale) scaled else scaled / context.configuration.fontScale).sp
}

/** The power-scaled px value, times the font scale when fontScale is true. */
@Composable
fun toDynamicPowerPx(
    value: Number,
    qualifier: DpQualifier,
    fontScale: Boolean,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?
): Float {
    // Read once for the same reason as in the sp form: the value and the font scale must come from
    // one context.
    val context = localBraraRixContext()
    val scaled = value.toDynamicPowerPx(context, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    // Px is not scaled when drawn, so the factor is applied here, which makes the flag mean the
    // same as in the sp form. Example: 40 px at font scale 1.5 becomes 60 px when fontScale is
    // true.
    return if (fontScale) scaled * context.configuration.fontScale else scaled
}
