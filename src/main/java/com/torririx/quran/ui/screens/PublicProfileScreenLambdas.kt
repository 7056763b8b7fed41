/*
 * Composable lambdas for the public profile screen: back and report icons, report dialog title,
 * placeholder and button labels, a close label, and a banned-account notice, with Arabic text.
 * Each is a top-level val, so one lambda instance is built once and passed by reference as slot
 * content, and it keeps the same identity across recompositions. Theme colours and typography are
 * read inside each lambda when it composes, so they follow whichever MaterialTheme wraps the
 * caller.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The AutoMirrored arrow flips in right-to-left layouts, so it points the right way next to the
 * Arabic text.
 */
internal val profileBackIcon: @Composable () -> Unit = {                        
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "رجوع"
        )
    }
/**
 * The error colour is read at composition time, so the tint follows the active theme.
 */
internal val reportIcon: @Composable () -> Unit = {                        
        Icon(
            imageVector = Icons.Filled.Report,
            contentDescription = "إبلاغ",
            tint = MaterialTheme.colorScheme.error
        )
    }
internal val reportDialogTitle: @Composable () -> Unit = {
        Text("إبلاغ عن مخالفة", fontWeight = FontWeight.Bold)
    }
internal val reportReasonPlaceholder: @Composable () -> Unit = {
                    Text("اكتب السبب هنا...") 
                }
/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this lambda and the next
 * two can be passed straight in as button content.
 */
internal val reportSendButtonText: @Composable RowScope.() -> Unit = {
                    Text("إرسال")                                      
                }
internal val reportCancelButtonText: @Composable RowScope.() -> Unit = {
                    Text("إلغاء")
                }
internal val closeButtonText: @Composable RowScope.() -> Unit = {
            Text("إغلاق")
        }
/**
 * The padding sits on the Text itself, so the inset stays with the label whatever container wraps
 * it.
 */
internal val bannedAccountLabel: @Composable () -> Unit = {
                Text(
                    text = "هذا الحساب محظور حالياً",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
