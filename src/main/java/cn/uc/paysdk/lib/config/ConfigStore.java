package cn.uc.paysdk.lib.config;

import android.os.Handler;
import android.os.Looper;

import cn.uc.pay.api.common.data.model.discount.DiscountInfo;
import cn.uc.paysdk.core.model.Operator;

import org.json.JSONObject;

import java.util.Map;

/**
 * The server's config as last received, and the handler of the main thread.
 */
public class ConfigStore {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static volatile JSONObject config = new JSONObject();
    public static volatile String[] payTypes = new String[0];
    public static volatile String reduceAmount = "0";
    public static volatile Map<Operator, DiscountInfo> discounts;
}
