/*
 * Draws the signed-in user's own profile screen from the state flows of AuthViewModel and sends
 * every edit back through that view model rather than changing local copies. While no profile has
 * arrived it shows a spinner and asks for the user's profile once an auth uid is known. After that
 * it lays out the avatar, name, spiritual state, featured badges, counters and a four-column grid
 * of all badges. Four local flags open the avatar, name, spiritual-state and badge dialogs.
 * ProfileAvatar, ProfileStatusPill, ProfileStatsRow and ProfileBadgeChips are shared with
 * PublicProfileScreen.
 */
package com.torririx.quran.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.torririx.quran.R
import com.torririx.quran.data.models.Badge
import com.torririx.quran.data.models.BadgeDetails
import com.torririx.quran.data.models.UserProfile
import com.torririx.quran.ui.theme.toArabicDigits
import com.torririx.quran.ui.viewmodel.AuthViewModel

/**
 * Recomposes whenever profile, user or error emits. Dialog edits only call the view model, so the
 * screen reflects a change only after the profile flow emits the updated value.
 */
@Composable
fun ProfileScreen(authViewModel: AuthViewModel) {
    // A null profile selects the loading branch below; any non-null value selects the full layout.
    val profile by authViewModel.profile.collectAsState()
    val user by authViewModel.user.collectAsState()
    // A non-null value is shown once in the snackbar by the effect below.
    val error by authViewModel.error.collectAsState()

    // Remembered so the host, and any snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // These flags and drafts use plain remember, so an open dialog and its typed text are lost
    // when the activity is recreated.
    var showAvatarDialog by remember { mutableStateOf(false) }
    var showNameDialog by remember { mutableStateOf(false) }
    var showStatusDialog by remember { mutableStateOf(false) }
    var showBadgeDialog by remember { mutableStateOf(false) }
    // Draft text for the name dialog, reseeded from the stored name each time the dialog opens.
    var newName by remember { mutableStateOf("") }
    var newState by remember { mutableStateOf("") }

    // The error flow also carries progress and success messages. Each one is shown once and
    // cleared only after its snackbar has been dismissed.
    LaunchedEffect(error) {
        // The effect is keyed on error, so a new message cancels the one still waiting on
        // showSnackbar. Only the newest message then reaches clearError, and the older one is
        // simply replaced.
        error?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            authViewModel.clearError()
        }
    }

    // Content receives the Scaffold padding so it is not drawn under the top bar or the snackbar.
    Scaffold(
        topBar = ProfileScreenLambdas.topBar,
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        // The delegated state cannot be smart-cast, so it is read once into a local.
        val currentProfile = profile

        // The spinner stays up for as long as profile is null, including while user is still null.
        if (currentProfile == null) {
            // getUserProfileById creates a missing users/{uid} document, after which the profile
            // flow emits and this branch is left.
            LaunchedEffect(user?.uid) {
                // Keyed on uid, so the load runs once per signed-in user and again only if the uid
                // changes; a null user loads nothing.
                user?.uid?.let { uid -> authViewModel.loadPublicProfile(uid) }
            }
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Chooses the first non-blank name. A profile name of "  " with an auth name "Sara"
            // shows "Sara"; if both are blank, the fixed fallback is shown.
            val displayName = currentProfile.displayName
                .ifBlank { user?.displayName.orEmpty() }
                .ifBlank { "مستخدم" }
            // A set, so each cell of the badge grid below checks unlock status by id lookup
            // instead of scanning the list.
            val unlockedIds = currentProfile.badges.filter { it.isUnlocked }.map { it.id }.toSet()
            // Order follows profile.badges, not the featuredBadges list. An id in featuredBadges
            // with no matching entry in badges is silently dropped, so it shows no chip.
            val featuredBadges = currentProfile.badges.filter { currentProfile.featuredBadges.contains(it.id) }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Avatar with the camera overlay that opens the picker
                Box(contentAlignment = Alignment.BottomEnd) {
                    // Size and border are passed in; ProfileAvatar adds the circular clip in front
                    // of them.
                    ProfileAvatar(
                        photoUrl = currentProfile.photoUrl,
                        modifier = Modifier
                            .size(110.dp)
                            .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                    )
                    // The clickable comes after the clip, so only the round area reacts to a tap.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary)
                            .clickable { showAvatarDialog = true },
                        contentAlignment = Alignment.Center
                    ) {
                        ProfileScreenLambdas.changeAvatarIcon()
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Name with its edit button
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a long name shrink and wrap instead of pushing
                    // the edit button out of the row.
                    Text(
                        text = displayName,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    // The field is seeded with the stored name, not the displayed fallback, so a
                    // blank stored name opens an empty field.
                    IconButton(
                        onClick = {
                            newName = currentProfile.displayName
                            showNameDialog = true
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = "تعديل", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))

                // Shows the profile status as stored, with no fallback text.
                ProfileStatusPill(currentProfile.status)

                // Spiritual state with its edit button. The button stays visible when the state is
                // empty so it can be set for the first time.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty state hides the text, leaving only the edit button in the row.
                    if (currentProfile.spiritualState.isNotEmpty()) {
                        Text(
                            text = currentProfile.spiritualState,
                            modifier = Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Like the name button, it reseeds the draft each time, so text from an
                    // earlier cancelled edit is discarded.
                    IconButton(
                        onClick = {
                            newState = currentProfile.spiritualState
                            showStatusDialog = true
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = "تعديل", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                }

                // The spacer sits inside the check, so there is no extra gap when nothing is
                // featured.
                if (featuredBadges.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    ProfileBadgeChips(badges = featuredBadges)
                }

                Spacer(modifier = Modifier.height(16.dp))
                // The same counters card is used on the public profile.
                ProfileStatsRow(profile = currentProfile)
                Spacer(modifier = Modifier.height(20.dp))

                // All badges, unlocked or not, in the order of BadgeDetails
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "الأوسمة",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // The button opens the dialog that lists only unlocked badges.
                    OutlinedButton(
                        onClick = { showBadgeDialog = true },
                        content = ProfileScreenLambdas.manageBadgesButtonContent
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The cell order follows the iteration order of BadgeDetails.info. With 10
                // entries, chunked(4) gives rows of 4, 4 and 2, and the last row is padded with
                // two spacers.
                BadgeDetails.info.entries.toList().chunked(4).forEach { rowEntries ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // Each entry is destructured into its id and its details; details.first
                        // supplies the label under the icon.
                        rowEntries.forEach { (id, details) ->
                            val unlocked = unlockedIds.contains(id)
                            // A single tint drives the icon, the label and the faint cell
                            // background, so locked cells are greyed out as a whole.
                            val tint = if (unlocked) MaterialTheme.colorScheme.primary else Color.Gray
                            // weight(1f) gives each of the four cells an equal share of the row
                            // width.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(4.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(tint.copy(alpha = 0.08f))
                                    .padding(vertical = 8.dp, horizontal = 4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = if (unlocked) Icons.Default.EmojiEvents else Icons.Default.Lock,
                                    contentDescription = null,
                                    modifier = Modifier.size(26.dp),
                                    tint = tint
                                )
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = details.first,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = tint,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2
                                )
                            }
                        }
                        // Keeps cells the same width when the last row is short
                        repeat(4 - rowEntries.size) { Spacer(modifier = Modifier.weight(1f)) }
                    }
                }
            }

            // Every choice inside the dialog also closes it, so a single tap either saves an
            // avatar or starts the sync.
            if (showAvatarDialog) {
                AlertDialog(
                    onDismissRequest = { showAvatarDialog = false },
                    title = ProfileScreenLambdas.avatarDialogTitle,
                    text = {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            (1..6).chunked(3).forEach { rowIds ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                    horizontalArrangement = Arrangement.SpaceEvenly
                                ) {
                                    // The ids run 1..6 and are split by chunked(3) into two rows
                                    // of three. Each is stored as "p_<n>", a value that
                                    // ProfileAvatar resolves to a bundled drawable.
                                    rowIds.forEach { n ->
                                        ProfileAvatar(
                                            photoUrl = "p_$n",
                                            modifier = Modifier
                                                .size(64.dp)
                                                .clickable {
                                                    // The new value is saved through the view model, so
                                                    // the large avatar changes only after the profile
                                                    // flow emits it.
                                                    authViewModel.updatePhotoUrl("p_$n")
                                                    showAvatarDialog = false
                                                }
                                        )
                                    }
                                }
                            }
                            // Sync is offered as an alternative to picking one of the bundled
                            // avatars.
                            Spacer(modifier = Modifier.height(12.dp))
                            // The dialog is closed straight away, without waiting for the sync to
                            // finish.
                            Button(
                                onClick = {
                                    authViewModel.syncGoogleProfile()
                                    showAvatarDialog = false
                                },
                                modifier = Modifier.fillMaxWidth(),
                                content = ProfileScreenLambdas.googleSyncButtonContent
                            )
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = { showAvatarDialog = false },
                            content = ProfileScreenLambdas.avatarCloseButtonText
                        )
                    }
                )
            }

            // Save and Cancel both close the dialog; only Save with non-blank text calls the view
            // model.
            if (showNameDialog) {
                AlertDialog(
                    onDismissRequest = { showNameDialog = false },
                    title = ProfileScreenLambdas.nameDialogTitle,
                    text = {
                        OutlinedTextField(
                            value = newName,
                            onValueChange = { newName = it },
                            label = ProfileScreenLambdas.newNameLabel,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                // The view model applies the weekly limit and the profanity checks.
                                if (newName.isNotBlank()) {
                                    // The draft is passed untrimmed, so any handling of
                                    // surrounding spaces is left to the view model.
                                    authViewModel.updateDisplayName(newName)
                                }
                                showNameDialog = false
                            },
                            content = ProfileScreenLambdas.nameSaveButtonText
                        )
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showNameDialog = false },
                            content = ProfileScreenLambdas.nameCancelButtonText
                        )
                    }
                )
            }

            // There is no blank check here, so saving an empty field sends "" and the state text
            // is then hidden.
            if (showStatusDialog) {
                AlertDialog(
                    onDismissRequest = { showStatusDialog = false },
                    title = ProfileScreenLambdas.statusDialogTitle,
                    text = {
                        OutlinedTextField(
                            value = newState,
                            onValueChange = { newState = it },
                            placeholder = ProfileScreenLambdas.statusPlaceholder,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        )
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                authViewModel.updateSpiritualState(newState)
                                showStatusDialog = false
                            },
                            content = ProfileScreenLambdas.statusSaveButtonText
                        )
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { showStatusDialog = false },
                            content = ProfileScreenLambdas.statusCancelButtonText
                        )
                    }
                )
            }

            // The badge list is taken from the same profile snapshot as the rest of the screen.
            if (showBadgeDialog) {
                // Locked badges are never offered, so the view model is only ever asked to toggle
                // badges that are already unlocked.
                val unlockedBadges = currentProfile.badges.filter { it.isUnlocked }
                AlertDialog(
                    onDismissRequest = { showBadgeDialog = false },
                    title = ProfileScreenLambdas.badgeDialogTitle,
                    text = {
                        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                            // Each checkbox state is read from currentProfile, so a tick appears
                            // only after the view model has updated the profile and the flow has
                            // emitted.
                            unlockedBadges.forEach { badge ->
                                // The view model refuses a seventh featured badge and reports it
                                // through the error flow.
                                val checked = currentProfile.featuredBadges.contains(badge.id)
                                // Tapping anywhere on the row toggles the badge, not only the
                                // checkbox itself.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { authViewModel.toggleFeaturedBadge(badge.id) },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Same action as the row click; the checkbox never holds state
                                    // of its own.
                                    Checkbox(
                                        checked = checked,
                                        onCheckedChange = { authViewModel.toggleFeaturedBadge(badge.id) }
                                    )
                                    Text(text = badge.title, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    },
                    confirmButton = {
                        TextButton(
                            onClick = { showBadgeDialog = false },
                            content = ProfileScreenLambdas.doneButtonText
                        )
                    }
                )
            }
        }
    }
}

/**
 * Shows a profile photo in a circle. Names starting with "p_" are bundled drawables looked up by
 * name, as in DuaItem; an empty value becomes "p_1". Anything else, or a "p_" name with no
 * drawable, is loaded by coil, with R.drawable.a shown if loading fails. Size and border come
 * from [modifier].
 */
@Composable
internal fun ProfileAvatar(photoUrl: String, modifier: Modifier = Modifier) {
    // Needed to resolve drawable names against this app's package.
    val context = LocalContext.current
    // An empty value falls back to "p_1", so a user who has never chosen an avatar still gets one.
    val photo = photoUrl.ifEmpty { "p_1" }
    // getIdentifier returns 0 when no drawable has that name. Any other value leaves resId at 0,
    // so both cases take the coil branch below.
    val resId = if (photo.startsWith("p_")) {
        context.resources.getIdentifier(photo, "drawable", context.packageName)
    } else 0
    // The clip comes first so clicks and borders passed in modifier follow the circle.
    val avatarModifier = Modifier.clip(CircleShape).then(modifier)
    // A "p_3" value matching a bundled drawable is drawn directly. A web URL, or a "p_" name with
    // no drawable, is handed to coil instead.
    if (resId != 0) {
        Image(painter = painterResource(id = resId), contentDescription = null, modifier = avatarModifier, contentScale = ContentScale.Crop)
    } else {
        // Crop fills the circle and cuts off the overflow rather than letting the image letterbox.
        AsyncImage(model = photo, contentDescription = null, modifier = avatarModifier, error = painterResource(id = R.drawable.a), contentScale = ContentScale.Crop)
    }
}

/**
 * RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends at any text
 * length.
 */
@Composable
internal fun ProfileStatusPill(status: String) {
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
    ) {
        Text(
            text = status,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * The five profile counters in one card, with Arabic digits.
 */
@Composable
internal fun ProfileStatsRow(profile: UserProfile) {
    // Full width, with SpaceEvenly spreading the five items across it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // The counters always appear in this fixed order: verses, surahs, streak, duas,
            // reactions.
            ProfileStatItem(profile.totalVersesRead, "آية")
            ProfileStatItem(profile.totalSurahsRead, "سورة")
            ProfileStatItem(profile.readingStreak, "يوم")
            ProfileStatItem(profile.totalDuas, "دعاء")
            ProfileStatItem(profile.totalReactions, "تفاعل")
        }
    }
}

/**
 * Shows one counter: the value in bold above its small grey label.
 */
@Composable
private fun ProfileStatItem(value: Int, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The Int is converted with toArabicDigits before it is drawn.
        Text(
            text = value.toArabicDigits(),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        Text(text = label, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
    }
}

/**
 * Badges as small chips, three to a row. Used for featured badges here and for unlocked badges on
 * the public profile.
 */
@Composable
internal fun ProfileBadgeChips(badges: List<Badge>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // chunked(3) gives rows of three. Five badges make rows of 3 and 2, and the second row
        // gets one spacer.
        badges.chunked(3).forEach { rowBadges ->
            Row(modifier = Modifier.fillMaxWidth()) {
                // Each chip takes weight(1f), so the chips in a row share its width equally.
                rowBadges.forEach { badge ->
                    Surface(
                        modifier = Modifier.weight(1f).padding(4.dp),
                        shape = RoundedCornerShape(50),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(
                                Icons.Default.EmojiEvents,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // maxLines = 1 keeps a long title from making one chip taller than its
                            // neighbours.
                            Text(
                                text = badge.title,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1
                            )
                        }
                    }
                }
                // The spacers fill the missing slots, so a short last row keeps the same chip
                // width as the full rows.
                repeat(3 - rowBadges.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
