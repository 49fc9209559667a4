package cn.uc.paysdk.core.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.config.PaySdkConfig;
import cn.uc.paysdk.core.channel.PayChannel;
import cn.uc.paysdk.core.channel.chinamobile.ChinaMobileMmReflect;
import cn.uc.paysdk.core.channel.chinamobile.ChinaMobileNjReflect;
import cn.uc.paysdk.core.commons.UCCallbackListenersSets;
import cn.uc.paysdk.core.config.ConfigManager;
import cn.uc.paysdk.core.model.OrderQueryResult.OrderRecord;
import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.core.operator.AlipayTransaction;
import cn.uc.paysdk.core.operator.OperatorPayTransaction;
import cn.uc.paysdk.core.operator.order.OrderDetailRepo;
import cn.uc.paysdk.core.operator.order.PayOrder;
import cn.uc.paysdk.core.order.OrderRequest;
import cn.uc.paysdk.core.order.OrderResponse;
import cn.uc.paysdk.core.order.OrderService;
import cn.uc.paysdk.core.plan.PayPlan;
import cn.uc.paysdk.core.query.realtime.OrderQuerier;
import cn.uc.paysdk.core.result.PayActivity;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.core.sync.db.OrderDb;
import cn.uc.paysdk.core.sync.notify.CpNotifier;
import cn.uc.paysdk.core.telecom.TelecomEgamePay;
import cn.uc.paysdk.core.unicom.UnicomPay;
import cn.uc.paysdk.core.utils.PluginUtil;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.lib.config.ConfigStore;
import cn.uc.paysdk.lib.config.SdkSettings;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.thread.ThreadPool;

import com.ipaynow.plugin.api.IpaynowPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK's entry: init once with the game's settings, then pay for each request; and the
 * payments that the pay page starts.
 */
public class PayService {
    private static final String TAG = "PayService";
    /** True while the pay page shows a payment in progress. */
    public static volatile boolean loading = false;
    /** True while SMS are being handed to the system SMS screen. */
    public static volatile boolean smsSending = false;
    /** The game's context, given at init. */
    private static Context context;
    /** The operator channels whose SDK is present, in the order they were checked. */
    static final List<PayChannel> channels = new ArrayList<PayChannel>();

    /**
     * The result of a payment: 0 paid, 1 failed, 2 SMS to send by hand.
     */
    public interface ConfigCallback {
        void onResult(int resultStatus, Bundle bundle);
    }

    /**
     * Keeps the game's context, settings and listener, sets up the operator channels whose SDK is
     * present and fetches the server's config in the background. The settings: server_url,
     * app_id, app_key, channel, sms_channel_id, pay_mode, user_from.
     */
    public static void init(Context gameContext, Bundle settings, SDKCallbackListener listener) {
        context = gameContext;
        PayConfig.context = gameContext;
        UCCallbackListenersSets.setInitListener(listener);
        PayConfig.simOperator = getSimOperator();
        PayConfig.serverUrl = settings.getString("server_url", "");
        PayConfig.userFrom = settings.getString("user_from", "");
        PaySdkConfig.channel = settings.getString("channel", "");
        PaySdkConfig.smsChannelId = settings.getString("sms_channel_id", "");
        SdkSettings.payMode = settings.getString("pay_mode", "");
        channels.clear();
        for (PayChannel channel : new PayChannel[]{new ChinaMobileMmReflect(), new ChinaMobileNjReflect(),
                new TelecomEgamePay(), new UnicomPay()}) {
            if (channel.checkModule(gameContext, settings)) {
                channel.init(gameContext, settings);
                channels.add(channel);
            }
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().refresh();
            }
        });
    }

    /**
     * Opens the pay page for the request; the listener gets its result.
     */
    public static void pay(Activity activity, PayRequest request, SDKCallbackListener listener) {
        PaySession.setRequest(request);
        UCCallbackListenersSets.setPayListener(listener);
        activity.startActivity(new Intent(activity, PayActivity.class));
    }

    /**
     * "CM", "CU" or "CT" by the SIM's MCC and MNC, or "" for another SIM or none.
     */
    public static String getSimOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccMnc = telephony == null ? null : telephony.getSimOperator();
        if (mccMnc == null || !mccMnc.startsWith("460") || mccMnc.length() < 5) {
            return "";
        }
        String mnc = mccMnc.substring(3, 5);
        if (Arrays.asList("00", "02", "04", "07", "08", "20").contains(mnc)) {
            return Operator.OPERATOR_CHINA_MOBILE.getCode();
        } else if (Arrays.asList("01", "06", "09").contains(mnc)) {
            return Operator.OPERATOR_CHINA_UNICOM.getCode();
        } else if (Arrays.asList("03", "05", "11").contains(mnc)) {
            return Operator.OPERATOR_CHINA_TELECOM.getCode();
        }
        return "";
    }

    private static boolean isListed(String key, String value) {
        JSONArray list = ConfigStore.config.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSmsBlocked(String operator) {
        return isListed("blocked_operators", operator);
    }

    public static boolean isExcluded(Operator operator) {
        return operator != null && isListed("excluded_pay_types", operator.getCode());
    }

    public static boolean needsNotice() {
        return ConfigStore.config.optBoolean("notice");
    }

    public static boolean isWeChatAvailable() {
        return PluginUtil.hasWeChatPlugin(PayConfig.context);
    }

    /**
     * Creates the server's order for the session's request and stores it in OrderDb. A refused
     * order is told to the game and to the callback, and gives null.
     */
    private static JSONObject createOrder(String payWay, ConfigCallback callback) {
        PayRequest request = PaySession.getRequest();
        OrderResponse response = OrderService.request(PayConfig.context, new OrderRequest(request, payWay));
        JSONObject data = response.getData();
        if (data == null) {
            CpNotifier.notifyPayFailure(response.getErrorCode(), response.getErrorMessage());
            if (callback != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", response.getErrorCode());
                bundle.putString("error_msg", response.getErrorMessage());
                callback.onResult(1, bundle);
            }
            return null;
        }
        request.setTradeId(data.optString("trade_id"));
        OrderDb.addOrder(request);
        return data;
    }

    /**
     * Hands the order of the data's trade_id to OrderQuerier, which tells the game its result.
     */
    public static void queryOrder(JSONObject data) throws Exception {
        HashMap<String, JSONObject> orders = new HashMap<String, JSONObject>();
        JSONObject entry = new JSONObject();
        entry.put("isQuery", false);
        entry.put("orderId", data.optString("trade_id"));
        entry.put("order_time", data.optString("order_time"));
        orders.put(data.optString("trade_id"), entry);
        OrderQuerier.query(orders);
    }

    /**
     * Alipay (ALIPAY_207, ALIPAY_BANK) through AlipayTransaction; WeChat through the WeChat pay
     * plugin, which opens the order's pay info, then the order query.
     */
    public static void startPay(final String payWay, PaySession session, final ConfigCallback callback) {
        if (payWay.equals(Operator.ALIPAY_207.getCode()) || payWay.equals(Operator.ALIPAY_BANK.getCode())) {
            new AlipayTransaction(PayConfig.context, PaySession.getRequest(), payWay).start(callback);
        } else if (payWay.equals(Operator.WECHAT.getCode())) {
            startWeChatPay(PayConfig.context, payWay, callback);
        }
    }

    /**
     * The WeChat SDK pay type: the server's order handed to IpaynowPlugin, then the order query.
     */
    public static void startSdkPay(Context payContext, String payWay, PaySession session, ConfigCallback callback) {
        startWeChatPay(payContext, payWay, callback);
    }

    /**
     * In the background: the server's order, opened by the WeChat pay plugin (WECHAT) or handed to
     * IpaynowPlugin (NOW_WECHAT_SDK), then the order query.
     */
    private static void startWeChatPay(final Context payContext, final String payWay, final ConfigCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = createOrder(payWay, callback);
                if (data == null) {
                    return;
                }
                try {
                    if (payWay.equals(Operator.WECHAT.getCode())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("pay_info")));
                        intent.setPackage(PluginUtil.WECHAT_PLUGIN_PACKAGE);
                        payContext.startActivity(intent);
                    } else {
                        IpaynowPlugin.pay((Activity) payContext, data.optString("pay_info"));
                    }
                    queryOrder(data);
                } catch (Exception e) {
                    Logs.e(TAG, 6033, "WeChat pay failed: " + e);
                }
            }
        });
    }

    /**
     * Pays by the SMS of the plan.
     */
    public static void pay(String channel, PayRequest request, PayPlan.PayPlanInfo planInfo, ConfigCallback callback) {
        Logs.d(TAG, "SMS pay, channel " + channel + ", trade " + planInfo.getTradeId());
        OperatorPayTransaction transaction = new OperatorPayTransaction(PayConfig.context, request);
        transaction.setPayInfo(planInfo);
        transaction.start(callback);
    }

    /**
     * Pays the session's request through the operator SDK of the SIM: the server's order, its
     * detail stored, then the kept channel of that operator with the lowest sort order.
     */
    public static void startSmsPay() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String operator = PayConfig.simOperator;
                PayChannel payChannel = null;
                for (PayChannel channel : channels) {
                    if (channel.getChannelName().startsWith(operator)
                            && (payChannel == null || channel.getSortOrder() < payChannel.getSortOrder())) {
                        payChannel = channel;
                    }
                }
                if (payChannel == null) {
                    CpNotifier.notifyPayFailure(0, "no pay channel for " + operator);
                    return;
                }
                final JSONObject data = createOrder(operator, null);
                if (data == null) {
                    return;
                }
                PayRequest request = PaySession.getRequest();
                OrderRecord detail = new OrderRecord();
                detail.setTradeId(request.getTradeId());
                detail.setCpOrderId(request.getCpOrderId());
                detail.setPayType(operator);
                detail.setPayMoney(request.getAmount());
                detail.setOrderMoney(request.getAmount());
                detail.setAttachInfo(request.getExtraParam());
                OrderDetailRepo.save(detail);
                final PayChannel chosen = payChannel;
                ConfigStore.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chosen.pay(context, new PayOrder(data));
                    }
                });
            }
        });
    }
}
