package com.torririx.quran.ui.screens

// Default content type: every item maps to null.
internal class NullContentType : (Any?) -> Any? {
    /**
     * Returns null whether or not the item itself is null.
     */
    override fun invoke(item: Any?): Any? = null
}
