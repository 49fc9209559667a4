/*
 * Tests the operator SMS channels that PayService sets up from a config listing CM, CU, CT and
 * 207. At init the MM SDK gets the app id and two other SDKs get the game. startSmsPay turns each
 * SDK's result codes into a Response or an SDKError message. Also covered are late Unicom
 * callbacks for an earlier order, the notice shown before an operator payment, and the phone panel
 * shown for a blocked operator.
 */
package cn.uc.paysdk.core.pay;

import android.view.View;
import android.widget.ListView;

import cn.cmgame.billing.api.BillingResult;
import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import cn.uc.paysdk.PayTestBase;
import cn.uc.paysdk.core.channel.chinamobile.ChinaMobileNjReflect;
import cn.uc.paysdk.core.operator.order.OrderDetailRepo;
import cn.uc.paysdk.core.result.PayActivity;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.core.result.view.PayNoticeView;
import cn.uc.paysdk.core.result.view.SmsPayConfirmView;
import cn.uc.paysdk.core.result.view.TopBottomFrameLayout;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKError;

import com.unicom.dcLoader.Utils;

import mm.purchasesdk.Purchase;
import mm.purchasesdk.core.PurchaseCode;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OperatorChannelTest extends PayTestBase {
    private static final String CONFIG = "{\"pay_types\":[\"CM\",\"CU\",\"CT\",\"207\"]}";

    /** startSmsPay for a new request: the game's error message, or the data of a paid order. */
    private String pay() throws Exception {
        // Skips the page: the request goes straight into PaySession, and startSmsPay pays it
        // through PayService's channels.
        PaySession.setRequest(request("6.00"));
        PayService.startSmsPay();
        Object result = result(Object.class);
        if (result instanceof SDKError) {
            // A failed order stays in OrderDetailRepo with status "0". A paid one is removed,
            // which is waited for below.
            assertEquals("0", OrderDetailRepo.find(server.getLastTradeId()).getOrderStatus());
            return ((SDKError) result).getMessage();
        }
        String tradeId = ((Response) result).getTradeId();
        assertEquals(server.getLastTradeId(), tradeId);
        waitFor(() -> OrderDetailRepo.find(tradeId) == null);
        return ((Response) result).getData();
    }

    @Test
    public void chinaMobileMmPaysFromThePage() throws Exception {
        init(CONFIG);
        // The MM app id arrives some time after init, so the test waits for it before checking the
        // channels.
        waitFor(() -> Purchase.getInstance().getAppId() != null);
        assertEquals(4, PayService.channels.size());
        assertEquals("300008", Purchase.getInstance().getAppId());
        assertEquals(game, GameInterface.getApp());
        assertEquals(game, EgamePay.getApp());

        PayActivity page = open(request("6.00"));
        shadowOf(find(page.getWindow().getDecorView(), ListView.class)).performItemClick(0);
        // Row 0 goes to the MM channel: the page finishes at once, and the base's BILL_CANCEL_FAIL
        // shows up in the error message.
        assertTrue(page.isFinishing());
        assertEquals("Pay Unsuccess:MM计费结果: BILL_CANCEL_FAIL", result(SDKError.class).getMessage());

        Purchase.setResult(PurchaseCode.BILL_ORDER_OK);
        JSONObject data = new JSONObject(pay());
        assertEquals("cp-1", data.getString("CP_ORDER_ID"));
        assertEquals("6.00", data.getString("PAY_MONEY"));
        assertEquals("00", data.getString("ORDER_STATUS"));
    }

    @Test
    public void chinaMobileMmTakesStringAndIntegerCodes() throws Exception {
        init(CONFIG);
        // MM results may be strings or integer codes. weak_order_ok and 104 count as paid; 105
        // fails with the code in the message.
        Purchase.setResult("weak_order_ok");
        assertTrue(pay().contains("TRADE_ID"));
        Purchase.setResult(104);
        assertTrue(pay().contains("TRADE_ID"));
        Purchase.setResult(105);
        assertEquals("Pay Unsuccess:MM计费结果: 105", pay());
    }

    @Test
    public void chinaMobileNjTellsTimeoutFailureAndCancel() throws Exception {
        init(CONFIG);
        // Keeps only the ChinaMobileNj channel so startSmsPay must use it. The first pay then gets
        // the base's CANCELLED result.
        PayService.channels.removeIf(channel -> !(channel instanceof ChinaMobileNjReflect));
        assertEquals("Pay Unsuccess:购买道具：cp-1 取消！", pay());
        GameInterface.setResult(BillingResult.FAILED, "");
        assertEquals("Pay Unsuccess:购买道具：cp-1 失败！", pay());
        // SUCCESS with the SMS-timeout extra still fails, with its own message.
        GameInterface.setResult(BillingResult.SUCCESS, BillingResult.EXTRA_SENDSMS_TIMEOUT);
        assertEquals("Pay Unsuccess:短信计费超时", pay());
        GameInterface.setResult(BillingResult.SUCCESS, "");
        assertTrue(pay().contains("TRADE_ID"));
    }

    @Test
    public void chinaTelecomEgameTellsCancelAndErrors() throws Exception {
        // The SIM code is changed before init; the messages below show that these payments go to
        // the Egame channel.
        setSim("46003");
        init(CONFIG);
        assertEquals("Pay Unsuccess:Pay Canceled", pay());
        EgamePay.setResult(-104);
        assertEquals("Pay Unsuccess:非电信用户", pay());
        EgamePay.setResult(EgamePay.SUCCESS);
        assertTrue(pay().contains("TRADE_ID"));
    }

    @Test
    public void chinaUnicomWoTellsThePlatformCode() throws Exception {
        setSim("46001");
        init(CONFIG);
        // Unicom code and text: 2 fails with the text in the message, 1 pays.
        Utils.setResult(2, "E102");
        assertEquals("Pay Unsuccess:E102", pay());
        Utils.setResult(1, "");
        assertTrue(pay().contains("TRADE_ID"));
        // With code 9 the order is created but keeps a null status, and nothing reaches the game.
        // The sleep and idle give any late result time to show up before the checks.
        Utils.setResult(9, "");
        PayService.startSmsPay();
        waitFor(() -> OrderDetailRepo.find(server.getLastTradeId()) != null);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(OrderDetailRepo.find(server.getLastTradeId()).getOrderStatus());
        assertTrue(results.isEmpty());

        // Two orders in flight: the first order's listener is answered only after a second order
        // has started. The Response carries the first trade id, and the second order's status
        // stays null, so a callback settles only its own order.
        String first = server.getLastTradeId();
        Utils.UnipayPayResultListener firstListener = Utils.getLastListener();
        PayService.startSmsPay();
        waitFor(() -> Utils.getLastListener() != firstListener);
        String second = server.getLastTradeId();
        firstListener.PayResult("", 1, 0, "");
        assertEquals(first, result(Response.class).getTradeId());
        assertNull(OrderDetailRepo.find(second).getOrderStatus());
    }

    @Test
    public void noticeComesBeforeTheOperatorPayment() throws Exception {
        init("{\"pay_types\":[\"CM\",\"207\"],\"notice\":true}");
        PayActivity page = open(request("6.00"));
        TopBottomFrameLayout frame = find(page.getWindow().getDecorView(), TopBottomFrameLayout.class);
        shadowOf(find(frame, ListView.class)).performItemClick(0);
        // Clicking an operator row hides child 2 of the frame and shows the notice as child 3. The
        // notice's child 1 goes on to the MM payment, which the base's cancel result fails.
        assertEquals(View.INVISIBLE, frame.getChildAt(2).getVisibility());
        PayNoticeView notice = (PayNoticeView) frame.getChildAt(3);
        notice.getChildAt(1).performClick();
        assertTrue(page.isFinishing());
        assertTrue(result(SDKError.class).getMessage().startsWith("Pay Unsuccess:MM"));
    }

    @Test
    public void blockedOperatorOrNoSmsChannelShowsThePhonePanel() throws Exception {
        init("{\"pay_types\":[\"CM\",\"207\"],\"blocked_operators\":[\"CM\"]}");
        TopBottomFrameLayout frame = find(open(request("6.00")).getWindow().getDecorView(), TopBottomFrameLayout.class);
        shadowOf(find(frame, ListView.class)).performItemClick(0);
        // With CM blocked, its row opens SmsPayConfirmView as child 3 instead of paying, and the
        // frame stays at TopBottomFrameLayout.baseHeight.
        assertTrue(frame.getChildAt(3) instanceof SmsPayConfirmView);
        assertEquals(TopBottomFrameLayout.baseHeight, frame.getLayoutParams().height);
    }
}
