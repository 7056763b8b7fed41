/*
 * Shows another user's profile by id, read only, with a report dialog and, for admins, a button
 * that blocks or unblocks the user. The screen reloads through AuthViewModel whenever userId
 * changes and picks loading, failure or content from isLoadingPublic and publicProfile. It reads
 * the viewer's own profile and auth user only to decide whether to offer the admin button.
 * Messages from reporting and blocking arrive on the shared error flow and are shown one at a time
 * in a snackbar. Layout pieces are reused from ProfileScreen.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torririx.quran.ui.viewmodel.AuthViewModel

/**
 * Navigation stays with the caller: onBack is invoked as given, and this screen never moves on by
 * itself.
 */
@Composable
fun PublicProfileScreen(
    userId: String,
    viewModel: AuthViewModel,
    onBack: () -> Unit
) {
    // Separate from profile: this flow holds the viewed user, while profile holds the signed-in
    // viewer.
    val publicProfile by viewModel.publicProfile.collectAsState()
    // While true, the content area shows only a spinner, whatever publicProfile holds.
    val isLoading by viewModel.isLoadingPublic.collectAsState()
    // Read only to learn whether the viewer is an admin.
    val myProfile by viewModel.profile.collectAsState()
    val user by viewModel.user.collectAsState()
    val error by viewModel.error.collectAsState()

    val snackbarHostState = remember { SnackbarHostState() }
    // The draft reason survives a dismiss, so reopening the dialog shows the text typed before.
    var showReportDialog by remember { mutableStateOf(false) }
    var reportReason by remember { mutableStateOf("") }

    // Keyed on userId, so opening a different user's profile in the same composable triggers a
    // fresh load.
    LaunchedEffect(userId) {
        viewModel.loadPublicProfile(userId)
    }

    // Report and admin results come back through the error flow; each is cleared once its
    // snackbar has been dismissed.
    LaunchedEffect(error) {
        // Keyed on error, so a new message replaces one still on screen before clearError runs for
        // the old one.
        error?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.clearError()
        }
    }

    // AlertDialog opens in its own window, so composing it before the Scaffold does not affect
    // layout.
    if (showReportDialog) {
        AlertDialog(
            onDismissRequest = { showReportDialog = false },
            title = reportDialogTitle,
            text = {
                OutlinedTextField(
                    value = reportReason,
                    onValueChange = { reportReason = it },
                    placeholder = reportReasonPlaceholder,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (reportReason.isNotBlank()) {
                            // A blank reason does nothing and leaves the dialog open. A sent
                            // reason is cleared so that the next report starts empty.
                            viewModel.reportUser(userId, reportReason)
                            reportReason = ""
                            showReportDialog = false
                        }
                    },
                    content = reportSendButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showReportDialog = false },
                    content = reportCancelButtonText
                )
            }
        )
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header row is drawn in every state, so back and report stay available during
                // loading and after a failed load.
                IconButton(onClick = onBack, content = profileBackIcon)
                Spacer(modifier = Modifier.weight(1f))
                // The report action uses the userId parameter, not the loaded profile, so it works
                // even when the profile failed to load.
                IconButton(onClick = { showReportDialog = true }, content = reportIcon)
            }

            // The delegated state cannot be smart-cast, so it is read once into a local.
            val profile = publicProfile

            // isLoading is tested first, so during a reload the previous profile is hidden behind
            // the spinner rather than shown stale.
            when {
                isLoading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // Reached only after loading has finished with no profile.
                profile == null -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "تعذر تحميل الملف", color = Color.Gray)
                    }
                }
                else -> {
                    // All unlocked badges are listed here, not only the ones the user has
                    // featured.
                    val unlockedBadges = profile.badges.filter { it.isUnlocked }
                    // The admin button is offered only to admins and never on their own profile.
                    val canModerate = myProfile?.isAdmin == true && userId != user?.uid

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // 100dp here, against 110dp on the user's own screen.
                        ProfileAvatar(
                            photoUrl = profile.photoUrl,
                            modifier = Modifier
                                .size(100.dp)
                                .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // ifEmpty, unlike the ifBlank chain on the user's own screen, so a
                        // whitespace-only name is shown as it is.
                        Text(
                            text = profile.displayName.ifEmpty { "مستخدم" },
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onBackground
                        )

                        // The blocked marker is shown to every viewer, not only to admins.
                        if (profile.isBlocked) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = MaterialTheme.colorScheme.errorContainer,
                                content = bannedAccountLabel
                            )
                        }

                        // The spacer before the pill is outside the blocked check, so the gap is
                        // kept either way.
                        Spacer(modifier = Modifier.height(6.dp))
                        ProfileStatusPill(profile.status)

                        // Empty text skips both the spacer and the text, leaving no gap.
                        if (profile.spiritualState.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = profile.spiritualState,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                        }

                        // Same counters card as the user's own screen.
                        Spacer(modifier = Modifier.height(16.dp))
                        ProfileStatsRow(profile = profile)

                        // With no unlocked badges, the heading is hidden along with the chips.
                        if (unlockedBadges.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(20.dp))
                            Text(
                                text = "الأوسمة",
                                modifier = Modifier.fillMaxWidth(),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onBackground
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            ProfileBadgeChips(badges = unlockedBadges)
                        }

                        // Placed last, after the badges, so it sits at the bottom of the scrolled
                        // content.
                        if (canModerate) {
                            Spacer(modifier = Modifier.height(24.dp))
                            // adminBlockUser reloads the public profile, so the label follows the
                            // new state once the reload finishes.
                            Button(
                                onClick = { viewModel.adminBlockUser(userId, !profile.isBlocked) },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (profile.isBlocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                                )
                            ) {
                                // The label is read from the same isBlocked flag as the action, so
                                // the text always names what a tap will do.
                                Text(if (profile.isBlocked) "إلغاء الحظر" else "حظر المستخدم")
                            }
                        }
                    }
                }
            }
        }
    }
}
