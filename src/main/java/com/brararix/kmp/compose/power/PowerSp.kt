/*
 * Builds a font size that adapts to the current screen, from a base value plus an ordered list of
 * override rules. Each rule can supply its own value, qualifier, inverter and font-scale flag.
 * Rules are added through the screen overloads, and each call returns a new PowerSp whose list is
 * re-sorted by reorderEntries, so instances can be chained and shared without mutation. During
 * composition, the read-only properties call one of four resolvers. Each resolver reads the screen
 * configuration and UI mode, picks the first matching rule, and passes the chosen parameters to
 * toDynamicPowerSp or toDynamicPowerPx. The resolvers differ only in returning a TextUnit or a
 * Float and in whether font scale is honored.
 */
package com.brararix.kmp.compose.power

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.TextUnit
import com.brararix.kmp.code.power.getQualifierValue
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.currentScreenConfiguration
import com.brararix.kmp.core.currentUiModeType
import com.brararix.kmp.core.scaledEntryRememberStamp
import kotlin.jvm.JvmName
import kotlin.math.max
import kotlin.math.min

/**
 * Every field is fixed at construction. The configuration methods copy all six fields into a new
 * instance and change only the one they target, so a chain of calls never alters an earlier
 * instance.
 */
@Stable
class PowerSp private constructor(
    private val initialBaseValue: Number,
    private val defaultFontScale: Boolean = true,
    private val sortedCustomEntries: List<CustomSpEntry> = emptyList(),
    private val ignoreMultiWindows: Boolean = false,
    private val applyAspectRatio: Boolean = false,
    private val customSensitivityK: Float? = null
) {
    /**
     * Public entry point taking only a base value: font scale on, no rules, ignoreMultiWindows
     * false, aspect-ratio scaling off and no sensitivity override. Every copy passes
     * defaultFontScale through unchanged, so instances built from here always keep it true.
     */
    constructor(initialBaseValue: Number) : this(
        initialBaseValue = initialBaseValue,
        defaultFontScale = true,
        sortedCustomEntries = emptyList(),
        ignoreMultiWindows = false,
        applyAspectRatio = false,
        customSensitivityK = null
    )

    /**
     * Returns a copy whose ignoreMultiWindows flag feeds both the remember stamp and the final
     * conversion. Rules and other settings are kept.
     */
    fun ignoreMultiWindows(ignore: Boolean = true): PowerSp {
        return PowerSp(initialBaseValue, defaultFontScale, sortedCustomEntries, ignoreMultiWindows = ignore, applyAspectRatio, customSensitivityK)
    }

    /**
     * Sets both aspect-ratio fields at once, so calling aspectRatio(true) after aspectRatio(true,
     * 1.5f) resets customSensitivityK to null.
     */
    fun aspectRatio(enable: Boolean = true, sensitivityK: Float? = null): PowerSp {
        return PowerSp(initialBaseValue, defaultFontScale, sortedCustomEntries, ignoreMultiWindows, applyAspectRatio = enable, customSensitivityK = sensitivityK)
    }

    /**
     * Rebuilds the list so entries are re-sorted correctly after every insertion.
     * The sort criteria are:
     * 1. Priority (lower is better)
     * 2. dp value (higher is better) for tie-breaking
     */
    private fun reorderEntries(newEntry: CustomSpEntry): List<CustomSpEntry> {
        // Kotlin's sortedWith is stable, so entries that tie on priority and dp value keep
        // insertion order, and the earlier one wins. Example: rules sw 600 (priority 1), sw 840
        // (priority 1) and a UI-mode rule (priority 2) sort as 840, 600, mode, so the larger
        // threshold is tested first. Entries with no dp qualifier use 0 as their key.
        return (sortedCustomEntries + newEntry).sortedWith(
            compareBy<CustomSpEntry> { it.priority }
                .thenByDescending { it.dpQualifierEntry?.value?.toFloat() ?: 0f }
        )
    }

    /** Приоритет 1: Проверяет UiModeType и размер экрана (sw, h, w). */
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): PowerSp {
        // This rule holds both a UI mode and a dp threshold. In the resolvers it matches only when
        // mode, dp threshold and orientation all hold.
        val newEntry = CustomSpEntry(
            uiModeType = uiModeType,
            dpQualifierEntry = DpQualifierEntry(qualifierType, qualifierValue),
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 1,
            inverter = inverter,
            fontScale = fontScale
        )
        return PowerSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /** Приоритет 2: Проверяет UiModeType. */
    fun screen(
        type: UiModeType,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): PowerSp {
        // No dp qualifier is stored, so this rule ignores screen size. It is tested in the non-dp
        // branch of the resolvers, on mode and orientation only.
        val newEntry = CustomSpEntry(
            uiModeType = type,
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 2,
            inverter = inverter,
            fontScale = fontScale
        )
        return PowerSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /** Приоритет 3: Проверяет размер экрана (sw, h, w). */
    fun screen(
        type: DpQualifier,
        value: Int,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation = Orientation.DEFAULT,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): PowerSp {
        // The threshold is an Int here, while the priority-1 overload accepts any Number. Both are
        // compared as Float against the current dp value.
        val newEntry = CustomSpEntry(
            dpQualifierEntry = DpQualifierEntry(type, value),
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 3,
            inverter = inverter,
            fontScale = fontScale
        )
        return PowerSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /** Приоритет 4: Проверяет только ориентацию. */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter = Inverter.DEFAULT,
        fontScale: Boolean = defaultFontScale
    ): PowerSp {
        // With the default orientation this rule matches every screen. Once added, it acts as a
        // fallback that replaces initialBaseValue whenever no higher-priority rule matches.
        val newEntry = CustomSpEntry(
            orientation = orientation,
            customValue = customValue,
            finalQualifierResolver = finalQualifierResolver,
            priority = 4,
            inverter = inverter,
            fontScale = fontScale
        )
        return PowerSp(initialBaseValue, defaultFontScale, reorderEntries(newEntry), ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Picks the rule for the current screen and converts its value using that entry's font-scale
     * flag. When no rule matches, it falls back to the builder's own settings.
     */
    @Composable
    private fun resolve(inheritedQualifier: DpQualifier): TextUnit {
        // Both values are read on each composition, and every rule below is judged against this
        // same snapshot.
        val screenConf = currentScreenConfiguration()
        val currentUiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = screenConf.orientation == 2
        val isPortrait = screenConf.orientation == 1
        
        val screenWidth = screenConf.screenWidthDp
        val screenHeight = screenConf.screenHeightDp
        // Aspect ratio is always the long side over the short side, so it is at least 1 and
        // unaffected by rotation: 400 by 800 dp and 800 by 400 dp both give 2.0. A zero or
        // negative dimension gives 1.0 instead of dividing by zero.
        val ar = if (screenWidth > 0f && screenHeight > 0f) {
            max(screenWidth, screenHeight) / min(screenWidth, screenHeight)
        } else 1.0f

        // The stamp combines UI mode, configuration, aspect ratio and the multi-window flag into
        // one key for the remember call below.
        val stamp = scaledEntryRememberStamp(currentUiMode.ordinal, screenConf, ar, ignoreMultiWindows)
        
        // The rule search reruns only when the stamp or the rule list changes. Otherwise the
        // previously chosen entry is reused across recompositions.
        val entry = remember(stamp, sortedCustomEntries) {
            // First match wins — guaranteed by sorting in reorderEntries
            sortedCustomEntries.firstOrNull { e ->
                val dpEntry = e.dpQualifierEntry
                // A rule without a UI mode matches any mode. modeMatch is only consulted for
                // priorities 1 and 2.
                val modeMatch = e.uiModeType == null || e.uiModeType == currentUiMode
                // LANDSCAPE and PORTRAIT require the matching orientation code, and any other
                // value, including DEFAULT, always matches. A screen whose code is neither 1 nor 2
                // therefore fails every orientation-specific rule.
                val orientationMatch = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT  -> isPortrait
                    else -> true
                }
                
                // Priority is checked again inside each branch, so a rule can only match through
                // the conditions of its own kind.
                if (dpEntry != null) {
                    val currentDp = getQualifierValue(dpEntry.type, screenConf)
                    // The threshold is a minimum: a rule with value 600 matches at 600 or 720 dp
                    // but not at 599.5 dp.
                    val dpMatch = currentDp >= dpEntry.value.toFloat()
                    (e.priority == 1 && modeMatch && dpMatch && orientationMatch) ||
                            (e.priority == 3 && dpMatch && orientationMatch)
                } else {
                    (e.priority == 2 && modeMatch && orientationMatch) ||
                            (e.priority == 4 && orientationMatch)
                }
            }
        }

        // Each field falls back separately. With no match, the result uses the base value, the
        // calling property's qualifier, defaultFontScale and Inverter.DEFAULT. A matching rule
        // with a null finalQualifierResolver still uses the caller's qualifier.
        val finalValue = entry?.customValue ?: initialBaseValue
        val finalQualifier = entry?.finalQualifierResolver ?: inheritedQualifier
        val finalFontScale = entry?.fontScale ?: defaultFontScale
        val finalInverter = entry?.inverter ?: Inverter.DEFAULT

        // The chosen parameters and the three builder flags go to toDynamicPowerSp, which produces
        // the returned TextUnit.
        return toDynamicPowerSp(finalValue, finalQualifier, finalFontScale, finalInverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Same selection as resolve, but the result comes from toDynamicPowerPx as a Float, still
     * using the entry's font-scale flag.
     */
    @Composable
    private fun resolvePx(inheritedQualifier: DpQualifier): Float {
        val screenConf = currentScreenConfiguration()
        val currentUiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = screenConf.orientation == 2
        val isPortrait = screenConf.orientation == 1
        
        val screenWidth = screenConf.screenWidthDp
        val screenHeight = screenConf.screenHeightDp
        val ar = if (screenWidth > 0f && screenHeight > 0f) {
            max(screenWidth, screenHeight) / min(screenWidth, screenHeight)
        } else 1.0f

        val stamp = scaledEntryRememberStamp(currentUiMode.ordinal, screenConf, ar, ignoreMultiWindows)
        
        // This matching logic is repeated in all four resolvers. Any change to the matching rules
        // has to be made in each of them, or the properties will disagree.
        val entry = remember(stamp, sortedCustomEntries) {
            // First match wins — guaranteed by sorting in reorderEntries
            sortedCustomEntries.firstOrNull { e ->
                val dpEntry = e.dpQualifierEntry
                val modeMatch = e.uiModeType == null || e.uiModeType == currentUiMode
                val orientationMatch = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT  -> isPortrait
                    else -> true
                }
                
                if (dpEntry != null) {
                    val currentDp = getQualifierValue(dpEntry.type, screenConf)
                    val dpMatch = currentDp >= dpEntry.value.toFloat()
                    (e.priority == 1 && modeMatch && dpMatch && orientationMatch) ||
                            (e.priority == 3 && dpMatch && orientationMatch)
                } else {
                    (e.priority == 2 && modeMatch && orientationMatch) ||
                            (e.priority == 4 && orientationMatch)
                }
            }
        }

        val finalValue = entry?.customValue ?: initialBaseValue
        val finalQualifier = entry?.finalQualifierResolver ?: inheritedQualifier
        val finalFontScale = entry?.fontScale ?: defaultFontScale
        val finalInverter = entry?.inverter ?: Inverter.DEFAULT

        return toDynamicPowerPx(finalValue, finalQualifier, finalFontScale, finalInverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Same selection as resolve, but the font-scale setting of both the builder and the matched
     * rule is ignored.
     */
    @Composable
    private fun resolveNoFontScale(inheritedQualifier: DpQualifier): TextUnit {
        val screenConf = currentScreenConfiguration()
        val currentUiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = screenConf.orientation == 2
        val isPortrait = screenConf.orientation == 1
        
        val screenWidth = screenConf.screenWidthDp
        val screenHeight = screenConf.screenHeightDp
        val ar = if (screenWidth > 0f && screenHeight > 0f) {
            max(screenWidth, screenHeight) / min(screenWidth, screenHeight)
        } else 1.0f

        val stamp = scaledEntryRememberStamp(currentUiMode.ordinal, screenConf, ar, ignoreMultiWindows)
        
        val entry = remember(stamp, sortedCustomEntries) {
            // First match wins — guaranteed by sorting in reorderEntries
            sortedCustomEntries.firstOrNull { e ->
                val dpEntry = e.dpQualifierEntry
                val modeMatch = e.uiModeType == null || e.uiModeType == currentUiMode
                val orientationMatch = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT  -> isPortrait
                    else -> true
                }
                
                if (dpEntry != null) {
                    val currentDp = getQualifierValue(dpEntry.type, screenConf)
                    val dpMatch = currentDp >= dpEntry.value.toFloat()
                    (e.priority == 1 && modeMatch && dpMatch && orientationMatch) ||
                            (e.priority == 3 && dpMatch && orientationMatch)
                } else {
                    (e.priority == 2 && modeMatch && orientationMatch) ||
                            (e.priority == 4 && orientationMatch)
                }
            }
        }

        val finalValue = entry?.customValue ?: initialBaseValue
        val finalQualifier = entry?.finalQualifierResolver ?: inheritedQualifier
        val finalInverter = entry?.inverter ?: Inverter.DEFAULT

        // false replaces any fontScale flag, so font scaling stays off even when the matched rule
        // asked for it.
        return toDynamicPowerSp(finalValue, finalQualifier, false, finalInverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    /**
     * Float counterpart of resolveNoFontScale: same rule selection, font scale forced off, result
     * from toDynamicPowerPx.
     */
    @Composable
    private fun resolveNoFontScalePx(inheritedQualifier: DpQualifier): Float {
        val screenConf = currentScreenConfiguration()
        val currentUiMode = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = screenConf.orientation == 2
        val isPortrait = screenConf.orientation == 1
        
        val screenWidth = screenConf.screenWidthDp
        val screenHeight = screenConf.screenHeightDp
        val ar = if (screenWidth > 0f && screenHeight > 0f) {
            max(screenWidth, screenHeight) / min(screenWidth, screenHeight)
        } else 1.0f

        val stamp = scaledEntryRememberStamp(currentUiMode.ordinal, screenConf, ar, ignoreMultiWindows)
        
        val entry = remember(stamp, sortedCustomEntries) {
            // First match wins — guaranteed by sorting in reorderEntries
            sortedCustomEntries.firstOrNull { e ->
                val dpEntry = e.dpQualifierEntry
                val modeMatch = e.uiModeType == null || e.uiModeType == currentUiMode
                val orientationMatch = when (e.orientation) {
                    Orientation.LANDSCAPE -> isLandscape
                    Orientation.PORTRAIT  -> isPortrait
                    else -> true
                }
                
                if (dpEntry != null) {
                    val currentDp = getQualifierValue(dpEntry.type, screenConf)
                    val dpMatch = currentDp >= dpEntry.value.toFloat()
                    (e.priority == 1 && modeMatch && dpMatch && orientationMatch) ||
                            (e.priority == 3 && dpMatch && orientationMatch)
                } else {
                    (e.priority == 2 && modeMatch && orientationMatch) ||
                            (e.priority == 4 && orientationMatch)
                }
            }
        }

        val finalValue = entry?.customValue ?: initialBaseValue
        val finalQualifier = entry?.finalQualifierResolver ?: inheritedQualifier
        val finalInverter = entry?.inverter ?: Inverter.DEFAULT

        return toDynamicPowerPx(finalValue, finalQualifier, false, finalInverter, ignoreMultiWindows, applyAspectRatio, customSensitivityK)
    }

    @get:JvmName("getPwssp")
    val pwssp: TextUnit @Composable get() = resolve(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getPwhsp")
    val pwhsp: TextUnit @Composable get() = resolve(DpQualifier.HEIGHT)
    @get:JvmName("getPwwsp")
    val pwwsp: TextUnit @Composable get() = resolve(DpQualifier.WIDTH)

    /**
     * These three skip font scaling and return a TextUnit.
     */
    @get:JvmName("getPwsem")
    val pwsem: TextUnit @Composable get() = resolveNoFontScale(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getPwhem")
    val pwhem: TextUnit @Composable get() = resolveNoFontScale(DpQualifier.HEIGHT)
    @get:JvmName("getPwwem")
    val pwwem: TextUnit @Composable get() = resolveNoFontScale(DpQualifier.WIDTH)

    /**
     * These three return the Float from resolvePx, with font scaling taken from the matched rule
     * or the builder.
     */
    @get:JvmName("getPwsspPx")
    val pwsspPx: Float @Composable get() = resolvePx(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getPwhspPx")
    val pwhspPx: Float @Composable get() = resolvePx(DpQualifier.HEIGHT)
    @get:JvmName("getPwwspPx")
    val pwwspPx: Float @Composable get() = resolvePx(DpQualifier.WIDTH)

    /**
     * These three return a Float with font scaling always off.
     */
    @get:JvmName("getPwsemPx")
    val pwsemPx: Float @Composable get() = resolveNoFontScalePx(DpQualifier.SMALL_WIDTH)
    @get:JvmName("getPwhemPx")
    val pwhemPx: Float @Composable get() = resolveNoFontScalePx(DpQualifier.HEIGHT)
    @get:JvmName("getPwwemPx")
    val pwwemPx: Float @Composable get() = resolveNoFontScalePx(DpQualifier.WIDTH)
}
