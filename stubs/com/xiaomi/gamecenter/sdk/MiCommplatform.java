// Stand-in for the game-center SDK (sign-in and billing), which can't be had here. It signs in a
// local account, never pays, and logs what it is asked to do.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {

    private static final String TAG = "MiCommplatform";
    private static final int SPLASH_MS = 1000;
    private static final MiCommplatform instance = new MiCommplatform();

    private final String uid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
    private MiAccountInfo account;

    public static MiCommplatform getInstance() {
        return instance;
    }

    /** Reports init at once, and the end of the splash ad a second later on the main looper. */
    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        instance.account = null;
        listener.finishInitProcess(new ArrayList<String>(), 0);
        new Handler(Looper.getMainLooper()).postDelayed(listener::onMiSplashEnd, SPLASH_MS);
    }

    public void miLogin(Activity act, OnLoginProcessListener listener) {
        account = new MiAccountInfo(uid, UUID.randomUUID().toString());
        Log.i(TAG, "login uid " + account.getUid() + " session " + account.getSessionId());
        listener.finishLoginProcess(0, account);
    }

    /** Never pays: -102 while nobody is logged in, else -18003. */
    public void miUniPay(Activity act, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "pay " + buyInfo);
        listener.finishPayProcess(account == null ? -102 : -18003);
    }

    public void miAppExit(Activity act, OnExitListner listener) {
        listener.onExit(10001);
    }

    public void requestPermission(Activity act) {
        Log.i(TAG, "requestPermission");
    }

    public void onUserAgreed(Activity act) {
        Log.i(TAG, "onUserAgreed");
    }
}
