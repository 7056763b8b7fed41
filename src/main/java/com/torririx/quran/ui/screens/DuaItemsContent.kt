/*
 * Renders one row of a lazy list of duas by fetching the item at the given index and wiring every
 * DuaItem callback. Reactions go to the view model only for logged-in users. Otherwise, like
 * copying, they show a snackbar through the shared coroutine scope. Delete, edit and report only
 * write into MutableState holders owned by the caller, which decides what happens next.
 */
package com.torririx.quran.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torririx.quran.data.models.Dua
import com.torririx.quran.data.models.UserProfile
import com.torririx.quran.ui.viewmodel.DuaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable (LazyItemScope, Int) function type, so an instance can stand in
 * wherever an indexed item content lambda is expected.
 */
internal class DuaItemsContent(
    private val items: List<Dua>,
    private val isLoggedIn: Boolean,
    private val isAdmin: Boolean,
    private val userProfile: UserProfile?,
    private val viewModel: DuaViewModel,
    private val coroutineScope: CoroutineScope,
    private val onUserClick: (String) -> Unit,
    private val context: Context,
    private val onBlockUser: (String, Boolean) -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val duaToDelete: MutableState<Dua?>,
    private val editingDua: MutableState<Dua?>,
    private val editDuaText: MutableState<String>,
    private val duaToReport: MutableState<Dua?>,
    private val showReportOptions: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val dua = items[index]
        // The onEdit callback seeds editDuaText with the current content, so editing starts from
        // the existing text. onReport sets both the target dua and the flag.
        DuaItem(
            dua = dua,
            isLoggedIn = isLoggedIn,
            isAdmin = isAdmin,
            currentUser = userProfile,
            onReact = { reaction ->
                if (isLoggedIn) {
                    viewModel.reactToDua(dua.id, reaction)
                } else {
                    // showSnackbar suspends until the snackbar is dismissed, so it must run inside
                    // a launched coroutine rather than directly in the callback.
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar("يجب تسجيل الدخول للتفاعل مع الأدعية")
                    }
                }
            },
            onDelete = {
                duaToDelete.value = dua
            },
            onEdit = {
                editingDua.value = dua
                editDuaText.value = dua.content
            },
            onUserClick = onUserClick,
            onReport = {
                duaToReport.value = dua
                showReportOptions.value = true
            },
            onCopy = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("dua", dua.content)
                clipboard.setPrimaryClip(clip)
                coroutineScope.launch {
                    // This runs only after setPrimaryClip has returned.
                    snackbarHostState.showSnackbar("تم نسخ الدعاء")
                }
            },
            onBlockUser = onBlockUser
        )
    }
}
