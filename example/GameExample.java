/*
 * Runs one payment through the SDK inside Robolectric and prints what happens, asserting nothing.
 * A PayServer is given a config, and the host activity gets the phone-state permission and SIM
 * operator "46000", which PayService.getSimOperator maps to "CM". PayService.init stores the
 * Bundle settings and refreshes the config on a pool thread. pay then starts PayActivity, whose
 * first list entry is clicked. Listener results land in a queue that the test polls while draining
 * the main looper.
 */
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.result.PayActivity;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.config.ConfigStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import payserver.PayServer;

import static cn.uc.paysdk.PayTestBase.find;
import static org.robolectric.Shadows.shadowOf;

/**
 * A game that embeds the SDK, with Robolectric as its host: it pays for one item with Alipay,
 * which the stand-in answers as not paid.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void payWithAlipay() throws Exception {
        PayServer server = new PayServer();
        // ConfigManager.refresh turns this pay_types array into ConfigStore.payTypes when it reads
        // the reply.
        server.setConfig(new JSONObject("{\"pay_types\":[\"207\",\"401\",\"CM\"],\"delivery_method\":\"1\"}"));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // DeviceInfo.getPhoneNumber returns "" unless this permission is granted.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");

        // The callbacks may run on pool threads, so results go through a thread-safe queue that
        // the test thread polls.
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        SDKCallbackListener listener = new SDKCallbackListener() {
            @Override
            public void onSuccessful(int status, Response response) {
                results.add("paid: " + response.getData());
                // Answers "00", the code of OrderState.SUCCESSFUL.
                response.setMessage("00");
            }

            @Override
            public void onErrorResponse(SDKError error) {
                results.add("error " + error.getCode() + ": " + error.getMessage());
            }
        };
        Bundle settings = new Bundle();
        settings.putString("server_url", server.getUrl());
        settings.putString("app_id", "300008000001");
        settings.putString("app_key", "GAMEKEY01");
        settings.putString("channel", "demo");
        settings.putString("sms_channel_id", "sms01");
        settings.putString("pay_mode", "SELF");
        // refresh assigns a new JSONObject to ConfigStore.config, so a changed reference means the
        // fetch finished. A failed fetch leaves the old one, and the loop gives up after 100 tries
        // of 50 ms, about 5 seconds.
        JSONObject before = ConfigStore.config;
        PayService.init(game, settings, listener);
        for (int i = 0; i < 100 && ConfigStore.config == before; i++) {
            Thread.sleep(50);
        }

        PayService.pay(game, new PayRequest("cp-1001", "60 gems", "6.00", "Example Game", "user-7",
                "", "level=3"), listener);
        // pay only records the intent and Robolectric does not launch it, so the page is built
        // from the captured intent.
        PayActivity page = Robolectric.buildActivity(PayActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ListView list = find(page.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("pay type: " + list.getAdapter().getItem(i));
        }
        shadowOf(list).performItemClick(0);
        String result = null;
        // Posted work, such as a channel's pay, runs on the main looper, so the looper is idled
        // each round. After at most 200 polls of 50 ms, about 10 seconds, result can still be
        // null.
        for (int i = 0; i < 200 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(50, TimeUnit.MILLISECONDS);
        }
        System.out.println("game listener: " + result);
        server.stop();
    }
}
