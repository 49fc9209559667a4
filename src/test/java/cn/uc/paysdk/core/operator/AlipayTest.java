/*
 * Alipay tests on the pay page, with a config that offers pay types 207 and 208. Tapping row 0
 * opens a dialog titled 支付宝, and row 1 one titled 支付宝银行卡. The tests cover a paid order reaching
 * the game and the order store, a zero amount refused by the server with its message shown, the
 * same refusal after the page is destroyed, and a cancelled bank payment synced with status 02.
 */
package cn.uc.paysdk.core.operator;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.uc.paysdk.PayTestBase;
import cn.uc.paysdk.core.result.PayActivity;
import cn.uc.paysdk.core.result.view.PayFailView;
import cn.uc.paysdk.core.result.view.TopBottomFrameLayout;
import cn.uc.paysdk.core.sync.db.OrderDb;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKError;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlipayTest extends PayTestBase {

    /**
     * Inits with both pay types, opens the page for the amount and clicks a list row. The click
     * only starts the payment; its results arrive later through result.
     */
    private PayActivity tapRow(String amount, int row) throws Exception {
        init("{\"pay_types\":[\"207\",\"208\"]}");
        PayActivity page = open(request(amount));
        shadowOf(find(page.getWindow().getDecorView(), ListView.class)).performItemClick(row);
        return page;
    }

    @Test
    public void paidOrderReachesTheGame() throws Exception {
        // Set before the tap so this payment gets 9000 instead of the 6001 the base sets.
        PayTask.setResultStatus("9000");
        PayActivity page = tapRow("6.00", 0);
        assertEquals("支付宝", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(View.INVISIBLE, find(page.getWindow().getDecorView(), TopBottomFrameLayout.class).getVisibility());
        // Waits until the SDK has registered the order with the server, then marks that trade paid
        // there; only after that is the Response awaited.
        waitFor(() -> server.getLastTradeId() != null);
        String tradeId = server.getLastTradeId();
        server.markPaid(tradeId);

        Response response = result(Response.class);
        assertEquals(tradeId, response.getTradeId());
        JSONObject data = new JSONObject(response.getData());
        assertEquals("cp-1", data.getString("CP_ORDER_ID"));
        assertEquals("00", data.getString("ORDER_STATUS"));
        // The server sync may come after the Response, so it is polled; after it, the local
        // OrderDb holds the same status.
        waitFor(() -> "00".equals(server.getSynced(tradeId)));
        assertEquals("00", OrderDb.getStatus(tradeId));
    }

    @Test
    public void refusedOrderShowsTheServersMessage() throws Exception {
        // Amount 0 makes the server refuse the order. The error code reaches the game first, and
        // the fail view is waited for.
        PayActivity page = tapRow("0", 0);
        assertEquals(4104, result(SDKError.class).getCode());
        waitFor(() -> find(page.getWindow().getDecorView(), PayFailView.class) != null);
        PayFailView fail = find(page.getWindow().getDecorView(), PayFailView.class);
        assertEquals("订单金额必须大于0", ((TextView) fail.getChildAt(1)).getText().toString());
        // Child 2 of the fail view closes the page.
        fail.getChildAt(2).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void refusedOrderAfterThePageIsGoneChangesNothing() throws Exception {
        init("{\"pay_types\":[\"207\",\"208\"]}");
        ActivityController<PayActivity> controller = openController(request("0"));
        shadowOf(find(controller.get().getWindow().getDecorView(), ListView.class)).performItemClick(0);
        // The sleep lets the order request get under way. The page is then destroyed before the
        // answer is handled, and idling runs what the answer posted; the game must still get the
        // error.
        Thread.sleep(500);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4104, result(SDKError.class).getCode());
    }

    @Test
    public void cancelledBankPaymentFailsTheOrder() throws Exception {
        tapRow("6.00", 1);
        assertEquals("支付宝银行卡", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // A cancelled bank payment reaches the game as Pay Unsuccess. Status 02 is then synced to
        // the server and stored locally.
        assertEquals("Pay Unsuccess", result(SDKError.class).getMessage());
        String tradeId = server.getLastTradeId();
        waitFor(() -> "02".equals(server.getSynced(tradeId)));
        assertEquals("02", OrderDb.getStatus(tradeId));
    }
}
