package com.quatanix.presentation.ui

import backend.BackendServer
import com.velrifen.service.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the program (README: Run): MainActivity under Robolectric, with the backend stand-in; prints its screen. */
@RunWith(RobolectricTestRunner::class)
class ShowMainScreen {
    @Test
    fun show() = BackendServer().use { backend ->
        useBackend(backend)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { screen.getConfigModel().configMap.value != null }
        println("Main screen: " + texts(screen.window.decorView).joinToString(" | "))
    }
}
