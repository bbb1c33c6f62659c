/*
 * Connects composition code to the context the host provides: a static local that fails fast when
 * no provider exists, composable readers built on it, and a remember key for scaled entries.
 */
package com.brararix.kmp.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.brararix.kmp.common.UiModeType

/**
 * The host app provides its context here:
 * `CompositionLocalProvider(LocalBraraRixContext provides BraraRixContext(...)) { ... }`.
 */
val LocalBraraRixContext: ProvidableCompositionLocal<BraraRixContext> = staticCompositionLocalOf {
    // Runs only when a composable reads the local with no provider above it, and then throws
    // IllegalStateException.
    error("No BraraRixContext provided: wrap the content in CompositionLocalProvider(LocalBraraRixContext provides BraraRixContext(...))")
}

/**
 * The composable conversions read their context through this call, so it is valid only during
 * composition.
 */
@Composable
fun localBraraRixContext(): BraraRixContext = LocalBraraRixContext.current

@Composable
fun currentScreenConfiguration(): ScreenConfiguration = localBraraRixContext().configuration

/**
 * Resolves through DimenCache.metricsFor, so reading it also records this context's snapshot as
 * the latest metrics.
 */
val currentUiModeType: UiModeType
    @Composable
    get() = DimenCache.getCachedUiModeType(localBraraRixContext())

/** A remember key, equal exactly when all four inputs are equal. */
fun scaledEntryRememberStamp(
    uiModeOrdinal: Int,
    configuration: ScreenConfiguration,
    aspect: Float,
    ignoreMultiWindows: Boolean
): Any = listOf(uiModeOrdinal, configuration, aspect, ignoreMultiWindows)
