/*
 * Composable pieces for the surah detail screen: two spacers for a lazy list and two 20dp icons
 * tinted with the primary colour. The spacers take a LazyItemScope receiver, so they can be passed
 * directly as item content in a lazy list. As top-level vals, each lambda is created once and
 * keeps the same reference across recompositions.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Placed as a trailing item, this adds 400dp of empty scrollable space after the last entry.
 * Changing the height changes how far the list can scroll past its end.
 */
internal val surahBottomSpacer: @Composable LazyItemScope.() -> Unit = {            
        Spacer(Modifier.height(400.dp))
    }
/**
 * This 10dp gap goes before the first entry, so the content does not start flush with the top of
 * the list.
 */
internal val surahTopSpacer: @Composable LazyItemScope.() -> Unit = {            
        Spacer(Modifier.height(10.dp))
    }
internal val surahSettingsIcon: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Filled.Settings,
                        contentDescription = "إعدادات",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
/**
 * The icon uses the same 20dp size and primary tint as the settings icon. The AutoMirrored arrow
 * flips in right-to-left layouts.
 */
internal val surahBackIcon: @Composable () -> Unit = {                        
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "رجوع",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
