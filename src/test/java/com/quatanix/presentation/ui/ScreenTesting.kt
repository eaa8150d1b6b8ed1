package com.quatanix.presentation.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.children
import backend.BackendServer
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A WebView that records every script it is given (Robolectric's keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** The page call as the binding wraps it. */
fun js(call: String) = "javascript:try { $call } catch(e) { console.log(e) }"

/** Points the app's backend settings at the stand-in (before the models are made). */
fun useBackend(backend: BackendServer) = loadKoinModules(module {
    single(named("backend_url")) { backend.baseUrl() }
    single(named("text_service")) { backend.textServiceTarget() }
})

/** The texts a view shows, in screen order. */
fun texts(view: View?): List<String> =
    if (view is ViewGroup) view.children.flatMap { texts(it) }.toList() else listOfNotNull((view as? TextView)?.text?.toString())

/** Calls as the web panel's page does: on a background thread (10 s at most). */
fun <T> fromPage(call: () -> T): T = Executors.newSingleThreadExecutor().run { submit(call).get(10, TimeUnit.SECONDS).also { shutdown() } }
