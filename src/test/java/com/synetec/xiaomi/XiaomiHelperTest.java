/*
 * Drives XiaomiHelper through a real MainActivity under Robolectric against MiCommplatform from
 * the stubs folder, with no device or network. launch builds and resumes the activity, and idle
 * moves the main looper's virtual clock so delayed posts run. Results are read back from the log:
 * received collects the JSON strings MainActivity's handler logged, and lastLog reads what
 * MiCommplatform was asked. Each test checks both halves of a flow, what went to the SDK and what
 * came back, and every result must carry type, errorCode and a message that is a JSON array or
 * null.
 */
package com.synetec.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XiaomiHelperTest {

    /**
     * MainActivity's handler puts this before each result; received strips it to get the bare
     * JSON.
     */
    private static final String RECEIVED = "game received: ";
    /**
     * A valid order: the payment test checks that each field reaches the SDK, and renames
     * playerName to make a bad one.
     */
    private static final String ORDER =
            "{\"orderId\":\"o-1\",\"actorId\":\"a-7\",\"amount\":600,\"level\":\"12\",\"playerName\":\"Lin\"}";

    @Before
    public void splashNotEnded() {
        // Static, so it outlives the application of an earlier test.
        MiAppApplication.miSplashEnd = false;
    }

    /** The start job: README's start command runs this one. */
    @Test
    public void firstStartShowsAgreementAfterSplashAndEnterReportsInitSuccess() throws Exception {
        MainActivity activity = launch();
        // At 2900 ms of virtual time there is no dialog yet, and by 3400 ms there must be one, so
        // the dialog waits longer than MiCommplatform's one-second splash end.
        idle(2900);
        assertNull(ShadowDialog.getLatestDialog());
        idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Init is not reported while the dialog is up; only pressing enter leads to a result.
        assertTrue(received().isEmpty());

        dialog.findViewById(R.id.btn_enter).performClick();
        // idle(0) runs what the click posted without moving the clock.
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(agreementStored(activity));
        assertEquals(1, received().size());
        // Enter both stores the agreement flag and sends exactly one result: initSuccess,
        // errorCode -1, null message.
        assertLastReceived("initSuccess", -1, (String[]) null);
    }

    @Test
    public void laterStartSkipsTheDialogAndReportsInitSuccessAfterTheWait() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Storing true under the name and key that agreementStored reads makes this a later start.
        app.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE).edit()
                .putBoolean("userAgreementResult", true).commit();
        launch();
        idle(2900);
        assertTrue(received().isEmpty());
        idle(500);
        assertNull(ShadowDialog.getLatestDialog());
        // Even without the dialog, initSuccess comes only inside the same window, between 2900 and
        // 3400 ms.
        assertLastReceived("initSuccess", -1, (String[]) null);
    }

    @Test
    public void agreementDialogIgnoresBackLinksOpenTheirPagesAndExitKills() {
        MainActivity activity = launch();
        idle(3400);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        // Back must not close the dialog, so the user has to pick enter or exit.
        assertTrue(dialog.isShowing());

        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        Spanned text = (Spanned) tips.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        String[][] expected = {
                {"《用户协议》", "http://www.studio.example/userterms.html"},
                {"《隐私政策》", "http://www.studio.example/privacy.html"}};
        // The privacy tips must hold exactly these two links, in text order.
        assertEquals(expected.length, links.length);
        for (int i = 0; i < links.length; i++) {
            assertEquals(expected[i][0],
                    text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            links[i].onClick(tips);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only its
            // own link's intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(expected[i][1], intent.getDataString());
        }

        dialog.findViewById(R.id.btn_exit).performClick();
        idle(0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Exit kills the process without storing the agreement or sending anything to the game.
        assertFalse(agreementStored(activity));
        assertTrue(received().isEmpty());
    }

    @Test
    public void loginReportsUidThenSessionIdOfTheSdkAccount() throws Exception {
        launch().sdk.onLogin("");
        idle(0);
        // The stand-in logs "login uid <uid> session <sessionId>".
        String[] account = lastLog("MiCommplatform").split(" ");
        // Splitting "login uid X session Y" on spaces puts the uid at index 2 and the session id
        // at index 4; both must come back in that order as the message, with errorCode -1.
        assertLastReceived("login", -1, account[2], account[4]);
    }

    @Test
    public void paymentPassesTheOrderAndReportsTheSdkRefusalOrABadOrder() throws Exception {
        MainActivity activity = launch();
        activity.sdk.onPayment(ORDER);
        idle(0);
        String asked = lastLog("MiCommplatform");
        // Checks the order as MiCommplatform logs it: orderId and actorId as order and user,
        // amount unchanged, and actorId, level and playerName in the extra bundle as roleId, lv
        // and roleName.
        for (String part : new String[] {"order o-1", "user a-7", "amount 600", "roleId=a-7", "lv=12", "roleName=Lin"}) {
            assertTrue(asked, asked.contains(part));
        }
        // Nobody is logged in yet, so MiCommplatform answers -102, and the code and its text must
        // reach the game unchanged.
        assertLastReceived("payment", -102, "您还没有登录，请先登录");

        activity.sdk.onLogin("");
        // After login MiCommplatform answers -18003 instead.
        activity.sdk.onPayment(ORDER);
        idle(0);
        assertLastReceived("payment", -18003, "支付失败");

        int sdkCalls = ShadowLog.getLogsForTag("MiCommplatform").size();
        activity.sdk.onPayment(ORDER.replace("playerName", "name"));
        idle(0);
        // An unchanged count of MiCommplatform log lines shows the bad order never reached the
        // SDK; the JSON error text comes back with errorCode -2.
        assertEquals(sdkCalls, ShadowLog.getLogsForTag("MiCommplatform").size());
        assertLastReceived("payment", -2, "No value for playerName");
    }

    @Test
    public void eachPayResultCodeReachesTheGame() throws Exception {
        // Calls the pay listener directly to cover codes MiCommplatform never gives.
        XiaomiHelper helper = (XiaomiHelper) launch().sdk;
        int[] codes = {0, -18006, -102, -18004, -12, -18003, -7};
        int[] errorCodes = {-1, -18006, -102, -18004, -12, -18003, -7};
        // codes[i] goes in and errorCodes[i] with messages[i] is expected back: 0 becomes -1 with
        // a null message, as in every success here, and any other code keeps its value. -18004 and
        // -12 share a message, and -7 gives an empty one.
        String[] messages = {null, "正在执行，不要重复操作", "您还没有登录，请先登录", "取消支付", "取消支付", "支付失败", ""};
        for (int i = 0; i < codes.length; i++) {
            // Code 0 stands for a paid order, which the stand-in never gives.
            helper.finishPayProcess(codes[i]);
            idle(0);
            // A null entry becomes a null varargs array, which assertLastReceived treats as a JSON
            // null message.
            assertLastReceived("payment", errorCodes[i], messages[i] == null ? null : new String[] {messages[i]});
        }
    }

    @Test
    public void exitConfirmedBySdkKillsTheProcess() {
        launch().sdk.onExit("");
        // miAppExit answers at once, and no idle runs before the check, so the kill must happen
        // within the onExit call.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static MainActivity launch() {
        // setup runs create, start and resume, so init and onInit have run on return; delayed
        // posts still wait for idle.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long ms) {
        // Moves the virtual clock by ms and runs every task due by then; 0 runs only what is
        // already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static boolean agreementStored(Context context) {
        return context.getSharedPreferences("userAgreementResult", Context.MODE_PRIVATE)
                .getBoolean("userAgreementResult", false);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws if nothing was logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    /** The JSON strings that reached MainActivity's handler, oldest first. */
    private static List<String> received() {
        List<String> strings = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(XiaomiHelper.TAG)) {
            // Other lines under the same tag lack the prefix and are skipped.
            if (item.msg.startsWith(RECEIVED)) {
                strings.add(item.msg.substring(RECEIVED.length()));
            }
        }
        return strings;
    }

    /** A null message stands for a null list. */
    private static void assertLastReceived(String type, int errorCode, String... message) throws Exception {
        List<String> strings = received();
        // Only the newest result is checked; an empty list throws.
        JSONObject json = new JSONObject(strings.get(strings.size() - 1));
        assertEquals(type, json.getString("type"));
        assertEquals(errorCode, json.getInt("errorCode"));
        // The message is compared as JSON text: the varargs become a JSONArray, and a JSON null
        // prints as "null".
        assertEquals(message == null ? "null" : new JSONArray(Arrays.asList(message)).toString(),
                json.get("message").toString());
    }
}
