/*
 * Sends the current push token to the device API as a background job, together with the device
 * fingerprint and the signed-in user id. The token is read from the shared AppState.params map
 * under "token". Until a String is there, the job asks to be retried; later errors end it with
 * Failure.
 */
package com.quatanix.framework.worker;

import account.UserAccount;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import api.DeviceApi;

import device.DeviceFingerprint;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.UninitializedPropertyAccessException;
import kotlin.coroutines.Continuation;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

import provider.InstanceProvider;

import state.AppState;

public final class FcmTokenSyncWorker extends CoroutineWorker implements KoinComponent {

    /**
     * Resolved only when doWork first reaches the sync call, so a run that returns Retry never
     * builds the API.
     */
    public final Object deviceApi = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new InstanceProvider(14, this));

    public FcmTokenSyncWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public final Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public final Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        Object tokenValue = AppState.params.get("token");
        String token;
        // Any non-String value counts as no token, the same as an absent key.
        if (tokenValue instanceof String) {
            token = (String) tokenValue;
        } else {
            token = null;
        }
        // No token yet: try again later
        if (token == null) {
            return new ListenableWorker.Result.Retry();
        }
        try {
            Context applicationContext = getApplicationContext();
            String fingerprint = DeviceFingerprint.of(applicationContext);
            String userId = UserAccount.userId;
            if (userId == null) {
                throw new UninitializedPropertyAccessException("userId");
            }
            ((DeviceApi) ((Lazy) this.deviceApi).getValue()).syncToken(fingerprint, userId, token);
            return new ListenableWorker.Result.Success();
        } catch (Exception e) {
            e.printStackTrace();
            return new ListenableWorker.Result.Failure();
        }
    }
}
