/*
 * Detects the China Telecom EGame payment SDK at runtime by loading its classes by name into
 * static fields that every instance shares. It also supplies a proxy handler that turns the SDK's
 * listener callbacks into order status updates, CP notifications, event reports and stats.
 * checkModule must succeed before anything reads egamePayClass or egamePayListenerClass, because
 * both stay null until then. The class is abstract and starts no payment itself.
 */
package cn.uc.paysdk.core.telecom;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.stat.PayStat;
import cn.uc.paysdk.core.channel.PayChannel;
import cn.uc.paysdk.core.operator.order.OrderDetailRepo;
import cn.uc.paysdk.core.sync.notify.CpNotifier;
import cn.uc.paysdk.core.utils.EventReporter;
import cn.uc.paysdk.lib.logger.Logs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * <p>
 * 中国电信EGame支付代码实现,核心是使用了java反射代码
 * </p>
 */
public abstract class TelecomPay extends PayChannel {
	private static final String LOG_TAG = "ChinaTelecomEgameReflect";
	protected static final int MODE_SINGLE = 1;
	protected static final int MODE_DOUBLE = 2;
	/**
	 * Protected and static, so a single value is shared by every instance; it defaults to
	 * MODE_DOUBLE.
	 */
	protected static int mode = MODE_DOUBLE;

	/**
	 * 利用java反射
	 */
	static Class<?> egamePayClass = null;
	/**
	 * Only checkModule sets these, so one successful lookup serves every later instance.
	 */
	static Class<?> egamePayListenerClass = null;

	Context context = null;

	@Override
	public boolean checkModule(Context context, Bundle args) {
		// The context is stored before the lookup, so it is kept even when the SDK turns out to be
		// missing.
		this.context = context;

		// If the SDK is absent, Class.forName throws and the method returns false instead of
		// crashing. If the first lookup succeeds and the second fails, egamePayClass stays set
		// while the method still returns false.
		try {
			egamePayClass = Class.forName("cn.egame.terminal.paysdk.EgamePay");
			egamePayListenerClass = Class.forName("cn.egame.terminal.paysdk.EgamePayListener");
			Logs.a(LOG_TAG,"checkModule","module=chinaTelecom&rs=Succ&desc=");
			return true;
		} catch (Exception e) {
			Logs.a(LOG_TAG,"checkModule","module=chinaTelecom&rs=Fail&desc=" + e.getMessage());
			Logs.w(LOG_TAG, 6036, "中国电信EGame SDK未接入或不存在");
			return false;
		}
	}

	@Override
	public int getPayType() {
		return 0;
	}

	@Override
	public String getChannelName() {
		return "CT";
	}

	/**
	 * Serves as the InvocationHandler of a java.lang.reflect.Proxy that implements the listener
	 * interface. Each payment gets its own handler, which carries that payment's order id and prop
	 * name.
	 */
	static class PayCallbackHandler implements InvocationHandler {
		private Context context;
		private String orderId;
		private String propName;

		public PayCallbackHandler(Context context, String orderId, String propName) {
			this.context = context;
			this.orderId = orderId;
			this.propName = propName;
		}

		/**
		 * On success the order status becomes 1, and the CP is notified asynchronously after the
		 * success event has been reported.
		 */
		private void onPaySuccess(Map<String, String> result) {
			reportPayResult(true);
			OrderDetailRepo.updateOrderStatus(orderId, "", TelecomPay.getPayChannelId(), 1);
			// 发送消息给CP,由别的模块实现具体的内容
			CpNotifier.notifyCPAsync(context, "", orderId, propName);
			PayStat.report("pay.dopay");
		}

		/**
		 * The result map is ignored here; only errorCode is used, and it is turned into text for
		 * the CP and the log.
		 */
		private void onPayFailed(Map<String, String> result, int errorCode) {
			reportPayResult(false);
			Logs.d(LOG_TAG, "中国电信运营商SDK支付失败, 通知CP");
			CpNotifier.notifyFailureWithReason(context, orderId, propName, getErrorMessage(errorCode));
			// 支付失败看EgamePay的确切描述信息
			Logs.d(LOG_TAG, "道具" + propName + "支付失败：错误信息：" + getErrorMessage(errorCode));
			OrderDetailRepo.updateOrderStatus(orderId, "", TelecomPay.getPayChannelId(), 0);
			PayStat.reportError("pay.dopay", "");
		}

		private void reportPayResult(boolean success) {
			// For example, orderId "A1" yields "order=A1&payment=10".
			String param = "order=" + orderId + "&payment=10";
			EventReporter.report(LOG_TAG, (success ? "pay_success" : "pay_failure"), param);
		}

		/**
		 * A cancel is handled like a failure: it reports pay_failure, sets status 0 and sends the
		 * stat reason "cancelled".
		 */
		private void onPayCancel(Map<String, String> result) {
			reportPayResult(false);
			Logs.d(LOG_TAG, "中国电信运营商SDK支付取消, 通知CP");
			CpNotifier.notifyFailureWithReason(context, orderId, propName, "Pay Canceled");
			Logs.d(LOG_TAG, "道具" + propName + "支付已取消");
			OrderDetailRepo.updateOrderStatus(orderId, "", TelecomPay.getPayChannelId(), 0);
			PayStat.reportError("pay.dopay", "cancelled");
		}

		// 根据EGAmePay返回的错误码，返回对应的错误信息
		protected String getErrorMessage(int retCode) {
			// Codes with no case fall to default and return the empty string, so -999 gives "".
			String msg = "";
			switch (retCode) {
			case -2:
				msg = "未获得到实例，init重复调用，或与pay方法调用间隔过短";
				break;
			case -10:
				msg = "外部SDK无法读取，检查工程及打好的apk的assets/egame文件夹内是否缺少文件";
				break;

			case -11:
				msg = "打开输出文件错误,外部SDK无法解包";
				break;
			case -12:
				msg = "MD5校验错误";
				break;
			case -13:
				msg = "文件拷贝错误";
				break;
			case -14:
				msg = "无法初始化实例";
				break;
			case -100:
				msg = "Activity对象为空";
				break;
			case -101:
				msg = "feeInfo.dat计费文件未找到或者数据读取异常";
				break;
			case -102:
				msg = "无法读取当前应用信息";
				break;
			case -103:
				msg = "应用校验失败，申报信息和当前产品不一致";
				break;
			case -104:
				msg = "非电信用户";
				break;
			case -105:
				msg = "道具别名错误";
				break;
			case -106:
				msg = "道具价格错误";
				break;
			case -200:
				msg = "初始化失败，无法进行计费";
				break;
			case -201:
				msg = "计费回调对象为空";
				break;
			case -202:
				msg = "计费道具别名错误";
				break;
			case -203:
				msg = "渠道ID数据异常";
				break;
			case -204:
				msg = "SERVICE_CODE数据异常";
				break;
			case -205:
				msg = "自定义参数格式异常";
				break;
			case -206:
				msg = "计费方法调用过快";
				break;
			case -207:
				msg = "计费短信发送失败";
				break;
			case -300:
				msg = "获取计费流水号网络异常";
				break;
			case -301:
				msg = "获取计费流水号数据异常";
				break;
			default:
				break;

			}
			return msg;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The proxy sends every listener call through here, so the handler dispatches on the
			// method name.
			String methodName = method.getName();

			if ("paySuccess".equals(methodName) && args[0] instanceof Map) {
				onPaySuccess((Map<String, String>) args[0]);
			} else if ("payFailed".equals(methodName) && args.length == 2) {
				onPayFailed((Map<String, String>) args[0], (Integer) args[1]);
			}

			// Since the three callback names differ, at most one of these branches runs per call.
			if ("payCancel".equals(methodName)) {
				onPayCancel((Map<String, String>) args[0]);
			}
			// null is returned for every call, whichever branch ran.
			return null;
		}
	}
}
