/*
 * Builds dimension values that scale with the screen, starting from a base Dp plus optional
 * override entries. Each entry applies under a UI mode, a screen qualifier threshold, an
 * orientation, or a mix of these. Every builder call returns a new DimenPower rather than changing
 * this one, and each screen overload adds one entry tagged with a priority from 1 to 4, then
 * re-sorts the list. At composition time the pwsdp, pwhdp and pwwdp getters and their Px variants
 * read the current screen configuration and pick the first entry in sorted order whose conditions
 * hold. They pass its value, or the base value when none matches, to toDynamicPowerDp or
 * toDynamicPowerPx, and remember the match until the screen stamp or entry list changes.
 */
package com.brararix.kmp.compose.power

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brararix.kmp.code.power.getQualifierValue
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.DpQualifierEntry
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.currentScreenConfiguration
import com.brararix.kmp.core.currentUiModeType
import com.brararix.kmp.core.localBraraRixContext
import com.brararix.kmp.core.scaledEntryRememberStamp
import kotlin.jvm.JvmName

/**
 * Power-scaled dimension builder with optional screen-specific custom entries.
 */
@Stable
class DimenPower private constructor(
    private val initialBaseDp: Dp,
    private val sortedCustomEntries: List<CustomDpEntry> = emptyList(),
    private val ignoreMultiWindows: Boolean = false,
    private val applyAspectRatio: Boolean = false,
    private val customSensitivityK: Float? = null
) {
    /**
     * Public entry point that starts a chain with no custom entries, multi-window and aspect ratio
     * handling off, and no custom sensitivity; later settings come only through the copying
     * builder methods.
     */
    constructor(initialBaseDp: Dp) : this(initialBaseDp, emptyList(), false, false, null)

    /**
     * Ignore multi-window: the flag is passed on to [toDynamicPowerDp] / [toDynamicPowerPx].
     */
    fun ignoreMultiWindows(ignore: Boolean = true): DimenPower =
        DimenPower(initialBaseDp, sortedCustomEntries, ignore, applyAspectRatio, customSensitivityK)

    /** Per-chain aspect ratio adjustment for [pwsdp] / [pwwdp] / [pwhdp], with an optional sensitivity. */
    fun aspectRatio(enable: Boolean = true, sensitivityK: Float? = null): DimenPower =
        DimenPower(initialBaseDp, sortedCustomEntries, ignoreMultiWindows, enable, sensitivityK)

    // Lower priority first; within the same priority, larger qualifier values first.
    private fun reorderEntries(newEntry: CustomDpEntry): List<CustomDpEntry> {
        // Entries without a qualifier sort as if their value were 0. Priorities 1 and 3 always
        // carry a qualifier and 2 and 4 never do, so this fallback only ties entries within levels
        // 2 and 4.
        val comparator = compareBy<CustomDpEntry> { entry -> entry.priority }
            .thenByDescending { entry -> entry.dpQualifierEntry?.value?.toFloat() ?: 0f }
        
        // The sort is stable, so entries with equal priority and value keep the order they were
        // added in, and the earliest wins at lookup. Example: adding priority 1 entries at 600 and
        // then 840 gives [840, 600]. A 700 screen then skips 840 and matches 600, while a 900
        // screen stops at 840.
        return (sortedCustomEntries + newEntry).sortedWith(comparator)
    }

    /**
     * Priority 1 entry: applies only when UI mode, qualifier threshold and orientation all match.
     * Unlike the Number overload below, orientation comes before customValue here.
     */
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        orientation: Orientation? = Orientation.DEFAULT,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        // Priority 1 makes resolve try this entry before any UI-mode-only, qualifier-only or
        // orientation-only entry.
        val newEntry =
            CustomDpEntry(
                uiModeType,
                DpQualifierEntry(qualifierType, qualifierValue),
                orientation,
                customValue,
                finalQualifierResolver,
                1,
                inverter
            )
        // The copy keeps the chain flags and sensitivity, so screen calls can be mixed with
        // ignoreMultiWindows and aspectRatio in any order.
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Same priority 1 rule, but the value is a plain number converted through toFloat, so an Int
     * 48 and a Double 48.0 both give 48.dp.
     */
    fun screen(
        uiModeType: UiModeType,
        qualifierType: DpQualifier,
        qualifierValue: Number,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        val newEntry =
            CustomDpEntry(
                uiModeType,
                DpQualifierEntry(qualifierType, qualifierValue),
                orientation,
                customValue.toFloat().dp,
                finalQualifierResolver,
                1,
                inverter
            )
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Priority 2 entry: it has no qualifier, so it matches on UI mode and orientation alone, and
     * only after every priority 1 entry has failed.
     */
    fun screen(
        type: UiModeType,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        val newEntry =
            CustomDpEntry(
                uiModeType = type,
                orientation = orientation,
                customValue = customValue,
                finalQualifierResolver = finalQualifierResolver,
                priority = 2,
                inverter = inverter
            )
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Number variant of the priority 2 entry; the value becomes Dp through toFloat.
     */
    fun screen(
        type: UiModeType,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        val newEntry =
            CustomDpEntry(
                uiModeType = type,
                orientation = orientation,
                customValue = customValue.toFloat().dp,
                finalQualifierResolver = finalQualifierResolver,
                priority = 2,
                inverter = inverter
            )
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Priority 3 entry: matches whenever the screen value for the qualifier type is at least value
     * and the orientation fits, whatever the UI mode.
     */
    fun screen(
        type: DpQualifier,
        value: Int,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        // No uiModeType is passed, and resolve does not check UI mode for priority 3 anyway.
        val newEntry =
            CustomDpEntry(
                dpQualifierEntry = DpQualifierEntry(type, value),
                orientation = orientation,
                customValue = customValue,
                finalQualifierResolver = finalQualifierResolver,
                priority = 3,
                inverter = inverter
            )
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Number variant of the priority 3 entry.
     */
    fun screen(
        type: DpQualifier,
        value: Int,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        orientation: Orientation? = Orientation.DEFAULT,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        val newEntry =
            CustomDpEntry(
                dpQualifierEntry = DpQualifierEntry(type, value),
                orientation = orientation,
                customValue = customValue.toFloat().dp,
                finalQualifierResolver = finalQualifierResolver,
                priority = 3,
                inverter = inverter
            )
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Priority 4 entry, the last level tried before the base value, matched on orientation only.
     * With Orientation.DEFAULT it matches every screen, so it shadows any priority 4 entry added
     * after it.
     */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Dp,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        val newEntry =
            CustomDpEntry(
                orientation = orientation,
                customValue = customValue,
                finalQualifierResolver = finalQualifierResolver,
                priority = 4,
                inverter = inverter
            )
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Number variant of the orientation-only entry.
     */
    fun screen(
        orientation: Orientation = Orientation.DEFAULT,
        customValue: Number,
        finalQualifierResolver: DpQualifier? = null,
        inverter: Inverter? = Inverter.DEFAULT
    ): DimenPower {
        val newEntry =
            CustomDpEntry(
                orientation = orientation,
                customValue = customValue.toFloat().dp,
                finalQualifierResolver = finalQualifierResolver,
                priority = 4,
                inverter = inverter
            )
        return DimenPower(
            initialBaseDp,
            reorderEntries(newEntry),
            ignoreMultiWindows,
            applyAspectRatio,
            customSensitivityK
        )
    }

    /**
     * Finds the override for the current screen and turns it into a scaled Dp. resolvePx repeats
     * the same matching and differs only in the final conversion, so any change to the matching
     * rules must be made in both.
     */
    @Composable
    private fun resolve(qualifier: DpQualifier): Dp {
        localBraraRixContext()
        val config = currentScreenConfiguration()
        val uiModeType = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        val screenWidth = config.screenWidthDp
        val screenHeight = config.screenHeightDp
        // Long side over short side, so a rotation keeps the value: 400 x 800 and 800 x 400 both
        // give 2.0. If either side is zero or negative, it falls back to 1.
        val aspect = if (screenWidth > 0f && screenHeight > 0f) {
            maxOf(screenWidth, screenHeight) / minOf(screenWidth, screenHeight)
        } else {
            1f
        }

        // The stamp is built from the UI mode, configuration, aspect ratio and multi-window flag,
        // and serves as the remember key below, so the entry search reruns only when one of these
        // changes.
        val stamp = scaledEntryRememberStamp(uiModeType.ordinal, config, aspect, ignoreMultiWindows)

        // Keying on sortedCustomEntries as well stops a stale match surviving when a different
        // chain reaches the same call site.
        val matchedEntry =
            remember(stamp, sortedCustomEntries) {
                // The first entry that passes wins, so the sort from reorderEntries makes priority
                // 1 beat 2, 2 beat 3, and 3 beat 4. A null result means the base value is used.
                sortedCustomEntries.firstOrNull { entry ->
                    val entryQualifier = entry.dpQualifierEntry
                    // An entry with a null UI mode matches any mode; only the priority 1 and 2
                    // checks use this.
                    val matchesUiModeType =
                        entry.uiModeType == null || entry.uiModeType == uiModeType
                    // DEFAULT or null matches both orientations; a configuration code that is
                    // neither 1 nor 2 fails both LANDSCAPE and PORTRAIT entries.
                    val matchesOrientation =
                        when (entry.orientation) {
                            Orientation.LANDSCAPE -> isLandscape
                            Orientation.PORTRAIT -> isPortrait
                            else -> true
                        }

                    // Each branch also checks the entry's priority, so an entry can only pass
                    // under the rule set for its own level.
                    if (entryQualifier != null) {
                        val screenValue =
                            getQualifierValue(entryQualifier.type, config)
                        // The threshold is inclusive: with a value of 600, a screen value of 600
                        // matches and 599.9 does not.
                        val matchesQualifier = screenValue >= entryQualifier.value.toFloat()

                        (entry.priority == 1 && matchesUiModeType && matchesQualifier && matchesOrientation) ||
                                (entry.priority == 3 && matchesQualifier && matchesOrientation)
                    } else {
                        (entry.priority == 2 && matchesUiModeType && matchesOrientation) ||
                                (entry.priority == 4 && matchesOrientation)
                    }
                }
            }

        // With no match, each setting falls back: the base Dp, the caller's qualifier, and the
        // default inverter. A match with a null resolver or inverter falls back for that field
        // alone.
        val dpToUse = matchedEntry?.customValue ?: initialBaseDp
        val finalQualifier = matchedEntry?.finalQualifierResolver ?: qualifier
        val inverter = matchedEntry?.inverter ?: Inverter.DEFAULT

        // forceFullScreen carries the ignoreMultiWindows flag, while applyAspectRatio and
        // customSensitivityK come from aspectRatio; these are per chain, not per entry.
        return dpToUse.value.toDynamicPowerDp(
            qualifier = finalQualifier,
            inverter = inverter,
            forceFullScreen = ignoreMultiWindows,
            applyAspectRatio = applyAspectRatio,
            customSensitivityK = customSensitivityK
        )
    }

    /**
     * Pixel twin of resolve: same remembered search and fallbacks, ending in toDynamicPowerPx, so
     * it returns a Float in pixels instead of Dp.
     */
    @Composable
    private fun resolvePx(qualifier: DpQualifier): Float {
        localBraraRixContext()
        val config = currentScreenConfiguration()
        val uiModeType = currentUiModeType
        // Orientation codes: 2 = landscape, 1 = portrait
        val isLandscape = config.orientation == 2
        val isPortrait = config.orientation == 1
        val screenWidth = config.screenWidthDp
        val screenHeight = config.screenHeightDp
        val aspect = if (screenWidth > 0f && screenHeight > 0f) {
            maxOf(screenWidth, screenHeight) / minOf(screenWidth, screenHeight)
        } else {
            1f
        }

        // Same stamp inputs as in resolve, so both paths refresh their remembered match under the
        // same conditions.
        val stamp = scaledEntryRememberStamp(uiModeType.ordinal, config, aspect, ignoreMultiWindows)

        val matchedEntry =
            remember(stamp, sortedCustomEntries) {
                sortedCustomEntries.firstOrNull { entry ->
                    val entryQualifier = entry.dpQualifierEntry
                    val matchesUiModeType =
                        entry.uiModeType == null || entry.uiModeType == uiModeType
                    val matchesOrientation =
                        when (entry.orientation) {
                            Orientation.LANDSCAPE -> isLandscape
                            Orientation.PORTRAIT -> isPortrait
                            else -> true
                        }

                    if (entryQualifier != null) {
                        val screenValue =
                            getQualifierValue(entryQualifier.type, config)
                        val matchesQualifier = screenValue >= entryQualifier.value.toFloat()

                        (entry.priority == 1 && matchesUiModeType && matchesQualifier && matchesOrientation) ||
                                (entry.priority == 3 && matchesQualifier && matchesOrientation)
                    } else {
                        (entry.priority == 2 && matchesUiModeType && matchesOrientation) ||
                                (entry.priority == 4 && matchesOrientation)
                    }
                }
            }

        val dpToUse = matchedEntry?.customValue ?: initialBaseDp
        val finalQualifier = matchedEntry?.finalQualifierResolver ?: qualifier
        val inverter = matchedEntry?.inverter ?: Inverter.DEFAULT

        return dpToUse.value.toDynamicPowerPx(
            qualifier = finalQualifier,
            inverter = inverter,
            forceFullScreen = ignoreMultiWindows,
            applyAspectRatio = applyAspectRatio,
            customSensitivityK = customSensitivityK
        )
    }

    /**
     * Uses SMALL_WIDTH unless the matched entry supplies its own finalQualifierResolver; as a
     * Composable getter it can only be read during composition.
     */
    val pwsdp: Dp
        @Composable
        @JvmName("getPwsdp")
        get() = resolve(DpQualifier.SMALL_WIDTH)

    /**
     * Height-based variant; a matched entry's finalQualifierResolver still overrides HEIGHT.
     */
    val pwhdp: Dp
        @Composable
        @JvmName("getPwhdp")
        get() = resolve(DpQualifier.HEIGHT)

    /**
     * Width-based variant with the same override rule.
     */
    val pwwdp: Dp
        @Composable
        @JvmName("getPwwdp")
        get() = resolve(DpQualifier.WIDTH)

    /** Same as [pwsdp] but returns a dynamic power value in raw pixels. */
    val pwsdpPx: Float
        /**
         * Pixel values come from resolvePx, which shares every matching rule with resolve.
         */
        @Composable
        @JvmName("getPwsdpPx")
        get() = resolvePx(DpQualifier.SMALL_WIDTH)

    /** Same as [pwhdp] but returns a dynamic power value in raw pixels. */
    val pwhdpPx: Float
        @Composable
        @JvmName("getPwhdpPx")
        get() = resolvePx(DpQualifier.HEIGHT)

    /** Same as [pwwdp] but returns a dynamic power value in raw pixels. */
    val pwwdpPx: Float
        @Composable
        @JvmName("getPwwdpPx")
        get() = resolvePx(DpQualifier.WIDTH)
}
