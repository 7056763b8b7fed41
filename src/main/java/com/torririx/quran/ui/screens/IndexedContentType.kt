/*
 * Adapts a per-Dua content type function into an index-based one by applying it to items[i].
 */
package com.torririx.quran.ui.screens

import com.torririx.quran.data.models.Dua

internal class IndexedContentType(
    private val contentType: (Dua) -> Any?,
    private val items: List<Dua>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
