package com.jason.aismartcount.ui.screen

// Default content type for list items: none.
object FormHistoryNullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item maps to the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
