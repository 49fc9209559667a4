/*
 * Builds the bottom panel where the buyer confirms an operator SMS payment: a title row with
 * product name and price, a row with the game name and a phone number entry, and a confirm button,
 * stacked top to bottom in this vertical layout. On confirm, the typed number is checked with
 * PhoneValidator against PayConfig.simOperator. A match hides this panel inside parentGroup,
 * inserts a PayResultView at TopBottomFrameLayout.nextIndex and queries a pay plan on a new
 * thread. The thread makes its view changes through post(), so they run on the UI thread. A
 * mismatch only shows a tip under the input. The child indexes used on parentGroup are the ones
 * TopBottomFrameLayout lays out, and release() clears parentGroup so a later confirm tap adds
 * nothing to it.
 */
package cn.uc.paysdk.core.result.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.device.DeviceInfo;
import cn.uc.paysdk.core.pay.PayRequest;
import cn.uc.paysdk.core.pay.PayService;
import cn.uc.paysdk.core.plan.PayPlan;
import cn.uc.paysdk.core.plan.PayPlan.PayPlanInfo;
import cn.uc.paysdk.core.result.PaySession;
import cn.uc.paysdk.core.result.util.DensityUtil;
import cn.uc.paysdk.core.result.util.DrawableLoader;
import cn.uc.paysdk.lib.graphics.drawable.DrawableFactory;
import cn.uc.paysdk.lib.loaders.ResourceLoader;
import cn.uc.paysdk.lib.logger.Logs;
import cn.uc.paysdk.lib.utils.PhoneValidator;
import cn.uc.paysdk.lib.utils.ViewUtil;

public class SmsPayConfirmView extends LinearLayout implements LifecycleView {
	private static final String tag = "SmsPayConfirmView";
    private static final String currencySymbol = "\u00A5";
    private static final String currencyUnit = "\u5143";
    
    /**
     * Computed once by DensityUtil.scale when the class loads and shared by every instance;
     * textSize is passed with COMPLEX_UNIT_PX, so it is already in pixels.
     */
    private static final int sideMargin = DensityUtil.scale(30);
	private static final int textSize = DensityUtil.scale(30);
	private static final int rowHeight = DensityUtil.scale(80);

	/**
	 * Created in buildPhoneInput; the tip view attaches to it and the confirm handler reads it, so
	 * the phone row must be built before either runs.
	 */
	private EditText phoneInput;
	private ErrorTipView tipView;
	/**
	 * Set only on a matching confirm tap; the background thread's posted tasks and the pay
	 * callback drive its state.
	 */
	private PayResultView loadingView;
	/**
	 * Container whose children are addressed by TopBottomFrameLayout's index constants; null after
	 * release().
	 */
	private ViewGroup parentGroup;
	/**
	 * Operator code from the constructor, passed unchanged to PayService.pay.
	 */
	private String channel;
	
	public SmsPayConfirmView(Context activity, ViewGroup contextGroup, final String operator) {
		super(activity);
        // FrameLayout params because the parent is a FrameLayout; the panel is pinned to the
        // bottom, and the shared bottomMargin keeps it clear of the parent's footer and version
        // text.
        FrameLayout.LayoutParams lyParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        		LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lyParams.bottomMargin = TopBottomFrameLayout.bottomMargin;
        lyParams.leftMargin = sideMargin;
        lyParams.rightMargin = lyParams.leftMargin;
        setLayoutParams(lyParams);
        setOrientation(LinearLayout.VERTICAL);
        parentGroup = contextGroup;
        channel = operator;
        // The call order sets the vertical order of the rows, and buildPhoneRow must come before
        // buildConfirmButton because the button's handler reads phoneInput and tipView.
        buildTitleRow(activity);
        buildPhoneRow(activity);
        buildConfirmButton(activity);
    }
    
    /**
     * A FrameLayout lets the product name sit left and the price right in one row; the name is
     * capped at a scaled width of 420 and ellipsized so a long name stops short of the price.
     */
    private void buildTitleRow(Context activity) {
    	FrameLayout titleFly = new FrameLayout(activity);
		LayoutParams titleViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
		titleViewParam.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		addView(titleFly, titleViewParam);
		
    	TextView subjectText = new TextView(activity);
    	subjectText.setTextColor(0xff666666);
    	subjectText.setText(PaySession.getRequest().getProductName());
    	subjectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    	subjectText.setEllipsize(TruncateAt.END);
    	subjectText.setSingleLine(true);
    	int subjectWidth = DensityUtil.scale(420);
    	FrameLayout.LayoutParams subjectTextParam = new FrameLayout.LayoutParams(subjectWidth, 
    				LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
    	titleFly.addView(subjectText, subjectTextParam);
    	
		TextView priceView = new TextView(activity);
		priceView.setTextColor(0xff666666);
    	// Example: with an amount of 6 the text is the symbol, "6.00" and the unit, six
    	// characters; the span below covers indexes 0 to 4, which holds only while the unit is one
    	// character long.
    	String priceText = currencySymbol + 
    			DensityUtil.format(PaySession.getRequest().getAmount(), "%.2f") + currencyUnit;
    	SpannableString priceSpan = new SpannableString(priceText);
    	// 金额部分高亮, 末尾的单位保持原色
    	priceSpan.setSpan(new ForegroundColorSpan(0xfffe4006), 0, priceText.length() - 1,
    			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	priceView.setText(priceSpan);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        priceView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams priceParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        		LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        titleFly.addView(priceView, priceParam);
    }

	/**
	 * Only drops the container reference; the YZM posted task checks for null and returns, and the
	 * confirm handler skips its work when it is null.
	 */
	@Override
	public void release() {
		parentGroup = null;
	}
	
	@Override
	public void refresh() {}

	@Override
	public void pause() {}

	/**
	 * Must run after buildPhoneInput, because attach receives phoneInput; buildPhoneRow calls it
	 * last.
	 */
	private void addTipView(ViewGroup rowFly) {
		tipView = new ErrorTipView(getContext());
        tipView.attach(rowFly, phoneInput);
	}

	/**
	 * The divider is 1 raw pixel tall, not a scaled size.
	 */
	private void addDivider(ViewGroup parentFly, Context activity) {
		View dividerLine = new View(activity);
    	LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, 1);
    	dividerLine.setBackgroundColor(0xfff8f8f8);
        parentFly.addView(dividerLine, dividerParam);
	}

	/**
	 * Vertical row of twice rowHeight holding, in order: divider, game name line, divider, phone
	 * input line, divider, then the error tip.
	 */
	private void buildPhoneRow(Context activity) {
		LinearLayout rowFly = new LinearLayout(activity);
		rowFly.setOrientation(LinearLayout.VERTICAL);
		LayoutParams rowViewParam = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight * 2);
		rowViewParam.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		addView(rowFly, rowViewParam);
		rowFly.setGravity(Gravity.CENTER_VERTICAL);

		addDivider(rowFly, activity);

		int rowH = DensityUtil.scale(62);
		// Weight 1 against the phone line's weight 51 gives this line its scaled height of 62 plus
		// 1/52 of any leftover height, and the phone line the other 51/52.
		LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowH, 1.0f);
		TextView nameView = new TextView(activity);
		nameView.setGravity(Gravity.CENTER_VERTICAL);
		nameView.setSingleLine(true);
		nameView.setEllipsize(TruncateAt.END);
		nameView.setTextColor(0xff666666);
		nameView.setText(ResourceLoader.getString("SmsPayBodyView.gameName") + 
				PaySession.getRequest().getGameName());
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		rowFly.addView(nameView, vParam);
		
		addDivider(rowFly, activity);
		
		buildPhoneInput(rowFly, activity);
		
		addDivider(rowFly, activity);
		
		addTipView(rowFly);
	}

	private void buildPhoneInput(ViewGroup rowFly, Context activity) {
		LinearLayout phoneFly = new LinearLayout(activity);
		phoneFly.setOrientation(LinearLayout.HORIZONTAL);
		phoneFly.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams phoneRowParam = new LinearLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 51.0f);
		rowFly.addView(phoneFly, phoneRowParam);

		TextView promptView = new TextView(activity);
		promptView.setTextColor(0xff666666);
		promptView.setText(ResourceLoader.getString("PhoneNumber"));
		promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		phoneFly.addView(promptView);
        
        phoneInput = new EditText(activity);
        phoneInput.setSingleLine();
        phoneInput.setTextColor(0xff666666);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // Left padding equal to textSize leaves a gap between the prompt label and the typed
        // digits.
        phoneInput.setPadding(textSize, 0, 0, 0);
        phoneInput.setBackgroundColor(Color.TRANSPARENT);
        phoneInput.setHint(ResourceLoader.getString("PhoneNumberTip"));
        // The device number is prefilled only when non-empty, so the hint shows otherwise.
        String localPhone = DeviceInfo.getPhoneNumber(getContext());
        if (!TextUtils.isEmpty(localPhone)) {
        	phoneInput.setText(localPhone);
        }
        phoneInput.setHintTextColor(0xffcccccc);
        phoneInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int phoneInputWidth = DensityUtil.scale(390);
        LinearLayout.LayoutParams etParam = new LinearLayout.LayoutParams(phoneInputWidth, LayoutParams.MATCH_PARENT);
        phoneFly.addView(phoneInput, etParam);
        int deleteIconSize = DensityUtil.scale(30);
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(deleteIconSize, deleteIconSize);
        imageParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		ImageView clearphoneView = new ImageView(activity);
		clearphoneView.setImageDrawable(
				DrawableLoader.load(getContext(), "cn.uc.paysdk.input_clean.png", 0.0f));
		phoneFly.addView(clearphoneView, imageParam);
		// Clearing sets empty text and sets the same hint again, so the field looks as it did
		// before any prefill.
		clearphoneView.setOnClickListener(new OnClickListener() {
	           @Override
				public void onClick(View v) {
					phoneInput.setText("");
					phoneInput.setHint(ResourceLoader.getString("PhoneNumberTip"));
				}
			});
	}
    
    private void buildConfirmButton(Context activity) {
    	final TextView payView = new TextView(activity);
    	payView.setText(ResourceLoader.getString("SmsPayBodyView.payConfirm"));
    	payView.setTextColor(Color.WHITE);
    	payView.setGravity(Gravity.CENTER);
    	Drawable bkActive = DrawableFactory.selector(
    			DrawableFactory.roundRect(ButtonStyle.confirmColor, DensityUtil.scale(6)), 
    			DrawableFactory.roundRect(ButtonStyle.confirmPressedColor, DensityUtil.scale(6)));
    	ViewUtil.setBackground(payView, bkActive);
    	payView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.scale(30));
    	LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
    			LayoutParams.MATCH_PARENT, DensityUtil.scale(80));
    	btnParam.topMargin = DensityUtil.scale(40);
    	addView(payView, btnParam);
        
    	payView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read at tap time and captured as final for the background thread.
                final String phone = phoneInput.getText().toString();
                boolean isPhoneMatch = PhoneValidator.matches(PayConfig.simOperator, phone);
                PayRequest request = PaySession.getRequest();
                if (isPhoneMatch) {
                	// Disabling the button first means a second tap cannot start a second query
                	// thread; it stays disabled on every path below.
                	payView.setClickable(false);
                	if (parentGroup != null) {
                		// Hides this panel, which sits at phoneIndex, and inserts the loading view
                		// at nextIndex, shifting later children one position up.
                		parentGroup.getChildAt(TopBottomFrameLayout.phoneIndex).setVisibility(GONE);
                        loadingView = new PayResultView(getContext(), parentGroup);
                		parentGroup.addView(loadingView, TopBottomFrameLayout.nextIndex);
						Logs.stat(tag, "SMSPhoneClick", "oid=" + request.getOrderId()
								+ "&amt=" + request.getAmount()
								+ "&phone=" + phone + "&matchLocal=yes");
						// PayPlan.query runs off the UI thread; every view change after it goes
						// through post().
						new Thread(new Runnable() {
							@Override
							public void run() {
								PayPlanInfo payPlanInfo = PayPlan.query(PaySession.getRequest(), phone);
		                    	if (payPlanInfo.isSuccess()) {
		                    		String payType;
		                    		// An empty pay type from a successful plan is handled as
		                    		// "SMS".
		                    		if (TextUtils.isEmpty(payPlanInfo.getPayType())) {
		                    			payType = "SMS";
		                    		} else {
		                    			payType = payPlanInfo.getPayType();
		                    		}
		                    		// 需要输入短信验证码
		                    		if (payType.equalsIgnoreCase("YZM")) {
		                    			// The release check is needed because release() can run
		                    			// while the query is in flight.
		                    			post(new Runnable() {
		                    				@Override
		                    				public void run() {
		                    					if (parentGroup == null) {
		                    						return;
		                    					}
			    		                    	// loadingView gets state 1 with no bundle, the same
			    		                    	// call the failing branches make, then is hidden and
			    		                    	// handed to SmsCodeView, which is added at
			    		                    	// footerIndex.
			    		                    	loadingView.setState(1, null);
			    		                    	loadingView.setVisibility(INVISIBLE);
			    		                        SmsCodeView smsCodeView = new SmsCodeView(getContext(), 
			    		                                            parentGroup, loadingView);
			    		                        smsCodeView.init();
			    		                		parentGroup.addView(smsCodeView, TopBottomFrameLayout.footerIndex);
		                    				}
		                    			});
		                    		} else if ("SMS".equalsIgnoreCase(payType)) {
		                    			// PayService.pay receives the plan, and its callback
		                    			// forwards each state and bundle to loadingView through
		                    			// post(), skipping when loadingView is null.
		                    			PayService.pay(channel, PaySession.getRequest(), payPlanInfo, 
		                    					new PayService.ConfigCallback() {
		                    				@Override
		                    				public void onResult(final int state, final Bundle bundle) {
		                    					if (loadingView != null) {
		                    						post(new Runnable() {
		                    							@Override
		                    							public void run() {
		                    								loadingView.setState(state, bundle);
		                    							}
		                    						});
		                    					}
		                    				}
		                    			});
		                    			// Queued once pay() has returned, so the result view's
		                    			// button is shown.
		                    			post(new Runnable() {
		                    				@Override
		                    				public void run() {
		                    					if (loadingView != null) {
		                    						loadingView.setButtonVisible(true);
		                    					}
		                    				}
		                    			});
		                    		} else {
		                    			// A pay type that this panel has no step for ends like a
		                    			// failed plan query.
		                    			post(new Runnable() {
		                    				@Override
		                    				public void run() {
		                    					loadingView.setState(1, null);
		                    				}
		                    			});
		                    		}
		                    	} else {
		                    		// A failed plan query gets the same state 1 call as an unknown
		                    		// pay type.
		                    		post(new Runnable() {
		                    			@Override
		                    			public void run() {
		                    				loadingView.setState(1, null);
		                    			}
		                    		});
		                    	}
							}
						}).start();
                	}
                } else {
                	// The "*" in the check tip is replaced with the string found under the key
                	// DensityUtil.getOperatorKey returns for PayConfig.simOperator.
                	String tipInfo = ResourceLoader.getString("PhoneNumberCheckTip")
                		.replace("*", ResourceLoader.getString(DensityUtil.getOperatorKey(PayConfig.simOperator)));
                	tipView.show(tipInfo);
                	// The mismatch is logged only when the input passes isMobileNumber, so empty
                	// or malformed input is not recorded.
                	boolean isPhoneNumber = PhoneValidator.isMobileNumber(phone);
                	if (isPhoneNumber) {
                		Logs.stat(tag, "SMSPhoneClick", "oid=" + request.getOrderId()
								+ "&amt=" + request.getAmount()
								+ "&phone=" + phone + "&matchLocal=no");
                	}
                }
            }
        });
    }
}
