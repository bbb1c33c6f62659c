/*
 * Scales a dp count along a 0.75 power curve of a screen dimension divided by 300, then converts
 * it to pixels by density or returns it in dp. The conditional variants pick either the receiver
 * or an alternate value based on orientation, cached UI mode, a dimension threshold, or mode plus
 * threshold. All scaling runs through fastPowerPx, toDynamicPowerPx or toDynamicPowerDp. The last
 * two build a DimenCache key and compute through calculatePowerDp while MetricsScopeHolder.current
 * holds the context's metrics snapshot. They store finite results in a per-metrics partition with
 * one entry per slot.
 */
package com.brararix.kmp.code.power

import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.BraraRixContext
import com.brararix.kmp.core.DimenCache
import com.brararix.kmp.core.DimenCalculationPlumbing
import com.brararix.kmp.core.MetricsScopeHolder
import com.brararix.kmp.core.ScreenConfiguration
import com.brararix.kmp.power.PowerFactors
import kotlin.concurrent.atomics.fetchAndIncrement
import kotlin.math.pow

/**
 * Power Dimension Extensions.
 *
 * Applies a 0.75 power curve to the screen dimension ratio, with optional aspect ratio sensitivity.
 */

internal const val BASE_RATIO_STEP = 300f

// --- 1. Rotation Variants (PWsdpRotate, PWhdpRotate, PWwdpRotate) ---

fun Number.pwsdpRotate(
    context: BraraRixContext,
    rotationValue: Number,
    finalQualifierResolver: DpQualifier = DpQualifier.SMALL_WIDTH,
    orientation: Orientation = Orientation.LANDSCAPE,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    // The code treats orientation 2 as landscape and 1 as portrait, the same test toDynamicPowerPx
    // and calculatePowerDp use for isLandscape and isPortrait.
    val config = context.configuration
    // Any Orientation value other than LANDSCAPE or PORTRAIT gives false, so the receiver is
    // always used. With the LANDSCAPE default, a device reporting 1 also falls back to the
    // receiver.
    val shouldRotate = when (orientation) {
        Orientation.LANDSCAPE -> config.orientation == 2
        Orientation.PORTRAIT -> config.orientation == 1
        else -> false
    }

    // Only the rotated value uses finalQualifierResolver; the fallback always scales by
    // SMALL_WIDTH. For example, 16.pwsdpRotate(ctx, 24) scales 24 when orientation is 2 and scales
    // 16 when it is 1.
    return if (shouldRotate) {
        rotationValue.toDynamicPowerPx(context, finalQualifierResolver, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

/**
 * Same selection as pwsdpRotate, but finalQualifierResolver defaults to HEIGHT and the receiver is
 * always scaled by screen height.
 */
fun Number.pwhdpRotate(
    context: BraraRixContext,
    rotationValue: Number,
    finalQualifierResolver: DpQualifier = DpQualifier.HEIGHT,
    orientation: Orientation = Orientation.LANDSCAPE,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val config = context.configuration
    val shouldRotate = when (orientation) {
        Orientation.LANDSCAPE -> config.orientation == 2
        Orientation.PORTRAIT -> config.orientation == 1
        else -> false
    }

    // A finalQualifierResolver other than HEIGHT changes only how rotationValue is scaled. The
    // non-rotated branch ignores it.
    return if (shouldRotate) {
        rotationValue.toDynamicPowerPx(context, finalQualifierResolver, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

/**
 * Same selection as pwsdpRotate, but finalQualifierResolver defaults to WIDTH and the receiver is
 * always scaled by screen width.
 */
fun Number.pwwdpRotate(
    context: BraraRixContext,
    rotationValue: Number,
    finalQualifierResolver: DpQualifier = DpQualifier.WIDTH,
    orientation: Orientation = Orientation.LANDSCAPE,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val config = context.configuration
    val shouldRotate = when (orientation) {
        Orientation.LANDSCAPE -> config.orientation == 2
        Orientation.PORTRAIT -> config.orientation == 1
        else -> false
    }

    return if (shouldRotate) {
        rotationValue.toDynamicPowerPx(context, finalQualifierResolver, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

// --- 2. Mode Variants ---

fun Number.pwsdpMode(
    context: BraraRixContext,
    modeValue: Number,
    uiModeType: UiModeType,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    // The match reads the UI mode cached in DimenCache for this context, not the configuration.
    // The result follows whatever that cache currently holds, and any inequality falls back to the
    // receiver.
    val shouldApply = DimenCache.getCachedUiModeType(context) == uiModeType
    return if (shouldApply) {
        // A null finalQualifierResolver falls back to SMALL_WIDTH, so by default both branches
        // scale on the same dimension and only the input value differs.
        val finalQualifier = finalQualifierResolver ?: DpQualifier.SMALL_WIDTH
        modeValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

/**
 * Height counterpart of pwsdpMode: a null resolver and the fallback both use HEIGHT.
 */
fun Number.pwhdpMode(
    context: BraraRixContext,
    modeValue: Number,
    uiModeType: UiModeType,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val shouldApply = DimenCache.getCachedUiModeType(context) == uiModeType
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.HEIGHT
        modeValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

/**
 * Width counterpart of pwsdpMode: a null resolver and the fallback both use WIDTH.
 */
fun Number.pwwdpMode(
    context: BraraRixContext,
    modeValue: Number,
    uiModeType: UiModeType,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val shouldApply = DimenCache.getCachedUiModeType(context) == uiModeType
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.WIDTH
        modeValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

// --- 3. Qualifier Variants ---

fun Number.pwsdpQualifier(
    context: BraraRixContext,
    qualifiedValue: Number,
    qualifierType: DpQualifier,
    qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    // qualifierType chooses which dimension is tested against the threshold. This is independent
    // of the qualifier finally used for scaling.
    val config = context.configuration
    // The threshold is inclusive. With smallestScreenWidthDp 600, a qualifierValue of 600 selects
    // qualifiedValue, while 601 falls back to the receiver. qualifierValue is compared after
    // toFloat, so Int and Double thresholds behave alike.
    val shouldApply = getQualifierValue(qualifierType, config) >= qualifierValue.toFloat()
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.SMALL_WIDTH
        qualifiedValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

fun Number.pwhdpQualifier(
    context: BraraRixContext,
    qualifiedValue: Number,
    qualifierType: DpQualifier,
    qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val config = context.configuration
    // Same inclusive comparison as pwsdpQualifier. For example, qualifierType WIDTH with threshold
    // 840 tests screenWidthDp while the result is still scaled by HEIGHT unless a resolver is
    // given.
    val shouldApply = getQualifierValue(qualifierType, config) >= qualifierValue.toFloat()
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.HEIGHT
        qualifiedValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

fun Number.pwwdpQualifier(
    context: BraraRixContext,
    qualifiedValue: Number,
    qualifierType: DpQualifier,
    qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val config = context.configuration
    // Same inclusive test; the dimension compared and the dimension scaled by (WIDTH by default)
    // can differ.
    val shouldApply = getQualifierValue(qualifierType, config) >= qualifierValue.toFloat()
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.WIDTH
        qualifiedValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

// --- 4. Screen Variants (Mode + Qualifier) ---

fun Number.pwsdpScreen(
    context: BraraRixContext,
    screenValue: Number,
    uiModeType: UiModeType,
    qualifierType: DpQualifier,
    qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val config = context.configuration
    // Both conditions must hold. The && short-circuits, so the dimension threshold is not read
    // when the cached UI mode does not match.
    val shouldApply = DimenCache.getCachedUiModeType(context) == uiModeType &&
                      getQualifierValue(qualifierType, config) >= qualifierValue.toFloat()
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.SMALL_WIDTH
        screenValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

fun Number.pwhdpScreen(
    context: BraraRixContext,
    screenValue: Number,
    uiModeType: UiModeType,
    qualifierType: DpQualifier,
    qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val config = context.configuration
    // Same combined mode and inclusive threshold test as pwsdpScreen, with HEIGHT as the default
    // and fallback qualifier.
    val shouldApply = DimenCache.getCachedUiModeType(context) == uiModeType &&
                      getQualifierValue(qualifierType, config) >= qualifierValue.toFloat()
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.HEIGHT
        screenValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

fun Number.pwwdpScreen(
    context: BraraRixContext,
    screenValue: Number,
    uiModeType: UiModeType,
    qualifierType: DpQualifier,
    qualifierValue: Number,
    finalQualifierResolver: DpQualifier? = null,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    val config = context.configuration
    // Same combined test, with WIDTH as the default and fallback qualifier.
    val shouldApply = DimenCache.getCachedUiModeType(context) == uiModeType &&
                      getQualifierValue(qualifierType, config) >= qualifierValue.toFloat()
    return if (shouldApply) {
        val finalQualifier = finalQualifierResolver ?: DpQualifier.WIDTH
        screenValue.toDynamicPowerPx(context, finalQualifier, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    } else {
        this.toDynamicPowerPx(context, DpQualifier.WIDTH, ignoreMultiWindows = ignoreMultiWindows, applyAspectRatio = applyAspectRatio, customSensitivityK = customSensitivityK)
    }
}

// --- 5. Base Variants ---

fun Number.pwsdp(context: BraraRixContext): Float = fastPowerPx(context, DpQualifier.SMALL_WIDTH, false)
/**
 * The a suffix passes applyAspectRatio true. For SMALL_WIDTH, fastPowerPx still takes its fast
 * path and multiplies by the snapshot's default aspect ratio multiplier.
 */
fun Number.pwsdpa(context: BraraRixContext): Float = fastPowerPx(context, DpQualifier.SMALL_WIDTH, true)
/**
 * The i suffix sets ignoreMultiWindows, which fastPowerPx does not accept. These variants
 * therefore always go through toDynamicPowerPx and its multi-window check and cache.
 */
fun Number.pwsdpi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = true, applyAspectRatio = false)
fun Number.pwsdpia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, ignoreMultiWindows = true, applyAspectRatio = true)

// Series for Inverters (SDP based)
fun Number.pwsdpPh(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, false, false)
/**
 * Arguments are positional here: inverter, then ignoreMultiWindows, then applyAspectRatio, so the
 * Pha suffix means no multi-window ignore but aspect ratio applied. A non-default inverter also
 * skips the precomputed SMALL_WIDTH scale in calculatePowerDp and reads the dimension chosen by
 * effectiveQualifier.
 */
fun Number.pwsdpPha(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, false, true)
fun Number.pwsdpPhi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, true, false)
fun Number.pwsdpPhia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PH, true, true)

fun Number.pwsdpLh(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, false, false)
fun Number.pwsdpLha(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, false, true)
fun Number.pwsdpLhi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, true, false)
fun Number.pwsdpLhia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LH, true, true)

fun Number.pwsdpPw(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, false, false)
fun Number.pwsdpPwa(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, false, true)
fun Number.pwsdpPwi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, true, false)
fun Number.pwsdpPwia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_PW, true, true)

fun Number.pwsdpLw(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, false, false)
fun Number.pwsdpLwa(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, false, true)
fun Number.pwsdpLwi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, true, false)
fun Number.pwsdpLwia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, Inverter.SW_TO_LW, true, true)


// --- HDP Series ---
fun Number.pwhdp(context: BraraRixContext): Float = fastPowerPx(context, DpQualifier.HEIGHT, false)
/**
 * Calls toDynamicPowerPx directly, which is where fastPowerPx would send HEIGHT with aspect ratio
 * anyway.
 */
fun Number.pwhdpa(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = false, applyAspectRatio = true)
fun Number.pwhdpi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = true, applyAspectRatio = false)
fun Number.pwhdpia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, ignoreMultiWindows = true, applyAspectRatio = true)

// Series for Inverters (HDP based)
fun Number.pwhdpLw(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, false, false)
/**
 * The HEIGHT series uses PH_TO_LW and LH_TO_PW. The qualifier passed stays HEIGHT, and
 * calculatePowerDp lets the inverter and current orientation pick the dimension actually read.
 */
fun Number.pwhdpLwa(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, false, true)
fun Number.pwhdpLwi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, true, false)
fun Number.pwhdpLwia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.PH_TO_LW, true, true)

fun Number.pwhdpPw(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, false, false)
fun Number.pwhdpPwa(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, false, true)
fun Number.pwhdpPwi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, true, false)
fun Number.pwhdpPwia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.HEIGHT, Inverter.LH_TO_PW, true, true)


// --- WDP Series ---
fun Number.pwwdp(context: BraraRixContext): Float = fastPowerPx(context, DpQualifier.WIDTH, false)
/**
 * As with HEIGHT, WIDTH with aspect ratio is never served by the fast path, so this calls
 * toDynamicPowerPx directly.
 */
fun Number.pwwdpa(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, ignoreMultiWindows = false, applyAspectRatio = true)
fun Number.pwwdpi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, ignoreMultiWindows = true, applyAspectRatio = false)
fun Number.pwwdpia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, ignoreMultiWindows = true, applyAspectRatio = true)

// Series for Inverters (WDP based)
fun Number.pwwdpLh(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, false, false)
/**
 * Positional order matches the SDP inverter series: inverter, ignoreMultiWindows,
 * applyAspectRatio.
 */
fun Number.pwwdpLha(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, false, true)
fun Number.pwwdpLhi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, true, false)
fun Number.pwwdpLhia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.PW_TO_LH, true, true)

fun Number.pwwdpPh(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, false, false)
fun Number.pwwdpPha(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, false, true)
fun Number.pwwdpPhi(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, true, false)
fun Number.pwwdpPhia(context: BraraRixContext): Float = toDynamicPowerPx(context, DpQualifier.WIDTH, Inverter.LW_TO_PH, true, true)

// Reads the screen dimension in dp that the qualifier refers to
fun getQualifierValue(qualifier: DpQualifier, configuration: ScreenConfiguration): Float =
    when (qualifier) {
        // The when is exhaustive over the three qualifiers, so adding a DpQualifier entry forces a
        // branch here and in fastPowerPx.
        DpQualifier.SMALL_WIDTH -> configuration.smallestScreenWidthDp
        DpQualifier.HEIGHT      -> configuration.screenHeightDp
        DpQualifier.WIDTH       -> configuration.screenWidthDp
    }

/**
 * Fast Power Px calculation for simple scalars.
 */
private fun Number.fastPowerPx(
    context: BraraRixContext,
    qualifier: DpQualifier,
    applyAspectRatio: Boolean
): Float {
    // The fast path applies only while scaling is enabled. SMALL_WIDTH always qualifies, and
    // HEIGHT and WIDTH qualify only without aspect ratio. It skips the key cache, the multi-window
    // check and inverters, which is why ignoreMultiWindows and inverter variants never call it.
    val useFast = if (!DimenCache.isScalingEnabled()) false else when (qualifier) {
        DpQualifier.SMALL_WIDTH -> true
        DpQualifier.HEIGHT, DpQualifier.WIDTH -> !applyAspectRatio
    }
    // The fallback keeps ignoreMultiWindows false and the default inverter, matching what the fast
    // path would have computed.
    if (!useFast) return toDynamicPowerPx(context, qualifier, applyAspectRatio = applyAspectRatio)

    // Every factor below comes from one coherent metrics snapshot, so scale, dimensions, aspect
    // multiplier and density belong to the same configuration.
    val metrics = DimenCache.coherentMetrics(context)
    val baseFloat = toFloat()
    
    val screenScaled = when (qualifier) {
        DpQualifier.SMALL_WIDTH -> baseFloat * metrics.powerScale
        // With screenHeightDp 600, the ratio is 600 / 300 = 2 and 2^0.75 ≈ 1.682, so 10 becomes
        // about 16.82 dp. At density 2.0 that yields about 33.64 px.
        DpQualifier.HEIGHT -> baseFloat * (metrics.screenHeightDp / BASE_RATIO_STEP).pow(0.75f)
        DpQualifier.WIDTH -> baseFloat * (metrics.screenWidthDp / BASE_RATIO_STEP).pow(0.75f)
    }
    
    // Given the useFast rule, this multiplier can only be non-1 on the SMALL_WIDTH path.
    val aspectMultiplier = if (applyAspectRatio) metrics.defaultAspectRatioMultiplier else 1.0f
    return screenScaled * aspectMultiplier * metrics.density
}

/**
 * Power Px conversion backed by the per-metrics snapshot cache.
 */
fun Number.toDynamicPowerPx(
    context: BraraRixContext,
    qualifier: DpQualifier,
    inverter: Inverter = Inverter.DEFAULT,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    // Optimized Cache Pathway with Coherency Guard
    val base = this.toFloat()
    // Density is applied after calculatePowerDp, which works in dp. The multi-window early return
    // therefore still yields baseValue times density.
    val configuration = context.configuration
    val density = context.density
    // isLandscape feeds only the key, so the same value in each orientation gets its own cache
    // entry.
    val isLandscape = configuration.orientation == 2
    // The key folds in every input that changes the result, including ValueType.PX. Px and dp
    // results for the same value never match each other's entries, even if they land in the same
    // slot.
    val key = DimenCache.buildKey(base, isLandscape, ignoreMultiWindows, DimenCache.CalcType.POWER, qualifier, inverter, applyAspectRatio, DimenCache.ValueType.PX, customSensitivityK)

    // 1. Resolve the context-local metrics snapshot; the shared value table is partitioned per metrics.
    val metrics = DimenCache.metricsFor(context)

    // 2. Calculate directly when the cache is disabled, the key carries a custom sensitivity
    //    or the key must bypass the cache; else consult the snapshot cache.
    if (!DimenCache.isEnabled.get() || DimenCache.hasCustomSensitivityKey(key) || DimenCache.shouldBypassCache(key)) {
        // Compared by identity: when the snapshot is already current, no swap is done. Otherwise
        // it is installed for the calculation and restored in finally, so nested or throwing calls
        // leave the outer scope intact.
        val previous = MetricsScopeHolder.current
        return if (previous === metrics) {
            calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density
        } else {
            MetricsScopeHolder.current = metrics
            try {
                calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density
            } finally {
                MetricsScopeHolder.current = previous
            }
        }
    }

    // The last-used partition is reused without a lookup. It is replaced when it is the empty
    // sentinel or was resolved for a different metrics instance by identity, which keeps values
    // from one snapshot out of another's table.
    var cache = DimenCache.fastPartition.get()
    if (cache === DimenCache.EMPTY_PARTITION || DimenCache.fastPartitionMetrics.get() !== metrics) {
        cache = DimenCache.cacheFor(metrics)
        DimenCache.fastPartition.set(cache)
        DimenCache.fastPartitionMetrics.set(metrics)
    }
    // Each key maps to exactly one slot. Two keys sharing a slot overwrite each other rather than
    // chaining.
    val index = DimenCache.slotFor(key)

    val existing = cache.entries[index]
    // A hit needs both an occupied slot (valueBits different from the empty entry's) and an equal
    // key. An occupied slot holding another key counts as a miss.
    if (existing.valueBits != DimenCache.EMPTY_ENTRY.valueBits && existing.key == key) {
        if (DimenCache.diagnosticsEnabled.get()) DimenCache.hitCount.fetchAndIncrement()
        // Results are stored as raw float bits and decoded here, so the stored value round-trips
        // exactly.
        return Float.fromBits(existing.valueBits)
    }

    if (DimenCache.diagnosticsEnabled.get()) DimenCache.missCount.fetchAndIncrement()
    // The miss path uses the same scope swap as the bypass path before computing.
    val previous = MetricsScopeHolder.current
    val result = if (previous === metrics) {
        calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density
    } else {
        MetricsScopeHolder.current = metrics
        try { calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context) * density }
        finally { MetricsScopeHolder.current = previous }
    }
    // Overflow guard: non-finite results must not land in the lock-free shared cache entry.
    if (!result.isFinite()) return result

    // The eviction counter increases whenever an occupied slot is overwritten, which on this path
    // only happens after a key mismatch.
    if (DimenCache.diagnosticsEnabled.get() && existing.valueBits != DimenCache.EMPTY_ENTRY.valueBits) {
        DimenCache.evictionCount.fetchAndIncrement()
    }
    // The slot is replaced with a new CacheEntry holding key and bits together, so a reader sees
    // one pair or the other, never a mix.
    cache.entries[index] = DimenCache.CacheEntry(key, result.toRawBits())
    return result
}

/**
 * Returns dp, not px; callers multiply by density themselves. context is optional and is passed
 * only to the multi-window check.
 */
fun calculatePowerDp(
    baseValue: Float,
    configuration: ScreenConfiguration,
    qualifier: DpQualifier,
    inverter: Inverter,
    ignoreMultiWindows: Boolean,
    applyAspectRatio: Boolean,
    customSensitivityK: Float?,
    context: BraraRixContext? = null
): Float {
    val isLandscape = configuration.orientation == 2
    val isPortrait = configuration.orientation == 1
    // The qualifier is combined with the inverter and current orientation. It is used only outside
    // the precomputed SMALL_WIDTH default path.
    val effectiveQualifier = DimenCalculationPlumbing.effectiveQualifier(qualifier, inverter, isLandscape, isPortrait)

    // When the window counts as multi-window constrained, the base value returns unscaled and
    // without any aspect multiplier, so 16 stays 16 dp.
    if (DimenCalculationPlumbing.isMultiWindowConstrained(configuration, ignoreMultiWindows, context)) return baseValue

    // The default smallest-width path uses the precomputed scale factor
    val scaleFactor = if (qualifier == DpQualifier.SMALL_WIDTH && inverter == Inverter.DEFAULT) {
        // This precomputed factor is used only for SMALL_WIDTH with the default inverter. A
        // SMALL_WIDTH call with any inverter reads a dimension and applies the curve instead.
        PowerFactors.scale
    } else {
        // With a dimension of 400 dp, 400 / 300 ≈ 1.333 and 1.333^0.75 ≈ 1.241, so a base of 10
        // gives about 12.41 dp. A dimension of 300 gives a factor of exactly 1.
        val dim = DimenCalculationPlumbing.readScreenDp(configuration, effectiveQualifier)
        (dim / BASE_RATIO_STEP).pow(0.75f)
    }

    var result = baseValue * scaleFactor

    if (applyAspectRatio) {
        // A null k uses the aspect multiplier currently held in DimenCache. Otherwise the
        // multiplier is 1 + k times the current log-normalized aspect ratio: k 0.5 with 0.2 gives
        // 1.1, and k 0 gives 1.
        val multiplier = if (customSensitivityK == null) {
            DimenCache.currentAspectRatioMul
        } else {
            // Custom sensitivity: 1 + k * normalized logarithmic aspect ratio
            1f + (customSensitivityK * DimenCache.currentLogNormalizedAr)
        }
        // The multiplier is applied after power scaling, so it scales the curve's output, not the
        // ratio fed into it.
        result *= multiplier
    }

    return result
}

/**
 * Power Dp conversion backed by the per-metrics snapshot cache.
 */
fun Number.toDynamicPowerDp(
    context: BraraRixContext,
    qualifier: DpQualifier,
    inverter: Inverter = Inverter.DEFAULT,
    ignoreMultiWindows: Boolean = false,
    applyAspectRatio: Boolean = false,
    customSensitivityK: Float? = null
): Float {
    // Optimized Cache Pathway with Coherency Guard
    val base = this.toFloat()
    // Unlike the px version, no density is read here, since the result stays in dp.
    val configuration = context.configuration
    val isLandscape = configuration.orientation == 2
    // ValueType.DP keeps these entries apart from the px results of toDynamicPowerPx for the same
    // inputs.
    val key = DimenCache.buildKey(base, isLandscape, ignoreMultiWindows, DimenCache.CalcType.POWER, qualifier, inverter, applyAspectRatio, DimenCache.ValueType.DP, customSensitivityK)

    // 1. Resolve the context-local metrics snapshot; the shared value table is partitioned per metrics.
    val metrics = DimenCache.metricsFor(context)

    // 2. Calculate directly when the cache is disabled, the key carries a custom sensitivity
    //    or the key must bypass the cache; else consult the snapshot cache.
    if (!DimenCache.isEnabled.get() || DimenCache.hasCustomSensitivityKey(key) || DimenCache.shouldBypassCache(key)) {
        // The scope handling matches toDynamicPowerPx; only the density multiplication is absent.
        val previous = MetricsScopeHolder.current
        return if (previous === metrics) {
            calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
        } else {
            MetricsScopeHolder.current = metrics
            try {
                calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
            } finally {
                MetricsScopeHolder.current = previous
            }
        }
    }

    // The partition is shared with toDynamicPowerPx and refreshed under the same empty-sentinel
    // and metrics-identity rules.
    var cache = DimenCache.fastPartition.get()
    if (cache === DimenCache.EMPTY_PARTITION || DimenCache.fastPartitionMetrics.get() !== metrics) {
        cache = DimenCache.cacheFor(metrics)
        DimenCache.fastPartition.set(cache)
        DimenCache.fastPartitionMetrics.set(metrics)
    }
    val index = DimenCache.slotFor(key)

    val existing = cache.entries[index]
    // The hit test requires an occupied slot and an equal key, the same as the px path.
    if (existing.valueBits != DimenCache.EMPTY_ENTRY.valueBits && existing.key == key) {
        if (DimenCache.diagnosticsEnabled.get()) DimenCache.hitCount.fetchAndIncrement()
        return Float.fromBits(existing.valueBits)
    }

    if (DimenCache.diagnosticsEnabled.get()) DimenCache.missCount.fetchAndIncrement()
    val previous = MetricsScopeHolder.current
    val result = if (previous === metrics) {
        calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
    } else {
        MetricsScopeHolder.current = metrics
        try {
            calculatePowerDp(base, configuration, qualifier, inverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK, context)
        } finally {
            // The previous snapshot is restored even if the calculation throws, keeping nested
            // callers' scope unchanged.
            MetricsScopeHolder.current = previous
        }
    }
    // Overflow guard: non-finite results must not land in the lock-free shared cache entry.
    if (!result.isFinite()) return result

    // Overwriting an occupied slot is counted as an eviction only while diagnostics are enabled.
    if (DimenCache.diagnosticsEnabled.get() && existing.valueBits != DimenCache.EMPTY_ENTRY.valueBits) {
        DimenCache.evictionCount.fetchAndIncrement()
    }
    // Only finite dp results reach this write, because the guard above returns non-finite values
    // without storing them.
    cache.entries[index] = DimenCache.CacheEntry(key, result.toRawBits())
    return result
}
