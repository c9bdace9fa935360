// Stand-in for the Firebase library class com.google.firebase.messaging.FirebaseMessagingService
// (firebase-messaging): a plain started Service that receives the Intents the push service sends
// and hands them to the two callbacks the app overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Action of an incoming message; its extras are the message. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Action of a new registration token, carried in the extra "token". */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public static final String EXTRA_TOKEN = "token";

    /**
     * Called for each incoming message. Here it runs on the thread that started the service (the
     * main thread); the real library calls it on a worker thread.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the device gets a new registration token. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_MESSAGING_EVENT.equals(action)) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
            } else if (ACTION_NEW_TOKEN.equals(action)) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }

        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
