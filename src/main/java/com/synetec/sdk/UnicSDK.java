/*
 * Declares the calls a game makes into a channel SDK. init hands over the activity, a game name
 * and the handler that later gets every result; MainActivity calls it before onInit. The methods
 * that take a String carry a JSON request, and the tests pass "" where none is needed. The
 * remaining methods match the host Activity's lifecycle, result and permission callbacks by
 * signature.
 */
package com.synetec.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

/**
 * The game's side of a channel SDK. Each implementation reports its results to the handler given
 * in init().
 */
public interface UnicSDK {

    void init(Activity act, String gamename, Handler handler);

    void onInit(String jsonString);

    void onLogin(String jsonString);

    void onLogout(String jsonString);

    void onQueryInventory(String jsonString);

    /**
     * The tests pass an order with orderId, actorId, amount, level and playerName.
     */
    void onPayment(String jsonString);

    void onPaymentSubscription(String jsonString);

    void onConsumeInventory(String jsonString);

    void onCheckInventory(String jsonString);

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onExit(String jsonString);

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void RecordingVideo(String jsonString);

    void onSaveInstanceState(Bundle outState);

    void onRestart();

    void onDestroy();

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onGetVerifiedInfo(String jsonString);

    void openVerification(String jsonString);
}
