/*
 * Builds a framed list of pay ways under a title and divider, and sends a tapped row down the
 * matching payment path. The constructor sizes the frame, then adds the title, the divider and the
 * list. A tap disables the list and checks the session's discount map: it either lays a
 * PayPromptView over the shared container or calls choosePayType, which picks an SMS,
 * ALIPAY_207/ALIPAY_BANK, WECHAT or NOW_WECHAT_SDK flow by pay-way code. The host calls release
 * and refresh, and refresh uses the list's enabled state and nowWechatStarted to decide whether to
 * dismiss the progress dialog and finish the Activity.
 */
package cn.uc.paysdk.core.result.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.uc.pay.api.common.data.model.discount.DiscountInfo;
import cn.uc.paysdk.config.PaySdkConfig;
import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.core.result.util.DrawableLoader;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.utils.EventReporter;
import cn.uc.paysdk.core.utils.PluginUtil;
import cn.uc.paysdk.lib.config.SdkSettings;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.logger.Logs;

import com.ipaynow.plugin.api.IpaynowPlugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class PayTypeListView extends FrameLayout implements LifecycleView {

    private static final String TAG = "PayTypeListView";

    /** 分隔的颜色 */
    private static final int DIVIDER_COLOR = 0xFFE9E9E9;
    /** 上面的距离 */
    private static final int TOP_MARGIN = DensityUtil.scale(50);
    /** Item高度 */
    private static final int ITEM_HEIGHT = DensityUtil.scale(78);
    /** 左右留白 */
    private static final int SIDE_MARGIN = DensityUtil.scale(30);
    /** 列表高度 */
    private static final int LIST_HEIGHT = ITEM_HEIGHT * 4 + 6;

    private ListView listView;
    private PayTypeAdapter adapter;
    /**
     * The parent frame shared with the other result views; release sets it to null, and most
     * container work checks for null first.
     */
    private ViewGroup container = null;
    /**
     * Pay-way codes in row order; a row position indexes this array and labels alike.
     */
    private String[] payTypes = null;
    private ArrayList<String> labels = new ArrayList<String>();
    /**
     * Created on the first embedded WECHAT choice, then only shown again on later choices.
     */
    private WeChatPayView wechatView = null;
    private ProgressDialog progressDialog = null;
    /**
     * Set once NOW_WECHAT_SDK is chosen and never cleared here, so from then on refresh only
     * dismisses the dialog.
     */
    private boolean nowWechatStarted = false;
    private PayPromptView discountView = null;
    private PayFailView errorView = null;

    public PayTypeListView(Context context, ViewGroup container, String[] payTypes) {
        super(context);
        this.container = container;
        this.payTypes = payTypes;
        // The base height grows by one extra row when there are more than three pay types. For
        // example, four types give minHeight + extraRowHeight.
        int height = TopBottomFrameLayout.minHeight;
        if (this.payTypes.length > 3) {
            height += TopBottomFrameLayout.extraRowHeight;
        }
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, height, Gravity.CENTER);
        layoutParams.leftMargin = SIDE_MARGIN;
        layoutParams.rightMargin = SIDE_MARGIN;
        setLayoutParams(layoutParams);

        // initList runs last because, with a single pay type, it may click that row at once. The
        // payment then starts from inside this constructor.
        addTitle(context);
        addDivider(context);
        initList();
    }

    private void addTitle(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(0xFF666666);
        textView.setText(ResourceLoader.getString("PayTypeListView.title"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
        LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        layout.leftMargin = SIDE_MARGIN;
        addView(textView, layout);
    }

    /**
     * The dialog is dismissed only while it is still showing. With goback true the host Activity
     * is finished on the UI thread; if the context is not an Activity, goback has no effect.
     */
    private void dismissProgress(boolean goback) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        if (goback && getContext() instanceof Activity) {
            final Activity activity = (Activity) getContext();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    private void addDivider(Context context) {
        View divider = new View(context);
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.LEFT
                | Gravity.TOP);
        divider.setBackgroundColor(DIVIDER_COLOR);
        // The divider uses the same TOP_MARGIN as the list, so it runs along the list's top edge
        // below the title.
        layout.topMargin = TOP_MARGIN;
        addView(divider, layout);
    }

    /**
     * 微信支付
     */
    private void payWeChat(String payWay) {

        // With the embedded view, payment goes on inside a WeChatPayView at child index 3 of the
        // container instead of through a dialog. The list is re-enabled so that refresh does not
        // finish the Activity, and any discount prompt is hidden.
        if (PluginUtil.useWeChatView()) {
            if (listView != null) {
                listView.setEnabled(true);
            }
            if (container != null) {
                if (wechatView == null) {
                    wechatView = new WeChatPayView(getContext());
                    container.addView(wechatView, 3);
                } else {
                    wechatView.setVisibility(View.VISIBLE);
                }
                if (discountView != null) {
                    discountView.setVisibility(View.INVISIBLE);
                }
                setVisibility(View.VISIBLE);
            }
            return;
        } else if (!PluginUtil.hasWeChatPlugin(getContext())) {
            Toast.makeText(getContext(), ResourceLoader.getString("CanNotFindWeiXinPayPluginTip"),
                    Toast.LENGTH_LONG).show();
            dismissProgress(true);
            return;
        }

        String title = ResourceLoader.getString("PayTypeListView.paytypeWeChat");
        this.progressDialog = ProgressDialog.show(getContext(), title,
                ResourceLoader.getString("PayLoadingTip"));
        this.progressDialog.setCancelable(true);

        // Only status 1 is handled here: the dialog is closed and the "error_msg" text is shown in
        // a PayFailView. On any other status the dialog stays up until refresh or release clears
        // it.
        PayService.startPay(payWay, PaySession.getInstance(), new PayService.ConfigCallback() {
            @Override
            public void onResult(int resultStatus, Bundle retObj) {
                if (resultStatus == 1) {
                    dismissProgress(false);
                    String info = retObj.getString("error_msg");
                    showErrorView(info);
                }
            }
        });

        // The container is hidden so that only the dialog shows; showErrorView makes it visible
        // again on failure.
        if (container != null) {
            container.setVisibility(View.INVISIBLE);
        }
    }

    private void payNowWeChatSdk(String payWay) {
        String title = ResourceLoader.getString("PayTypeListView.paytypeWeChat");
        this.progressDialog = ProgressDialog.show(getContext(), title,
                ResourceLoader.getString("PayLoadingTip"));
        this.progressDialog.setCancelable(true);
        // IpaynowPlugin.setPayLoading gets the same dialog that dismissProgress later closes.
        // Unlike payWeChat, this method leaves hiding the container to choosePayType.
        IpaynowPlugin.setPayLoading(this.progressDialog);

        PayService.startSdkPay(getContext(), payWay, PaySession.getInstance(),
                new PayService.ConfigCallback() {
                    @Override
                    public void onResult(int resultStatus, Bundle retObj) {
                        if (resultStatus == 1) {
                            dismissProgress(false);
                            String info = retObj.getString("error_msg");
                            showErrorView(info);
                        }
                    }
                });
    }

    private void payAliPay(String payWay) {

        // Here the payment starts before the dialog is created; the dialog title depends on the
        // code, and ALIPAY_BANK has a title of its own.
        PayService.startPay(payWay, PaySession.getInstance(), new PayService.ConfigCallback() {
            @Override
            public void onResult(int resultStatus, Bundle retObj) {
                if (resultStatus == 1) {
                    dismissProgress(false);
                    String info = retObj.getString("error_msg");
                    showErrorView(info);
                }
            }
        });

        String title = ResourceLoader.getString("PayTypeListView.paytypeAliPay");
        if (payWay.equals(Operator.ALIPAY_BANK.getCode())) {
            title = ResourceLoader.getString("PayTypeListView.paytypeAliPayBank");
        }
        this.progressDialog = ProgressDialog.show(getContext(), title,
                ResourceLoader.getString("PayLoadingTip"));
        this.progressDialog.setCancelable(true);
    }

    /**
     * True only when the session has a discount map, PayService does not exclude the operator, and
     * the operator's entry has a discount above zero. For example, a discount of 0.00 or -1
     * returns false. The adapter calls this too, so the badge on a row and the tap behaviour
     * agree.
     */
    private boolean hasDiscount(String payWay) {
        Operator operator = Operator.fromCode(payWay);
        Map<Operator, DiscountInfo> map = PaySession.getInstance().getDiscountMap();
        if (map == null) {
            return false;
        }
        if (PayService.isExcluded(operator)) {
            return false;
        }
        if (map.get(operator) == null) {
            return false;
        }
        BigDecimal discount = map.get(operator).getDiscount();
        if (discount == null) {
            return false;
        } else if (discount.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        } else {
            Logs.d(TAG, "查询到立减信息: disCount=" + discount + ";method:" + operator);
            return true;
        }
    }

    /**
     * A new PayPromptView is built on each call and given this view. It is added on top of the
     * container's children, and this list is hidden behind it.
     */
    private void showDiscountView(String payWay) {
        discountView = new PayPromptView(getContext(), this, payWay);
        if (container != null) {
            container.addView(discountView);
            setVisibility(View.INVISIBLE);
        }
    }

    private void initList() {
        listView = new ListView(getContext());

        // Labels are rebuilt in the same order as payTypes, so getView can use a single position
        // for both.
        labels.clear();
        for (int i = 0; i < payTypes.length; i++) {
            labels.add(i, DensityUtil.getPayTypeName(payTypes[i]));
        }
        this.adapter = new PayTypeAdapter();
        listView.setAdapter(adapter);

        listView.setFadingEdgeLength(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(0);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(new ColorDrawable(DIVIDER_COLOR));
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A disabled list marks a payment as under way. If refresh still finds it
                // disabled, it finishes the Activity.
                listView.setEnabled(false);
                String payWay = payTypes[position].trim();
                // On the discount path the list is enabled again, because the prompt now owns the
                // next step.
                if (hasDiscount(payWay)) {
                    listView.setEnabled(true);
                    showDiscountView(payWay);
                } else {
                    choosePayType(payWay);
                }

            }
        });

        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
                LIST_HEIGHT, Gravity.TOP);
        layout.topMargin = TOP_MARGIN;

        // With one pay type, the list is shown only for WECHAT with the embedded view. Otherwise
        // its one row is clicked in code, so the payment begins without the list ever being added.
        if (payTypes.length == 1) {
            if (payTypes[0].equals(Operator.WECHAT.getCode()) && PluginUtil.useWeChatView()) {
                addView(listView, layout);
            } else {
                listView.performItemClick(listView.getChildAt(0), 0, listView.getAdapter()
                        .getItemId(0));
            }
        } else {
            addView(listView, layout);
        }
    }

    /**
     * The PayFailView is built on the calling thread, while the container changes are posted to
     * the UI thread. Inside the posted task the container is checked again, because release may
     * have cleared it in the meantime.
     */
    private void showErrorView(final String error) {
        errorView = new PayFailView(getContext(), error);
        if (container != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (container == null) {
                        return;
                    }
                    container.setVisibility(View.VISIBLE);
                    container.addView(errorView);
                    if (discountView != null) {
                        discountView.setVisibility(View.INVISIBLE);
                    }
                    // The child at contentIndex is hidden so that the error view takes its place.
                    View child = container.getChildAt(TopBottomFrameLayout.contentIndex);
                    if (child != null) {
                        child.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        // Once container is null, callbacks that arrive later skip all container changes.
        container = null;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 选择支付方式
     */
    public void choosePayType(String payWay) {
        listView.setEnabled(false);
        // The event code is reported at the end unless a branch sets it to -1; the two direct SMS
        // hand-offs below do that.
        int type = EventReporter.getPayTypeCode(Operator.fromCode(payWay));

        // Carrier codes pay by SMS directly only if the SIM operator is known, payMode is "SELF",
        // an SMS channel id is configured and PayService does not block that operator. In every
        // other case a confirm view is shown.
        if (payWay.equals(Operator.OPERATOR_CHINA_MOBILE.getCode())
                || payWay.equals(Operator.OPERATOR_CHINA_UNICOM.getCode())
                || payWay.equals(Operator.OPERATOR_CHINA_TELECOM.getCode())) {
            // 中国移动, 联通, 电信
            listView.setEnabled(true);
            String operator = PayService.getSimOperator();
            if (!TextUtils.isEmpty(operator) && SdkSettings.payMode.equals("SELF")
                    && !TextUtils.isEmpty(PaySdkConfig.smsChannelId) && !PayService.isSmsBlocked(operator)) {
                // When a notice is needed, the content child is hidden, the container shrinks to
                // baseHeight, and a PayNoticeView goes in at phoneIndex. The cast requires the
                // container to be a TopBottomFrameLayout.
                if (PayService.needsNotice()) {
                    View child = container.getChildAt(TopBottomFrameLayout.contentIndex);
                    if (child != null) {
                        child.setVisibility(View.INVISIBLE);
                    }
                    ((TopBottomFrameLayout) container)
                            .setHeight(TopBottomFrameLayout.baseHeight);
                    PayNoticeView noticeView = new PayNoticeView(getContext());
                    container.addView(noticeView, TopBottomFrameLayout.phoneIndex);
                    type = -1;
                } else {
                    // SMS payment starts and the Activity finishes at once, leaving nothing in
                    // this view to update.
                    PayService.startSmsPay();
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).finish();
                    }
                    type = -1;
                }
            } else {
                // The fallback puts a SmsPayConfirmView at phoneIndex in the same shrunken layout,
                // and only while the container is still set.
                if (container != null) {
                    View child = container.getChildAt(TopBottomFrameLayout.contentIndex);
                    if (child != null) {
                        child.setVisibility(View.INVISIBLE);
                    }
                    ((TopBottomFrameLayout) container).setHeight(TopBottomFrameLayout.baseHeight);
                    SmsPayConfirmView smsView = new SmsPayConfirmView(getContext(), container,
                            payWay);
                    container.addView(smsView, TopBottomFrameLayout.phoneIndex);
                }
            }

        } else if (payWay.equals(Operator.ALIPAY_207.getCode()) || payWay.equals(Operator.ALIPAY_BANK.getCode())) {
            // payAliPay already shows its own dialog, so the container is hidden behind it.
            payAliPay(payWay);
            if (container != null) {
                container.setVisibility(View.INVISIBLE);
            }
        } else if (payWay.equals(Operator.WECHAT.getCode())) {
            payWeChat(payWay);
        } else if (payWay.equals(Operator.NOW_WECHAT_SDK.getCode())) {
            nowWechatStarted = true;
            payNowWeChatSdk(payWay);
            if (container != null) {
                container.setVisibility(View.INVISIBLE);
            }
        }

        // Only a chosen pay type is reported; the discount-prompt path returns from the tap before
        // reaching this method.
        if (type != -1) {
            EventReporter.report(TAG, "choose_pay", "object_one=" + type);
        }

    }

    @Override
    public void pause() {
        // nothing to do
    }

    @Override
    public void refresh() {
        // Once NOW_WECHAT_SDK has started or the embedded view is in use, refresh only closes the
        // dialog and keeps the Activity. Otherwise a still-disabled list, for example after an
        // ALIPAY_207 tap, leads to the dialog being closed and the Activity finished. An enabled
        // list, as after a discount prompt, leaves everything alone.
        if (nowWechatStarted || PluginUtil.useWeChatView()) {
            dismissProgress(false);
            return;
        }

        if (!listView.isEnabled()) {
            dismissProgress(true);
        }
    }

    /**
     * Rows are drawn again, so the badges follow any change in the discount map.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class PayTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return labels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the single-type auto-click passes this id on.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout frameLayout;
            Context context = getContext();

            // A row's children are built only when there is no view to recycle, and are found
            // again later by the tags "text" and "reduceTip".
            if (convertView == null) {
                frameLayout = new FrameLayout(context);
                frameLayout.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT,
                        ITEM_HEIGHT));
                TextView textView = new TextView(context);
                textView.setTag("text");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
                LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                layout.leftMargin = SIDE_MARGIN;
                frameLayout.addView(textView, layout);
                textView.setTextColor(0xFF666666);
                ImageView arrow = new ImageView(context);
                LayoutParams arrowLayout = new LayoutParams(
                        DensityUtil.scale(16), DensityUtil.scale(28), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                arrowLayout.rightMargin = layout.leftMargin;
                arrow.setImageDrawable(DrawableLoader.load(getContext(),
                        "cn.uc.paysdk.right_arrow.png", 0));
                frameLayout.addView(arrow,arrowLayout);

                TextView reduceTip = new TextView(context);
                reduceTip.setTag("reduceTip");
                LayoutParams reduceTipLayout = new LayoutParams(DensityUtil.scale(69), DensityUtil.scale(37), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                reduceTipLayout.rightMargin = arrow.getWidth() + arrowLayout.rightMargin * 2;
                frameLayout.addView(reduceTip,reduceTipLayout);

            } else {
                frameLayout = (FrameLayout) convertView;
            }
            TextView textView = (TextView) frameLayout.findViewWithTag("text");
            String label = labels.get(position);
            textView.setText(label);

            // The "pp" channel colour is set on every bind, so recycled rows keep it as well.
            if (PaySdkConfig.channel.equalsIgnoreCase("pp")) {
                // PP系列,字体颜色不同
                textView.setTextColor(0xFF22C485);
            }

            //获取优惠图标
            String payWay = payTypes[position].trim();
            // The discount image is used as the badge when it loads. If it does not load, the
            // badge falls back to red text.
            if (hasDiscount(payWay)){
                Drawable reduceIcon = DrawableLoader.load(getContext(),
                        "cn.uc.paysdk.discount.png", 0);
                TextView reduceTip = (TextView) frameLayout.findViewWithTag("reduceTip");

                if (reduceIcon != null){
                    reduceIcon.setBounds(0, 0, DensityUtil.scale(69), DensityUtil.scale(37));
                    reduceTip.setBackgroundDrawable(reduceIcon);
                }else {
                    reduceTip.setText(ResourceLoader.getString("discountText"));
                    reduceTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
                    reduceTip.setTextColor(Color.RED);
                }
            } else {
                // A recycled row may still show the badge of the pay type it showed before.
                TextView reduceTip = (TextView) frameLayout.findViewWithTag("reduceTip");
                reduceTip.setBackgroundDrawable(null);
                reduceTip.setText("");
            }

            return frameLayout;
        }
    }
}
