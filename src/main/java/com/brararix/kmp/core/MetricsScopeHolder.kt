/*
 * Gives each thread its own optional metrics scope, which DimenCache.currentMetrics checks first.
 */
package com.brararix.kmp.core

/**
 * Holds the metrics made current for one calculation on this thread, null outside one.
 */
object MetricsScopeHolder {
    private val scoped = ThreadLocal<MetricsSnapshot?>()

    /**
     * A ThreadLocal value stays until it is reset, so a scope left set would keep steering
     * currentMetrics on this thread; the cache tests set it to null after each test.
     */
    var current: MetricsSnapshot?
        get() = scoped.get()
        set(value) = scoped.set(value)
}
