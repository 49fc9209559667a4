/*
 * Talks to the pay server. post sends a JSON body to serverUrl plus "/" plus the action and parses
 * the reply as a JSON object. request wraps the "order" action into an OrderResponse, while
 * ConfigManager calls post directly.
 */
package cn.uc.paysdk.core.order;

import android.content.Context;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.lib.logger.Logs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The pay server: each action is a POST of a JSON body to serverUrl/action, answered with JSON.
 */
public class OrderService {
    private static final String TAG = "OrderService";
    public static final int ERROR_NETWORK = -1;

    public static OrderResponse request(Context context, OrderRequest orderRequest) {
        try {
            JSONObject reply = post("order", orderRequest.toJson());
            // A reply carrying error_code is a refusal: data is null, and the server's code and
            // message are passed on.
            if (reply.has("error_code")) {
                return new OrderResponse(null, reply.optInt("error_code"), reply.optString("error_msg"));
            }
            return new OrderResponse(reply, 0, "");
        } catch (Exception e) {
            Logs.e(TAG, 6020, "order request failed: " + e);
            return new OrderResponse(null, ERROR_NETWORK, String.valueOf(e.getMessage()));
        }
    }

    public static JSONObject post(String action, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(PayConfig.serverUrl + "/" + action).openConnection();
        try {
            // Connecting and reading each wait at most 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // An HTTP error status makes this throw IOException, which request turns into
            // ERROR_NETWORK.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Runs after success and after any exception.
            connection.disconnect();
        }
    }
}
