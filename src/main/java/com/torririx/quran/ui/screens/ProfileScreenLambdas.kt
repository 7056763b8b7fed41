package com.torririx.quran.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Extracted composable lambdas for [ProfileScreen].
 */
internal object ProfileScreenLambdas {
    /**
     * Main profile header content.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The Box fills whatever holds it; inside the 60dp header Surface, this keeps the
            // title centred both ways rather than pinned to the top-left.
            Text(
                text = "الملف الشخصي",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
        }
    }

    /**
     * Profile header surface.
     */
    internal val topBar: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth().height(60.dp),
            shadowElevation = 2.dp,
            color = MaterialTheme.colorScheme.surface,
            content = topBarTitle
        )
    }

    /**
     * Profile avatar change button overlay icon.
     */
    internal val changeAvatarIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.CameraAlt,
            contentDescription = "Change Avatar",
            modifier = Modifier.padding(6.dp),
            tint = Color.White
        )
    }

    /**
     * "إلغاء" cancel button label for the status dialog.
     */
    internal val statusCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * "حفظ" save button label for the status dialog.
     */
    internal val statusSaveButtonText: @Composable RowScope.() -> Unit = {
        Text("حفظ")
    }

    /**
     * Inline "حفظ" save button for edit username dialog.
     */
    internal val nameSaveButtonText: @Composable RowScope.() -> Unit = {
        Text("حفظ")
    }

    /**
     * Dialog title for edit username dialog.
     */
    internal val nameDialogTitle: @Composable () -> Unit = {
        Text("تغيير اسم المستخدم", fontWeight = FontWeight.Bold)
    }

    /**
     * "تم" Done confirm button label.
     */
    internal val doneButtonText: @Composable RowScope.() -> Unit = {
        Text("تم")
    }

    /**
     * "إغلاق" close button label.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        Text("إغلاق")
    }

    /**
     * "إغلاق" close button label.
     */
    internal val avatarCloseButtonText: @Composable RowScope.() -> Unit = {
        Text("إغلاق")
    }

    /**
     * Label for the new username field.
     */
    internal val newNameLabel: @Composable () -> Unit = {
        Text("الاسم الجديد")
    }

    /**
     * Google sync button icon + label.
     */
    internal val googleSyncButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Sync, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("مزامنة مع جوجل")
    }

    /**
     * Dialog title for the status update dialog.
     */
    internal val statusDialogTitle: @Composable () -> Unit = {
        Text("تحديث الحالة الإيمانية", fontWeight = FontWeight.Bold)
    }

    /**
     * Placeholder text for the status field.
     */
    internal val statusPlaceholder: @Composable () -> Unit = {
        Text("مثلاً: اللهم اجعل القرآن ربيع قلبي...")
    }

    /**
     * "إلغاء" cancel button label for edit username dialog.
     */
    internal val nameCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * Avatar picker dialog title text.
     */
    internal val avatarDialogTitle: @Composable () -> Unit = {
        Text("اختر صورتك الرمزية", fontWeight = FontWeight.Bold)
    }

    /**
     * Badge manager dialog title with description text.
     */
    internal val badgeDialogTitle: @Composable () -> Unit = {
        Column {
            // The Column stacks the bold title above the grey hint, so both sit in the dialog's
            // single title slot.
            Text("إدارة الأوسمة", fontWeight = FontWeight.Bold)
            // The limit of 6 is written into this literal, so it follows no count value and has to
            // be edited by hand if the selection limit ever changes.
            Text("اختر حتى 6 أوسمة مكتسبة لعرضها في ملفك الشخصي:", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }

    /**
     * Badge management button icon + label.
     */
    internal val manageBadgesButtonContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The inner Row aligns icon and label vertically on its own, whatever alignment the
            // enclosing RowScope uses. The null description marks the icon as decorative because
            // the text beside it carries the meaning. The 18dp size is smaller than the 24dp
            // Material default.
            Icon(Icons.Default.Stars, contentDescription = null, modifier = Modifier.size(18.dp))
            // This is the same 8dp gap as the sync button, so the two buttons stay visually
            // matched.
            Spacer(Modifier.width(8.dp))
            // This is the same wording as the badge dialog title, so the button and the dialog it
            // opens read alike.
            Text("إدارة الأوسمة")
        }
    }
}
