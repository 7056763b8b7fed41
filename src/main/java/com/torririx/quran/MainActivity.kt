/*
 * Builds the app's whole Compose UI in one activity: it opens the database, wraps its DAO in a
 * QuranRepository shared by three view models, and feeds settings from SettingsRepository into a
 * fourth. Theme mode, theme colour, badge unlocks and login state are collected from view-model
 * flows, so changes recompose the tree. A NavHost inside a Scaffold switches screens. Each screen
 * gets callbacks that drive the shared nav controller, and all destinations receive the same view
 * model instances. A custom bottom bar is drawn for every route except the surah and juz reading
 * routes.
 */
package com.torririx.quran

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.torririx.quran.data.local.QuranDatabase
import com.torririx.quran.data.repository.QuranRepository
import com.torririx.quran.data.repository.SettingsRepository
import com.torririx.quran.ui.Screen
import com.torririx.quran.ui.bottomNavItems
import com.torririx.quran.ui.components.BadgeUnlockDialog
import com.torririx.quran.ui.screens.AuthScreen
import com.torririx.quran.ui.screens.BookmarksScreen
import com.torririx.quran.ui.screens.DuaaScreen
import com.torririx.quran.ui.screens.MainScreen
import com.torririx.quran.ui.screens.ProfileScreen
import com.torririx.quran.ui.screens.PublicProfileScreen
import com.torririx.quran.ui.screens.SettingsScreen
import com.torririx.quran.ui.screens.SurahDetailScreen
import com.torririx.quran.ui.theme.QuranTheme
import com.torririx.quran.ui.viewmodel.AuthViewModel
import com.torririx.quran.ui.viewmodel.AuthViewModelFactory
import com.torririx.quran.ui.viewmodel.DuaViewModel
import com.torririx.quran.ui.viewmodel.DuaViewModelFactory
import com.torririx.quran.ui.viewmodel.QuranViewModel
import com.torririx.quran.ui.viewmodel.QuranViewModelFactory
import com.torririx.quran.ui.viewmodel.SettingsViewModel
import com.torririx.quran.ui.viewmodel.SettingsViewModelFactory

/**
 * enableEdgeToEdge runs before setContent, so content draws behind the system bars. The Scaffold
 * inner padding and navigationBarsPadding below keep the UI clear of them.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The Application is passed because QuranViewModelFactory requires it.
            MainContent(application)
        }
    }
}

@Composable
private fun MainContent(application: Application) {
    val context = LocalContext.current
    // The DAO and both repositories are rebuilt on every recomposition of MainContent. viewModel()
    // only calls a factory when the activity's store has no instance yet, so later copies are
    // never used by the view models.
    val dao = QuranDatabase.getDatabase(context).quranDao()
    val repository = QuranRepository(dao)
    val settingsRepository = SettingsRepository(context)
    
    // All four view models are scoped to the activity, not to a destination, so every screen below
    // shares one instance of each.
    val quranViewModel: QuranViewModel = viewModel(factory = QuranViewModelFactory(application, repository))
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModelFactory(repository))
    val duaViewModel: DuaViewModel = viewModel(factory = DuaViewModelFactory(repository))
    val settingsViewModel: SettingsViewModel = viewModel(factory = SettingsViewModelFactory(settingsRepository))
    
    val themeConfig by settingsViewModel.currentTheme.collectAsState()
    val themeMode by settingsViewModel.themeMode.collectAsState()
    // A non-null badge shows the unlock dialog. Dismissing it calls back into authViewModel, which
    // is expected to clear the flow and hide the dialog.
    val newlyUnlockedBadge by authViewModel.newlyUnlockedBadge.collectAsState()
    val systemInDarkTheme = isSystemInDarkTheme()
    
    // The mode value selects the theme: 1 forces light, 2 forces dark, and any other value (for
    // example 0) follows the system setting.
    val darkTheme = when (themeMode) {
        1 -> false // Light
        2 -> true  // Dark
        else -> systemInDarkTheme // Auto
    }
    
    QuranTheme(
        darkTheme = darkTheme,
        primaryColor = themeConfig.primaryColor
    ) {
        // The controller is remembered, so it and its back stack survive recompositions triggered
        // by theme or badge changes.
        val navController = rememberNavController()
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        // For routes with arguments this is the route pattern, not the filled-in path, which is
        // why prefix checks are used below. It is null before the first destination is composed,
        // and the bar stays hidden then.
        val currentRoute = navBackStackEntry?.destination?.route
        
        newlyUnlockedBadge?.let { badge ->
            BadgeUnlockDialog(
                badge = badge,
                onDismiss = { authViewModel.dismissBadgeNotification() }
            )
        }
        
        // The bottom bar appears only once a route is known and it does not start with
        // "surahDetail" or "juzDetail", so reading screens get the full height.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                if (currentRoute != null && !currentRoute.startsWith("surahDetail") && !currentRoute.startsWith("juzDetail")) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .height(55.dp),
                        color = MaterialTheme.colorScheme.surface,
                        shadowElevation = 16.dp
                    ) {
                        // SpaceEvenly together with weight(1f) on each column gives every tab an
                        // equal share of the width and a full-height tap target.
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = 2.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selection is an exact string match against the current route, so an
                            // argument route that matches no tab leaves every tab unselected.
                            bottomNavItems.forEach { item ->
                                val isSelected = currentRoute == item.route
                                
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clickable {
                                            // Tapping the current tab does nothing. Otherwise the
                                            // stack is popped to the start destination, which is
                                            // kept, and launchSingleTop prevents a duplicate.
                                            // Example: Quran → Bookmarks → tap Duaa leaves the
                                            // stack as Quran, Duaa.
                                            if (currentRoute != item.route) {
                                                navController.navigate(item.route) {
                                                    popUpTo(navController.graph.startDestinationId)
                                                    launchSingleTop = true
                                                }
                                            }
                                        },
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // Tint and text colour are fixed white whatever the theme.
                                    // Unselected tabs use 50% alpha.
                                    Icon(
                                        imageVector = item.icon,
                                        contentDescription = item.name,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (isSelected) Color.White else Color.White.copy(alpha = 0.5f)
                                    )
                                    
                                    Spacer(Modifier.height(1.dp))
                                    
                                    Text(
                                        text = item.name,
                                        color = if (isSelected) Color.White else Color.White.copy(alpha = 0.5f),
                                        fontSize = 9.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )

                                    // A 12×2 dp white bar under the label marks the selected tab.
                                    if (isSelected) {
                                        Box(
                                            modifier = Modifier
                                                .padding(top = 1.dp)
                                                .size(width = 12.dp, height = 2.dp)
                                                .background(Color.White, shape = MaterialTheme.shapes.extraSmall)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = Screen.Quran.route,
                modifier = Modifier.padding(innerPadding)
            ) {
                // The surah click passes both surah and verse, so a row can open the reader at a
                // specific verse.
                composable(Screen.Quran.route) {
                    MainScreen(
                        viewModel = quranViewModel,
                        settingsViewModel = settingsViewModel,
                        onSurahClick = { surah, verse -> navController.navigate(Screen.SurahDetail.createRoute(surah, verse)) },
                        onJuzClick = { juz -> navController.navigate(Screen.JuzDetail.createRoute(juz)) }
                    )
                }
                // Arguments are read as strings and parsed. A missing or non-numeric value falls
                // back to 1, so "abc" opens surah 1 at verse 1.
                composable(Screen.SurahDetail.route) { backStackEntry ->
                    val surahId = backStackEntry.arguments?.getString("surahId")?.toIntOrNull() ?: 1
                    val targetVerse = backStackEntry.arguments
                        ?.getString("verse")?.toIntOrNull() ?: 1
                    SurahDetailScreen(
                        surahId = surahId,
                        initialVerse = targetVerse,
                        isJuz = false,
                        viewModel = quranViewModel,
                        settingsViewModel = settingsViewModel,
                        onBack = { navController.popBackStack() },
                        onNavigateToSurah = { newSurahId ->
                            navController.navigate(Screen.SurahDetail.createRoute(newSurahId)) {
                                // Popping to Quran before moving to another surah stops reader
                                // entries from piling up. Example: Quran → surah 2 → next leaves
                                // Quran, surah 3, so Back returns straight to the list.
                                popUpTo(Screen.Quran.route)
                                launchSingleTop = true
                            }
                        }
                    )
                }
                // Juz reading reuses SurahDetailScreen with isJuz = true, passing the juz number
                // in the surahId parameter. No initial verse is given, so the screen's own default
                // applies.
                composable(Screen.JuzDetail.route) { backStackEntry ->
                    val juzId = backStackEntry.arguments?.getString("juzId")?.toIntOrNull() ?: 1
                    SurahDetailScreen(
                        surahId = juzId,
                        isJuz = true,
                        viewModel = quranViewModel,
                        settingsViewModel = settingsViewModel,
                        onBack = { navController.popBackStack() },
                        onNavigateToSurah = { newJuzId ->
                            navController.navigate(Screen.JuzDetail.createRoute(newJuzId)) {
                                popUpTo(Screen.Quran.route)
                                launchSingleTop = true
                            }
                        }
                    )
                }
                // Bookmarks without a verse open at verse 1.
                composable(Screen.Bookmarks.route) {
                    BookmarksScreen(
                        viewModel = quranViewModel,
                        settingsViewModel = settingsViewModel,
                        onSurahClick = { surahId, verse -> navController.navigate(Screen.SurahDetail.createRoute(surahId, verse ?: 1)) }
                    )
                }
                composable(Screen.Duaa.route) {
                    // The profile is collected only while this destination is composed and is
                    // passed through so the screen can tell signed-in users from guests.
                    val profile by authViewModel.profile.collectAsState()
                    DuaaScreen(
                        viewModel = duaViewModel,
                        userProfile = profile,
                        onUserClick = { userId -> 
                            if (userId.isNotEmpty()) {
                                // Empty user ids are ignored, so no public-profile route is built
                                // without an id.
                                navController.navigate(Screen.PublicProfile.createRoute(userId))
                            }
                        },
                        onLoginClick = {
                            navController.navigate(Screen.Profile.route) {
                                // Login goes to the Profile tab with the stack popped to Quran,
                                // matching the bottom bar's behaviour, so Back from there returns
                                // to Quran rather than to Duaa.
                                popUpTo(Screen.Quran.route)
                                launchSingleTop = true
                            }
                        },
                        onBlockUser = { targetUserId, forceHardBlock ->
                            if (forceHardBlock) {
                                // forceHardBlock chooses adminBlockUser over blockUser. Both calls
                                // pass true as their second argument.
                                authViewModel.adminBlockUser(targetUserId, true)
                            } else {
                                authViewModel.blockUser(targetUserId, true)
                            }
                        }
                    )
                }
                composable(Screen.Profile.route) {
                    val user by authViewModel.user.collectAsState()
                    // The route stays the same while its content switches. When the user flow
                    // changes on sign-in or sign-out, this destination recomposes and swaps
                    // between ProfileScreen and AuthScreen without any navigation.
                    if (user != null) {
                        ProfileScreen(authViewModel)
                    } else {
                        AuthScreen(authViewModel)
                    }
                }
                        // A missing userId argument becomes an empty string, which is passed to
                        // PublicProfileScreen as is.
                        composable(Screen.PublicProfile.route) { backStackEntry ->
                            val userId = backStackEntry.arguments?.getString("userId") ?: ""
                            PublicProfileScreen(
                                userId = userId,
                                viewModel = authViewModel,
                                onBack = { navController.popBackStack() }
                            )
                        }
                        // isLoggedIn is derived from the user flow, so the settings screen updates
                        // when auth state changes.
                        composable(Screen.Settings.route) {
                            val user by authViewModel.user.collectAsState()
                            SettingsScreen(
                                viewModel = settingsViewModel,
                                authViewModel = authViewModel,
                                isLoggedIn = user != null,
                                onSignOut = { 
                                    authViewModel.signOut()
                                    navController.navigate(Screen.Profile.route) {
                                        // After sign-out the app moves to Profile with Quran kept
                                        // at the bottom of the stack. Once the user flow holds
                                        // null, that destination shows AuthScreen.
                                        popUpTo(Screen.Quran.route) { inclusive = false }
                                    }
                                }
                            )
                        }
                    }
        }
    }
}
