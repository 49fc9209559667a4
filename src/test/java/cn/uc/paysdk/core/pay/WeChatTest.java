/*
 * Drives PayActivity under Robolectric through five WeChat-related routes: the plugin app opened
 * by intent, the plugin missing, a WeChatPayView that waits for its own button, the IpaynowPlugin
 * SDK path, and an order the server refuses. Each test passes a pay-type config to init, opens the
 * page for a request and taps a row of the pay-type ListView. It then checks the started intent,
 * dialogs or toasts, the server's stored order and what result reads back for the game. Tests that
 * expect the plugin to be found call installPlugin before tap.
 */
package cn.uc.paysdk.core.pay;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.paysdk.PayTestBase;
import cn.uc.paysdk.core.result.PayActivity;
import cn.uc.paysdk.core.result.view.PayFailView;
import cn.uc.paysdk.core.result.view.TopBottomFrameLayout;
import cn.uc.paysdk.core.result.view.WeChatPayView;
import cn.uc.paysdk.core.utils.PluginUtil;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKError;

import com.ipaynow.plugin.api.IpaynowPlugin;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends PayTestBase {

    /**
     * Opens the page through an ActivityController rather than open, so tests can later drive
     * pause and resume. The request amount is always 6.00, and row is a zero-based position in the
     * list, whose items follow the config's pay_types order.
     */
    private ActivityController<PayActivity> tap(String config, int row) throws Exception {
        init(config);
        ActivityController<PayActivity> controller = openController(request("6.00"));
        shadowOf(find(controller.get().getWindow().getDecorView(), ListView.class)).performItemClick(row);
        return controller;
    }

    /**
     * Registers an empty PackageInfo under PluginUtil.WECHAT_PLUGIN_PACKAGE with the shadow
     * package manager, so that package counts as installed for the game context for the rest of
     * the test.
     */
    private void installPlugin() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PluginUtil.WECHAT_PLUGIN_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(plugin);
    }

    @Test
    public void weChatPluginOpensTheOrderAndTheGameIsTold() throws Exception {
        installPlugin();
        ActivityController<PayActivity> controller = tap("{\"pay_types\":[\"401\",\"207\"]}", 0);
        PayActivity page = controller.get();
        // With 401 listed first, row 0 opens a dialog titled with the WeChat pay label, and the
        // TopBottomFrameLayout panel is made INVISIBLE rather than removed.
        assertEquals("微信支付", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(View.INVISIBLE, find(page.getWindow().getDecorView(), TopBottomFrameLayout.class).getVisibility());
        // The order is created off the test thread, so this polls until a start is queued; peek
        // leaves the intent in place for getNextStartedActivity below.
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent opened = shadowOf(page).getNextStartedActivity();
        String tradeId = server.getLastTradeId();
        assertEquals(PluginUtil.WECHAT_PLUGIN_PACKAGE, opened.getPackage());
        // The intent's data must equal the pay_info the server stored for the newest trade, which
        // ties the opened plugin to this exact order.
        assertEquals(server.getOrder(tradeId).getString("pay_info"), opened.getDataString());
        // Only after the server marks the order paid does the game receive a Response with the
        // same trade id.
        server.markPaid(tradeId);
        assertEquals(tradeId, result(Response.class).getTradeId());
        // Coming back to the page after a paid order is expected to close it.
        controller.pause().resume();
        waitFor(page::isFinishing);
    }

    @Test
    public void missingPluginEndsThePage() throws Exception {
        PayActivity page = tap("{\"pay_types\":[\"401\",\"207\"]}", 0).get();
        // Without installPlugin the same tap shows a toast and finishes the page; the null trade
        // id shows no order was placed first.
        assertEquals("未找到微信支付插件，请安装后再试", ShadowToast.getTextOfLatestToast());
        waitFor(page::isFinishing);
        assertNull(server.getLastTradeId());
    }

    @Test
    public void weChatViewWaitsForItsOwnButton() throws Exception {
        installPlugin();
        // With wechat_view true, the tap shows a WeChatPayView at child 3 instead of paying at
        // once, and the list stays enabled for another choice.
        ActivityController<PayActivity> controller = tap("{\"pay_types\":[\"401\",\"207\"],\"wechat_view\":true}", 0);
        TopBottomFrameLayout page = find(controller.get().getWindow().getDecorView(), TopBottomFrameLayout.class);
        WeChatPayView view = (WeChatPayView) page.getChildAt(3);
        ListView list = find(page, ListView.class);
        assertTrue(list.isEnabled());
        assertEquals("¥6.00元", ((TextView) view.getChildAt(1)).getText().toString());
        // Tapping the row again after hiding the view must reuse the same instance at index 3 and
        // show it, still without placing an order.
        view.setVisibility(View.GONE);
        shadowOf(list).performItemClick(0);
        assertSame(view, page.getChildAt(3));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(server.getLastTradeId());

        // Only the view's own button, child 2, places the order and opens the plugin; unlike the
        // first test, resuming here leaves the page open.
        view.getChildAt(2).performClick();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(PluginUtil.WECHAT_PLUGIN_PACKAGE, shadowOf(controller.get()).getNextStartedActivity().getPackage());
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void weChatSdkGetsTheOrderAndTheDialog() throws Exception {
        // Config 207 then 402, so row 1 selects 402, which goes through IpaynowPlugin; the page's
        // latest dialog must be the plugin's loading dialog.
        ActivityController<PayActivity> controller = tap("{\"pay_types\":[\"207\",\"402\"]}", 1);
        assertSame(ShadowDialog.getLatestDialog(), IpaynowPlugin.getPayLoading());
        // Waits for both values because creating the order and handing pay_info to the plugin
        // finish at different moments.
        waitFor(() -> server.getLastTradeId() != null && IpaynowPlugin.getLastPayInfo() != null);
        String tradeId = server.getLastTradeId();
        assertEquals(server.getOrder(tradeId).getString("pay_info"), IpaynowPlugin.getLastPayInfo());
        server.markPaid(tradeId);
        assertEquals(tradeId, result(Response.class).getTradeId());
        // After resume the page stays open, but the loading dialog must already be dismissed.
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());
        assertFalse(IpaynowPlugin.getPayLoading().isShowing());
    }

    @Test
    public void refusedOrderShowsTheServersMessage() throws Exception {
        init("{\"pay_types\":[\"207\",\"402\"]}");
        // An amount of -1 makes the server refuse the order: the game gets SDKError 4104, and the
        // page then shows a PayFailView whose second child carries the server's message.
        PayActivity page = open(request("-1"));
        shadowOf(find(page.getWindow().getDecorView(), ListView.class)).performItemClick(1);
        assertEquals(4104, result(SDKError.class).getCode());
        waitFor(() -> find(page.getWindow().getDecorView(), PayFailView.class) != null);
        PayFailView fail = find(page.getWindow().getDecorView(), PayFailView.class);
        assertEquals("订单金额必须大于0", ((TextView) fail.getChildAt(1)).getText().toString());
    }
}
