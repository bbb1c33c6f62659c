/*
 * Checks the context-taking conversions against power, a reference of value times (side /
 * 300)^0.75, multiplied by density for px results. Contexts come from screen, which sets the
 * smallest width to the shorter side. The tests cover side choice, aspect ratio, multi-window
 * mode, inverters, unknown orientation codes and the conditional variants that switch to another
 * value.
 */
package com.brararix.kmp.code.power

import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.core.ASPECT_RATIO_LOG_BASE
import com.brararix.kmp.core.BraraRixContext
import com.brararix.kmp.core.DEFAULT_ASPECT_RATIO_SENSITIVITY
import com.brararix.kmp.core.DimenCache
import com.brararix.kmp.core.DimenCalculationPlumbing
import com.brararix.kmp.core.ScreenConfiguration
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The smallest width is always min(width, height), so a 900 by 380 screen has smallest width 380.
 */
fun screen(
    width: Float,
    height: Float,
    orientation: Int,
    density: Float = 1f,
    uiModeType: UiModeType = UiModeType.NORMAL,
    multiWindow: Boolean = false,
    fontScale: Float = 1f
) = BraraRixContext(
    ScreenConfiguration(width, height, min(width, height), orientation, uiModeType, fontScale),
    density,
    multiWindow
)

/**
 * Example: power(16f, 400f) is about 19.85, which is 39.7 px at density 2.
 */
fun power(value: Float, side: Float) = value * (side / 300f).pow(0.75f)

/**
 * Allows 0.001 of float rounding between the reference and the library's result.
 */
fun assertNear(expected: Float, actual: Float) = assertEquals(expected, actual, 1e-3f)

class PowerExtensionsTest {
    // Portrait makes height the long side and landscape makes width the long side, so the inverter
    // tests can tell which side was read.
    private val portrait = screen(400f, 700f, 1, density = 2f)
    private val landscape = screen(900f, 380f, 2, density = 2f)

    @Test
    fun baseVariantsScaleBySideAndDensity() {
        // pwsdp is expected in px: the power value times density 2.
        assertNear(power(16f, 400f) * 2f, 16.pwsdp(portrait))
        assertNear(power(16f, 700f) * 2f, 16.pwhdp(portrait))
        assertNear(power(16f, 900f) * 2f, 16.pwwdp(landscape))
        // toDynamicPowerDp stays in dp, with no density factor.
        assertNear(power(16f, 700f), 16.toDynamicPowerDp(portrait, DpQualifier.HEIGHT))
    }

    @Test
    fun aspectRatioUsesDefaultOrCustomSensitivity() {
        // A 400 by 800 screen makes the aspect ratio exactly 2, so logRatio is 1 and the default
        // multiplier is 1.1.
        val context = screen(400f, 800f, 1)
        val logRatio = ln(2f) / ln(ASPECT_RATIO_LOG_BASE)
        val sw = power(16f, 400f)
        assertNear(sw * (1f + DEFAULT_ASPECT_RATIO_SENSITIVITY * logRatio), 16.pwsdpa(context))
        assertNear(power(16f, 800f) * (1f + DEFAULT_ASPECT_RATIO_SENSITIVITY * logRatio), 16.pwhdpa(context))
        // A custom k replaces the default sensitivity: 1 + 0.5 × 1 gives 1.5.
        assertNear(sw * (1f + 0.5f * logRatio), 16.toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, applyAspectRatio = true, customSensitivityK = 0.5f))
        // A k of 0 cancels the aspect term and leaves the plain value.
        assertNear(sw, 16.toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, applyAspectRatio = true, customSensitivityK = 0f))
    }

    @Test
    fun multiWindowLeavesDynamicValuesUnscaled() {
        val full = screen(400f, 700f, 1, density = 2f)
        val split = full.copy(isInMultiWindowMode = true)
        val scaled = power(16f, 400f) * 2f
        // 700 / 400 = 1.75, so the default multiplier is about 1.081.
        val aspect = 1f + DEFAULT_ASPECT_RATIO_SENSITIVITY * ln(1.75f) / ln(ASPECT_RATIO_LOG_BASE)
        // The same configuration, resolved first without multi-window, must not hand its value on.
        assertNear(scaled, 16.toDynamicPowerPx(full, DpQualifier.SMALL_WIDTH))
        // In multi-window mode the dynamic px path applies only density: 16 × 2 = 32.
        assertNear(32f, 16.toDynamicPowerPx(split, DpQualifier.SMALL_WIDTH))
        // The dp result is the raw 16.
        assertNear(16f, 16.toDynamicPowerDp(split, DpQualifier.SMALL_WIDTH))
        // The i variants ignore multi-window mode and scale as on a full screen.
        assertNear(scaled, 16.pwsdpi(split))
        assertNear(scaled * aspect, 16.pwsdpia(split))
        // The plain fast-path variant also scales in multi-window mode while scaling is on.
        assertNear(scaled, 16.pwsdp(split))
        // With scaling switched off the fast path defers to the dynamic one, multi-window check included.
        DimenCache.scalingEnabled.set(false)
        // The finally block restores the global switch even when the assertion fails, since
        // DimenCache is shared by every test.
        try { assertNear(32f, 16.pwsdp(split)) } finally { DimenCache.scalingEnabled.set(true) }
    }

    @Test
    fun invertersReadTheNamedSideInTheirOrientation() {
        // In portrait pwsdpPh expects height 700.
        assertNear(power(16f, 700f) * 2f, 16.pwsdpPh(portrait))
        // In landscape it expects the smallest width, 380, as requested.
        assertNear(power(16f, 380f) * 2f, 16.pwsdpPh(landscape))
        // In landscape pwhdpLw expects width 900; in portrait the requested height 700 stays.
        assertNear(power(16f, 900f) * 2f, 16.pwhdpLw(landscape))
        assertNear(power(16f, 700f) * 2f, 16.pwhdpLw(portrait))
        // In landscape pwwdpLh expects height 380.
        assertNear(power(16f, 380f) * 2f, 16.pwwdpLh(landscape))
        // The i form in portrait keeps the requested width, 400.
        assertNear(power(16f, 400f) * 2f, 16.pwwdpLhi(portrait))
    }

    @Test
    fun inverterTable() {
        val h = DpQualifier.HEIGHT
        val w = DpQualifier.WIDTH
        val requested = DpQualifier.SMALL_WIDTH
        // Inverter to the side read in portrait and in landscape.
        val table = mapOf(
            Inverter.DEFAULT to (requested to requested),
            Inverter.SW_TO_PH to (h to requested), Inverter.LW_TO_PH to (h to requested),
            Inverter.SW_TO_PW to (w to requested), Inverter.LH_TO_PW to (w to requested),
            Inverter.SW_TO_LH to (requested to h), Inverter.PW_TO_LH to (requested to h),
            Inverter.SW_TO_LW to (requested to w), Inverter.PH_TO_LW to (requested to w)
        )
        // Fails when Inverter gains an entry the table does not list.
        assertEquals(Inverter.entries.toSet(), table.keys)
        for ((inverter, sides) in table) {
            // The arguments are isLandscape then isPortrait, so (false, true) is portrait.
            assertEquals(sides.first, DimenCalculationPlumbing.effectiveQualifier(requested, inverter, false, true), "$inverter portrait")
            assertEquals(sides.second, DimenCalculationPlumbing.effectiveQualifier(requested, inverter, true, false), "$inverter landscape")
            // With both flags false, as for an unknown orientation code, every inverter leaves the
            // requested side.
            assertEquals(requested, DimenCalculationPlumbing.effectiveQualifier(requested, inverter, false, false), "$inverter neither")
        }
    }

    @Test
    fun orientationCodesOtherThanOneAndTwoAreNeither() {
        // Orientation code 0 is neither portrait nor landscape, and density defaults to 1.
        val unknownOrientation = screen(400f, 700f, 0)
        // No inverter fires, so both calls read the smallest width, 400.
        assertNear(power(16f, 400f), 16.pwsdpPh(unknownOrientation))
        assertNear(power(16f, 400f), 16.pwwdpLh(unknownOrientation))
        // The rotate variant keeps 16, because its orientation condition is not met, even when
        // PORTRAIT is asked for.
        assertNear(power(16f, 400f), 16.pwsdpRotate(unknownOrientation, 24))
        assertNear(power(16f, 400f), 16.pwsdpRotate(unknownOrientation, 24, orientation = Orientation.PORTRAIT))
    }

    @Test
    fun conditionalVariantsPickTheOtherValueOnlyWhenTheirConditionHolds() {
        // A 1000 by 600 landscape TV at density 1, so the smallest width and the height are both
        // 600.
        val tv = screen(1000f, 600f, 2, uiModeType = UiModeType.TELEVISION)
        // The expected 24 on height 600 shows that this call's orientation condition holds on the
        // landscape screen.
        assertNear(power(24f, 600f), 16.pwsdpRotate(tv, 24, DpQualifier.HEIGHT))
        // Asking for PORTRAIT on a landscape screen keeps 16 on the smallest width.
        assertNear(power(16f, 600f), 16.pwsdpRotate(tv, 24, orientation = Orientation.PORTRAIT))
        // The mode matches, so 24 is scaled on the WIDTH passed as the final side, 1000, not on
        // height.
        assertNear(power(24f, 1000f), 16.pwhdpMode(tv, 24, UiModeType.TELEVISION, DpQualifier.WIDTH))
        // CAR does not match TELEVISION, so 16 stays on the width.
        assertNear(power(16f, 1000f), 16.pwwdpMode(tv, 24, UiModeType.CAR))
        // The threshold is inclusive: a smallest width of 600 meets 600 but not 601.
        assertNear(power(24f, 600f), 16.pwsdpQualifier(tv, 24, DpQualifier.SMALL_WIDTH, 600))
        assertNear(power(16f, 600f), 16.pwsdpQualifier(tv, 24, DpQualifier.SMALL_WIDTH, 601))
        // The mode and the height threshold both hold, so 24 is scaled on width, 1000.
        assertNear(power(24f, 1000f), 16.pwwdpScreen(tv, 24, UiModeType.TELEVISION, DpQualifier.HEIGHT, 600))
        // A mode mismatch keeps 16 on the variant's own side, height 600.
        assertNear(power(16f, 600f), 16.pwhdpScreen(tv, 24, UiModeType.DESK, DpQualifier.HEIGHT, 600))
    }
}
