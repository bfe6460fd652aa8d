// Stand-in for Firebase's FirebaseInstanceIdService: the service the app extends to hear of a new
// token. The host calls onTokenRefresh on the app's service when the token is made.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
