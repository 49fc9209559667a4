/*
 * Fetches the pay config from the server and publishes it into ConfigStore's static fields.
 * refresh posts the game's channel and SIM operator to the "config" action. It turns pay_types
 * into a string array and discounts into a map keyed by Operator, then assigns the results.
 * PayService.init runs it on a pool thread, and PayService later reads ConfigStore.config.
 */
package cn.uc.paysdk.core.config;

import cn.uc.pay.api.common.data.model.discount.DiscountInfo;
import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.config.PaySdkConfig;
import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.core.order.OrderService;
import cn.uc.paysdk.lib.config.ConfigStore;
import cn.uc.paysdk.lib.logger.Logs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fetches the server's config into ConfigStore: pay types, delivery method, reduce amount,
 * discounts, notice, blocked operators, excluded pay types and the WeChat view.
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Asks the server on the calling thread. On failure the config last stored stays.
     */
    public void refresh() {
        try {
            JSONObject body = new JSONObject();
            body.put("channel", PaySdkConfig.channel);
            body.put("sim_operator", PayConfig.simOperator);
            JSONObject config = OrderService.post("config", body);

            JSONArray types = config.optJSONArray("pay_types");
            // A reply without pay_types gives an empty array, not null.
            String[] payTypes = new String[types == null ? 0 : types.length()];
            for (int i = 0; i < payTypes.length; i++) {
                payTypes[i] = types.getString(i);
            }
            Map<Operator, DiscountInfo> discounts = new HashMap<Operator, DiscountInfo>();
            JSONObject discountJson = config.optJSONObject("discounts");
            if (discountJson != null) {
                for (Iterator<String> it = discountJson.keys(); it.hasNext(); ) {
                    String code = it.next();
                    // Keys that are not an Operator code are skipped.
                    Operator operator = Operator.fromCode(code);
                    if (operator != null) {
                        // A non-numeric discount makes BigDecimal throw, and the catch then skips
                        // every assignment below.
                        discounts.put(operator, new DiscountInfo(new BigDecimal(discountJson.getString(code))));
                    }
                }
            }
            // Nothing is stored until all parsing has succeeded, so a failed refresh changes none
            // of these fields. They are still written one at a time, with config before payTypes.
            ConfigStore.discounts = discounts;
            ConfigStore.reduceAmount = config.optString("reduce_amount", "0");
            ConfigStore.config = config;
            ConfigStore.payTypes = payTypes;
            Logs.d(TAG, "config: " + config);
        } catch (Exception e) {
            Logs.e(TAG, 6001, "config refresh failed: " + e);
        }
    }
}
