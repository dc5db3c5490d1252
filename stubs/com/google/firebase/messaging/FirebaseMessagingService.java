// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import unnamed.IncomingMessage;

/**
 * Receives what Firebase delivers: a data message goes to onMessageReceived, a new token to
 * onNewToken.
 */
public abstract class FirebaseMessagingService extends Service {
   public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
   public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

   public void onMessageReceived(IncomingMessage message) {
   }

   public void onNewToken(String token) {
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent == null ? null : intent.getAction();
      if (ACTION_RECEIVE.equals(action)) {
         Bundle extras = intent.getExtras();
         // This runs on the main thread that calls onStartCommand, while Firebase calls
         // onMessageReceived on a background thread.
         onMessageReceived(new IncomingMessage(extras == null ? new Bundle() : extras));
      } else if (ACTION_NEW_TOKEN.equals(action)) {
         onNewToken(intent.getStringExtra("token"));
      }
      stopSelf(startId);
      return START_NOT_STICKY;
   }
}
