/*
 * Covers how payment outcomes reach the game's pay listener and the local OrderDb. A paid order
 * becomes a Response and its status is synced to the server, a failed or closed one becomes an
 * SDKError, and the game's reply decides what status is stored. payAndEnd starts an SDK payment
 * through PayService with no page open, then sets its status on the server. Other tests cover
 * CpNotifier's failure texts, notices with the init listener cleared, channel orders read from
 * OrderDetailRepo, and OrderDb rows synced by hand.
 */
package cn.uc.paysdk.core.sync.notify;

import cn.uc.paysdk.PayTestBase;
import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.commons.UCCallbackListenersSets;
import cn.uc.paysdk.core.model.OrderQueryResult;
import cn.uc.paysdk.core.operator.order.OrderDetailRepo;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.core.sync.db.OrderDb;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKError;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CpNotifierTest extends PayTestBase {

    /** A WeChat SDK payment that the server ends with the status; returns its trade id. */
    private String payAndEnd(String status) throws Exception {
        // Remembers the previous trade id so the wait below ends only on a new order; without it,
        // repeated calls in one test would return at once with the old id.
        final String before = server.getLastTradeId();
        PaySession.setRequest(request("6.00"));
        PayService.startSdkPay(game, "402", PaySession.getInstance(), null);
        waitFor(() -> server.getLastTradeId() != null && !server.getLastTradeId().equals(before));
        server.setStatus(server.getLastTradeId(), status);
        return server.getLastTradeId();
    }

    @Test
    public void paidOrderReachesTheGameAndIsSynced() throws Exception {
        // A server status of "00" gives a Response with status 1, carrying the trade id both
        // directly and as TRADE_ID in its data.
        init("{\"pay_types\":[\"402\"]}");
        String tradeId = payAndEnd("00");
        Response response = result(Response.class);
        assertEquals(1, response.getStatus());
        assertEquals(tradeId, response.getTradeId());
        assertEquals(tradeId, new JSONObject(response.getData()).getString("TRADE_ID"));
        waitFor(() -> "00".equals(server.getSynced(tradeId)));
        assertEquals("00", OrderDb.getStatus(tradeId));
    }

    @Test
    public void gamesReplyDecidesWhatIsStored() throws Exception {
        init("{\"pay_types\":[\"402\"]}");
        // A reply of "01" is stored and synced as "01". A null or "ok" reply leaves the stored
        // status "" and nothing synced, and so does a listener that throws after taking the
        // response.
        gameReply = "01";
        String failed = payAndEnd("00");
        result(Response.class);
        waitFor(() -> "01".equals(server.getSynced(failed)));
        assertEquals("01", OrderDb.getStatus(failed));

        for (String reply : new String[]{null, "ok"}) {
            gameReply = reply;
            String unanswered = payAndEnd("00");
            result(Response.class);
            assertEquals("", OrderDb.getStatus(unanswered));
            assertNull(server.getSynced(unanswered));
        }

        UCCallbackListenersSets.setPayListener(new cn.uc.paysdk.face.commons.SDKCallbackListener() {
            public void onSuccessful(int status, Response response) {
                results.add(response);
                throw new IllegalStateException("game crashed");
            }

            public void onErrorResponse(SDKError error) {
            }
        });
        String crashed = payAndEnd("00");
        result(Response.class);
        assertEquals("", OrderDb.getStatus(crashed));
    }

    @Test
    public void failedOrClosedOrderIsAnErrorForTheGame() throws Exception {
        init("{\"pay_types\":[\"402\"]}");
        // Both 01 and 99 give SDKError 4104 and are stored and synced as "02".
        for (String status : new String[]{"01", "99"}) {
            String tradeId = payAndEnd(status);
            assertEquals(4104, result(SDKError.class).getCode());
            waitFor(() -> "02".equals(server.getSynced(tradeId)));
            assertEquals("02", OrderDb.getStatus(tradeId));
        }
    }

    @Test
    public void failuresCarryTheirReasonAndNeedAListener() throws Exception {
        init("{\"pay_types\":[]}");
        // The message is "Pay Unsuccess:" followed by code and reason, so 4002 with 金额错误 gives
        // "Pay Unsuccess:4002金额错误"; notifyFailureWithReason gives the reason alone.
        CpNotifier.notifyPayFailure(4002, "金额错误");
        assertEquals("Pay Unsuccess:4002金额错误", result(SDKError.class).getMessage());
        CpNotifier.notifyFailureWithReason(game, "T1", "6.00", "取消");
        assertEquals("Pay Unsuccess:取消", result(SDKError.class).getMessage());

        // With the init listener set to null, none of these calls adds to results, and
        // notifyOrderResult returns false even for a paid order.
        UCCallbackListenersSets.setInitListener(null);
        CpNotifier.notifyPayFailure(1, "x");
        CpNotifier.notifyCP(game, "T1", "6.00");
        OrderQueryResult paid = new OrderQueryResult(new JSONObject("{\"trade_id\":\"T1\",\"order_status\":\"00\"}"));
        assertFalse(CpNotifier.notifyOrderResult(game, paid, false));
        assertTrue(results.isEmpty());
    }

    @Test
    public void channelPaymentIsToldFromItsDetail() throws Exception {
        init("{\"pay_types\":[]}");
        OrderQueryResult.OrderRecord detail = new OrderQueryResult.OrderRecord();
        detail.setTradeId("T7");
        detail.setCpOrderId("cp-7");
        detail.setPayType("CM");
        detail.setPayMoney("6.00");
        OrderDetailRepo.save(detail);
        // With MM7 and 1, notifyCPAsync builds the Response from the saved detail, then deletes it
        // and leaves no OrderDb row.
        OrderDetailRepo.updateOrderStatus("T7", "MM7", "CM", 1);
        CpNotifier.notifyCPAsync(game, "", "T7", "P1");
        JSONObject data = new JSONObject(result(Response.class).getData());
        assertEquals("cp-7", data.getString("CP_ORDER_ID"));
        assertEquals("6.00", data.getString("PAY_MONEY"));
        waitFor(() -> OrderDetailRepo.find("T7") == null);
        assertNull(OrderDb.getStatus("T7"));

        OrderDetailRepo.save(detail);
        // With an empty value and 0 the game is still told, but OrderDb records the order as
        // STATUS_PENDING.
        OrderDetailRepo.updateOrderStatus("T7", "", "CM", 0);
        CpNotifier.notifyCPAsync(game, "", "T7", "P1");
        result(Response.class);
        waitFor(() -> OrderDb.STATUS_PENDING.equals(OrderDb.getStatus("T7")));
    }

    @Test
    public void orderDbKeepsRowsAndSyncsThem() throws Exception {
        init("{\"pay_types\":[]}");
        // A row added and then updated keeps the status "02", and syncOrder sends that stored
        // status to the server.
        OrderDb.addOrder("T9", "2026-12-17 10:00:00", "lv=3");
        OrderDb.updateStatus("T9", "02");
        PayConfig.context = game.getApplicationContext();
        assertEquals("02", OrderDb.getStatus("T9"));
        OrderDb.syncOrder("T9");
        assertEquals("02", server.getSynced("T9"));
    }
}
