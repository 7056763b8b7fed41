/*
 * Turns a per-Dua key function into an index-based key lookup over the same items list.
 */
package com.torririx.quran.ui.screens

import com.torririx.quran.data.models.Dua

internal class IndexedItemKey(
    private val key: (Dua) -> Any,
    private val items: List<Dua>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
