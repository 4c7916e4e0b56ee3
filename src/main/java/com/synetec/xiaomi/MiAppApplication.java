/*
 * Initializes the Xiaomi game center SDK when the app process starts, using the fixed app id and
 * key. It also records the end of the Xiaomi splash ad in a static flag that XiaomiHelper polls
 * before it shows its consent dialog.
 */
package com.synetec.xiaomi;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MiAppApplication extends Application {

    private final String appId = "YOUR_MI_APP_ID";
    private final String appKey = "YOUR_MI_APP_KEY";

    public MiAppInfo appInfo;
    public static boolean miSplashEnd = false;//判断小米闪屏广告是否播放结束

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(XiaomiHelper.TAG, "sdk init");

        appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        // finishInitProcess logs success whatever code and list it receives.
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> list, int code) {
                Log.i(XiaomiHelper.TAG, "sdk Init success");
            }

            @Override
            public void onMiSplashEnd() {
                // Static, so XiaomiHelper can read it without an instance; it is set here and
                // never reset in this class.
                miSplashEnd = true;
            }
        });
    }

}
