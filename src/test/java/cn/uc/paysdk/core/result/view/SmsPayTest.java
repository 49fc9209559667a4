/*
 * Exercises the SMS payment path for a lone CM pay type: SmsPayConfirmView takes a phone number,
 * the server returns a plan, and SmsSender sends the plan's texts through SmsManager. Around that
 * core the tests cover delivery modes, resends, a list of texts to send by hand, and a
 * verification-code plan. ShadowSmsManager captures the last sent message, and tests fire its sent
 * or delivery PendingIntent to play the radio's answer. Short real sleeps give background threads
 * time to run, while idleFor moves the main looper's clock forward to trigger page timers.
 */
package cn.uc.paysdk.core.result.view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.PayTestBase;
import cn.uc.paysdk.core.operator.SmsSender;
import cn.uc.paysdk.core.result.PayActivity;
import cn.uc.paysdk.face.commons.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsPayTest extends PayTestBase {
    /**
     * One SMS item, whose port and command the tests expect back as the message's destination and
     * text.
     */
    private static final String ONE_SMS = "{\"pay_type\":\"SMS\",\"sms_items\":[{\"port\":\"1065800\",\"command\":\"PAY60\"}]}";
    /**
     * Both fields are set by panel and read afterwards by confirm and the tests, so panel must run
     * first.
     */
    private ActivityController<PayActivity> controller;
    private TopBottomFrameLayout frame;

    /**
     * Sets the SIM's line-one number so the phone field is pre-filled, and passes delivery_method
     * to init; the tests use "1" and "2". It also gives the plan to the server and clears earlier
     * captured SMS, so sms() only sees this test's sends.
     */
    private SmsPayConfirmView panel(String delivery, String plan) throws Exception {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+8613912345678");
        init("{\"pay_types\":[\"CM\"],\"delivery_method\":\"" + delivery + "\"}");
        server.setPlan(new JSONObject(plan));
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        controller = openController(request("6.00"));
        frame = find(controller.get().getWindow().getDecorView(), TopBottomFrameLayout.class);
        return (SmsPayConfirmView) frame.getChildAt(TopBottomFrameLayout.phoneIndex);
    }

    /**
     * Child 2 of the panel is the confirm button. The return is null when nothing new appears at
     * nextIndex, as happens when the number is refused.
     */
    private PayResultView confirm(SmsPayConfirmView panel, String phone) {
        find(panel, EditText.class).setText(phone);
        panel.getChildAt(2).performClick();
        View next = frame.getChildAt(TopBottomFrameLayout.nextIndex);
        return next instanceof PayResultView ? (PayResultView) next : null;
    }

    /**
     * The second child of PayResultView is the status line these tests compare.
     */
    private static String message(PayResultView loading) {
        return ((TextView) loading.getChildAt(1)).getText().toString();
    }

    /**
     * Sending happens off the test thread, so this polls until ShadowSmsManager records a message.
     */
    private ShadowSmsManager sms() throws Exception {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        return sms;
    }

    @Test
    public void smsPaymentFromThePanel() throws Exception {
        SmsPayConfirmView panel = panel("1", ONE_SMS);
        FrameLayout title = (FrameLayout) panel.getChildAt(0);
        assertEquals("60钻石", ((TextView) title.getChildAt(0)).getText().toString());
        Spanned price = (Spanned) ((TextView) title.getChildAt(1)).getText();
        assertEquals("¥6.00元", price.toString());
        // The first ForegroundColorSpan ends at index 5, so "¥6.00" is colored and the trailing 元
        // is not.
        assertEquals(5, price.getSpanEnd(price.getSpans(0, 7, ForegroundColorSpan.class)[0]));
        assertEquals("游戏名称：测试游戏", ((TextView) ((LinearLayout) panel.getChildAt(1)).getChildAt(1)).getText().toString());
        EditText phone = find(panel, EditText.class);
        // The +86 prefix is dropped: line number +8613912345678 pre-fills as 13912345678. The
        // field's clear button, child 2 of its parent, empties it.
        assertEquals("13912345678", phone.getText().toString());
        ((LinearLayout) phone.getParent()).getChildAt(2).performClick();
        assertEquals("", phone.getText().toString());

        PayResultView loading = confirm(panel, "13812345678");
        // Confirming hides the panel, and one message goes to the plan's port with its command.
        assertEquals(View.GONE, panel.getVisibility());
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("1065800", sent.getDestinationAddress());
        assertEquals("PAY60", sent.getText());
        server.markPaid(server.getLastTradeId());
        assertEquals(server.getLastTradeId(), result(Response.class).getTradeId());
        waitFor(() -> "支付成功".equals(message(loading)));
        // With delivery "1" the game is told only after the server marks the order paid, and the
        // status synced back is "00".
        waitFor(() -> "00".equals(server.getSynced(server.getLastTradeId())));
    }

    @Test
    public void numberOfAnotherOperatorIsRefused() throws Exception {
        SmsPayConfirmView panel = panel("1", ONE_SMS);
        // 13012345678 is refused with an error tip asking for a China Mobile number and no order
        // is created; editing the field hides the tip again.
        confirm(panel, "13012345678");
        ErrorTipView tip = find(panel, ErrorTipView.class);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals("请输入中国移动的手机号", tip.getText().toString());
        assertNull(server.getLastTradeId());
        find(panel, EditText.class).setText("1");
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void deliveryInTimeReportsTheOrderAtOnce() throws Exception {
        // With delivery "2", a delivery receipt of RESULT_OK reports the order at once, with
        // ORDER_STATUS "00" in its data and no markPaid needed.
        PayResultView loading = confirm(panel("2", ONE_SMS), "13812345678");
        PendingIntent delivered = sms().getLastSentTextMessageParams().getDeliveryIntent();
        // Gives the background send time to finish before the receipt arrives.
        Thread.sleep(200);
        delivered.send(game, Activity.RESULT_OK, null);
        Response response = result(Response.class);
        assertEquals(server.getLastTradeId(), response.getTradeId());
        assertEquals("00", new JSONObject(response.getData()).getString("ORDER_STATUS"));
        waitFor(() -> "支付成功".equals(message(loading)));
    }

    @Test
    public void lateDeliveryFallsBackToTheQuery() throws Exception {
        PayResultView loading = confirm(panel("2", ONE_SMS), "13812345678");
        sms();
        Thread.sleep(200);
        // With no receipt, 11 seconds of looper time pass and the game has still heard nothing;
        // only the server's paid status later produces the Response.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(results.isEmpty());
        server.markPaid(server.getLastTradeId());
        assertEquals(server.getLastTradeId(), result(Response.class).getTradeId());
        waitFor(() -> "支付成功".equals(message(loading)));
    }

    @Test
    public void failedSendIsSentAgainAtMostThreeTimesThenShowsTheSmsList() throws Exception {
        confirm(panel("2", ONE_SMS), "13812345678");
        ShadowSmsManager sms = sms();
        // Four rounds: each fails the newest send with RESULT_ERROR_GENERIC_FAILURE and advances
        // 10 seconds, and each later round needs a resend to appear. That gives the first send
        // plus three resends.
        for (int attempt = 0; attempt < 4; attempt++) {
            waitFor(() -> sms.getLastSentTextMessageParams() != null);
            PendingIntent sent = sms.getLastSentTextMessageParams().getSentIntent();
            sms.clearLastSentTextMessageParams();
            sent.send(game, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After the last failure no fifth message is sent, and SmsSendFailView takes footerIndex.
        assertNull(sms.getLastSentTextMessageParams());
        waitFor(() -> frame.getChildAt(TopBottomFrameLayout.footerIndex) instanceof SmsSendFailView);
    }

    @Test
    public void refusedReceiverFailsTheSend() throws Exception {
        // The callback's value is kept in an array because a lambda can only assign through an
        // effectively final reference.
        final Boolean[] sent = new Boolean[1];
        new SmsSender().start(new ContextWrapper(game) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new SecurityException("receiver refused");
            }
        }, "T1", "1065800", "PAY60", result -> sent[0] = result, 0);
        // The failure is checked right after start returns, with no waiting, so a refused
        // registerReceiver must reach the callback as false at once.
        assertEquals(Boolean.FALSE, sent[0]);
    }

    @Test
    public void sendThatThrowsShowsOnlyTheSmsList() throws Exception {
        // An empty port makes the send fail outright: the fail list appears, the loading view
        // turns INVISIBLE, and 50 seconds of looper time later its text is unchanged.
        PayResultView loading = confirm(panel("2", "{\"pay_type\":\"SMS\",\"sms_items\":[{\"port\":\"\",\"command\":\"PAY60\"}]}"),
                "13812345678");
        waitFor(() -> frame.getChildAt(TopBottomFrameLayout.footerIndex) instanceof SmsSendFailView);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        String shown = message(loading);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(100);
        }
        assertEquals(shown, message(loading));
    }

    @Test
    public void failedPlanThenSmsListOpensEachPair() throws Exception {
        PayResultView loading = confirm(panel("1", "{\"success\":false}"), "13812345678");
        // A plan answered with success false ends in the failure text; setState(2, ...) with an
        // "sms" list of port/command pairs then opens SmsSendFailView.
        waitFor(() -> "支付失败".equals(message(loading)));
        Bundle list = new Bundle();
        list.putStringArrayList("sms", new ArrayList<String>(Arrays.asList("10658", "A1", "10659", "B2")));
        loading.setState(2, list);
        SmsSendFailView fail = (SmsSendFailView) frame.getChildAt(TopBottomFrameLayout.footerIndex);
        LinearLayout buttons = (LinearLayout) fail.getChildAt(1);
        // Each click on button 1 opens an smsto: intent for the next pair in turn, with the
        // command in the sms_body extra.
        for (String[] pair : new String[][]{{"10658", "A1"}, {"10659", "B2"}}) {
            buttons.getChildAt(1).performClick();
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("smsto:" + pair[0], intent.getDataString());
            assertEquals(pair[1], intent.getStringExtra("sms_body"));
        }
        // Resuming removes the fail view and shows the loading view again; button 0 then finishes
        // the activity.
        controller.pause().resume();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(frame.indexOfChild(fail) < 0);
        buttons.getChildAt(0).performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void codePlanAfterThePageIsGoneChangesNothing() throws Exception {
        confirm(panel("1", "{\"pay_type\":\"YZM\"}"), "13812345678");
        // Waits up to 10 seconds (400 × 25 ms) for work to reach the main looper, stopping as soon
        // as it is no longer idle. Destroying the page and then running that work must leave the
        // frame empty.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void codePlanSendsTheCodeToTheServer() throws Exception {
        PayResultView loading = confirm(panel("1", "{\"pay_type\":\"YZM\"}"), "13812345678");
        // A YZM plan shows SmsCodeView at footerIndex and hides the loading view.
        waitFor(() -> frame.getChildAt(TopBottomFrameLayout.footerIndex) instanceof SmsCodeView);
        SmsCodeView code = (SmsCodeView) frame.getChildAt(TopBottomFrameLayout.footerIndex);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        // Submitting an empty code shows an error tip; entering the code the server issued for
        // this trade then shows success and reports to the game.
        code.getChildAt(3).performClick();
        assertEquals("验证码不能为空", find(code, ErrorTipView.class).getText().toString());
        find(code, EditText.class).setText(server.getCode(server.getLastTradeId()));
        code.getChildAt(3).performClick();
        waitFor(() -> loading.getVisibility() == View.VISIBLE && "支付成功".equals(message(loading)));
        assertEquals(server.getLastTradeId(), result(Response.class).getTradeId());
    }
}
