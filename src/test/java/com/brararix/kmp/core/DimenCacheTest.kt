/*
 * Checks the cache through the public conversions: identical results with the cache off, hit, miss
 * and eviction counts, keys that must bypass the cache, partitions kept apart by density, and
 * which metrics PowerFactors sees inside and outside a scope. The counting test uses a screen size
 * no other test uses, so its partition starts empty.
 */
package com.brararix.kmp.core

import com.brararix.kmp.code.power.assertNear
import com.brararix.kmp.code.power.power
import com.brararix.kmp.code.power.pwhdpLwa
import com.brararix.kmp.code.power.pwsdpa
import com.brararix.kmp.code.power.screen
import com.brararix.kmp.code.power.toDynamicPowerDp
import com.brararix.kmp.code.power.toDynamicPowerPx
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.power.PowerFactors
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class DimenCacheTest {

    /**
     * DimenCache and its counters are process-wide and the scope is per thread, so the switches
     * are reset after every test to keep later tests unaffected.
     */
    @AfterTest
    fun restoreSwitches() {
        DimenCache.isEnabled.set(true)
        DimenCache.diagnosticsEnabled.set(false)
        MetricsScopeHolder.current = null
    }

    /**
     * The counters accumulate across tests, so only differences are compared.
     */
    private fun counts() = listOf(DimenCache.hitCount.load(), DimenCache.missCount.load(), DimenCache.evictionCount.load())

    private fun countsAfter(action: () -> Unit): List<Long> {
        val before = counts()
        action()
        return counts().zip(before) { after, start -> after - start }
    }

    /**
     * Aspect ratio is on exactly when k is given, so calls without k are cacheable and calls with
     * k are bypassed.
     */
    private fun px(context: BraraRixContext, value: Number, k: Float? = null) =
        value.toDynamicPowerPx(context, DpQualifier.SMALL_WIDTH, applyAspectRatio = k != null, customSensitivityK = k)

    @Test
    fun resultsAreTheSameWithTheCacheOff() {
        // An uneven size and density give non-round values, so a mismatch would show.
        val context = screen(411f, 731f, 1, density = 2.625f)
        val calls = listOf<() -> Float>(
            { px(context, 16) },
            { 16.pwsdpa(context) },
            { 16.pwhdpLwa(context) },
            { 16.toDynamicPowerDp(context, DpQualifier.WIDTH, Inverter.SW_TO_PH, applyAspectRatio = true) }
        )
        // Each call runs twice, so the second round can come from the cache.
        val cached = calls.map { it() } + calls.map { it() }
        DimenCache.isEnabled.set(false)
        // Exact list equality: cached values must match fresh ones bit for bit, not just within
        // tolerance.
        assertEquals(cached, calls.map { it() } + calls.map { it() })
    }

    @Test
    fun diagnosticsCountHitsMissesAndEvictions() {
        val context = screen(413f, 733f, 1)
        DimenCache.diagnosticsEnabled.set(true)
        // The counts are (hits, misses, evictions); the first lookup misses.
        assertEquals(listOf(0L, 1L, 0L), countsAfter { px(context, 16) })
        // The same key gives a hit.
        assertEquals(listOf(1L, 0L, 0L), countsAfter { px(context, 16) })
        // 17 has other raw bits, so it is a new key and a miss.
        assertEquals(listOf(0L, 1L, 0L), countsAfter { px(context, 17) })

        // Mirrors the key px builds here: portrait, SMALL_WIDTH, DEFAULT inverter, no aspect
        // ratio, PX.
        val keyOf = { value: Float ->
            DimenCache.buildKey(value, false, false, DimenCache.CalcType.POWER, DpQualifier.SMALL_WIDTH, Inverter.DEFAULT, false, DimenCache.ValueType.PX, null)
        }
        val slot = DimenCache.slotFor(keyOf(100f))
        // The first whole value above 100 whose key maps to 100's slot.
        val rival = (101..100_000).first { DimenCache.slotFor(keyOf(it.toFloat())) == slot }
        px(context, 100)
        // The rival misses and overwrites 100's entry, giving one eviction.
        assertEquals(listOf(0L, 1L, 1L), countsAfter { px(context, rival) })
        // 100 is recomputed correctly after its eviction; density 1 keeps it in dp units.
        assertNear(power(100f, 413f), px(context, 100))
    }

    @Test
    fun bypassedKeysAreNeverStored() {
        val context = screen(400f, 800f, 1)
        DimenCache.diagnosticsEnabled.set(true)
        // k is not part of the key, so a stored value would come back for another k.
        assertEquals(listOf(0L, 0L, 0L), countsAfter {
            // k 0.5 and k 1 give multipliers of 1.5 and 2 here, and neither call touches a
            // counter.
            assertNotEquals(px(context, 16, 0.5f), px(context, 16, 1f))
        })
        assertEquals(listOf(0L, 0L, 0L), countsAfter {
            // Non-finite values come back non-finite and are not counted either.
            assertTrue(px(context, Float.POSITIVE_INFINITY).isInfinite())
            assertTrue(px(context, Float.NaN).isNaN())
        })
    }

    @Test
    fun densitiesNeverShareValues() {
        val low = screen(420f, 740f, 1, density = 1f)
        // Only density differs, so the two contexts get separate snapshots and partitions.
        val high = low.copy(density = 3f)
        assertNear(power(16f, 420f), px(low, 16))
        // If the partitions were shared, the density-1 value would come back here.
        assertNear(power(16f, 420f) * 3f, px(high, 16))
    }

    @Test
    fun powerFactorsFollowTheCalculationScopeThenTheLatestMetrics() {
        val outer = screen(600f, 960f, 1)
        val inner = screen(450f, 800f, 1)
        // Puts outer's snapshot in scope on this thread.
        MetricsScopeHolder.current = DimenCache.metricsFor(outer)
        // The explicit context still decides the result: inner's smallest width, 450.
        assertNear(power(16f, 450f), px(inner, 16))
        // PowerFactors follows the scope, so it uses outer's 600.
        assertNear(power(1f, 600f), PowerFactors.scale)
        MetricsScopeHolder.current = null
        // With no scope, the latest resolved metrics are used, which are inner's from the call
        // above.
        assertNear(power(1f, 450f), PowerFactors.scale)
    }
}
