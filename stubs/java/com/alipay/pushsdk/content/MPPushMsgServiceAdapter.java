// Stand-in for the mPaaS push message service base: a host delivers a token as the SDK would, by startService with the extra "token".
package com.alipay.pushsdk.content;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MPPushMsgServiceAdapter extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra("token");
        if (token != null) {
            onTokenReceive(token);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with the push channel's token. */
    protected void onTokenReceive(String token) {
    }
}
