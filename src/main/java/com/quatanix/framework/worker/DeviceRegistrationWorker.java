/*
 * Registers this device through the device API as a background job. The device API and the MMKV
 * store are resolved lazily. The job sends the device's fingerprint, the signed-in user id and a
 * readable device name, then records in the store that the device was saved. Any exception along
 * the way ends the job with Failure, so the flag is set only after the register call returns.
 */
package com.quatanix.framework.worker;

import account.UserAccount;

import android.content.Context;
import android.os.Build;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import api.DeviceApi;
import api.DeviceRegistrationRequest;

import com.tencent.mmkv.MMKV;

import device.DeviceFingerprint;

import injection.WorkerInjection;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.UninitializedPropertyAccessException;
import kotlin.coroutines.Continuation;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;

public final class DeviceRegistrationWorker extends CoroutineWorker implements KoinComponent {
    public final Object deviceApi;
    public final Object mmkv;

    public DeviceRegistrationWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
        // Both lazies are synchronized and resolved on the first getValue in doWork, not in the
        // constructor.
        this.deviceApi = LazyKt.lazy(mode, new WorkerInjection(this, 0));
        this.mmkv = LazyKt.lazy(mode, new WorkerInjection(this, 1));
    }

    @Override
    public final Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    @Override
    public final Object doWork(Continuation<? super ListenableWorker.Result> continuation) {
        try {
            DeviceApi api = (DeviceApi) ((Lazy) this.deviceApi).getValue();
            Context applicationContext = getApplicationContext();
            String fingerprint = DeviceFingerprint.of(applicationContext);
            String userId = UserAccount.userId;
            // A missing user id throws here, and the catch below turns it into Failure rather than
            // Retry.
            if (userId == null) {
                throw new UninitializedPropertyAccessException("userId");
            }
            // For example, manufacturer Maker, model M1, release 14 and SDK 34 give "Maker M1,
            // ANDROID 14 (API 34)".
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL + ", ANDROID " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
            api.registerDevice(new DeviceRegistrationRequest(fingerprint, userId, deviceName));
            ((MMKV) ((Lazy) this.mmkv).getValue()).putBoolean("HAS_SAVED_DEVICE", true);
            return new ListenableWorker.Result.Success();
        } catch (Exception e) {
            return new ListenableWorker.Result.Failure();
        }
    }
}
