/*
 * Checks how PayActivity fills its TopBottomFrameLayout from the pay-type config. It covers the
 * list and its order, extra panel height beyond three rows, discount badges and the prompt before
 * paying, and the phone panel or notice for a single operator type. It also covers the empty
 * state, the header and footer texts, and how activity lifecycle events reach the views. Tests
 * read children by fixed indexes and by TopBottomFrameLayout's index constants, so those positions
 * are part of what is checked.
 */
package cn.uc.paysdk.core.result;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.paysdk.PayTestBase;
import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.result.view.EmptyView;
import cn.uc.paysdk.core.result.view.PayNoticeView;
import cn.uc.paysdk.core.result.view.PayPromptView;
import cn.uc.paysdk.core.result.view.PayTypeListView;
import cn.uc.paysdk.core.result.view.SmsPayConfirmView;
import cn.uc.paysdk.core.result.view.TopBottomFrameLayout;
import cn.uc.paysdk.core.utils.PluginUtil;
import cn.uc.paysdk.face.commons.SDKError;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayPageTest extends PayTestBase {

    /**
     * Takes the first TopBottomFrameLayout in the decor view; all child indexes in these tests are
     * relative to it.
     */
    private TopBottomFrameLayout page(PayActivity activity) {
        return find(activity.getWindow().getDecorView(), TopBottomFrameLayout.class);
    }

    /**
     * The cast is unchecked, so a view that is not a TextView fails the test with
     * ClassCastException instead of an assertion message.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void listShowsTheServersPayTypesInOrder() throws Exception {
        init("{\"pay_types\":[\"401\",\"207\"]}");
        TopBottomFrameLayout page = page(open(request("6.00")));
        // Adapter items follow pay_types order, so 401 then 207 puts the WeChat label at position
        // 0 and the other at position 1.
        assertTrue(page.getChildAt(TopBottomFrameLayout.contentIndex) instanceof PayTypeListView);
        ListView list = find(page, ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("微信支付", list.getAdapter().getItem(0));
        assertEquals("支付宝", list.getAdapter().getItem(1));
        // Child 2 is a FrameLayout whose first child holds the prompt to choose a pay method.
        assertEquals("请选择支付方式", text(((FrameLayout) page.getChildAt(2)).getChildAt(0)));
        // With two types the panel keeps baseHeight.
        assertEquals(TopBottomFrameLayout.baseHeight, page.getLayoutParams().height);
    }

    @Test
    public void moreThanThreePayTypesMakeThePanelTaller() throws Exception {
        init("{\"pay_types\":[\"401\",\"207\",\"208\",\"402\"]}");
        TopBottomFrameLayout page = page(open(request("6.00")));
        // Four types is one past three: the panel grows by extraRowHeight once, and child 2
        // becomes minHeight plus that same extraRowHeight.
        assertEquals(TopBottomFrameLayout.baseHeight + TopBottomFrameLayout.extraRowHeight, page.getLayoutParams().height);
        assertEquals(TopBottomFrameLayout.minHeight + TopBottomFrameLayout.extraRowHeight,
                page.getChildAt(2).getLayoutParams().height);
    }

    @Test
    public void discountShowsABadgeAndAPromptThatGoesOn() throws Exception {
        // 207 carries 1.50, 401 carries 0, and 208 carries 2 but is excluded, so only row 0 should
        // show a badge: both a zero discount and an excluded type give none.
        init("{\"pay_types\":[\"207\",\"401\",\"208\"],\"discounts\":{\"207\":\"1.50\",\"401\":\"0\",\"208\":\"2\"},"
                + "\"excluded_pay_types\":[\"208\"]}");
        TopBottomFrameLayout page = page(open(request("6.00")));
        ListView list = find(page, ListView.class);
        // Rows are only created by layout, so the list is measured and laid out by hand before
        // getChildAt can return them.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1000);
        assertNotNull(list.getChildAt(0).findViewWithTag("reduceTip").getBackground());
        assertNull(list.getChildAt(1).findViewWithTag("reduceTip").getBackground());
        assertNull(list.getChildAt(2).findViewWithTag("reduceTip").getBackground());

        // Tapping the discounted row first shows a PayPromptView and hides child 2; the prompt
        // states the 1.50 saving, and its child 2 carries on to the pay dialog.
        shadowOf(list).performItemClick(0);
        PayPromptView prompt = find(page, PayPromptView.class);
        assertEquals(View.INVISIBLE, page.getChildAt(2).getVisibility());
        assertEquals("使用该支付方式立减1.50元", text(prompt.getChildAt(1)));
        prompt.getChildAt(2).performClick();
        assertEquals("支付宝", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // Takes the SDKError this flow delivers to the game, so it does not linger in the results
        // queue.
        result(SDKError.class);
    }

    @Test
    public void singleOperatorTypeShowsThePhonePanel() throws Exception {
        // A lone CM type leaves the content slot as a plain View (exact class, not a subclass) and
        // puts SmsPayConfirmView at phoneIndex.
        init("{\"pay_types\":[\"CM\"]}");
        TopBottomFrameLayout page = page(open(request("6.00")));
        assertEquals(View.class, page.getChildAt(TopBottomFrameLayout.contentIndex).getClass());
        assertTrue(page.getChildAt(TopBottomFrameLayout.phoneIndex) instanceof SmsPayConfirmView);
    }

    @Test
    public void singleOperatorTypeShowsTheNoticeWhenWeChatIsAvailable() throws Exception {
        // With the plugin installed, a lone CT type shows a PayNoticeView in the content slot
        // instead.
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PluginUtil.WECHAT_PLUGIN_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(plugin);
        init("{\"pay_types\":[\"CT\"]}");
        TopBottomFrameLayout page = page(open(request("6.00")));
        assertTrue(page.getChildAt(TopBottomFrameLayout.contentIndex) instanceof PayNoticeView);
    }

    @Test
    public void noPayTypeShowsTheEmptyView() throws Exception {
        init("{\"pay_types\":[]}");
        // An empty pay_types array gives an EmptyView whose first child holds the no-methods text.
        EmptyView empty = find(page(open(request("6.00"))), EmptyView.class);
        assertEquals("暂无可用的支付方式", text(empty.getChildAt(0)));
    }

    @Test
    public void frameShowsFooterAndVersionAndCloses() throws Exception {
        init("{\"pay_types\":[\"207\",\"401\"]}");
        PayActivity activity = open(request("6.00"));
        TopBottomFrameLayout page = page(activity);
        // Child 0 is an image with a background, child 1 the service text naming the game, child 4
        // the version text, and child 3 the close control.
        assertNotNull(((android.widget.ImageView) page.getChildAt(0)).getBackground());
        assertEquals("支付服务：测试游戏", text(page.getChildAt(1)));
        assertEquals("v" + PayConfig.version, text(page.getChildAt(4)));
        // With PayConfig.userFrom empty, a freshly opened page shows a generic service label
        // instead of the game name, so that text depends on userFrom.
        PayConfig.userFrom = "";
        assertEquals("支付服务：安全支付", text(page(open(request("6.00"))).getChildAt(1)));
        // The close control belongs to the first page, and clicking it finishes that first
        // activity.
        page.getChildAt(3).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityLifecycleReachesTheViews() throws Exception {
        init("{\"pay_types\":[\"207\",\"401\"]}");
        final ActivityController<PayActivity> controller = openController(request("6.00"));
        TopBottomFrameLayout page = page(controller.get());
        // Paying from row 0 ends in an SDKError, and resuming then finishes the page; destroy must
        // empty the panel, which shows teardown reaches the views.
        shadowOf(find(page, ListView.class)).performItemClick(0);
        result(SDKError.class);
        controller.pause().resume();
        waitFor(() -> controller.get().isFinishing());
        controller.destroy();
        assertEquals(0, page.getChildCount());
    }
}
