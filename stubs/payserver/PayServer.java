/*
 * Stand-in for the pay server, which cannot be had here: the SDK's protocol (POST
 * <server>/<action>, JSON both ways) on 127.0.0.1 and a free port, with its orders in memory.
 * Orders stay unpaid ("10") until a test marks them paid, or the code of an SMS plan is verified.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PayServer implements HttpHandler {
    public static final String STATUS_PENDING = "10";

    private final HttpServer server;
    private final AtomicInteger nextTrade = new AtomicInteger(1);
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> synced = new ConcurrentHashMap<String, String>();
    private volatile JSONObject config = new JSONObject();
    private volatile JSONObject plan = new JSONObject();
    private volatile String lastTradeId;

    public PayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address to give the SDK as server_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The answer to "config": pay_types, delivery_method, reduce_amount, discounts, notice, ... */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    /** How "plan" answers: success, pay_type ("SMS" or "YZM") and sms_items of port and command. */
    public void setPlan(JSONObject plan) {
        this.plan = plan;
    }

    public String getLastTradeId() {
        return lastTradeId;
    }

    public JSONObject getOrder(String tradeId) {
        return orders.get(tradeId);
    }

    /** The code that a "YZM" plan sent to the phone. */
    public String getCode(String tradeId) {
        return codes.get(tradeId);
    }

    /** The status that the SDK last synced for the order, or null. */
    public String getSynced(String tradeId) {
        return synced.get(tradeId);
    }

    public void markPaid(String tradeId) throws Exception {
        setStatus(tradeId, "00");
    }

    /** Ends the order: "00" paid, "01" failed, "99" closed. */
    public void setStatus(String tradeId, String status) throws Exception {
        JSONObject order = orders.get(tradeId);
        order.put("order_status", status);
        order.put("pay_money", order.getString("order_money"));
        order.put("finish_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            reply = answer(exchange.getRequestURI().getPath().substring(1), body);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject answer(String action, JSONObject body) throws Exception {
        if (action.equals("config")) {
            return config;
        } else if (action.equals("order")) {
            return order(body);
        } else if (action.equals("plan")) {
            JSONObject order = order(body);
            if (order.has("error_code") || !plan.optBoolean("success", true)) {
                return new JSONObject().put("success", false);
            }
            String tradeId = order.getString("trade_id");
            JSONObject reply = new JSONObject(plan.toString()).put("success", true)
                    .put("trade_id", tradeId).put("order_time", order.getString("order_time"));
            if ("YZM".equals(plan.optString("pay_type"))) {
                codes.put(tradeId, String.format("%06d", new Random().nextInt(1000000)));
            }
            return reply;
        } else if (action.equals("verify")) {
            String tradeId = body.optString("trade_id");
            boolean ok = codes.containsKey(tradeId) && codes.get(tradeId).equals(body.optString("code"));
            if (ok) {
                markPaid(tradeId);
            }
            return new JSONObject().put("success", ok);
        } else if (action.equals("query")) {
            JSONObject order = orders.get(body.optString("trade_id"));
            return order == null ? new JSONObject().put("order_status", "99") : order;
        } else if (action.equals("sync")) {
            synced.put(body.getString("trade_id"), body.getString("status"));
            return new JSONObject().put("success", true);
        }
        throw new IllegalArgumentException(action);
    }

    private JSONObject order(JSONObject body) throws Exception {
        String cpOrderId = body.optString("cp_order_id");
        if (cpOrderId.length() == 0) {
            return new JSONObject().put("error_code", 4001).put("error_msg", "缺少CP订单号");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(body.optString("amount"));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) {
            return new JSONObject().put("error_code", 4002).put("error_msg", "订单金额必须大于0");
        }
        String tradeId = "T" + System.currentTimeMillis() + nextTrade.getAndIncrement();
        JSONObject order = new JSONObject()
                .put("trade_id", tradeId)
                .put("order_id", body.optString("order_id"))
                .put("cp_order_id", cpOrderId)
                .put("out_trade_no", tradeId)
                .put("pay_type", body.optString("pay_type"))
                .put("pay_code", body.optString("pay_type") + "-" + amount.toPlainString())
                .put("pay_info", "trade_id=" + tradeId + "&amount=" + amount.toPlainString())
                .put("order_money", amount.toPlainString())
                .put("pay_money", "0")
                .put("order_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                .put("order_status", STATUS_PENDING)
                .put("finish_time", "")
                .put("attach_info", body.optString("extra_param"));
        orders.put(tradeId, order);
        lastTradeId = tradeId;
        return order;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
