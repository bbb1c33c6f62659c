/*
 * Runs the DimenPower and PowerSp builders inside headless compositions from composeWith. The
 * tests cover multi-window handling, aspect ratio, entry priority and thresholds, and the
 * font-scale forms, all against the power reference.
 */
package com.brararix.kmp.compose.power

import androidx.compose.ui.unit.dp
import com.brararix.kmp.code.power.assertNear
import com.brararix.kmp.code.power.power
import com.brararix.kmp.code.power.screen
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Orientation
import com.brararix.kmp.common.UiModeType
import com.brararix.kmp.example.composeWith
import com.brararix.kmp.core.ASPECT_RATIO_LOG_BASE
import kotlin.math.ln
import kotlin.test.Test

class ComposeBuildersTest {
    /**
     * A 1280 by 800 landscape screen at density 2, so the smallest width and the height are both
     * 800.
     */
    private val tablet = screen(1280f, 800f, 2, density = 2f)

    @Test
    fun dimenPowerScalesInsideAComposition() {
        val split = tablet.copy(isInMultiWindowMode = true)
        composeWith(split) {
            // In multi-window mode DimenPower leaves 16 dp unscaled.
            assertNear(16f, DimenPower(16.dp).pwsdp.value)
            // ignoreMultiWindows restores scaling on the same split context.
            val full = DimenPower(16.dp).ignoreMultiWindows()
            assertNear(power(16f, 800f), full.pwsdp.value)
            assertNear(power(16f, 1280f), full.pwwdp.value)
            // The Px form multiplies by density 2.
            assertNear(power(16f, 800f) * 2f, full.pwhdpPx)
            val logRatio = ln(1.6f) / ln(ASPECT_RATIO_LOG_BASE)
            // 1280 / 800 = 1.6, so with k 0.5 the multiplier is about 1 + 0.5 × 0.678 ≈ 1.339.
            assertNear(power(16f, 800f) * (1f + 0.5f * logRatio), full.aspectRatio(true, 0.5f).pwsdp.value)
        }
    }

    @Test
    fun entriesMatchByPriorityThenLargerThreshold() {
        // One entry of each priority: orientation only (4), qualifier (3), mode (2), and mode with
        // sw900 (1).
        val all = DimenPower(10.dp)
            .screen(Orientation.DEFAULT, 14.dp)
            .screen(DpQualifier.SMALL_WIDTH, 600, 13.dp)
            .screen(UiModeType.NORMAL, 12.dp)
            .screen(UiModeType.NORMAL, DpQualifier.SMALL_WIDTH, 900, customValue = 11.dp)
        // Two thresholds, with 720 given twice to show which duplicate wins.
        val thresholds = DimenPower(10.dp)
            .screen(DpQualifier.SMALL_WIDTH, 360, 20.dp)
            .screen(DpQualifier.SMALL_WIDTH, 720, 30.dp)
            .screen(DpQualifier.SMALL_WIDTH, 720, 40.dp)
        composeWith(tablet) {
            // A smallest width of 800 misses the sw900 entry, so the mode entry at priority 2
            // gives 12.
            assertNear(power(12f, 800f), all.pwsdp.value)
            // A matching priority-1 entry, sw800, wins with 11.
            assertNear(power(11f, 800f), all.screen(UiModeType.NORMAL, DpQualifier.SMALL_WIDTH, 800, customValue = 11.dp).pwsdp.value)
            // 800 meets both 360 and 720; the larger threshold wins, and of the two 720 entries
            // the first, 30, is used.
            assertNear(power(30f, 800f), thresholds.pwsdp.value)
        }
        // 600 meets only 360, so 20.
        composeWith(screen(1000f, 600f, 2)) { assertNear(power(20f, 600f), thresholds.pwsdp.value) }
        composeWith(screen(1000f, 600f, 0, uiModeType = UiModeType.CAR)) {
            // Code 0 is not landscape, so the LANDSCAPE entry is skipped and 10 stays.
            assertNear(power(10f, 600f), DimenPower(10.dp).screen(Orientation.LANDSCAPE, 14.dp).pwsdp.value)
            // On CAR neither NORMAL entry applies, and sw600 at priority 3 beats the
            // orientation-only 14.
            assertNear(power(13f, 600f), all.pwsdp.value)
        }
    }

    @Test
    fun powerSpAppliesFontScaleExceptInEmForms() {
        // Font scale 1.5 makes each form's handling visible.
        val large = screen(1280f, 800f, 2, density = 2f, fontScale = 1.5f)
        val text = PowerSp(18)
        composeWith(large) {
            // The sp form is not divided, because Compose applies the font scale when drawing.
            assertNear(power(18f, 800f), text.pwssp.value)
            // The em form divides by 1.5, so the drawn size ignores the font scale.
            assertNear(power(18f, 800f) / 1.5f, text.pwsem.value)
            // The sp px form uses width 1280, density 2, and font scale 1.5.
            assertNear(power(18f, 1280f) * 2f * 1.5f, text.pwwspPx)
            // The em px form applies density only, with no font scale.
            assertNear(power(18f, 800f) * 2f, text.pwhemPx)
            // An entry's own fontScale = false divides its 24 by 1.5, even in the sp form.
            assertNear(power(24f, 800f) / 1.5f, text.screen(DpQualifier.HEIGHT, 800, 24, fontScale = false).pwhsp.value)
        }
    }
}
