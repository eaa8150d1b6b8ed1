package com.quatanix.framework

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.quatanix.framework.di.appModule
import com.tencent.mmkv.MMKV
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * The app's Application: opens the local store and starts Koin with the app's definitions. It gives
 * WorkManager its configuration, so WorkManager starts on first use (no manifest merge brings in its
 * start-up provider here).
 */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        // A device process makes one App; Robolectric makes one per test in the same JVM, whose
        // Koin must not outlive it.
        stopKoin()
        startKoin {
            modules(module { single<Context> { this@App } }, appModule)
        }
    }
}
