/*
 * A Robolectric base for pay tests that wires a game Activity to the SDK. Before each test it
 * starts a new PayServer, sets each third-party pay SDK class to its cancel or failure result, and
 * clears the stored config and pay listener. It then builds the game, grants phone state and sets
 * the SIM; after each test the server stops. Subclasses call init with a config JSON, open the pay
 * page, reach views through find, and take outcomes with result, which drains the queue that the
 * listener fills.
 */
package cn.uc.paysdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import cn.cmgame.billing.api.BillingResult;
import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.uc.paysdk.core.commons.UCCallbackListenersSets;
import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.result.PayActivity;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.lib.config.ConfigStore;

import com.alipay.sdk.app.PayTask;
import com.unicom.dcLoader.Utils;

import mm.purchasesdk.Purchase;
import mm.purchasesdk.core.PurchaseCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import payserver.PayServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A game with the pay server stand-in, a China Mobile SIM and a listener that answers paid orders
 * with gameReply; every stand-in starts unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestBase {
    protected PayServer server;
    protected Activity game;
    /**
     * Every Response or SDKError the game's listener gets, in order of arrival; result takes them
     * off one at a time.
     */
    protected final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
    protected volatile String gameReply = "00";
    protected final SDKCallbackListener listener = new SDKCallbackListener() {
        @Override
        public void onSuccessful(int status, Response response) {
            results.add(response);
            // setMessage is how the game answers the SDK, so this is where gameReply enters the
            // pay flow; a test changes gameReply before an order is paid.
            response.setMessage(gameReply);
        }

        @Override
        public void onErrorResponse(SDKError error) {
            results.add(error);
        }
    };

    @Before
    public void setUpGame() throws Exception {
        server = new PayServer();
        PayTask.setResultStatus("6001");
        Purchase.setResult(PurchaseCode.BILL_CANCEL_FAIL);
        GameInterface.setResult(BillingResult.CANCELLED, "");
        EgamePay.setResult(EgamePay.CANCEL);
        Utils.setResult(3, "cancelled");
        // A new empty object clears the earlier config and also gives init a fresh reference to
        // compare against.
        ConfigStore.config = new JSONObject();
        // The pay listener is held statically, so one left from an earlier test would otherwise
        // stay set.
        UCCallbackListenersSets.setPayListener(null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Each test starts with this SIM code. Tests of other operators call setSim again before
        // init.
        setSim("46000");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setSim(String mccMnc) {
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(mccMnc);
    }

    /** PayService.init with the server's config, waiting until the config is stored. */
    protected void init(String config) throws Exception {
        server.setConfig(new JSONObject(config));
        // Compared by reference: init counts as done once ConfigStore.config is replaced by any
        // other object, even an equal one.
        final JSONObject before = ConfigStore.config;
        Bundle settings = new Bundle();
        settings.putString("server_url", server.getUrl());
        settings.putString("app_id", "300008");
        settings.putString("app_key", "KEY");
        settings.putString("channel", "test");
        settings.putString("sms_channel_id", "sms01");
        settings.putString("pay_mode", "SELF");
        settings.putString("user_from", "测试游戏");
        PayService.init(game, settings, listener);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ConfigStore.config != before;
            }
        });
    }

    protected static PayRequest request(String amount) {
        // cp-1 comes back as CP_ORDER_ID in a paid order's data. Only the amount varies between
        // tests, and "0" is used to get a refused order.
        return new PayRequest("cp-1", "60钻石", amount, "测试游戏", "u-1", "", "lv=3");
    }

    /** The pay entry, then the pay page that it asked for. */
    protected ActivityController<PayActivity> openController(PayRequest request) {
        PayService.pay(game, request, listener);
        // pay only starts the page by intent. The test builds PayActivity from that intent and
        // runs it through setup, so the page gets the extras the SDK put in.
        return Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    protected PayActivity open(PayRequest request) {
        return openController(request).get();
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 turns with a 25 ms sleep make up the limit. Idling first runs the work that
        // background threads posted to the main looper, so the condition can change between turns.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The next result that the game's listener got, the clock running 50 ms per turn. */
    @SuppressWarnings("unchecked")
    protected <T> T result(Class<T> type) throws Exception {
        Object result = null;
        // Stops at the first result, or after 400 turns: about 10 s of real time in poll and 20 s
        // of looper time.
        for (int i = 0; i < 400 && result == null; i++) {
            // idleFor moves the main looper's clock forward, so delayed posts on the main thread
            // come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            result = results.poll(25, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no result", result);
        // A result of the wrong class fails with its toString in the message.
        assertTrue("got " + result, type.isInstance(result));
        return (T) result;
    }

    /**
     * A depth-first search in child order. It returns the first view of the type, the root
     * included, or null.
     */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
