/*
 * Starts the channel SDK from the launcher: onCreate gives init this activity and a main-looper
 * handler, then asks for onInit. The handler ignores what and logs each result under
 * XiaomiHelper's tag with a "game received: " prefix, which is how the tests read what reached the
 * game.
 */
package com.synetec.xiaomi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.synetec.sdk.UnicSDK;

/**
 * The launcher: sets the SDK going and receives what it reports (what 101, a JSON string in obj).
 */
public class MainActivity extends Activity {

    /** The game calls onLogin, onPayment and onExit on this. */
    public final UnicSDK sdk = new XiaomiHelper();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(XiaomiHelper.TAG, "game received: " + msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk.init(this, "synetec", handler);
        sdk.onInit("");
    }
}
