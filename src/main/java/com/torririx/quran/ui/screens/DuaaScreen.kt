/*
 * Renders a feed of duas from DuaViewModel and lets signed-in users read, react to, copy, hide and
 * report them, while admins can also edit, delete, suspend authors and post new ones. DuaaScreen
 * collects the view model's duas and error flows, drops entries whose author is in the profile's
 * blockedUsers, and hosts the edit, delete and report dialogs. Each dialog is driven by a
 * remembered MutableState that is handed down to the list item content, so an item action sets the
 * state and the dialog appears on the next recomposition. DuaItem draws one card and its overflow
 * menu, and ReactionButton draws the heart with its count.
 */
package com.torririx.quran.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torririx.quran.R
import com.torririx.quran.data.models.Dua
import com.torririx.quran.data.models.UserProfile
import com.torririx.quran.ui.theme.toArabicDigits
import com.torririx.quran.ui.viewmodel.DuaViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The profile is nullable and every role flag is derived from it, so passing null yields a
 * signed-out screen with no admin or blocked state. onBlockUser receives an author id and a
 * Boolean that the menu sets to false for hiding and to true for the admin suspend action.
 */
@Composable
fun DuaaScreen(
    viewModel: DuaViewModel,
    userProfile: UserProfile?,
    onUserClick: (String) -> Unit,
    onLoginClick: () -> Unit,
    onBlockUser: (String, Boolean) -> Unit,
    onRefreshProfile: () -> Unit = {}
) {
    val duas by viewModel.duas.collectAsState()
    val error by viewModel.error.collectAsState()
    var newDuaText by remember { mutableStateOf("") }
    
    // Missing profile fields fall back to false or an empty list, so a null profile can never
    // unlock the admin input or hide anyone.
    val isAdmin = userProfile?.isAdmin ?: false
    val isBlocked = userProfile?.isBlocked ?: false
    val isLoggedIn = userProfile != null
    val blockedUsers = userProfile?.blockedUsers ?: emptyList()
    
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Hide duas written by blocked users
    val visibleDuas = remember(duas, blockedUsers) {
        duas.filter { !blockedUsers.contains(it.userId) }
    }

    // Each holder is kept as a MutableState object as well as a delegated var, because the holders
    // themselves are passed to the item content below and writes made there must reach these same
    // dialogs.
    val editingDuaState = remember { mutableStateOf<Dua?>(null) }
    var editingDua by editingDuaState
    val editedContentState = remember { mutableStateOf("") }
    var editedContent by editedContentState
    val deletingDuaState = remember { mutableStateOf<Dua?>(null) }
    var deletingDua by deletingDuaState
    val reportingDuaState = remember { mutableStateOf<Dua?>(null) }
    var reportingDua by reportingDuaState
    val showReportDialogState = remember { mutableStateOf(false) }
    var showReportDialog by showReportDialogState

    // Keyed only on error, so it runs again whenever the message changes. showSnackbar suspends
    // until the snackbar is dismissed or times out, and clearError runs only after that, so each
    // message is shown once before it is cleared.
    LaunchedEffect(error) {
        // Errors are only shown to logged-in users; otherwise they are dropped
        if (!isLoggedIn) {
            viewModel.clearError()
        } else {
            error?.let { msg ->
                snackbarHostState.showSnackbar(msg)
                viewModel.clearError()
            }
        }
    }


    // The report dialog needs both the flag and a target dua; the report action sets both before
    // the dialog can appear.
    if (showReportDialog && reportingDua != null) {
        AlertDialog(
            onDismissRequest = { showReportDialog = false },
            title = { Text("بلاغ عن دعاء أو تعليق", color = Color.Black, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("اختر نوع المخالفة:")
                    Spacer(modifier = Modifier.height(12.dp))
                    // Each reason button sends the dua id with a fixed reason string and then
                    // clears both the flag and the target. The !! relies on the enclosing check
                    // that reportingDua is non-null. Cancelling only lowers the flag and leaves
                    // reportingDua set.
                    Button(
                        onClick = {
                            viewModel.reportDua(reportingDua!!.id, "إساءة")
                            showReportDialog = false
                            reportingDua = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    ) { Text("إساءة") }
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(
                        onClick = {
                            viewModel.reportDua(reportingDua!!.id, "طائفية")
                            showReportDialog = false
                            reportingDua = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    ) { Text("طائفية") }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showReportDialog = false }) { Text("إلغاء", color = Color.Gray) } },
            containerColor = Color.White
        )
    }

    // Editing is open whenever editingDua is non-null. The text field shows editedContent,
    // whatever it last held, because this dialog never resets it.
    if (editingDua != null) {
        AlertDialog(
            onDismissRequest = { editingDua = null },
            title = { Text("تعديل التعليق", color = Color.Black, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = editedContent,
                    onValueChange = { editedContent = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.Black),
                    shape = RoundedCornerShape(12.dp)
                )
            },
            confirmButton = {
                Button(onClick = { 
                    editingDua?.let { d ->
                        viewModel.updateDua(d.id, editedContent, userProfile, onRefreshProfile)
                    }
                    editingDua = null
                }) { Text("حفظ") }
            },
            dismissButton = { TextButton(onClick = { editingDua = null }) { Text("إلغاء") } },
            containerColor = Color.White
        )
    }

    // Deleting asks for confirmation first; only the red button calls deleteDua, and every way out
    // clears deletingDua so the dialog closes.
    if (deletingDua != null) {
        AlertDialog(
            onDismissRequest = { deletingDua = null },
            title = { Text("حذف التعليق", color = Color.Black, fontWeight = FontWeight.Bold) },
            text = { Text("هل تريد حذف هذا التعليق؟", color = Color.Black) },
            confirmButton = {
                Button(
                    onClick = { 
                        deletingDua?.let { d -> viewModel.deleteDua(d.id) }
                        deletingDua = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red)
                ) { Text("حذف") }
            },
            dismissButton = { TextButton(onClick = { deletingDua = null }) { Text("إلغاء") } },
            containerColor = Color.White
        )
    }

    Scaffold(
        topBar = {},
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            
            // Signed-out users see only the sign-in button, so the list, reactions and menus are
            // never composed for them.
            if (!isLoggedIn) {
                // UI for non-logged-in users
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Button(
                        onClick = onLoginClick,
                        modifier = Modifier.height(56.dp).fillMaxWidth(0.7f),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = Color.White
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp),
                        content = DuaaScreenLambdas.signInButtonContent
                    )
                }
            } else {
                // UI for logged-in users
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(top = 12.dp, bottom = if (isAdmin && !isBlocked) 80.dp else 12.dp)
                ) {
                    // Keys come from each dua's id, so list state follows a dua when the filtered
                    // list shifts. The item content gets the filtered list, the role flags, the
                    // view model, a coroutine scope, context, the snackbar host and all five
                    // dialog state holders, which lets an item open any of the dialogs above.
                    items(
                        count = visibleDuas.size,
                        key = IndexedItemKey({ it.id }, visibleDuas),
                        contentType = IndexedContentType(NullContentType(), visibleDuas),
                        itemContent = { index -> DuaItemsContent(
                            visibleDuas, isLoggedIn, isAdmin, userProfile, viewModel, scope, onUserClick, context, onBlockUser,
                            snackbarHostState, deletingDuaState, editingDuaState, editedContentState, reportingDuaState, showReportDialogState
                        ).invoke(this, index) }
                    )
                }
            }

            // Sticky input area at the bottom (Admin only, not blocked)
            if (isAdmin && !isBlocked) {
                // Aligned to the bottom of the Box so it overlays the list rather than taking
                // space in it, with imePadding lifting it above the on-screen keyboard.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Transparent)
                        .offset(y = 20.dp)
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .imePadding(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextField(
                        value = newDuaText,
                        onValueChange = { newDuaText = it },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 40.dp, max = 100.dp),
                        textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                        placeholder = { Text("اكتب دعاءك...") },
                        shape = RoundedCornerShape(24.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.8f),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                            errorIndicatorColor = Color.Transparent
                        )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    IconButton(
                        onClick = { 
                            if (newDuaText.isNotBlank()) {
                                viewModel.addDua(newDuaText, userProfile, onRefreshProfile) {
                                    newDuaText = ""
                                }
                            }
                        },
                        modifier = Modifier
                            .size(38.dp)
                            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(50)),
                        content = DuaaScreenLambdas.sendIcon
                    )
                }
            }
        }
    }
}


/**
 * Draws one dua card. The flags and currentUser decide which menu entries appear, and every action
 * is passed up through callbacks rather than handled here.
 */
@Composable
fun DuaItem(
    dua: Dua,
    isLoggedIn: Boolean,
    isAdmin: Boolean,
    currentUser: UserProfile?,
    onReact: (String) -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
    onUserClick: (String) -> Unit,
    onReport: () -> Unit,
    onCopy: () -> Unit,
    onBlockUser: (String, Boolean) -> Unit
) {
    // The timestamp is read as epoch milliseconds and formatted as year/month/day with 24-hour
    // time in the device locale, then passed through toArabicDigits. The formatter is built again
    // on every recomposition.
    val dateStr = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(dua.timestamp)).toArabicDigits()
    var showMenu by remember { mutableStateOf(false) }
    val context = LocalContext.current

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.clickable { onUserClick(dua.userId) }, verticalAlignment = Alignment.CenterVertically) {
                    // Photos named "p_…" are bundled drawables; anything else is loaded as a URL
                    val photo = dua.userPhotoUrl.ifEmpty { "p_1" }
                    val resId = if (photo.startsWith("p_")) {
                        context.resources.getIdentifier(photo, "drawable", context.packageName)
                    } else 0
                    // A non-zero id means a bundled drawable was found. Otherwise the raw value
                    // goes to Coil, so a URL is loaded from the network and any value that fails
                    // to load shows the error drawable.
                    if (resId != 0) {
                        Image(painter = painterResource(id = resId), contentDescription = null, modifier = Modifier.size(32.dp).clip(CircleShape).border(1.dp, Color.LightGray, CircleShape), contentScale = ContentScale.Crop)
                    } else {
                        AsyncImage(model = photo, contentDescription = null, modifier = Modifier.size(32.dp).clip(CircleShape).border(1.dp, Color.LightGray, CircleShape), error = painterResource(id = R.drawable.a), contentScale = ContentScale.Crop)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // An empty author name is replaced by a fixed label, so the header never shows
                    // an empty name.
                    Text(text = dua.userName.ifEmpty { "مستخدم" }, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                }
                
                Box(contentAlignment = Alignment.TopEnd) {
                    IconButton(onClick = { showMenu = true }, modifier = Modifier.size(24.dp), content = DuaaScreenLambdas.menuIcon)
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Copy is always offered. Each entry closes the menu before running its
                        // callback, so the menu is already dismissed when the action starts.
                        DropdownMenuItem(text = { Text("نسخ", fontSize = 13.sp, fontWeight = FontWeight.Medium) }, onClick = { showMenu = false; onCopy() })
                        
                        // Hide and report are offered only to signed-in users, only for duas with
                        // a non-empty author id, and never for the user's own duas. Hiding calls
                        // onBlockUser with false.
                        if (isLoggedIn && dua.userId != "" && dua.userId != currentUser?.userId) {
                            DropdownMenuItem(text = { Text("إخفاء العضو", fontSize = 13.sp, fontWeight = FontWeight.Medium) }, onClick = { showMenu = false; onBlockUser(dua.userId, false) })
                            DropdownMenuItem(text = { Text("إبلاغ", fontSize = 13.sp, fontWeight = FontWeight.Medium) }, onClick = { showMenu = false; onReport() })
                        }
                        // Admins also get edit, delete and suspend, whoever wrote the dua. Suspend
                        // calls onBlockUser with true, while hide uses false.
                        if (isAdmin) {
                            Divider(modifier = Modifier.padding(vertical = 4.dp), color = Color.Gray.copy(alpha = 0.1f))
                            DropdownMenuItem(text = { Text("تعديل التعليق", fontSize = 13.sp, fontWeight = FontWeight.Medium) }, onClick = { showMenu = false; onEdit() })
                            DropdownMenuItem(text = { Text("حذف التعليق", fontSize = 13.sp, color = Color.Red.copy(alpha = 0.8f), fontWeight = FontWeight.Medium) }, onClick = { showMenu = false; onDelete() })
                            DropdownMenuItem(text = { Text("إيقاف العضو", fontSize = 13.sp, color = Color.Red.copy(alpha = 0.8f), fontWeight = FontWeight.Medium) }, onClick = { showMenu = false; onBlockUser(dua.userId, true) })
                        }
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = dua.content, modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, textAlign = TextAlign.Start, lineHeight = 24.sp)
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The heart counts as filled only when this user's entry in userReactions is
                // exactly the heart emoji. With no signed-in user the key is null, so the lookup
                // normally finds nothing.
                val isHearted = dua.userReactions[currentUser?.userId] == "❤️"
                ReactionButton(
                    icon = if (isHearted) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    iconColor = if (isHearted) Color.Red else Color.Gray,
                    count = dua.reactions["❤️"] ?: 0,
                    enabled = isLoggedIn,
                    onClick = { onReact("❤️") }
                )
                Text(text = dateStr, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), fontSize = 10.sp)
            }
        }
    }
}

/**
 * Shows an icon with an optional count. In this code, enabled only chooses the count's colour:
 * primary when true, a faded onSurface when false.
 */
@Composable
fun ReactionButton(
    icon: ImageVector, 
    iconColor: Color, 
    count: Int, 
    enabled: Boolean, 
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick, 
        enabled = true,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconColor)
            // A zero count draws no number and no spacer, so an unreacted dua shows the bare icon;
            // a count of 12 is drawn as toArabicDigits("12").
            if (count > 0) {
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = count.toString().toArabicDigits(), color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
