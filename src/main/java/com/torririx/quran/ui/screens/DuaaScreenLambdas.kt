/*
 * Holds fixed composable lambdas, each drawing one piece of text, icon or bar for the duaa screen,
 * so callers can pass them into slot parameters of dialogs, buttons, menus and the top bar. Each
 * val on the object is set once, so every recomposition passes the same lambda instance into a
 * slot. The RowScope-typed values fit button content slots that take a RowScope receiver, while
 * the plain ones fit title, text, icon and menu item slots. topBar is the only value that reads
 * another one, topBarTitle.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torririx.quran.R

// Stateless composable lambdas shared by the duaa screen.
internal object DuaaScreenLambdas {
    val reportTypeTitle: @Composable (() -> Unit) = { Text(text = "نوع البلاغ", fontWeight = FontWeight.Bold) }

    val abuseButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "إساءة") }

    val sectarianButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "طائفية") }

    /**
     * Draws nothing, so passing it fills a composable slot that must be given while leaving that
     * slot empty.
     */
    val emptyContent: @Composable (() -> Unit) = { }

    /**
     * The same text is also in editCancelButtonText and deleteCancelButtonText. These are separate
     * values, so a wording change must be made in all three.
     */
    val reportCancelButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "إلغاء") }

    val editSaveButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "حفظ") }

    val editCancelButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "إلغاء") }

    val editDuaTitle: @Composable (() -> Unit) = { Text(text = "تعديل الدعاء", fontWeight = FontWeight.Bold) }

    /**
     * The white colour is hard-coded and ignores the theme, so it depends on the button behind it
     * having a colour that contrasts with white.
     */
    val deleteButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "حذف", color = Color.White) }

    val deleteCancelButtonText: @Composable (RowScope.() -> Unit) = { Text(text = "إلغاء") }

    /**
     * Unlike reportTypeTitle, editDuaTitle and topBarTitle, this title is not bold.
     */
    val deleteConfirmTitle: @Composable (() -> Unit) = { Text(text = "تأكيد الحذف") }

    val deleteConfirmText: @Composable (() -> Unit) = { Text(text = "هل أنت متأكد من حذف هذا الدعاء؟") }

    /**
     * fillMaxSize takes whatever size the parent gives. Inside topBar that is full width by 60dp,
     * so the title is centred in that bar.
     */
    val topBarTitle: @Composable (() -> Unit) = { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The typography and primary colour are read from MaterialTheme when this
                // composes, so a theme change restyles the title.
                Text(
                text = "الدعاء",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            ) } }

    /**
     * The content slot reads topBarTitle each time this runs, so any change to that title also
     * changes this 60dp bar.
     */
    val topBar: @Composable (() -> Unit) = { Surface(
                modifier = Modifier.fillMaxWidth().height(60.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 2.dp,
                content = topBarTitle
            ) }

    /**
     * The RowScope receiver places a 24dp image, a 16dp spacer and an 18sp bold label side by
     * side.
     */
    val signInButtonContent: @Composable (RowScope.() -> Unit) = {
            Image(
                painter = painterResource(id = R.drawable.f),
                contentDescription = "Google",
                modifier = Modifier.size(24.dp),
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = "تسجيل الدخول",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * fontSize fixes this text at 14sp whatever size the surrounding text style sets.
     */
    val newDuaPlaceholder: @Composable (() -> Unit) = { Text(text = "اكتب دعاءً جديداً...", fontSize = 14.sp) }

    /**
     * The AutoMirrored vector flips in right-to-left layouts, which suits the Arabic labels here;
     * the tint is fixed white and the size is 18dp.
     */
    val sendIcon: @Composable (() -> Unit) = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = "نشر",
                tint = Color.White,
                modifier = Modifier.size(18.dp),
            )
        }

    /**
     * With contentDescription set to null, accessibility services get no label from this icon, so
     * any label must come from whatever element holds it.
     */
    val menuIcon: @Composable (() -> Unit) = { Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null,
                tint = Color.Gray,
            ) }

    /**
     * These menu labels set no colour or style, so they take the defaults of the menu item that
     * holds them.
     */
    val copyDuaMenuText: @Composable (() -> Unit) = { Text(text = "نسخ الدعاء") }

    val blockPersonMenuText: @Composable (() -> Unit) = { Text(text = "حظر الشخص") }

    val reportMenuText: @Composable (() -> Unit) = { Text(text = "إبلاغ") }

    val editMenuText: @Composable (() -> Unit) = { Text(text = "تعديل") }

    val deleteMenuText: @Composable (() -> Unit) = { Text(text = "حذف") }

    /**
     * This is the only menu label with a set colour, and red sets it apart from the plain entries
     * above.
     */
    val systemBlockMenuText: @Composable (() -> Unit) = { Text(text = "حظر العضو (نظام)", color = Color.Red) }

}
