/*
 * Bridges the game's UnicSDK calls to the Xiaomi game center SDK and reports each outcome back as
 * a JSON string posted to the game's handler with what 101. init must run first, because it stores
 * the activity, its application context and that handler, and every later call uses them. onInit
 * polls the splash flag on MiAppApplication and then, after a fixed delay, shows a privacy consent
 * dialog until consent is saved; if consent is already stored it skips the dialog, and both paths
 * end in an initSuccess callback. Login and payment start Xiaomi SDK flows whose result codes are
 * mapped to toasts and to callback or callbackError. Exit defers to the SDK exit flow.
 */
package com.synetec.xiaomi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.synetec.sdk.UnicSDK;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiHelper implements UnicSDK {

    /**
     * Shared log tag, also used by MiAppApplication.
     */
    public final static String TAG = "Xiaomi";

    /**
     * Set by init: the activity hosts SDK dialogs, the application context backs payment toasts,
     * and activityHandler receives every callback message.
     */
    Activity act = null;
    Context context = null;
    Handler activityHandler = null;

    /**
     * The splash flag is rechecked every CHECK_INTERVAL_MS; once it is set, or no application is
     * found, the consent step waits INIT_TIME_MS more.
     */
    private static final int CHECK_INTERVAL_MS = 200;
    private static final int INIT_TIME_MS = 2000;

    /**
     * Message codes used only inside InitHandler; they are not result codes sent to the game.
     */
    private static final int MSG_CHECK_INIT = 1000;
    private static final int MSG_FINISH_INIT = 2000;

    private static final String USER_TERMS_URL = "http://www.studio.example/userterms.html";
    private static final String PRIVACY_URL = "http://www.studio.example/privacy.html";


    /**
     * This and the pay handler below use Handler's no-argument constructor, so both bind to the
     * looper of the thread that creates this helper and their messages run there.
     */
    private final InitHandler mHandler = new InitHandler();

    /**
     * Set in onInit; InitHandler waits for the splash flag only while this is non-null.
     */
    private MiAppApplication application = null;


    /**
     * Receives Xiaomi pay result codes as msg.what via finishPayProcess. Code 0 shows a success
     * toast and sends a payment callback with a null message, and -18004 and -12 share the cancel
     * path. Any unlisted code sends a payment error with an empty message and shows no toast.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "finishPayProcess code: " + msg.what);
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                    callback("payment", null);
                    break;
                case -18006:
                    Toast.makeText(context, "正在执行，不要重复操作", Toast.LENGTH_LONG).show();
                    callbackError("payment", msg.what, "正在执行，不要重复操作");
                    break;
                case -102:
                    Toast.makeText(context, "您还没有登录，请先登录", Toast.LENGTH_LONG).show();
                    callbackError("payment", msg.what, "您还没有登录，请先登录");
                    break;
                case -18004:
                case -12:
                    Toast.makeText(context, "取消支付", Toast.LENGTH_LONG).show();
                    callbackError("payment", msg.what, "取消支付");
                    break;
                case -18003:
                    Toast.makeText(context, "支付失败", Toast.LENGTH_LONG).show();
                    callbackError("payment", msg.what, "支付失败");
                    break;
                default:
                    callbackError("payment", msg.what, "");
                    break;
            }
        }
    };


    /**
     * Posts a what-101 message whose obj is JSON with type, errorCode and a message list that
     * holds only the given text. For example, callbackError("login", -12, "取消登录") gives type
     * login, errorCode -12 and message ["取消登录"]. activityHandler must already be set by init.
     */
    public void callbackError(String method, int errorCode, String message) {
        Map<String, Object> valueMap = new HashMap<String, Object>();
        List<String> msgList = new ArrayList<String>();
        msgList.add(message);
        valueMap.put("type", method);
        valueMap.put("errorCode", errorCode);
        valueMap.put("message", msgList);

        // exclude("*.class") stops flexjson from writing each object's class property, so only the
        // three keys appear.
        String valueStr = new flexjson.JSONSerializer().exclude("*.class").deepSerialize(valueMap);

        Log.e(TAG, "CallbackError String: " + valueStr);

        Message m = Message.obtain();
        m.what = 101;
        m.obj = valueStr;
        activityHandler.sendMessage(m);
    }

    /**
     * Success counterpart of callbackError: errorCode is always -1 and message is the given list
     * as is, which may be null, as it is for payment and initSuccess.
     */
    private void callback(String method, List<String> msgList) {
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("type", method);
        valueMap.put("errorCode", -1);
        valueMap.put("message", msgList);

        String valueStr = new flexjson.JSONSerializer().exclude("*.class").deepSerialize(valueMap);

        Log.i(TAG, "Callback String: " + valueStr);

        Message m = Message.obtain();
        m.what = 101;
        m.obj = valueStr;
        activityHandler.sendMessage(m);
    }

    /**
     * Must be called before any other method; it only stores references and starts nothing.
     */
    public void init(Activity act, String gamename, Handler handler) {
        this.act = act;
        this.context = this.act.getApplicationContext();
        this.activityHandler = handler;

    }

    /**
     * Requires the activity's Application to be MiAppApplication, or the cast throws. The first
     * splash check runs later on mHandler's looper, not synchronously here.
     */
    public void onInit(String jsonString) {
        application = (MiAppApplication) act.getApplication();
        mHandler.sendEmptyMessage(MSG_CHECK_INIT);
    }

    @Override
    public void onLogin(String jsonString) {
        Log.i(TAG, "sdk onLogin");
        // On code 0 the game receives a login callback whose message list is [uid, sessionId] in
        // that order. -18006 and -12 get specific texts, and every other code gets the generic
        // failure text.
        MiCommplatform.getInstance().miLogin(act, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int code, MiAccountInfo accountInfo) {
                switch (code) {
                    case 0:
                        String uid = accountInfo.getUid();
                        String sessionId = accountInfo.getSessionId();
                        List<String> paramList = new ArrayList<String>();
                        paramList.add(uid);
                        paramList.add(sessionId);
                        callback("login", paramList);
                        break;
                    case -18006:
                        callbackError("login", code, "登录操作正在进行中");
                        break;
                    case -12:
                        callbackError("login", code, "取消登录");
                        break;
                    default:
                        callbackError("login", code, "登陆失败");
                        break;
                }
            }
        });
    }


    @Override
    public void onLogout(String jsonString) {
        //不在游戏内实现账号切换
    }

    /**
     * Does nothing and sends no callback, so a caller waiting for one gets none.
     */
    @Override
    public void onQueryInventory(String jsonString) {

    }

    @Override
    public void onPayment(String jsonString) {
        Log.i(TAG, "sdk onPayment");
        String orderId = "";
        String actorId = "";
        int amount = 0;
        String level = "";
        String name = "";
        // Every field is required. If any is missing or has the wrong type, the game gets a
        // payment error with code -2 and the SDK is not called.
        try {
            JSONObject json = new JSONObject(jsonString);
            orderId = json.getString("orderId");
            actorId = json.getString("actorId");
            amount = json.getInt("amount");
            level = json.getString("level");
            name = json.getString("playerName");
        } catch (JSONException e) {
            callbackError("payment", -2, e.getMessage());
            e.printStackTrace();
            return;
        }

        // actorId is sent both as the CP user info and as roleId in the extra bundle, next to lv
        // and roleName.
        MiBuyInfo buyInfo = new MiBuyInfo();

        buyInfo.setCpOrderId(orderId);
        buyInfo.setCpUserInfo(actorId);
        buyInfo.setAmount(amount);
        Bundle extraInfo = new Bundle();
        extraInfo.putString("roleId",actorId);
        extraInfo.putString("lv",level);
        extraInfo.putString("roleName",name);
        buyInfo.setExtraInfo(extraInfo);
        try {
            // The result arrives later through finishPayProcess. A synchronous throw from miUniPay
            // is reported with the same -2 code as a parse failure, so only the message tells them
            // apart.
            MiCommplatform.getInstance().miUniPay(act, buyInfo, this::finishPayProcess);
        } catch (Exception e) {
            callbackError("payment", -2, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Hands the code to handler, so the toasts and the callback run on its looper whatever thread
     * the SDK calls this from.
     */
    public void finishPayProcess(int code) {
        handler.sendEmptyMessage(code);
    }

    @Override
    public void onPaymentSubscription(String jsonString) {
        //不需要实现
    }

    @Override
    public void onConsumeInventory(String jsonString) {
        //不需要实现
    }

    @Override
    public void onCheckInventory(String jsonString) {
        //没有验证支付成功与否，不需要实现
    }

    /**
     * This lifecycle hook and the ones below are empty; nothing is forwarded to the Xiaomi SDK
     * from them.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onExit(String jsonString) {//退出当前游戏
        // Only exit code 10001 kills the process; any other code leaves the game running and sends
        // no callback.
        MiCommplatform.getInstance().miAppExit(act, new OnExitListner() {
            public void onExit(int code) {
                if (code == 10001) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void RecordingVideo(String jsonString) {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onGetVerifiedInfo(String jsonString) {

    }

    @Override
    public void openVerification(String jsonString) {

    }


    //等待小米闪屏结束后再弹出用户协议
    private class InitHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Worked example: if the splash ends 500 ms after onInit, checks run near 0, 200,
                // 400 and 600 ms. The 600 ms check sees the flag, and MSG_FINISH_INIT fires near
                // 2600 ms. If the flag is never set, the polling continues indefinitely.
                case MSG_CHECK_INIT:
                    if (application != null) {
                        if (MiAppApplication.miSplashEnd) {
                            sendEmptyMessageDelayed(MSG_FINISH_INIT, INIT_TIME_MS);
                        } else {
                            sendEmptyMessageDelayed(MSG_CHECK_INIT, CHECK_INTERVAL_MS);
                        }
                    } else {
                        // Without an application reference the splash is not awaited, and the
                        // dialog step just waits INIT_TIME_MS.
                        sendEmptyMessageDelayed(MSG_FINISH_INIT, INIT_TIME_MS);
                    }
                    break;
                case MSG_FINISH_INIT:
                    Log.i(TAG, "start InitHandler");
                    // Passed to the activity's UI thread, because the dialog and its views are
                    // built there.
                    act.runOnUiThread(this::alertUserAgreement);
                    break;
            }
        }

        public void alertUserAgreement() {
            // The preferences file and the key share one name; once the key is true, later
            // launches skip the dialog.
            SharedPreferences sp = act.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE);
            boolean userAgreed = sp.getBoolean("userAgreementResult", false);
            if (userAgreed) {
                //用户已同意隐私政策，不需要弹框，获取权限
                MiCommplatform.getInstance().requestPermission(act);
                // In both branches permission is requested before onUserAgreed, and initSuccess is
                // sent only after both calls.
                MiCommplatform.getInstance().onUserAgreed(act);
                //不需要msg，以成功回调SDK
                callback("initSuccess", null);
            } else {
                // With setCancelable(false), back presses and outside taps cannot dismiss the
                // dialog, so only the two buttons close it.
                AlertDialog dialog = new AlertDialog.Builder(act).create();
                dialog.show();
                dialog.setCancelable(false);

                Window window = dialog.getWindow();
                // If the window is null, no content or buttons are set up, so initSuccess is never
                // sent for this launch.
                if (window != null) {
                    window.setContentView(R.layout.dialog_initmate);
                    window.setGravity(Gravity.CENTER);

                    TextView tvNote = window.findViewById(R.id.tv_note);
                    TextView tvPrivacyTips = window.findViewById(R.id.tv_privacy_tips);
                    TextView btnExit = window.findViewById(R.id.btn_exit);
                    TextView btnEnter = window.findViewById(R.id.btn_enter);

                    SpannableStringBuilder spannable = new SpannableStringBuilder();
                    spannable.append("本应用尊重并保护所有用户的个人隐私权。为了给您提供更准确、更有个性化的服务，本应用会按照隐私政策的规定使用和披露您的个人信息。可阅读《用户协议》和《隐私政策》");

                    // The span ranges are fixed character offsets into the text above. Changing
                    // that text without recounting moves the blue color, the 18 dp size and the
                    // click targets onto other characters.
                    spannable.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.colorBlue)), 66, 72, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.colorBlue)), 73, 79, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    spannable.setSpan(new AbsoluteSizeSpan(18, true), 66, 72, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannable.setSpan(new AbsoluteSizeSpan(18, true), 73, 79, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    // The first range opens the user terms page in a browser and the second opens
                    // the privacy page; each also toasts the title it opens.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Toast.makeText(act, "《用户协议》", Toast.LENGTH_SHORT).show();
                            Uri uri = Uri.parse(USER_TERMS_URL);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            act.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Not calling super keeps ClickableSpan from applying its link color
                            // and underline, so the blue ForegroundColorSpan stays visible without
                            // an underline.
                            ds.setUnderlineText(false);
                        }
                    }, 66, 72, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            Toast.makeText(act, "《隐私政策》", Toast.LENGTH_SHORT).show();
                            Uri uri = Uri.parse(PRIVACY_URL);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            act.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setUnderlineText(false);
                        }
                    }, 73, 79, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    // LinkMovementMethod lets the ClickableSpans receive taps; the transparent
                    // highlight hides the background shown on a tap.
                    tvPrivacyTips.setHighlightColor(Color.TRANSPARENT);
                    tvPrivacyTips.setMovementMethod(LinkMovementMethod.getInstance());
                    tvPrivacyTips.setText(spannable);

                    btnExit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining ends the process with no callback to the game and nothing
                            // stored, so the dialog appears again on the next launch.
                            dialog.cancel();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    btnEnter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //用户同意隐私政策，获取权限
                            MiCommplatform.getInstance().requestPermission(act);
                            MiCommplatform.getInstance().onUserAgreed(act);

                            // apply() writes asynchronously; the saved flag is what
                            // alertUserAgreement reads on later launches.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("userAgreementResult", true);
                            editor.apply();
                            dialog.cancel();

                            //不需要msg，以成功回调SDK
                            callback("initSuccess", null);
                        }
                    });
                }
            }
        }

    }

}
