/*
 * Shows the panel offered after an SMS send fails: an icon with a tip, a left button that finishes
 * the hosting Activity, and a right button that opens the system SMS composer. smsContents is a
 * flat list of number and body pairs, and sendIndex counts the pairs already handed to the
 * composer. Each right tap opens the next pair and clears PayService.smsSending. When refresh()
 * finds every pair tried, it shows the child at nextIndex, removes the child at footerIndex and
 * releases the container.
 */
package cn.uc.paysdk.core.result.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.core.result.util.DrawableLoader;
import cn.uc.paysdk.lib.graphics.drawable.DrawableFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewUtil;

import java.util.ArrayList;

public class SmsSendFailView extends LinearLayout implements LifecycleView {
    private final int sideMargin = DensityUtil.scale(30);
    private ViewGroup parentGroup;
    /**
     * Even indexes hold the destination number and odd indexes the message body; four entries mean
     * two messages.
     */
    private ArrayList<String> smsContents;
    /**
     * Pair index, advanced only after the composer was started for a non-empty pair.
     */
    private int sendIndex;
    
    public SmsSendFailView(Context activity, ViewGroup contextGroup,
            ArrayList<String> smsTexts) {
        super(activity);
        parentGroup = contextGroup;
        smsContents = smsTexts;
        sendIndex = 0;
        FrameLayout.LayoutParams lyParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
        		LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Same bottom margin as the confirm panel, so this panel takes the same position above the
        // footer.
        lyParams.bottomMargin = TopBottomFrameLayout.bottomMargin;
        setLayoutParams(lyParams);
        setOrientation(LinearLayout.VERTICAL);
        buildFailTip(activity);
        buildButtons(activity);
    }
   
    private void buildFailTip(Context activity) {
        TextView tipView = new TextView(activity);
        Drawable tipIcon = DrawableLoader.load(activity, 
        		"cn.uc.paysdk.sendfail_icon.png", 0.0f);
        int iconWidth = DensityUtil.scale(82);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set; here a
        // square of scaled side 82 above the text.
        tipIcon.setBounds(0, 0, iconWidth, iconWidth);
        tipView.setCompoundDrawables(null, tipIcon, null, null);
        tipView.setCompoundDrawablePadding(DensityUtil.scale(20));
        LinearLayout.LayoutParams tipviewLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tipviewLp.gravity = Gravity.CENTER_HORIZONTAL;
        tipView.setGravity(Gravity.CENTER_HORIZONTAL);
        tipView.setPadding(0, 0, 0, DensityUtil.scale(62));
        tipView.setTextColor(0xff666666);
        tipView.setText(ResourceLoader.getString("SmsSendFailView.sendTip"));
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(28));
        // This assignment replaces the gravity set above, so the tip ends up at TOP |
        // CENTER_HORIZONTAL.
        tipviewLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(tipView, tipviewLp);
    }
    
    private void buildButtons(Context activity) {
        LinearLayout btnFly = new LinearLayout(activity);
        btnFly.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams btnFlyParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, DensityUtil.scale(80));
        btnFlyParams.leftMargin = sideMargin;
        btnFlyParams.rightMargin = btnFlyParams.leftMargin;
        btnFly.setGravity(Gravity.CENTER);
        addView(btnFly, btnFlyParams);
        
        int spaceWidth = DensityUtil.scale(32);
        
        // 左侧按钮
    	TextView changeWay = new TextView(activity);
    	changeWay.setText(ResourceLoader.getString("SmsSendFailView.btnLeft"));
    	changeWay.setTextColor(0xff666666);
    	changeWay.setGravity(Gravity.CENTER);
        Drawable bk = DrawableFactory.selector(
        			DrawableFactory.strokedRoundRect(Color.WHITE, ButtonStyle.borderColor, 
        					1, DensityUtil.scale(6)),
        			DrawableFactory.roundRect(ButtonStyle.borderPressedColor, DensityUtil.scale(6)));
    	ViewUtil.setBackground(changeWay, bk);
    	changeWay.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
    	LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(
    			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
    	// Each button gives up half of the scaled 32 gap, so the two equal-weight buttons end up
    	// 32 apart.
    	mParam.rightMargin = spaceWidth / 2;
    	btnFly.addView(changeWay, mParam);
    	
        // 右侧按钮
    	TextView completeView = new TextView(activity);
    	completeView.setText(ResourceLoader.getString("SmsSendFailView.btnRight"));
    	completeView.setTextColor(Color.WHITE);
    	completeView.setGravity(Gravity.CENTER);
    	Drawable cbk = DrawableFactory.selector(
    			DrawableFactory.roundRect(ButtonStyle.primaryColor, DensityUtil.scale(6)),
    			DrawableFactory.roundRect(ButtonStyle.primaryPressedColor, DensityUtil.scale(6)));
    	ViewUtil.setBackground(completeView, cbk);
    	completeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
    	LinearLayout.LayoutParams cParam = new LinearLayout.LayoutParams(
    			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
    	cParam.leftMargin = spaceWidth / 2;
    	btnFly.addView(completeView, cParam);
    	
        // 点左侧按钮, 关闭页面
        changeWay.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v) {
                // Only an Activity context can be finished; any other context leaves the tap with
                // no effect.
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.finish();
                }
            }
        });
        
        // 点右侧按钮, 依次尝试发送下一条短信
        completeView.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view) {
				// Fewer than two entries means there is no complete pair to send.
				if (smsContents == null || smsContents.size() < 2) {
					return;
				}
				try {
					// Example: sendIndex 1 reads entries 2 and 3. After the last pair, get throws
					// IndexOutOfBoundsException, which the catch below takes, so the tap opens
					// nothing.
					String phoneNumber = smsContents.get(sendIndex * 2);
					String content = smsContents.get(sendIndex * 2 + 1);
					if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(content)) {
						// An ACTION_VIEW intent on an "smsto:" URI opens a composer addressed to
						// the number, with the body passed in the "sms_body" extra.
						Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
						Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
						//设置指定的内容
						sendIntent.putExtra("sms_body", content);
						//调用系统发送短信界面
						getContext().startActivity(sendIntent);
						// If either part is empty, sendIndex stays put and every later tap reads
						// the same pair.
						sendIndex ++;
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				// Cleared on each tap past the size check, whether the composer opened or not.
				PayService.smsSending = false;
            }
        });
    }

	@Override
	public void release() {
		parentGroup = null;
	}
	
	@Override
	public void refresh() {
		// 当所有式样的短信都尝试过发送, 那么就不再重试了
		if (sendIndex >= smsContents.size() / 2) {
			// Shows the child at nextIndex again, then removes the child at footerIndex; release()
			// then drops the container reference.
			parentGroup.getChildAt(TopBottomFrameLayout.nextIndex).setVisibility(VISIBLE);
			parentGroup.removeViewAt(TopBottomFrameLayout.footerIndex);
			release();
		}
	}

	@Override
	public void pause() {}
}
