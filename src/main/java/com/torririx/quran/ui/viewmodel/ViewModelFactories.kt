/*
 * Four ViewModelProvider factories, each handing its view model's constructor the Application or
 * repository that the factory was built with. Every create ignores modelClass and always returns
 * its own view model cast to T. That cast is unchecked, hence the suppression on each one.
 */
package com.torririx.quran.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torririx.quran.data.repository.QuranRepository
import com.torririx.quran.data.repository.SettingsRepository

class QuranViewModelFactory(
    private val application: Application,
    private val repository: QuranRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = QuranViewModel(application, repository) as T
}

class AuthViewModelFactory(private val repository: QuranRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(repository) as T
}

class DuaViewModelFactory(private val repository: QuranRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DuaViewModel(repository) as T
}

/**
 * SettingsViewModel is built from a SettingsRepository, unlike the three factories above, which
 * all pass a QuranRepository.
 */
class SettingsViewModelFactory(private val settingsRepository: SettingsRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(settingsRepository) as T
}
