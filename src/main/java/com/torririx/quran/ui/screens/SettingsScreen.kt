/*
 * Draws the settings page as one scrolling column in which every control reads a StateFlow
 * collected from SettingsViewModel or AuthViewModel and writes back only by calling that view
 * model, so the screen keeps no state of its own and redraws when a flow emits. The theme, display
 * mode, display options and font sections are always shown. The hidden-users list, the admin-only
 * restricted list, the message line and the sign-out button appear only while isLoggedIn is true.
 * The two user lists draw whatever the blocked and restricted flows hold, and their buttons only
 * ask AuthViewModel to load them.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torririx.quran.ui.theme.getFontFamily
import com.torririx.quran.ui.viewmodel.AuthViewModel
import com.torririx.quran.ui.viewmodel.SettingsViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    authViewModel: AuthViewModel,
    isLoggedIn: Boolean,
    onSignOut: () -> Unit
) {
    // Each collectAsState turns a view-model flow into Compose state, so a new emission redraws
    // the parts of the column that read that value.
    val currentTheme by viewModel.currentTheme.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val showPlayButton by viewModel.showPlayButton.collectAsState()
    val showContinueReading by viewModel.showContinueReading.collectAsState()
    val fontName by viewModel.fontFamily.collectAsState()
    val fontSize by viewModel.fontSize.collectAsState()

    // profile is nullable and may be null even while isLoggedIn is true; the code below treats
    // null as having no hidden users and as not being an admin.
    val profile by authViewModel.profile.collectAsState()
    val blockedUserProfiles by authViewModel.blockedUserProfiles.collectAsState()
    val profanityBlockedUsers by authViewModel.profanityBlockedUsers.collectAsState()
    val error by authViewModel.error.collectAsState()

    // verticalScroll lets every part of the long column be reached, including the sign-out button
    // at its foot, and the tests scroll their targets into view through it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingsSectionTitle("الثيم")
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each theme card is a selectable with Role.RadioButton inside a selectableGroup, so
            // accessibility services read the list as one single-choice group. A tap calls
            // selectTheme, and the border and check mark move only once currentTheme emits the new
            // value.
            viewModel.allThemes.forEach { theme ->
                // Themes are matched by id, as the view model resolves them.
                val selected = theme.id == currentTheme.id
                // clip comes before selectable so the press ripple is cut to the same 16 dp
                // rounded shape that the Surface draws.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .selectable(
                            selected = selected,
                            onClick = { viewModel.selectTheme(theme) },
                            role = Role.RadioButton
                        ),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = if (selected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A 32 dp circle filled with the theme's primaryColor previews the theme
                        // beside its name.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .background(theme.primaryColor, CircleShape)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // weight(1f) gives the name all the free width, which pushes the check
                        // icon to the far end of the row.
                        Text(
                            text = theme.themeName,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f)
                        )
                        if (selected) {
                            // contentDescription is null because the selected state is already
                            // announced through the selectable card.
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }
        }

        SettingsSectionTitle("وضع العرض")
        // The list index is the stored mode: 0 follows the system, 1 is light and 2 is dark.
        Row(modifier = Modifier.fillMaxWidth().selectableGroup()) {
            // forEachIndexed passes the index as mode, so reordering the labels would change the
            // value that each label stores.
            listOf("تلقائي", "فاتح", "داكن").forEachIndexed { mode, label ->
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .selectable(
                            selected = themeMode == mode,
                            onClick = { viewModel.setThemeMode(mode) },
                            role = Role.RadioButton
                        ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick = null hands clicks to the enclosing selectable Row, so a tap on
                    // either the circle or the label sets the mode, and the pair is announced as
                    // one control.
                    RadioButton(
                        selected = themeMode == mode,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = MaterialTheme.colorScheme.primary)
                    )
                    Text(text = label, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }

        SettingsSectionTitle("خيارات العرض")
        // Each switch writes straight through the view model; its checked state comes back from
        // the collected flow, not from the Switch itself.
        SettingsSwitchRow("زر التشغيل", showPlayButton) { viewModel.setShowPlayButton(it) }
        SettingsSwitchRow("بطاقة متابعة القراءة", showContinueReading) { viewModel.setShowContinueReading(it) }

        SettingsSectionTitle("الخط")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // fontName is compared as an exact string with each entry of allFonts, so a stored
            // name that matches none of them leaves every chip unselected. Each chip label is
            // drawn in its own font through getFontFamily.
            viewModel.allFonts.forEach { font ->
                FilterChip(
                    selected = fontName == font,
                    onClick = { viewModel.setFontFamily(font) },
                    label = { Text(font, fontFamily = getFontFamily(font)) },
                    colors = FilterChipDefaults.filterChipColors(
                        labelColor = MaterialTheme.colorScheme.onBackground,
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary
                    )
                )
            }
        }
        // The slider below uses steps = 13, which places 13 stops between 14 and 40 for 15
        // positions in all, each 26/14 ≈ 1.86 apart. Here toInt() drops the fraction instead of
        // rounding, so the second position, about 15.86, reads 15.
        Text(
            text = "حجم الخط: ${fontSize.toInt()}",
            color = MaterialTheme.colorScheme.onBackground
        )
        // Same range and steps as the reading sheet in SurahDetailScreen.
        Slider(
            value = fontSize,
            onValueChange = { viewModel.setFontSize(it) },
            valueRange = 14f..40f,
            steps = 13
        )

        // Everything below depends only on the isLoggedIn argument; the admin section further down
        // also needs the loaded profile.
        if (isLoggedIn) {
            SettingsSectionTitle("المستخدمون المخفيون")
            // The button only asks AuthViewModel to load the list; rows appear when
            // blockedUserProfiles emits.
            Button(onClick = { authViewModel.loadBlockedUserProfiles() }) {
                Text("عرض المخفيين")
            }
            // Only loaded profiles that are still listed in profile.blockedUsers are drawn. After
            // the unhide action, a row therefore vanishes as soon as the updated profile arrives,
            // without another load. A null profile or an empty list draws no rows, and a blank
            // displayName falls back to the userId.
            blockedUserProfiles.filter { it.userId in profile?.blockedUsers.orEmpty() }.forEach { user ->
                UserActionRow(name = user.displayName.ifEmpty { user.userId }, actionLabel = "إظهار") {
                    // blockUser with false reverses the hide for this one userId.
                    authViewModel.blockUser(user.userId, false)
                }
            }

            // The restricted-users tools are shown to admins only.
            if (profile?.isAdmin == true) {
                SettingsSectionTitle("المستخدمون المقيّدون")
                Button(onClick = { authViewModel.loadProfanityBlockedUsers() }) {
                    Text("عرض المقيّدين")
                }
                // Unlike the hidden list, these rows are not checked against the profile, so each
                // one stays until profanityBlockedUsers emits a list without it.
                profanityBlockedUsers.forEach { user ->
                    UserActionRow(name = user.displayName.ifEmpty { user.userId }, actionLabel = "فك الحظر") {
                        authViewModel.unblockProfanityUser(user.userId)
                    }
                }
            }

            // The error flow also carries success messages, so it is not drawn in the error colour.
            error?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // onSignOut belongs to the caller, so what signing out clears is decided there, not on
            // this screen.
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = onSignOut,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                Text("تسجيل الخروج")
            }
        }
    }
}

/**
 * Section heading drawn in the primary colour. Its 16 dp top padding adds to the column's 8 dp
 * spacing, and that gap is what separates one section from the next.
 */
@Composable
private fun SettingsSectionTitle(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)
    )
}

/**
 * Card row for a boolean setting. The Switch is fully controlled: it shows checked exactly as
 * given and passes each toggle to onCheckedChange, so it moves only once the caller's state
 * changes.
 */
@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

// One listed user with a single action button, used by both user lists.
@Composable
private fun UserActionRow(name: String, actionLabel: String, onAction: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name the free width, so the action button always sits at the
            // row end.
            Text(
                text = name,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onAction) {
                Text(actionLabel, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
