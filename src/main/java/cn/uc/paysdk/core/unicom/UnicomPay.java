/*
 * Integrates China Unicom Wo payment through reflection. checkModule loads Utils and its nested
 * listener interface into static fields. doPay then gets the Utils instance through getInstances,
 * builds a Proxy listener and calls pay with the order's pay code. PayResultHandler maps the SDK's
 * PayResult callback flag to an order status, a CP notification and stats. doPay relies on
 * checkModule having succeeded first.
 */
package cn.uc.paysdk.core.unicom;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.stat.PayStat;
import cn.uc.paysdk.core.channel.PayChannel;
import cn.uc.paysdk.core.operator.order.OrderDetailRepo;
import cn.uc.paysdk.core.operator.order.PayOrder;
import cn.uc.paysdk.core.sync.notify.CpNotifier;
import cn.uc.paysdk.core.utils.EventReporter;
import cn.uc.paysdk.core.utils.ReflectUtils;
import cn.uc.paysdk.lib.logger.Logs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 联通wo V2.1.1版本支付
 */

public class UnicomPay extends PayChannel {
	private static final String LOG_TAG = "ChinaUnicomWoV2_1_1Reflect";
	/**
	 * Static, written by checkModule and read by doPay.
	 */
	private static Class<?> utilsClass, listenerClass;


	@Override
	public boolean checkModule(Context context, Bundle args) {
		// Catching Throwable also covers linkage errors such as NoClassDefFoundError, not only
		// ClassNotFoundException.
		try {
			utilsClass = Class.forName("com.unicom.dcLoader.Utils");
			// The "$" is the binary-name form used to reach the interface nested inside Utils.
			listenerClass = Class.forName("com.unicom.dcLoader.Utils$UnipayPayResultListener");
			Logs.a(LOG_TAG,"checkModule","module=chinaUnicomWo&rs=Succ");
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			Logs.a(LOG_TAG,"checkModule","module=chinaUnicomWo&rs=Fail&desc=" + e.getMessage());
			Logs.w(LOG_TAG, 6038, "中国联通沃支付 SDK未接入或不存在");
			return false;
		}
	}

	@Override
	public int getPayType() {
		return 4;
	}

	@Override
	public void onSetup(Context context, Bundle args) {
	}

	@Override
	protected void doPay(final Context context, final PayOrder payOrder) {
		// getInstances is called with no arguments on the class itself; its result is the target
		// of the pay call below.
		Object utils = ReflectUtils.invoke(utilsClass, "getInstances", new Object[0]);

		// The proxy implements only the listener interface and is created with this class's class
		// loader.
		Class<?>[] interfaceClasses = new Class[] {listenerClass };
		Object listener = Proxy.newProxyInstance(this.getClass().getClassLoader(), interfaceClasses, new PayResultHandler(
				context, tradeId));

		// 执行支付, Utils.pay(Context, String, UnipayPayResultListener)
		ReflectUtils.invoke(utils, "pay", new Class<?>[] { Context.class,
				String.class, listenerClass}, new Object[] {
				context, payOrder.getPayCode(), listener });
	}

	@Override
	public String getChannelName() {
		return "CU";
	}

	@Override
	public void release(Context context, Bundle args) {
	}

	@Override
	public int getSortOrder() {
		return 0;
	}

	@Override
	public String getSdkVersion() {
		return "v2.1.1";
	}

	private static class PayResultHandler implements InvocationHandler {
		private Context context;
		private String orderId;

		public PayResultHandler(Context context, String orderId) {
			this.context = context;
			this.orderId = orderId;
		}

		// flag: 1 成功, 2 失败, 3 取消
		public void handlePayResult(String dealSeq, int flag, int ret, String platformCode) {
			// Only flag 1 reports pay_success. Any other flag reports pay_failure, even one the
			// switch ignores; flag 5, for instance, logs a failure event but leaves the order
			// status unchanged.
			String param = "order=" + orderId + "&payment=9";
			EventReporter.report(LOG_TAG, (flag == 1 ? "pay_success" : "pay_failure"), param);
			switch (flag) {
				case 1:
					OrderDetailRepo.updateOrderStatus(orderId, "", UnicomPay.getPayChannelId(), 1);
					// 发送消息给CP,由别的模块实现具体的内容
					CpNotifier.notifyCPAsync(context, "", orderId, dealSeq);
					PayStat.report("pay.dopay");
					break;
				case 2:
					Logs.d(LOG_TAG, "中国联通运营商SDK支付失败, 通知CP");
					// dealSeq goes in the slot where TelecomPay passes the prop name, and
					// platformCode serves as the failure reason.
					CpNotifier.notifyFailureWithReason(context, orderId, dealSeq, platformCode);
					Logs.d(LOG_TAG, "中国联通运营商SDK支付失败原因 = " + platformCode + "paycode=" + dealSeq);
					OrderDetailRepo.updateOrderStatus(orderId, "", UnicomPay.getPayChannelId(), 0);
					PayStat.reportError("pay.dopay", "");
					break;
				case 3:
					Logs.d(LOG_TAG, "中国联通运营商SDK支付取消, 通知CP");
					CpNotifier.notifyFailureWithReason(context, orderId, dealSeq, platformCode);
					Logs.d(LOG_TAG, "中国联通运营商SDK支付被取消 = " + platformCode + "paycode=" + dealSeq);
					OrderDetailRepo.updateOrderStatus(orderId, "", UnicomPay.getPayChannelId(), 0);
					// Besides the log text, a cancel differs from a failure only in the stat
					// reason "cancelled".
					PayStat.reportError("pay.dopay", "cancelled");
					break;
				default:
					break;
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();

			// Only a four-argument PayResult is handled, with its arguments cast and unboxed as
			// (String, Integer, Integer, String). Every other call does nothing and returns null.
			if ("PayResult".equals(methodName) && args.length == 4) {
				//4个参数
				handlePayResult((String)args[0],  (Integer)args[1], (Integer)args[2], (String)args[3]);
			}
			return null;
		}
	}

}
