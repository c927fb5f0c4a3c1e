/*
 * Starts the process. appContext is assigned before Koin starts, so code that reads it during
 * start-up finds it, and Koin receives one module of shared sync objects and per-screen view
 * models.
 */
package com.ixlalio.store

import android.app.Application
import com.bookmark.app.SyncApi
import com.bookmark.app.base.appContext
import com.bookmark.app.repository.SyncRepository
import com.ixlalio.flutterbookmarkplugin.ui.category.AddCategoryViewModel
import com.ixlalio.flutterbookmarkplugin.ui.clip.ClipCollectViewModel
import com.ixlalio.flutterbookmarkplugin.ui.detail.DetailViewModel
import com.ixlalio.flutterbookmarkplugin.ui.detail.RenameViewModel
import com.ixlalio.flutterbookmarkplugin.ui.edit.EditMarkViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** The application: sets the app context and starts Koin with the app's module. */
class StoreApp : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        // The check lets a process whose global Koin context is already running skip starting it a
        // second time.
        if (GlobalContext.getOrNull() == null) {
            startKoin {
                androidContext(this@StoreApp)
                modules(appModule)
            }
        }
    }
}

/**
 * single gives one shared instance for each Koin context, and SyncApi receives the SyncRepository
 * through get(). Each viewModel entry builds a view model for its owner, and ClipCollectViewModel
 * receives a dependency that is resolved by type.
 */
val appModule = module {
    single { SyncRepository() }
    single { SyncApi(get()) }
    viewModel { DetailViewModel() }
    viewModel { RenameViewModel() }
    viewModel { EditMarkViewModel() }
    viewModel { AddCategoryViewModel() }
    viewModel { ClipCollectViewModel(get()) }
}
