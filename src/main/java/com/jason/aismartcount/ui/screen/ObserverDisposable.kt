/*
 * When returned from a DisposableEffect block, it makes Compose detach the given observer from the
 * owner's lifecycle once the effect leaves composition or restarts.
 */
package com.jason.aismartcount.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * [DisposableEffectResult]，在 dispose 时从生命周期中移除 observer。
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Only this exact observer instance is removed from this owner.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
