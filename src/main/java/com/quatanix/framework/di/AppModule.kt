package com.quatanix.framework.di

import android.app.Application
import android.content.Context
import api.BackendClient
import api.DeviceApi
import app.text.LocalTextRepository
import app.text.TextServiceClient
import app.config.AppModel
import app.config.ConfigModel
import app.config.ConfigViewModel
import app.config.ErrorModel
import app.config.VpnModel
import app.defaults.DefaultsRepository
import app.log.LogRepository
import category.FallbackSource
import category.LocalCategoryRepository
import category.RemoteCategoryRepository
import cdn.LocalCdnRepository
import cdn.RemoteCdnRepository
import com.quatanix.R
import com.tencent.mmkv.MMKV
import config.CredentialsRepository
import config.Profile
import config.ProfileRepository
import configuration.LocalConfigRepository
import configuration.RemoteConfigRepository
import filter.ConfigFilter
import io.grpc.CallOptions
import io.grpc.okhttp.OkHttpChannelBuilder
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The app's Koin definitions (App adds the Context). */
val appModule = module {
    // Settings: the app's name (what the backend keys its data by), where the backend and its text
    // service (host:port, gRPC) are.
    single(named("app_name")) { get<Context>().getString(R.string.app_name) }
    single(named("backend_url")) { get<Context>().getString(R.string.backend_url) }
    single(named("text_service")) { get<Context>().getString(R.string.text_service) }

    single { MMKV.defaultMMKV() }
    single { BackendClient(get(named("backend_url"))) }
    single { DeviceApi(get()) }
    single { LocalCategoryRepository(get(), FallbackSource(get(), "categories.json")) }
    single { RemoteCategoryRepository(get()) }
    single { LocalConfigRepository(get()) }
    single { RemoteConfigRepository(get()) }
    single { LocalCdnRepository(get()) }
    single { RemoteCdnRepository(get()) }
    single { ConfigFilter() }
    single { LocalTextRepository(get()) }
    single {
        val channel = OkHttpChannelBuilder.forTarget(get<String>(named("text_service"))).usePlaintext().build()
        TextServiceClient(channel, CallOptions.DEFAULT)
    }

    single { AppModel(get(), get(), get(named("app_name"))) }
    single { ConfigModel(get(), get(named("app_name"))) }
    single { ConfigViewModel(get(), get(), get(), get(), get(), get(), get(), get(named("app_name"))) }

    // The connection start (AppHelpers.startVpnConnection) and the VPN model: the selected config and the app's
    // default credentials, the session log.
    single { DefaultsRepository(get()) }
    single { LogRepository() }
    single { ProfileRepository { get<LocalConfigRepository>().getCurrentConfig()?.let { Profile(it.credentials) } } }
    single { CredentialsRepository { get<DefaultsRepository>().getDefaults() } }
    single { VpnModel(get<Context>() as Application, get(), get(), get(), get()) }
    // Each screen has its own dialog helper (it holds that screen's dialog).
    factory { ErrorModel() }
}
