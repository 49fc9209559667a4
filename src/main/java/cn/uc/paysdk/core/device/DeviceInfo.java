package cn.uc.paysdk.core.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import cn.uc.paysdk.config.PayConfig;

public class DeviceInfo {

    /**
     * The SIM's phone number without a +86 prefix, or "" when it is unknown or not permitted.
     */
    public static String getPhoneNumber(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = telephony.getLine1Number();
            if (number == null) {
                return "";
            }
            return number.startsWith("+86") ? number.substring(3) : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The text that the pay page's footer names the game's source by, from the init Bundle.
     */
    public static String getUserFrom(Context context) {
        return PayConfig.userFrom;
    }
}
