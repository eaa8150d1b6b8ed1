/*
 * Stand-in for firebase-messaging's FirebaseMessagingService (Firebase Cloud Messaging cannot be had
 * here): a service that hands a new registration token to onNewToken when it is delivered as FCM
 * delivers it, an intent with action com.google.firebase.messaging.NEW_TOKEN and extra "token".
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
