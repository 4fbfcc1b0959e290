// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service; a run hands
// each push to onMessageReceived itself, as the push host would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
