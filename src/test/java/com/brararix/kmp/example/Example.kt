/*
 * Shows a caller building a context per screen, calling the plain conversions, and running one
 * headless composition per context so the composable builders can read that context. The compose
 * tests use composeWith for the same purpose.
 */
package com.brararix.kmp.example

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.unit.dp
import com.brararix.kmp.code.power.pwhdp
import com.brararix.kmp.code.power.pwsdp
import com.brararix.kmp.code.power.pwsdpLw
import com.brararix.kmp.code.power.pwsdpQualifier
import com.brararix.kmp.common.DpQualifier
import com.brararix.kmp.compose.power.DimenPower
import com.brararix.kmp.compose.power.PowerSp
import com.brararix.kmp.core.BraraRixContext
import com.brararix.kmp.core.LocalBraraRixContext
import com.brararix.kmp.core.ScreenConfiguration
import kotlin.coroutines.EmptyCoroutineContext

/**
 * A caller's part: a context per screen, a few plain calls, and one headless composition per
 * context that provides it, as a Compose app does around its content.
 */

private object NoOpApplier : AbstractApplier<Unit>(Unit) {
    /**
     * The composition emits no nodes, so the applier has nothing to insert, move or remove.
     */
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

/** Composes [content] once, at once, with [context] provided. */
fun composeWith(context: BraraRixContext, content: @Composable () -> Unit) {
    // The recomposer is never started, so only the initial composition done in setContent runs.
    val composition = Composition(NoOpApplier, Recomposer(EmptyCoroutineContext))
    // The content runs inside the provider, so LocalBraraRixContext reads return context.
    composition.setContent { CompositionLocalProvider(LocalBraraRixContext provides context, content = content) }
    // Disposed at once, because the values were already read during composition.
    composition.dispose()
}

fun main() {
    // The smallest width is passed explicitly as 360, and orientation 1 is portrait.
    val phone = BraraRixContext(ScreenConfiguration(360f, 800f, 360f, orientation = 1), density = 3f)
    // Landscape, so inverters that name a landscape side apply here.
    val tablet = BraraRixContext(ScreenConfiguration(1280f, 800f, 800f, orientation = 2), density = 2f)
    for ((name, context) in listOf("portrait phone" to phone, "landscape tablet" to tablet)) {
        println("$name: 16.pwsdp = ${16.pwsdp(context)} px, 16.pwhdp = ${16.pwhdp(context)} px")
        println("$name: 16.pwsdpLw (width in landscape) = ${16.pwsdpLw(context)} px")
        // The phone's 360 misses the 600 threshold and keeps 16; the tablet's 800 meets it and
        // gets 24.
        println("$name: 16.pwsdpQualifier(24 from sw600) = ${16.pwsdpQualifier(context, 24, DpQualifier.SMALL_WIDTH, 600)} px")
        composeWith(context) {
            // The builder form of the same rule, in dp, inside the composition.
            val padding = DimenPower(16.dp).screen(DpQualifier.SMALL_WIDTH, 600, 24.dp).pwsdp
            // Scales 18 by the smallest width and returns it as sp.
            val title = PowerSp(18).pwssp
            println("$name: DimenPower(16.dp, 24.dp from sw600).pwsdp = $padding, PowerSp(18).pwssp = $title")
        }
    }
}
