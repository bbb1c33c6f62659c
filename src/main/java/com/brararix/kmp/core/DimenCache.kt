/*
 * Keeps one MetricsSnapshot per distinct context and a fixed-size slot array per snapshot, so
 * values computed for one screen never serve another. A calculation packs its inputs into a Long
 * key with buildKey. It skips caching when shouldBypassCache or hasCustomSensitivityKey says so,
 * and otherwise uses the slot slotFor picks in cacheFor's partition. In the tests, a colliding key
 * evicts the stored one. The switches and counters are process-wide, and currentMetrics gives the
 * snapshot that code without a context argument reads.
 */
package com.brararix.kmp.core

import com.brararix.kmp.code.power.BASE_RATIO_STEP
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.common.Inverter
import com.brararix.kmp.common.UiModeType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.atomics.AtomicLong

/**
 * Metrics snapshots per context, and a value cache partitioned per snapshot.
 */
object DimenCache {

    /**
     * Its ordinal fills bits 36-37 of the key; with a single kind that field is always 0.
     */
    enum class CalcType { POWER }

    /**
     * Its ordinal fills bit 35 alone, so a third kind would spill into the calc type field.
     */
    enum class ValueType { DP, PX }

    /** Key and value bits travel together, so a reader never sees one without the other. */
    class CacheEntry(val key: Long, val valueBits: Int)

    /** Slots of one snapshot's values. */
    class CachePartition(val entries: Array<CacheEntry>)

    /** A NaN marker: non-finite results are never stored, so no stored value carries these bits. */
    val EMPTY_ENTRY = CacheEntry(0L, Float.NaN.toRawBits())

    /**
     * Has zero slots; each thread's fastPartition starts with this.
     */
    val EMPTY_PARTITION = CachePartition(emptyArray())

    /**
     * Must stay a power of two, because slotFor masks with PARTITION_SIZE - 1 to get a slot from 0
     * to 255.
     */
    private const val PARTITION_SIZE = 256

    // Key layout: bits 0-31 the base value's raw bits, then one field per flag and enum.
    private const val LANDSCAPE_BIT = 32
    private const val IGNORE_MULTI_WINDOWS_BIT = 33
    private const val ASPECT_RATIO_BIT = 34
    /**
     * The field widths follow the gaps: value type 1 bit, calc type 2, qualifier 2 for 3 entries,
     * inverter 4 for 9 entries. An enum that outgrows its width overlaps the next field.
     */
    private const val VALUE_TYPE_SHIFT = 35
    private const val CALC_TYPE_SHIFT = 36
    private const val QUALIFIER_SHIFT = 38
    private const val INVERTER_SHIFT = 40
    private const val CUSTOM_SENSITIVITY_BIT = 44

    /**
     * The tests expect exactly the same results whether this is on or off.
     */
    val isEnabled = AtomicBoolean(true)
    /**
     * The tests turn this on to watch the counters below: a first lookup counts a miss, a repeat
     * counts a hit, and a bypassed key counts nothing.
     */
    val diagnosticsEnabled = AtomicBoolean(false)
    val hitCount = AtomicLong(0L)
    val missCount = AtomicLong(0L)
    /**
     * Counted when a different key overwrites an occupied slot, as the colliding key in the tests
     * shows.
     */
    val evictionCount = AtomicLong(0L)

    /** When off, the fast path defers to the dynamic one. */
    val scalingEnabled = AtomicBoolean(true)

    /**
     * Kept per thread, so one thread's partition choice cannot change another's; each thread
     * starts with the empty partition.
     */
    val fastPartition: ThreadLocal<CachePartition> = ThreadLocal.withInitial { EMPTY_PARTITION }
    /**
     * Has no initial value, so get() returns null on a thread that has not set it.
     */
    val fastPartitionMetrics = ThreadLocal<MetricsSnapshot?>()

    /**
     * Its equal sides give powerScale 1 and aspect ratio 1, so the log is 0 and the multiplier 1.
     * Its density is 1, and orientation code 0 counts as neither orientation.
     */
    private val neutralMetrics = MetricsSnapshot(BraraRixContext(ScreenConfiguration(BASE_RATIO_STEP, BASE_RATIO_STEP, BASE_RATIO_STEP, 0), 1f))
    /**
     * Keyed by the data class's value equality, so two equal contexts built separately share one
     * snapshot.
     */
    private val metricsByContext = ConcurrentHashMap<BraraRixContext, MetricsSnapshot>()
    /**
     * MetricsSnapshot has no equals override, so this map is keyed by instance. metricsFor's
     * sharing is what lets equal contexts share a partition, while a different density or
     * multi-window flag gets its own.
     */
    private val partitions = ConcurrentHashMap<MetricsSnapshot, CachePartition>()

    /**
     * Volatile, so a snapshot set on one thread is visible to currentMetrics on others.
     */
    @Volatile
    private var latestMetrics: MetricsSnapshot? = null

    /**
     * Example: 16f in portrait, with SMALL_WIDTH, the DEFAULT inverter, no aspect ratio, PX and no
     * k, gives 16f's raw bits with only bit 35 set above them. The low-word mask stops a negative
     * value's sign extension from setting bits 32-63. Every input that changes the result has a
     * field except k's value, which is only flagged.
     */
    fun buildKey(
        baseValue: Float,
        isLandscape: Boolean,
        ignoreMultiWindows: Boolean,
        calcType: CalcType,
        qualifier: DpQualifier,
        inverter: Inverter,
        applyAspectRatio: Boolean,
        valueType: ValueType,
        customSensitivityK: Float?
    ): Long =
        (baseValue.toRawBits().toLong() and 0xFFFF_FFFFL) or
            (flag(isLandscape) shl LANDSCAPE_BIT) or
            (flag(ignoreMultiWindows) shl IGNORE_MULTI_WINDOWS_BIT) or
            (flag(applyAspectRatio) shl ASPECT_RATIO_BIT) or
            (valueType.ordinal.toLong() shl VALUE_TYPE_SHIFT) or
            (calcType.ordinal.toLong() shl CALC_TYPE_SHIFT) or
            (qualifier.ordinal.toLong() shl QUALIFIER_SHIFT) or
            (inverter.ordinal.toLong() shl INVERTER_SHIFT) or
            (flag(customSensitivityK != null) shl CUSTOM_SENSITIVITY_BIT)

    private fun flag(set: Boolean): Long = if (set) 1L else 0L

    /** The key's k value is not in it, so such keys are calculated directly. */
    fun hasCustomSensitivityKey(key: Long): Boolean = (key ushr CUSTOM_SENSITIVITY_BIT) and 1L == 1L

    /**
     * key.toInt() keeps bits 0-31, the base value's raw bits, so NaN and infinities skip the
     * cache, which leaves NaN free to mark empty slots.
     */
    fun shouldBypassCache(key: Long): Boolean = !Float.fromBits(key.toInt()).isFinite()

    fun slotFor(key: Long): Int {
        // Folding in the shifted-down high half lets the flag bits above 32 change the low word,
        // so the same value with other flags lands elsewhere; the multiply then spreads nearby
        // float bit patterns.
        val mixed = (key xor (key ushr 33)) * 0xff51afd7ed558ccdUL.toLong()
        // The final fold and mask give a slot from 0 to 255.
        return (mixed xor (mixed ushr 29)).toInt() and (PARTITION_SIZE - 1)
    }

    /** The same context (configuration, density, multi-window mode) gives the same instance. */
    fun metricsFor(context: BraraRixContext): MetricsSnapshot =
        metricsByContext.computeIfAbsent(context) { MetricsSnapshot(it) }.also { latestMetrics = it }

    /**
     * For now this does the same lookup as metricsFor, including the latest-metrics update.
     */
    fun coherentMetrics(context: BraraRixContext): MetricsSnapshot = metricsFor(context)

    /**
     * The first request for a snapshot allocates all 256 slots as EMPTY_ENTRY; later requests
     * return that same array.
     */
    fun cacheFor(metrics: MetricsSnapshot): CachePartition =
        partitions.computeIfAbsent(metrics) { CachePartition(Array(PARTITION_SIZE) { EMPTY_ENTRY }) }

    /** The metrics in scope, else the latest resolved, else neutral ones (scale 1, multipliers 1). */
    val currentMetrics: MetricsSnapshot
        get() = MetricsScopeHolder.current ?: latestMetrics ?: neutralMetrics

    /**
     * Both helpers follow currentMetrics' order: the scoped snapshot, then the latest one, then
     * the neutral one.
     */
    val currentAspectRatioMul: Float
        get() = currentMetrics.defaultAspectRatioMultiplier

    val currentLogNormalizedAr: Float
        get() = currentMetrics.logNormalizedAspectRatio

    fun isScalingEnabled(): Boolean = scalingEnabled.get()

    /**
     * Resolves through metricsFor, so it also makes this context the latest metrics.
     */
    fun getCachedUiModeType(context: BraraRixContext): UiModeType = metricsFor(context).uiModeType
}
