/*
 * Builds the white rounded dialog frame of the pay screen and picks its content from the channel
 * codes. The logo, footer, close button and version text are added first at positions 0 to 3, then
 * the content is inserted. A single code equal to one of the three Operator codes gets a
 * PayNoticeView, or a placeholder plus SmsPayConfirmView. Any other non-empty list gets a
 * PayTypeListView, and null or empty gets an EmptyView. The index constants name child positions
 * that the content views use on this frame. release, refresh and pause are forwarded to each child
 * that implements LifecycleView.
 */
package cn.uc.paysdk.core.result.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.device.DeviceInfo;
import cn.uc.paysdk.core.model.Operator;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.core.result.util.DrawableLoader;
import cn.uc.paysdk.lib.graphics.drawable.DrawableFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.utils.ViewUtil;

/*
 * 这个FrameLayout用于展示以下内容,
 * 1. 运营商支付时的铭知
 * 2. 运营商支付列表
 * 3. 渠道充值列表
 * (非运营商支付类)
 * 
 */
public class TopBottomFrameLayout extends FrameLayout implements LifecycleView {
	/**
	 * Inserting at 2 pushes the close button and version text right; on the confirm-panel path the
	 * order is logo 0, footer 1, placeholder 2, confirm panel 3, close 4, version 5, and the
	 * loading view inserted later at 4 moves close and version to 5 and 6.
	 */
	public static final int contentIndex = 2;
	public static final int phoneIndex = 3;
	public static final int nextIndex = 4;
	public static final int footerIndex = 5;
	
	public static final int extraRowHeight = DensityUtil.scale(38);
	public static final int minHeight = DensityUtil.scale(340);
	public static final int width = DensityUtil.scale(604);
	public static final int bottomMargin = DensityUtil.scale(70);
	public static final int baseHeight = DensityUtil.scale(500);
	private static final int padding = DensityUtil.scale(20);
	private static final int sidePadding = DensityUtil.scale(30);	

	public TopBottomFrameLayout(Context activity, String[] channels) {
		super(activity);
		// Example: four channels give a scaled height of 500 + 38 = 538; three or fewer keep 500.
		int mh = baseHeight;
		//一行支付数量大于３时，将错开放置
		if (channels != null && channels.length > 3) {
			mh += extraRowHeight;
		}
		setLayoutParams(new FrameLayout.LayoutParams(width, mh, Gravity.CENTER));
		int backgroundCorner = DensityUtil.scale(10);
		Drawable background = DrawableFactory.roundRect(Color.WHITE, backgroundCorner);
		ViewUtil.setBackground(this, background);
		addLogo(activity);
		addFooter(activity);
		addCloseButton(activity);
		addVersion(activity);
		//创建内容视图
		if (channels == null || channels.length == 0) {
			addView(new EmptyView(activity));
		} else {
			// 运营商， 且只能返回一种运营商
			if (channels.length == 1
					&& (channels[0].equals(Operator.OPERATOR_CHINA_MOBILE.getCode())
						|| channels[0].equals(Operator.OPERATOR_CHINA_TELECOM.getCode())
						|| channels[0].equals(Operator.OPERATOR_CHINA_UNICOM.getCode())
					)) {
				// When PayService.isWeChatAvailable() is true, the notice view takes contentIndex
				// and no confirm panel is added.
				if (PayService.isWeChatAvailable()) {
					addView(new PayNoticeView(activity), contentIndex);
				} else {
					// The placeholder fills contentIndex so the confirm panel lands at phoneIndex,
					// the position its confirm handler hides.
					View dummyView = new View(activity);
					addView(dummyView, contentIndex);
					addView(new SmsPayConfirmView(activity, this, channels[0]), phoneIndex);
				}
			} else {
				addView(new PayTypeListView(activity, this, channels), contentIndex);
			}
		}
	}
	
	private void addLogo(Context activity) {
    	ImageView logoView = new ImageView(activity);
    	final Drawable drawable = 
				DrawableLoader.load(activity, ButtonStyle.logoAsset, 0.0f);
    	if (drawable != null) {
    		ViewUtil.setBackground(logoView, drawable);
        	final int imageHeight = drawable.getIntrinsicHeight();
        	final int logoHeight = DensityUtil.scale(36);
        	// Keeps the image's aspect ratio at a scaled height of 36: an intrinsic 200 by 50
        	// gives a width of 144 scaled.
        	int logoWidth = logoHeight * drawable.getIntrinsicWidth() / imageHeight;
        	FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoWidth, logoHeight, 
        			Gravity.LEFT | Gravity.TOP);
        	logoParams.topMargin = padding;
        	logoParams.leftMargin = sidePadding;
        	logoView.setLayoutParams(logoParams);
    	}
    	// Added even when the drawable is null, so the later children keep their positions.
    	addView(logoView);
    }

	private void addFooter(Context activity) {
        TextView footerView = new TextView(activity);
        // The footer view is added even with no text, again keeping the child count the index
        // constants assume.
        if (ButtonStyle.defaultBottomText.length() > 0) {
	        footerView.setTextColor(0xff999999);
	        String userFrom = DeviceInfo.getUserFrom(activity);
	        if (userFrom == null || userFrom.length() == 0) {
	        	userFrom = ButtonStyle.defaultBottomText;
	        }
	        footerView.setText(ResourceLoader.getString("TopBottomFrameLy.bottom") + userFrom);
	        footerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(24));
        }
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        footerParams.bottomMargin = padding;
        footerParams.rightMargin = sidePadding;
        addView(footerView, footerParams);
	}

	private void addCloseButton(Context activity) {
        //close button
   		ImageView closeView = new ImageView(activity);
   		Drawable closeDraw = DrawableLoader.load(activity,
           				"cn.uc.paysdk.close.png", 0.0f);
   		closeView.setImageDrawable(closeDraw);
   		int offset = DensityUtil.scale(15);
   		// A scaled 24 icon plus 15 padding on each side gives a 54 touch square; margins of 20 -
   		// 15 = 5 plus the padding place the icon 20 from the edges, the same inset as the logo.
   		int closeSize = DensityUtil.scale(24) + 2 * offset;
   		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
   				closeSize, closeSize, Gravity.TOP | Gravity.RIGHT);
   		closeParams.topMargin = padding - offset;
   		closeParams.rightMargin = closeParams.topMargin;
   		closeView.setPadding(offset, offset, offset, offset);
   		addView(closeView, closeParams);
    	closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
	}
		
	private void addVersion(Context activity) {
    	TextView versionView = new TextView(activity);
    	// As with the footer, an empty version still adds an empty TextView.
    	if (PayConfig.version.length() > 0) {
		    versionView.setTextColor(0xff999999);
		    versionView.setText("v" + PayConfig.version);
		    versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(24));
    	}
        FrameLayout.LayoutParams versionParams = new FrameLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
        		Gravity.BOTTOM | Gravity.LEFT);
        versionParams.bottomMargin = padding;
        versionParams.leftMargin = sidePadding;
        addView(versionView, versionParams);
    }

	@Override
	public void release() {
		// Children are released before removeAllViews, while they can still be reached through
		// getChildAt.
		for (int i = 0; i < getChildCount(); ++i) {
			View v = getChildAt(i);
			if (v instanceof LifecycleView) {
				((LifecycleView) v).release();
			}
		}
		removeAllViews();
	}
	
	/**
	 * The params are cast to FrameLayout.LayoutParams, the type the constructor sets; only the
	 * height changes.
	 */
	public void setHeight(int h) {
		FrameLayout.LayoutParams param = 
				(FrameLayout.LayoutParams) getLayoutParams();
		param.height = h;
		setLayoutParams(param);
		invalidate();
	}

	@Override
	public void refresh() {
		// Calling SmsSendFailView.refresh this way can show the result view again and remove that
		// panel from the frame.
		for (int i = 0; i < getChildCount(); ++i) {
			View v = getChildAt(i);
			if (v instanceof LifecycleView) {
				((LifecycleView) v).refresh();
			}
		}
	}

	@Override
	public void pause() {
		for (int i = 0; i < getChildCount(); ++i) {
			View v = getChildAt(i);
			if (v instanceof LifecycleView) {
				((LifecycleView) v).pause();
			}
		}
	}
}
