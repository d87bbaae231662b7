/*
 * Runs the completion callback once, synchronously, with nothing else done.
 */
package com.jason.aismartcount.ui.screen

internal fun saveHistoryDisplayStyleCompletion(onComplete: () -> Unit) {
    onComplete()
}
