/*
 * Shows the outcome of a payment in one view: a square frame stacking a result icon over a
 * RotateView spinner, a status message, and a close button that finishes the host Activity. It is
 * built in a waiting state with the button hidden, and the spinner only starts once refresh or
 * setState marks the view ready. setState maps a raw result code through mapStatus, reveals the
 * button and hands off to updateState, which switches the icon, spinner, message and the shared
 * PayService.loading flag together. The SMS result instead hides a sibling in the constructor's
 * container and inserts an SmsSendFailView; after release, that insertion is skipped.
 */
package cn.uc.paysdk.core.result.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.result.util.DrawableLoader;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.core.result.widget.RotateView;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.graphics.drawable.DrawableFactory;
import cn.uc.paysdk.lib.utils.ViewUtil;

import java.util.ArrayList;

/**
 * 支付进度展示页。
 * <p/>
 * 展示一个带动画的圈，成功时变成为成功，失败时变成失败。
 */
public class PayResultView extends LinearLayout implements LifecycleView {
    /**
     * Page states; values 0 to 2 double as indexes into MESSAGES, while STATE_SMS has no message
     * and is handled before the lookup in updateState.
     */
    public final static int STATE_PROGRESS = 0;
    public final static int STATE_SUCCESS = 1;
    public final static int STATE_FAIL = 2;
    public final static int STATE_SMS = 3;
    public static final int ICON_SIZE = 82;
    /**
     * Order must match STATE_PROGRESS, STATE_SUCCESS and STATE_FAIL, because updateState reads
     * MESSAGES[stateId]; the strings are loaded once, when the class is initialized.
     */
    private final static String[] MESSAGES = {
            ResourceLoader.getString("PayProResultView.payProgress"),
            ResourceLoader.getString("PayProResultView.paySuccess"),
            ResourceLoader.getString("PayProResultView.payFail")};
    private int state;
    /**
     * Set by setState and refresh, cleared by pause; while it is false, the progress state leaves
     * the spinner stopped.
     */
    private boolean ready;
    private ImageView icon;
    private RotateView spinner;
    private TextView button;
    private TextView message = null;
    private ViewGroup container = null;

    /**
     * 构造方法。将对本类进行初始化设置
     * <p/>
     * 主要完成2大块事情
     * <ul>
     * <li>设置本类布局样式</li>
     * <li>构造子UI：icon, message, button</li>
     * </ul>
     *
     * @param context 上下文
     * @param group   本类的容器View
     */
    public PayResultView(Context context, ViewGroup group) {
        super(context);

        // 首先完成本类样式的配置
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = TopBottomFrameLayout.bottomMargin;
        setLayoutParams(params);
        setOrientation(VERTICAL);

        container = group;
        // Children are added in icon, message, button order, which is their top-to-bottom order in
        // this vertical layout; the spinner is created but not started here.
        addIcon(context);
        addMessage(context);
        addButton(context);
    }

    /**
     * 将返回码转换为页面状态
     *
     * @param stateId 对应的resultCode
     * @return 返回码转换后的值
     */
    private static int mapStatus(int stateId) {
        // Maps raw result codes to page states: 0 becomes STATE_SUCCESS (1), 1 and 4 become
        // STATE_FAIL (2), 2 becomes STATE_SMS (3), and any other code, such as 3 or -1, falls back
        // to STATE_PROGRESS (0).
        switch (stateId) {
            case 0:
                stateId = STATE_SUCCESS;
                break;
            case 1:
            case 4:
                stateId = STATE_FAIL;
                break;
            case 2:
                stateId = STATE_SMS;
                break;
            default:
                stateId = STATE_PROGRESS;
                break;
        }
        return stateId;
    }

    /**
     * 构造支付结果的icon显示区域
     *
     * @param context 上下文
     */
    private void addIcon(Context context) {
        int size = DensityUtil.scale(ICON_SIZE);
        FrameLayout iconFrame = new FrameLayout(context);
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        addView(iconFrame, iconParams);

        icon = new ImageView(context);
        iconFrame.addView(icon);

        // The spinner is layered over the icon in the same frame at the same size, and updateState
        // toggles which of the two is visible; its color is passed as the decimal string of
        // ButtonStyle.spinnerColor.
        spinner = new RotateView(context, ButtonStyle.spinnerColor + "", size, size);
        iconFrame.addView(spinner);
        Logs.d("PayProResultView", "SurfaceRotateView add");
        // Marks a payment as in progress as soon as the view is built; the success and fail states
        // clear the flag again.
        PayService.loading = true;
    }

    /**
     * 构造支付结果的message文字显示区域
     *
     * @param context 上下文
     */
    private void addMessage(Context context) {
        message = new TextView(context);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
        LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                DensityUtil.scale(130));
        messageParams.gravity = Gravity.CENTER_HORIZONTAL;
        messageParams.topMargin = DensityUtil.scale(24);
        message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        message.setTextColor(0xff666666);
        // Starts with the progress message, MESSAGES[0], until a result arrives.
        message.setText(MESSAGES[0]);
        addView(message, messageParams);
    }

    /**
     * 构造支付结果对应的button显示区域
     *
     * @param context 上下文
     */
    private void addButton(Context context) {
        button = new TextView(context);
        button.setText(ResourceLoader.getString("PayProResultView.btn"));
        button.setTextColor(0xffffffff);
        button.setGravity(Gravity.CENTER);
        ViewUtil.setBackground(
                button,
                DrawableFactory.selector(
                        DrawableFactory.roundRect(ButtonStyle.buttonNormal,
                                DensityUtil.scale(6)), DrawableFactory
                                .roundRect(ButtonStyle.buttonPressed, DensityUtil.scale(6))));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
        LayoutParams buttonParams = new LayoutParams(LayoutParams.FILL_PARENT,
                DensityUtil.scale(80));
        buttonParams.leftMargin = DensityUtil.scale(30);
        buttonParams.rightMargin = buttonParams.leftMargin;
        addView(button, buttonParams);
        // The button starts hidden while waiting, which also halves the bottom margin; INVISIBLE
        // rather than GONE keeps its space in the layout.
        setButtonVisible(false);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getContext() instanceof Activity) {
                    Logs.d("TAG", "getContext() returns an Activity!");
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    /**
     * 将本类内持有的container清空
     */
    @Override
    public void release() {
        // After this, the SMS branch of updateState only clears the icon animation and returns.
        container = null;
    }

    /**
     * 设置返回码
     *
     * @param stateId 设置返回码
     */
    public void setState(int stateId, Bundle bundle) {
        // The raw code is mapped first, so updateState receives one of the four page states from
        // this path; the button is shown for every result, progress included.
        stateId = mapStatus(stateId);
        ready = true;
        setButtonVisible(true);
        updateState(stateId, bundle);
    }

    public void setButtonVisible(boolean flag) {
        if (flag) {
            button.setVisibility(VISIBLE);
            // The cast relies on the FrameLayout.LayoutParams set in the constructor; both
            // branches keep the same gravity and differ only in bottom margin.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            params.bottomMargin = TopBottomFrameLayout.bottomMargin;
            setLayoutParams(params);
        } else {
            button.setVisibility(INVISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // With the button hidden, the bottom margin is halved, so a shared margin of 100
            // becomes 50 and the view sits closer to the bottom.
            params.bottomMargin = TopBottomFrameLayout.bottomMargin / 2;
            setLayoutParams(params);
        }
    }

    @Override
    public void refresh() {
        ready = true;
        // Restarts the spinner only while still waiting; a finished success or fail page is left
        // alone.
        if (icon != null && state == STATE_PROGRESS) {
            updateState(STATE_PROGRESS, null);
        }
    }

    public void updateState(int stateId, Bundle bundle) {
        state = stateId;
        if (stateId == STATE_SMS) {
            icon.clearAnimation();

            // Without a container there is nowhere to host the SMS page, so the spinner, message
            // and button are left as they were, and state stays STATE_SMS.
            if (container == null) {
                return;
            }

            // A missing bundle passes null to SmsSendFailView rather than an empty list.
            ArrayList<String> sms = (bundle == null) ? null : bundle
                    .getStringArrayList("sms");

            // 隐藏容器中的第5个子View，并在其后插入短信页
            container.getChildAt(TopBottomFrameLayout.nextIndex).setVisibility(INVISIBLE);
            container.addView(new SmsSendFailView(getContext(), container, sms),
                    TopBottomFrameLayout.footerIndex);
            // State is reset to STATE_PROGRESS after the SMS page is added, so refresh treats this
            // view as still waiting.
            state = STATE_PROGRESS;

            spinner.setVisibility(INVISIBLE);
            spinner.stop();
            // Returning here keeps STATE_SMS (3) away from MESSAGES, which has only three entries.
            return;
        }

        switch (stateId) {
            default:
                break;
            case STATE_PROGRESS:
                PayService.loading = true;
                // The spinner only starts once the view is ready, meaning after setState or
                // refresh and not after pause; otherwise only the loading flag is set.
                if (ready && spinner != null) {
                    icon.setVisibility(INVISIBLE);
                    spinner.start();
                    spinner.setVisibility(VISIBLE);
                }
                break;
            case STATE_SUCCESS:
                PayService.loading = false;
                icon.clearAnimation();
                icon.setImageDrawable(DrawableLoader.load(getContext(),
                        "cn.uc.paysdk.pay_success.png", 0.0F));
                icon.setVisibility(VISIBLE);
                spinner.setVisibility(INVISIBLE);
                spinner.stop();
                break;
            case STATE_FAIL:
                PayService.loading = false;
                icon.clearAnimation();
                icon.setImageDrawable(DrawableLoader.load(getContext(),
                        "cn.uc.paysdk.pay_fail.png", 0.0F));
                icon.setVisibility(VISIBLE);
                spinner.setVisibility(INVISIBLE);
                spinner.stop();
                break;

        }

        message.setText(MESSAGES[stateId]);
    }

    @Override
    public void pause() {
        // Clearing ready makes a later progress update leave the spinner stopped until refresh
        // sets it again.
        ready = false;
        if (icon != null) {
            icon.clearAnimation();
        }
    }
}
