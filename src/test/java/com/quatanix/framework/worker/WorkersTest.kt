/*
 * Runs DeviceRegistrationWorker and FcmTokenSyncWorker as WorkManager would and reads the device
 * record back from a local BackendServer by fingerprint. Each test sets the Android ID used as
 * that fingerprint and a user id; tearDown clears the user and stored params so no test inherits
 * them. The token sync retries until a push token arrives, and both workers fail without a user or
 * once the backend is closed.
 */
package com.quatanix.framework.worker

import account.UserAccount
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import api.BackendClient
import backend.BackendServer
import com.quatanix.framework.push.PushTokenService
import com.quatanix.presentation.ui.useBackend
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import state.AppState

/** The workers as WorkManager runs them, against the backend stand-in's device area. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val backend = BackendServer()
    private val app = RuntimeEnvironment.getApplication()
    private val store get() = GlobalContext.get().get<MMKV>()

    /**
     * Builds the worker directly and blocks on its startWork future, so the returned Result is
     * final.
     */
    private fun run(worker: Class<out ListenableWorker>) =
        TestListenableWorkerBuilder.from(app, worker).build().startWork().get()

    /**
     * The fingerprint matches the ANDROID_ID set in setUp, so this is the record the workers
     * wrote.
     */
    private fun device() = BackendClient(backend.baseUrl()).get("devices", "fingerprint" to "f00d")

    @Before
    fun setUp() {
        useBackend(backend)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "f00d")
        UserAccount.userId = "user-7"
    }

    @After
    fun tearDown() {
        backend.close()
        UserAccount.userId = null
        // The push token lives in AppState.params, so clearing it keeps the retry test from
        // starting with a token.
        AppState.params.clear()
    }

    @Test
    fun registrationSendsTheDeviceForTheUserAndMarksItSaved() {
        assertEquals(Result.success(), run(DeviceRegistrationWorker::class.java))
        assertEquals("user-7", device().getString("userId"))
        // The device name is manufacturer and model, then the Android release and the API level
        // the test runs at.
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}, ANDROID ${Build.VERSION.RELEASE} (API 35)",
            device().getString("deviceName"))
        // The saved flag is stored as the string "true", not as a boolean.
        assertEquals("true", store.decodeString("HAS_SAVED_DEVICE"))
    }

    @Test
    fun theTokenThatArrivesIsRetriedForThenSynced() {
        // With no token stored yet the sync asks to be retried instead of failing.
        assertEquals(Result.retry(), run(FcmTokenSyncWorker::class.java))
        // A NEW_TOKEN intent to the push service stores its token extra in AppState.params, where
        // the sync worker reads it.
        Robolectric.buildService(PushTokenService::class.java,
            Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1")).create().startCommand(0, 1)
        assertEquals("tok-1", AppState.params["token"])
        assertEquals(Result.success(), run(FcmTokenSyncWorker::class.java))
        assertEquals("user-7", device().getString("userId"))
        assertEquals("tok-1", device().getString("token"))
    }

    @Test
    fun withoutAUserIdOrWhenTheCallFailsBothWorkersFail() {
        AppState.params["token"] = "tok-1"
        // With a token present but no user id, both workers fail, so the user id is required even
        // when a token is ready.
        UserAccount.userId = null
        assertEquals(Result.failure(), run(DeviceRegistrationWorker::class.java))
        assertEquals(Result.failure(), run(FcmTokenSyncWorker::class.java))
        UserAccount.userId = "user-7"
        // Once the backend is closed, the failed call gives failure, not retry, for both workers.
        backend.close()
        assertEquals(Result.failure(), run(DeviceRegistrationWorker::class.java))
        assertEquals(Result.failure(), run(FcmTokenSyncWorker::class.java))
        // No attempt succeeded, so the saved-device flag was never written.
        assertNull(store.decodeString("HAS_SAVED_DEVICE"))
    }
}
