package cn.uc.paysdk.lib.utils;

import android.app.Activity;
import android.content.Context;

import cn.uc.paysdk.core.result.PayActivity;

import java.util.regex.Pattern;

public class PhoneValidator {
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern CHINA_MOBILE = Pattern.compile("^(13[4-9]|147|15[0-27-9]|178|18[2-478]|198)\\d{8}$");
    private static final Pattern CHINA_UNICOM = Pattern.compile("^(13[0-2]|145|15[56]|166|17[56]|18[56])\\d{8}$");
    private static final Pattern CHINA_TELECOM = Pattern.compile("^(133|149|153|17[37]|18[019]|199)\\d{8}$");

    /**
     * True for the 11 digits of a mainland mobile number.
     */
    public static boolean isMobileNumber(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }

    /**
     * True when the phone is a mobile number of the operator ("CM", "CU" or "CT").
     */
    public static boolean matches(String simOperator, String phone) {
        if (phone == null) {
            return false;
        }
        if ("CM".equals(simOperator)) {
            return CHINA_MOBILE.matcher(phone).matches();
        } else if ("CU".equals(simOperator)) {
            return CHINA_UNICOM.matcher(phone).matches();
        } else if ("CT".equals(simOperator)) {
            return CHINA_TELECOM.matcher(phone).matches();
        }
        return false;
    }

    /**
     * True when the context is an Activity of the SDK.
     */
    public static boolean isInSdkActivity(Context context) {
        return context instanceof Activity && context.getClass().getName().startsWith("cn.uc.paysdk.");
    }

    public static boolean isInPayActivity(Context context) {
        return context instanceof PayActivity;
    }
}
