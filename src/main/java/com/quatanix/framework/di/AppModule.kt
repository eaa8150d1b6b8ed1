package com.quatanix.framework.di

import android.content.Context
import api.BackendClient
import app.config.ConfigModel
import app.config.ConfigViewModel
import category.FallbackSource
import category.LocalCategoryRepository
import category.RemoteCategoryRepository
import cdn.LocalCdnRepository
import cdn.RemoteCdnRepository
import com.quatanix.R
import com.tencent.mmkv.MMKV
import configuration.LocalConfigRepository
import configuration.RemoteConfigRepository
import filter.ConfigFilter
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The app's Koin definitions (App adds the Context). */
val appModule = module {
    // Settings: the app's name (what the backend keys its data by) and where the backend is.
    single(named("app_name")) { get<Context>().getString(R.string.app_name) }
    single(named("backend_url")) { get<Context>().getString(R.string.backend_url) }

    single { MMKV.defaultMMKV() }
    single { BackendClient(get(named("backend_url"))) }
    single { LocalCategoryRepository(get(), FallbackSource(get(), "categories.json")) }
    single { RemoteCategoryRepository(get()) }
    single { LocalConfigRepository(get()) }
    single { RemoteConfigRepository(get()) }
    single { LocalCdnRepository(get()) }
    single { RemoteCdnRepository(get()) }
    single { ConfigFilter() }

    single { ConfigModel(get(), get(named("app_name"))) }
    single { ConfigViewModel(get(), get(), get(), get(), get(), get(), get(), get(named("app_name"))) }
}
