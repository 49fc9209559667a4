/*
 * Polls the server for the final state of each given order on the thread pool, retrying while the
 * state is not final, then passes the reply to CpNotifier and reports to the entry's callback.
 * query starts one chain per map entry, keyed by trade id. Each attempt is a delayed task that
 * posts "query" and either schedules the next attempt three seconds later or finishes. Chains for
 * different orders run independently of each other.
 */
package cn.uc.paysdk.core.query.realtime;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.model.OrderQueryResult;
import cn.uc.paysdk.core.order.OrderService;
import cn.uc.paysdk.core.sync.notify.CpNotifier;
import cn.uc.paysdk.lib.callback.Callback;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.thread.ThreadPool;

import org.json.JSONObject;

import java.util.Map;

/**
 * Asks the server for the state of orders that were just paid, and hands each answer to
 * CpNotifier. An entry may carry a Callback<Boolean> under "callback", told whether the order was
 * paid.
 */
public class OrderQuerier {
    private static final String TAG = "OrderQuerier";
    /** Further queries while the server answers that the order is still pending. */
    static final int RETRIES = 3;
    /**
     * Delay before each retry; the first attempt runs with no delay.
     */
    static final long RETRY_DELAY_MS = 3000;

    public static void query(Map<String, JSONObject> orders) {
        for (Map.Entry<String, JSONObject> entry : orders.entrySet()) {
            // Each order gets RETRIES retries after the first attempt, so at most four posts:
            // after three pending replies, the fourth reply ends the chain whatever it says.
            queryOrder(entry.getKey(), entry.getValue(), RETRIES, 0);
        }
    }

    private static void queryOrder(final String tradeId, final JSONObject entry, final int retries, long delayMs) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    reply = OrderService.post("query", new JSONObject().put("trade_id", tradeId));
                } catch (Exception e) {
                    Logs.e(TAG, 6024, "query " + tradeId + " failed: " + e);
                }
                // A failed post counts like a pending answer, since the empty status is not final,
                // so it is retried while retries remain.
                String status = reply == null ? "" : reply.optString("order_status");
                boolean ended = CpNotifier.STATUS_SUCCESS.equals(status) || CpNotifier.STATUS_FAILURE.equals(status)
                        || "99".equals(status);
                // When retries run out, the last reply is used even if it is not final, and the
                // callback then gets false unless the status is success.
                if (!ended && retries > 0) {
                    Logs.d(TAG, tradeId + " pending, asking again");
                    queryOrder(tradeId, entry, retries - 1, RETRY_DELAY_MS);
                    return;
                }
                // After a failed last post only the callback is told, with false.
                if (reply != null) {
                    CpNotifier.notifyOrderResult(PayConfig.context, new OrderQueryResult(reply), false);
                }
                Object callback = entry.opt("callback");
                if (callback instanceof Callback) {
                    ((Callback<Boolean>) callback).onResult(CpNotifier.STATUS_SUCCESS.equals(status));
                }
            }
        }, delayMs);
    }
}
